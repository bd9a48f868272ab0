/*
 * Shows a paged list of the user's invoices from a web service, with a navigation drawer that
 * opens the app's other screens, and on large screens shows an invoice's detail and sends its PDF
 * and XML files. onCreate reads the filter extras, and onResume then resets paging and asks the
 * Facturas model f for page 1. ViewFragment appends each page that arrives to facturasList and
 * adds a "CARGAR MAS" row while full pages of 20 keep coming. A tap loads the row's page into
 * fact, either for FacturaDetailViewFragment or for FacturaDetailsActivity. The activity, its
 * fragments and the download tasks all share the static fields, and the PDF task must finish
 * before the XML task, which then sends both files.
 */
package com.drarero.xcienportal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.drarero.xcien.adapters.CustomFacturasAdapter;
import com.drarero.xcien.adapters.FacturaItem;
import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Factura;
import com.drarero.xcien.models.Facturas;
import com.drarero.xcien.models.FacturasDetails;
import com.drarero.xcien.models.User;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Most state is static so that the static nested fragments and download tasks can read it. Each
 * new instance overwrites it in onCreate and onResume.
 */
public class FacturasPendientesActivity extends Activity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mNavigationTitles;
	/**
	 * Index within fact's page of the invoice that was tapped, always position % 20.
	 * FacturaDetailViewFragment, both download tasks and getExtraData read it.
	 */
	public static int initialPosition;
	static Rect displayRectangle;
    Window window;
	
	/**
	 * Count string read from the "facturas" preference and shown on drawer row 4.
	 */
	private static String facturasP;
	/**
	 * True when the intent carried no "estado" extra. It picks the list title and which toast an
	 * empty result shows.
	 */
	private static boolean facturasPendientes=false;
	static String user, pass;
	private static String prefName="login_data";
	static User u;
	/**
	 * f holds the page most recently fetched for the list. fact holds the page that contains the
	 * tapped row, which the detail view and the file names use.
	 */
	static Facturas f, fact;
	static FacturasDetails fd;
	/**
	 * Number of the next page to request. It starts at 1 and ViewFragment.setUpItems advances it
	 * each time a full page of 20 arrives.
	 */
	static int page=1;
	static Context ctx;
	static FacturasPendientesActivity activity;
	/**
	 * Absolute path of the last PDF written, or null after a failed download. DownloadXMLFile
	 * attaches it next to the XML.
	 */
	static String pathPDF;
	/**
	 * Menu captured in onPrepareOptionsMenu. ViewFragment takes the search item from it, so the
	 * menu has to be prepared before that fragment builds its view.
	 */
	private static Menu m;
	/**
	 * Set by setUpItems: true when the latest page was full, so a row tap at index
	 * facturasList.size() requests the next page.
	 */
	static boolean hasMore;
	ArrayAdapter<MenuItem> adapter;
	List<MenuItem> mList;
	/**
	 * Filter values copied from the launching intent. Missing ones become "", except estado, which
	 * gets a default in onCreate.
	 */
	static String fechaInicio, fechaFin, estado, folio;
	/**
	 * All invoices loaded so far, in page order. null means the next page to arrive starts a new
	 * list.
	 */
	static List<Factura> facturasList;
    private static SharedPreferences prefs;
    /**
     * One dialog used by both download tasks, so the PDF task leaves it open and the XML task
     * dismisses it.
     */
    private static ProgressDialog mProgressDialog;
	
	@Override
	public void onResume(){
		super.onResume();
		page=1;
		facturasList=null;
	    prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		Counts c = new Counts(ctx, 0);
		c.Login(user, pass, "invoices-topay");
		f = new Facturas(ctx,0);
		fact=new Facturas(ctx,4);
		fd = new FacturasDetails(ctx,4);
		f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        setContentView(R.layout.user);
        
        // Both branches lock the orientation: portrait on smaller screens, landscape when
        // isXLargeScreen is true.
        if(!isXLargeScreen(getApplicationContext())){
        	//PORTRAIT mode because this is a phone
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
        	//LANDSCAPE mode because this is a tablet
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Built with this activity as its window owner. The tasks later show, update and dismiss
        // it through the static field.
        mProgressDialog = new ProgressDialog(this);
        
        // Static references that the nested static classes use to reach this instance as a
        // Context.
        ctx=this;
        activity=this;
        mTitle = mDrawerTitle = getTitle();
        mNavigationTitles = getResources().getStringArray(R.array.options_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener

        //Preferences
        prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
        user = prefs.getString("username", "");
        pass = prefs.getString("password", "");
        // facturasP must be read before setUpItems runs, because drawer row 4 shows it.
        facturasP = prefs.getString("facturas", "");
        // Builds the drawer rows from the title array. The row positions are the ones selectItem
        // switches on.
        mList = setUpItems(mNavigationTitles);
        adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Runs only on a fresh start. Position 0 matches no case in selectItem, so this call only
        // checks the first row and closes the drawer.
        if (savedInstanceState == null) {
            selectItem(0);
        }
        
        Intent intent=getIntent();
        // The search screen can pass these extras. Any that are missing are filled below so that
        // every request sends strings, never null.
        fechaInicio=intent.getStringExtra("fechaInicio");
        fechaFin = intent.getStringExtra("fechaFin");
        estado = intent.getStringExtra("estado");
        folio=intent.getStringExtra("folio");

        if(fechaInicio==null) fechaInicio="";
        if(fechaFin==null) fechaFin="";
        // With no estado extra, the list asks for estado "23" and runs in pending-invoices mode,
        // which changes the title and the empty-list message.
        if(estado==null) {
        	estado="23";
        	facturasPendientes=true;
        } else facturasPendientes=false;
        if(folio==null) folio="";
        
	    prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		
		// Sets the action bar's colour from a hex string.
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.services_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        m=menu;
        menu.findItem(R.id.action_websearch).setVisible(!drawerOpen);
        menu.findItem(R.id.action_refresh).setVisible(!drawerOpen);
        // Refresh drops the loaded pages and fetches page 1 again with the same filters. Returning
        // false lets the click continue on to onOptionsItemSelected.
        menu.findItem(R.id.action_refresh).setOnMenuItemClickListener(new OnMenuItemClickListener(){
        	public boolean onMenuItemClick(android.view.MenuItem item){
    			page=1;
    			facturasList=null;
    			f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
        		return false;
        	}
        });
                
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
    	boolean out=true;
        if (mDrawerToggle.onOptionsItemSelected(item)) {
        } else{
        	item.getItemId();
        	out =super.onOptionsItemSelected(item);
    	}

    	
        return out;   
    }
    
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }
    
    /**
     * Masks the screen-size bits and compares them with LARGE, so large as well as xlarge screens
     * return true. For example, a normal screen gives 2 >= 3, which is false, and a large screen
     * gives 3 >= 3, which is true.
     */
    public static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /** Swaps fragments in the main content view */
    public void loadContentView() {
        // update the main content by replacing fragments
        Fragment fragment = new ViewFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }
    
    /**
     * Puts the detail fragment into R.id.content. That fragment reads fact at initialPosition and
     * fd, so both must already be loaded.
     */
    public void loadTabletContentView() {
        // update the main content by replacing fragments
        Fragment fragment = new FacturaDetailViewFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

        /** Opens the screen chosen in the navigation drawer */
	    private void selectItem(int position) {
	
	        // update selected item
	        mDrawerList.setItemChecked(position, true);
	        Intent i;
	
	        switch(position){
	        case 1: //Mis datos
	        	// On large screens the profile is fetched through User.Login with true instead of
	        	// opening UserActivity, and this activity stays open.
	        	if(isXLargeScreen(ctx)){
		        	User u = new User(ctx);
		            u.Login(user, pass, true);
	        	} else {
		        	i= new Intent(FacturasPendientesActivity.this, UserActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					finish();
	        		}
	        	break;
	        case 2: //Services
	        	i= new Intent(FacturasPendientesActivity.this, ServicesActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
	        	break;
	        case 3: //Tickets
				i= new Intent(FacturasPendientesActivity.this, TicketsAbiertosActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
	        	break;
	        case 5: //Pagos
				i= new Intent(FacturasPendientesActivity.this, PagosActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
	        	break;
	        case 6: //Buscar
				i= new Intent(FacturasPendientesActivity.this, BuscarActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
	        	break;
	        case 7: //Log Out		        	
				i= new Intent(FacturasPendientesActivity.this, MainActivity.class);
				// The logout flag tells MainActivity to end the session instead of showing a
				// normal start.
				i.putExtra("logout", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
				break;
	        }
	
	
	        // close the drawer
	        mDrawerLayout.closeDrawer(mDrawerList);
	    }
    
    /**
     * Builds the invoice list each time a page arrives. It appends the page to facturasList, adds
     * a load-more row when needed, and routes taps either to a detail view or to the next page
     * request.
     */
    public static class ViewFragment extends Fragment implements OnQueryTextListener{
    	ListView lv;
    	ArrayAdapter<FacturaItem> adapter;
    	List<FacturaItem> facturaItems;
    	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.services_view, container, false);
			lv=(ListView)rootView.findViewById(R.id.lv);
			android.view.MenuItem searchItem = m.findItem(R.id.action_websearch);
			SearchView inputSearch = (SearchView) searchItem.getActionView();
			// Example: pages 1 and 2 of 20 invoices each leave facturasList with 40 entries.
			if(facturasList==null){
				facturasList = f.facturas;
			} else facturasList.addAll(f.facturas);
			// setUpItems also advances page and sets hasMore, so it must run exactly once for each
			// page that arrives.
			facturaItems=setUpItems(facturasList);
			// The rows before any search, in the order of facturasList.
			final List<FacturaItem> allItems = new ArrayList<FacturaItem>(facturaItems);
	        adapter = new CustomFacturasAdapter(getActivity(), R.layout.tickets_abiertos_listview_item_row, facturaItems);
	        lv.setAdapter(adapter);
			lv.setSelector(R.drawable.list_selector);
			// Index of the first row of the newest page. Example: 40 - 20 = 20, so the list
			// scrolls to where page 2 begins instead of jumping back to the top.
			int selector = facturasList.size() - f.facturas.size();
			Log.d("selector",Integer.toString(selector));
			if(facturasList.size()>20) lv.setSelection(selector);
			
			lv.setOnItemClickListener(new OnItemClickListener(){
	        	public void onItemClick(AdapterView<?> parent, View view,
	        			int position, long id) {
	        		// A row shown by a search is found among all the rows, so it indexes facturasList.
	        		position = allItems.indexOf(parent.getItemAtPosition(position));
	        		if(isXLargeScreen(ctx)){
	        			
	        			// Rows below facturasList.size() are invoices. Example: row 27 gives
	        			// initialPosition 7 and requests page 28/20 + 1 = 2 into fact.
	        			if(position<facturasList.size()){
	        			initialPosition=position%20;
	        			fact.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString((position/20)+1));
	        			}else if(hasMore){
	        				f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
	            		}
	        		
	        		} else{	        		
		        	// Phones open FacturaDetailsActivity instead, passing the row's index within
		        	// its page, the page number and the current filters so that the page can be
		        	// fetched again there.
		        	if(position<facturasList.size()){
		        		Intent i=new Intent(ctx, FacturaDetailsActivity.class);
		        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		i.putExtra("position", position%20);
		        		i.putExtra("page",(position/20)+1);
		        		i.putExtra("fechaInicio", fechaInicio);
		        		i.putExtra("fechaFin", fechaFin);
		        		i.putExtra("estado", estado);
		        		i.putExtra("folio",folio);
		        		ctx.startActivity(i);
		        		}
		        	else if(hasMore){
		        			f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
		            		}
		        	}
	        		}
			});
			
			inputSearch.setOnQueryTextListener(this);
			// The title tells filtered search results apart from the default pending list.
			if(facturasPendientes){
				getActivity().setTitle("Facturas Pendientes");
			} else{
				getActivity().setTitle("Resultados");

			}
			
			return rootView;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			adapter.getFilter().filter(newText);
			return false;
		}
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}
		/**
		 * Builds one row per invoice in s, plus a trailing "CARGAR MAS" row when the latest page
		 * f.facturas has 20 or more entries. Example: s holds 40 and the latest page holds 20, so
		 * there are 41 rows, page goes from 2 to 3 and hasMore is true. If s is empty, no rows are
		 * made and a toast explains why.
		 */
		private List<FacturaItem> setUpItems(List<Factura> s){
			List<FacturaItem> items = new ArrayList<FacturaItem>();
			FacturaItem item = null;
			String n, desc;
			int auxEnd=0;
			// The test looks at the latest page, not at s, because s holds every page loaded so
			// far.
			if(f.facturas.size()>=20){
				auxEnd=1;
				page++;
				hasMore=true;
			} else hasMore=false;
			if(s.size()>0){
			for(int i=0;i<s.size()+auxEnd;i++){
					if(i!=s.size()){
						// Row text has the form "Total: $1234.50" followed by the currency code
						// and the currency name in parentheses. The amount always shows two
						// decimals.
						desc="Total: $"+String.format("%.2f", s.get(i).total)+" "+s.get(i).currencycode
								+" ("+s.get(i).currencyname+")";
						n="Folio: "+Integer.toString(s.get(i).invoicenumber);
						// Status values 2 to 5 choose the printed, partly paid, paid or
						// uncollectable icon.
						switch(s.get(i).status){
						case 2:
							item = new FacturaItem(R.drawable.fact_impresa, s.get(i).customerlegalname, desc, s.get(i).invoicedate, n);
							break;
						case 3:
							item = new FacturaItem(R.drawable.fact_parcial, s.get(i).customerlegalname, desc, s.get(i).invoicedate, n);
							break;
						case 4:
							item = new FacturaItem(R.drawable.fact_pagada, s.get(i).customerlegalname, desc, s.get(i).invoicedate, n);
							break;
						case 5:
							item = new FacturaItem(R.drawable.fact_incobr, s.get(i).customerlegalname, desc, s.get(i).invoicedate, n);
							break;
						}
					} else if(auxEnd==1) item = new FacturaItem(0, "CARGAR MAS", "", "", "");
				items.add(item);
			}
			}else {
				if(facturasPendientes)
	        		Toast.makeText(ctx, "No hay más facturas.", Toast.LENGTH_LONG).show();
	        	else Toast.makeText(ctx, "No existen facturas con esos parametros.", Toast.LENGTH_LONG).show();
			}
			return items;
		}
	
    }
    
    /**
     * Detail view for large screens. The header, status and date come from fact's entry at
     * initialPosition, while the tax id, amounts and line items come from fd.facturas.
     */
    public static class FacturaDetailViewFragment extends Fragment {
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		View rootView = inflater.inflate(R.layout.factura_details, container, false);
    		TextView name=(TextView)rootView.findViewById(R.id.number);
    		name.setText(fact.facturas.get(initialPosition).invoiceseries+" Folio "+fact.facturas.get(initialPosition).invoicenumber);
    		TextView status=(TextView)rootView.findViewById(R.id.status);
    		ImageView statusIcon=(ImageView)rootView.findViewById(R.id.statusIcon);
    		int facturaStatus=fact.facturas.get(initialPosition).status;
    		// Each status value matches at most one of these checks. A value outside 2 to 5 leaves
    		// the layout's default text and icon.
    		if(facturaStatus==2){
    			status.setText("Impresa");
    			statusIcon.setBackgroundResource(R.drawable.pic_fact_impresa);
    		} if(facturaStatus==3){
    			status.setText("Parcialmente pagada");
    			statusIcon.setBackgroundResource(R.drawable.pic_fact_parcial);
    		} if(facturaStatus==4){
    			status.setText("Pagada");
    			statusIcon.setBackgroundResource(R.drawable.pic_fact_pagada);
    		} if (facturaStatus==5){
    			status.setText("Incobrable");
    			statusIcon.setBackgroundResource(R.drawable.pic_fact_incobr);
    		}
    		TextView date=(TextView)rootView.findViewById(R.id.date);
    		date.setText(fact.facturas.get(initialPosition).invoicedate);
    		TextView rfc=(TextView)rootView.findViewById(R.id.rfc);
    		rfc.setText(fd.facturas.taxid);
    		TextView empresaName=(TextView)rootView.findViewById(R.id.empresaName);
    		empresaName.setText(fd.facturas.customerlegalname);
    		TextView subtotal=(TextView)rootView.findViewById(R.id.subtotal);
    		subtotal.setText("$"+String.format("%.2f", fd.facturas.subtotal));
    		TextView iva=(TextView)rootView.findViewById(R.id.iva);
    		iva.setText("$"+String.format("%.2f", fd.facturas.iva));
    		TextView total=(TextView)rootView.findViewById(R.id.total);
    		total.setText("$"+String.format("%.2f", fd.facturas.total));
    		
    		LinearLayout mainLayout=(LinearLayout)rootView.findViewById(R.id.invoiceLineItems);
    		LayoutInflater inf=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// Inflates one line_item row per invoice item and appends it to invoiceLineItems in
    		// item order.
    		View[] viewArray=new View[fd.facturas.items.size()];
    		TextView q, description, unitPrice, totalPrice;
    		for(int j=0;j<fd.facturas.items.size();j++){
    		viewArray[j]=inf.inflate(R.layout.line_item, null);
    		q=(TextView)viewArray[j].findViewById(R.id.quant);
    		q.setText(Integer.toString(fd.facturas.items.get(j).quantity));
    		description=(TextView)viewArray[j].findViewById(R.id.txtTitle);
    		description.setText(fd.facturas.items.get(j).description);
    		unitPrice=(TextView)viewArray[j].findViewById(R.id.unitPrice);
    		unitPrice.setText("$"+String.format("%.2f", fd.facturas.items.get(j).unitvalue));
    		totalPrice=(TextView)viewArray[j].findViewById(R.id.totalPrice);
    		totalPrice.setText("$"+String.format("%.2f", fd.facturas.items.get(j).total));
    		mainLayout.addView(viewArray[j]);
    		}
    		
    		// This button starts the PDF download. When that succeeds, the XML download follows
    		// and then both files are offered for sending.
    		Button email = (Button) rootView.findViewById(R.id.button1);
    		email.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view){
    				processDownloadRequest(Integer.toString(fd.facturas.invoiceid));
    			}
    			});
			// Swaps the button image on press and release. Returning false lets the click listener
			// still receive the tap.
			email.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {

			        switch (event.getAction()) {

			        case MotionEvent.ACTION_DOWN: {
			            v.setBackgroundResource(R.drawable.enviar_factura3_down); //Set image for button press
			            break;
			        }

			        case MotionEvent.ACTION_UP: {
			            v.setBackgroundResource(R.drawable.enviar_factura3_up); //Set image for button release
			            break;
			        }
			        }
			        return false;
			    }
			});
  		
    		getActivity().setTitle("Detalle");
    		return rootView;
    	}
    	
        /**
         * Only args[0] (the endpoint) and args[2] (the invoice id) are read by the task.
         */
        public void processDownloadRequest(String id) {
    	    String args[] = new String[4];
    	    args[0] = 
    	            "https://apps.invoice-portal.example/ws/public/";
    	    args[1] = "url";
    	    args[2] = id;
    	    DownloadFile downloadFile = new DownloadFile();
    	    downloadFile.execute(args);
    	}
    	    
    	    /**
    	     * Fetches the invoice PDF on a background thread into app-private storage and records
    	     * its path in pathPDF. When that path is set, it starts the XML download for the same
    	     * invoice.
    	     */
    	    private class DownloadFile extends AsyncTask<String, Integer, String> implements DialogInterface.OnDismissListener {
    	    	boolean isDownloaded = false;
    	    	String invoiceId;
    	    	/** Downloading file in background thread */
    	    	@Override
    	    	protected String doInBackground(String... sUrl) {
    				InputStream input=null;
    				OutputStream output=null;
    	    		try {
    	    			invoiceId=sUrl[2];
    					    HttpURLConnection conn = (HttpURLConnection) new URL(sUrl[0]).openConnection();
    					    conn.setDoOutput(true);
    					    conn.setRequestMethod("POST");
    	                    // NO_WRAP keeps line breaks out of the encoded value, which must fit
    	                    // on one header line.
    	                    String encoded = Base64.encodeToString((user+":"+pass).getBytes(), Base64.NO_WRAP);
    	                    conn.setRequestProperty("Authorization", "Basic "+encoded);

    					    List<NameValuePair> params = new ArrayList<NameValuePair>();
    					    params.add(new BasicNameValuePair("service", "invoice-pdf"));
    					    params.add(new BasicNameValuePair("api", "1.2"));
    					    params.add(new BasicNameValuePair("id", sUrl[2]));
    					    // A build flag resource adds the test environment parameter to the
    					    // request.
    					    if(ctx.getResources().getBoolean(R.bool.test)){
    					    	params.add(new BasicNameValuePair("env", "x100Pruebas"));
    					    }
    					    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
    					    try {
    							wr.write(getQuery(params));
    						    wr.flush();
    						} catch (IOException e) {
    							e.printStackTrace();
    							mProgressDialog.dismiss();
    						}
    					    
    					    int respcode=conn.getResponseCode();
    					    Log.d("",respcode+"");
    	                // download the file
    	                input = new BufferedInputStream(conn.getInputStream());
    	                int fileLength = conn.getContentLength();
    	                String date = fact.facturas.get(initialPosition).invoicedate;
    	            	// Assumes invoicedate begins with yyyy-MM-dd. Characters 5-7 give the
    	            	// month, 8-10 the day and 2-4 the last two digits of the year, which
    	            	// builds MM_dd_yy.
    	            	String newDate = date.substring(5,7)+"_"+date.substring(8, 10)+"_"+date.substring(2,4);
    	                File downloadingMediaFile = new File(ctx.getFilesDir(),fact.facturas.get(initialPosition).invoiceseries+fact.facturas.get(initialPosition).invoiceid+"-"+newDate+".pdf");
    	                pathPDF=downloadingMediaFile.getAbsolutePath();
    	                // Output stream
    	                output = new FileOutputStream(downloadingMediaFile);
    	                byte data[] = new byte[1024];
    	                long total = 0;
    	                int count;
    	                while ((count = input.read(data)) != -1) {
    	                    total += count;
    	                    // publishing the progress....
    	                    publishProgress((int)(total*100/fileLength));
    	                    output.write(data, 0, count);
    	                }
    	                output.flush();
    	                output.close();
    	                input.close();
    	                isDownloaded=true;
    	            } catch (Exception e) {
    	            	pathPDF = null;
    	                e.printStackTrace();
    	                mProgressDialog.dismiss();
    	            }
				return null;               
            }


			/** Before starting background thread Show Progress Bar Dialog */
    	    @Override
    	    protected void onPreExecute() {
    	        super.onPreExecute();
    	        mProgressDialog.setMessage("Descargando archivos de factura");
    	        mProgressDialog.show();
    	        mProgressDialog.setOnDismissListener(this);
    	    }
    	    @Override
    	    protected void onProgressUpdate(Integer... progress) {
    	        super.onProgressUpdate(progress);
    	        // setting progress percentage
    	        mProgressDialog.setProgress(progress[0]);
    	    }


    	    /** After the PDF has been downloaded, download the XML file of the same invoice */
    	    @Override
    	    protected void onPostExecute(String result) {
    	        // The dialog stays open here because DownloadXMLFile reuses it and dismisses it
    	        // when it finishes.
    	        if(pathPDF!=null){
    	        	processDownloadXMLRequest(invoiceId);
    	        } else {Toast.makeText(ctx, "The file did not download correctly.", Toast.LENGTH_LONG).show();}
    	    }
    	    
    	@Override
    	public void onDismiss(DialogInterface dialog) {
    	}
    	    /**
    	     * Takes an extension from a path or URL. It drops any query, keeps the text from the
    	     * last dot, cuts it at a '%' or '/', and lowercases it. Example: "files/A1.PDF?v=2"
    	     * gives ".pdf". A string with no dot gives null.
    	     */
    	    private String fileExt(String url) {
    	        if (url.indexOf("?")>-1) {
    	            url = url.substring(0,url.indexOf("?"));
    	        }
    	        if (url.lastIndexOf(".") == -1) {
    	            return null;
    	        } else {
    	            String ext = url.substring(url.lastIndexOf("."));
    	            if (ext.indexOf("%")>-1) {
    	                ext = ext.substring(0,ext.indexOf("%"));
    	            }
    	            if (ext.indexOf("/")>-1) {
    	                ext = ext.substring(0,ext.indexOf("/"));
    	            }
    	            return ext.toLowerCase();
    	        }
    	    }
    	    
    	    /**
    	     * Joins the pairs as name=value with '&' in between, both URL-encoded as UTF-8.
    	     * Example: service=invoice-pdf&api=1.2&id=42. An empty list gives "".
    	     */
    	    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    	    {
    	        StringBuilder result = new StringBuilder();
    	        boolean first = true;

    	        for (NameValuePair pair : params)
    	        {
    	            if (first)
    	                first = false;
    	            else
    	                result.append("&");

    	            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
    	            result.append("=");
    	            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
    	        }

    	        return result.toString();
    	    }
    	    
    	    
    	    }
    }
    
    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);

        if(!isXLargeScreen(getApplicationContext())){
        	//PORTRAIT mode because this is a phone
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
        	//LANDSCAPE mode because this is a tablet
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
 
    /**
     * Static so that DownloadFile.onPostExecute can call it. It receives the same invoice id the
     * PDF request used.
     */
    public static void processDownloadXMLRequest(String id) {
	    String args[] = new String[4];
	    args[0] = 
	            "https://apps.invoice-portal.example/ws/public/";
	    args[1] = "url";
	    args[2] = id;
	    DownloadXMLFile downloadXMLFile = new DownloadXMLFile();
	    downloadXMLFile.execute(args);
	}
	    
	    /**
	     * Same request and file-writing steps as DownloadFile, but it asks for service
	     * "invoice-xml", writes a .xml file and keeps its path in the path field. When it
	     * finishes, it sends both files.
	     */
	    private static class DownloadXMLFile extends AsyncTask<String, Integer, String> implements DialogInterface.OnDismissListener {
	    	String path;
	    	boolean isDownloaded = false;
	    	
	    	/** Downloading file in background thread */
	    	@Override
	    	protected String doInBackground(String... sUrl) {
				InputStream input=null;
				OutputStream output=null;
	    		try {
				    HttpURLConnection conn = (HttpURLConnection) new URL(sUrl[0]).openConnection();
				    conn.setDoOutput(true);
				    conn.setRequestMethod("POST");
                    String encoded = Base64.encodeToString((user+":"+pass).getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic "+encoded);

				    List<NameValuePair> params = new ArrayList<NameValuePair>();
				    params.add(new BasicNameValuePair("service", "invoice-xml"));
				    params.add(new BasicNameValuePair("api", "1.2"));
				    params.add(new BasicNameValuePair("id", sUrl[2]));
				    if(ctx.getResources().getBoolean(R.bool.test)){
				    	params.add(new BasicNameValuePair("env", "x100Pruebas"));
				    }
				    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				    try {
						wr.write(getQuery(params));
					    wr.flush();
					} catch (IOException e) {
						e.printStackTrace();
						mProgressDialog.dismiss();
					}
				    
				    int respcode=conn.getResponseCode();
				    Log.d("",respcode+"");
                // download the file
                input = conn.getInputStream();
                int fileLength = conn.getContentLength();
                String date = fact.facturas.get(initialPosition).invoicedate;
            	// Builds the same MM_dd_yy date part as the PDF name, so both files of an invoice
            	// share one base name.
            	String newDate = date.substring(5,7)+"_"+date.substring(8, 10)+"_"+date.substring(2,4);
                File downloadingMediaFile = new File(ctx.getFilesDir(),fact.facturas.get(initialPosition).invoiceseries+fact.facturas.get(initialPosition).invoiceid+"-"+newDate+".xml");
                this.path=downloadingMediaFile.getAbsolutePath();
                // Output stream
                output = new FileOutputStream(downloadingMediaFile);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int)(total*100/fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                isDownloaded=true;
            } catch (Exception e) {
                this.path = null;
                e.printStackTrace();
                mProgressDialog.dismiss();
            }
			return null;               
        }


		/** Before starting background thread Show Progress Bar Dialog */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog.setMessage("Descargando archivos de factura");
	        mProgressDialog.show();
	        mProgressDialog.setOnDismissListener(this);
	    }
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        // setting progress percentage
	        mProgressDialog.setProgress(progress[0]);
	    }


	    /** After completing background task dismiss the progress dialog and
	    * offer the downloaded XML and PDF files for sending */
	    @Override
	    protected void onPostExecute(String result) {
		    if(path!=null){
		    	
		        MimeTypeMap myMime = MimeTypeMap.getSingleton();
		        myMime.getMimeTypeFromExtension(fileExt(path).substring(1));
		        mProgressDialog.dismiss();
		    	 new Intent().setAction(Intent.ACTION_VIEW);
			        new File(path);
			        Uri uri = Uri.withAppendedPath(Uri.parse("content://com.drarero.xcien"), path);
			        Uri uriPDF = Uri.withAppendedPath(Uri.parse("content://com.drarero.xcien"), pathPDF);
			        ArrayList<Uri> uris = new ArrayList<Uri>();
			         //Add all the attachments
			         uris.add(uri);
			         uris.add(uriPDF);

			         final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			         emailIntent.setType("plain/text");
			         emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Xcien - Factura");
			         emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

		        	ctx.startActivity(Intent.createChooser(emailIntent, ""));
		    } else {Toast.makeText(ctx, "The file did not download correctly.", Toast.LENGTH_LONG).show();}
		    }
	    
	    /**
	     * Applies the same extension rule as DownloadFile.fileExt.
	     */
	    private String fileExt(String url) {
	        if (url.indexOf("?")>-1) {
	            url = url.substring(0,url.indexOf("?"));
	        }
	        if (url.lastIndexOf(".") == -1) {
	            return null;
	        } else {
	            String ext = url.substring(url.lastIndexOf("."));
	            if (ext.indexOf("%")>-1) {
	                ext = ext.substring(0,ext.indexOf("%"));
	            }
	            if (ext.indexOf("/")>-1) {
	                ext = ext.substring(0,ext.indexOf("/"));
	            }
	            return ext.toLowerCase();
	        }
	    }
	    
	    /**
	     * Builds the same form encoding as DownloadFile.getQuery.
	     */
	    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	    {
	        StringBuilder result = new StringBuilder();
	        boolean first = true;

	        for (NameValuePair pair : params)
	        {
	            if (first)
	                first = false;
	            else
	                result.append("&");

	            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	            result.append("=");
	            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	        }

	        return result.toString();
	    }
	    
	    @Override
	    public void onDismiss(DialogInterface dialog) {
	    }
	    
	    }

    /**
     * Requests the details of the selected invoice into fd. fact must already hold the page that
     * contains initialPosition.
     */
    public void getExtraData(){
		fd.Login(user, pass, fact.facturas.get(initialPosition).invoiceid);
	}

	/**
	 * Returns true only when there is an active network and it is both connected and available. A
	 * null network info returns false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) 
	      getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Makes s.length + 2 drawer rows. Row 0 and row 8 have no title, and rows 1 to 7 take s[i-1].
	 * Example: seven titles give nine rows, with the last title on row 7. Only row 4 shows a
	 * count, which is facturasP; the rest show "0".
	 */
	private List<MenuItem> setUpItems(String[] s){
		List<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem item = null;
		String desc;
		for(int i=0;i<s.length+2;i++){
			desc="";
			if(i!=0 && i!=8) desc=s[i-1];
			switch(i){
			case 0:
				item = new MenuItem(0, desc, "0");
				break;
			case 1:
				item = new MenuItem(R.drawable.perfil, desc, "0");
				break;
			case 2:
				item = new MenuItem(R.drawable.servicios, desc, "0");
				break;
			case 3:
				item = new MenuItem(R.drawable.ticket, desc, "0");
				break;
			case 4: //facturas pendientes
				item = new MenuItem(R.drawable.facturaspendientes, desc, facturasP);
				break;
			case 5: //pagos
				item = new MenuItem(R.drawable.pagos, desc, "0");
				break;
			case 6: //buscar
				item = new MenuItem(R.drawable.buscar, desc, "0");
				break;
			case 7: //Log out 
				item = new MenuItem(R.drawable.logout, desc, "0");
				break;
			case 8:
				item = new MenuItem(1, desc, "0");
				break;
			}
 		items.add(item);
		}
		return items;
	}
}
