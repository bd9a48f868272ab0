/*
 * Shows one invoice taken from a paged, filtered invoice list, lets the user step through the
 * invoices around it, and downloads the invoice's PDF and XML so both can be sent. onCreate reads
 * the stored credentials plus the filters, page and position passed in the Intent, then asks the
 * Facturas list model for that page. getExtraData fetches the chosen invoice's details through
 * FacturasDetails, and loadContentView swaps in ViewFragment, which renders from the static f, fd
 * and initialPosition. The next and previous menu items move initialPosition through
 * calculatePositionAndPage and reload the page. The download button runs DownloadFile for the PDF;
 * on success it starts DownloadXMLFile, which offers both files in a send chooser, with the static
 * credentials, progress dialog and pathPDF shared between the two tasks.
 */
package com.drarero.xcienportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Facturas;
import com.drarero.xcien.models.FacturasDetails;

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

public class FacturaDetailsActivity extends Activity
{
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * mDrawerTitle keeps the starting activity title, shown while the drawer is open, while mTitle
	 * follows setTitle; once ViewFragment sets "Detalle", the bar shows "Detalle" with the drawer
	 * closed and the starting title with it open.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mNavigationTitles;
	
	/**
	 * Nine drawer entries built by setUpItems, whose indexes are the positions selectItem switches
	 * on.
	 */
	List<MenuItem> mList;
	ArrayAdapter<MenuItem> adapter;
	
	/**
	 * Page number sent to Facturas.Login as a string; it starts from the Intent's "page" extra (0
	 * when absent), and after onCreate it changes only in calculatePositionAndPage.
	 */
	private int page;
	/**
	 * Index of the shown invoice within the current page's f.facturas, kept between 0 and 19;
	 * static so the static ViewFragment and DownloadXMLFile can read it.
	 */
	private static int initialPosition;
	/**
	 * Absolute path of the last PDF download, or null after a failed one; DownloadXMLFile reads it
	 * to attach the PDF beside the XML.
	 */
	static String pathPDF;
	
	/**
	 * Static references set in onCreate let the static nested classes reach the activity and its
	 * models; they point at the most recently created instance.
	 */
	static Context ctx;
	static FacturaDetailsActivity activity;
	static FacturaDetailsActivity fda;
	static FacturasDetails fd;
	static Facturas f;
	
	String fechaInicio, fechaFin, estado, folio;
	/**
	 * One dialog shared by both download tasks, created in onCreate before any download can start.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Read from the "login_data" preferences; user and pass go into every Login call and into the
	 * Basic auth header of both downloads.
	 */
	private static String user, pass, payments, invoices, tickets, services, fullname, facturasPendientes, email;
	private static List<String> companies;
	private static SharedPreferences prefs;
	private static String prefName = "login_data";
	/**
	 * Visible window frame read once in onCreate; each item dialog takes at least 90% of its width
	 * and height.
	 */
	static Rect displayRectangle;
	Window window;
	
	/**
	 * Inflates the menu holding action_next and action_previous, whose listeners are attached in
	 * onPrepareOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
 		getMenuInflater().inflate(R.menu.services_details_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Rereads the credentials on every resume, so values stored by another screen are used here.
	 * It then sends the invoices-topay request through Counts using ctx, which onCreate has
	 * already set because it runs first.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
    	user = prefs.getString("username", "");
    	pass = prefs.getString("password", "");
    	
	    Counts c = new Counts(ctx, 0);
	    c.Login(user, pass, "invoices-topay");
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 	    setContentView(R.layout.user);
		// isXLargeScreen is true for large as well as extra-large layouts, so both are locked to
		// landscape and smaller screens to portrait.
		if(isXLargeScreen(getApplicationContext()) == true)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
        mProgressDialog = new ProgressDialog(this);
        
        // Set before the models are built, since Facturas and FacturasDetails receive ctx and the
        // fragment and tasks read it later.
        ctx = this;
        fda = this;
        
        mTitle = mDrawerTitle = getTitle();
        mNavigationTitles = getResources().getStringArray(R.array.options_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    
        prefs = getSharedPreferences(prefName, MODE_PRIVATE);
	    user = prefs.getString("username", "");
	    pass = prefs.getString("password", "");
	    // Pending-invoice value passed by setUpItems as the third value of drawer entry 4, so it
	    // must be read before mList is built.
	    facturasPendientes = prefs.getString("facturas", "");
	    
	    mList = setUpItems(mNavigationTitles);
	    
        adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
        mDrawerList.setAdapter(adapter);
        // Drawer taps hand the row index to selectItem, and that index matches the entry order
        // from setUpItems.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        // On open and close the toggle swaps the bar title and invalidates the options menu, so
        // onPrepareOptionsMenu hides or shows the arrows to match the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,  mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
        {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Only on a fresh start: selectItem(0) checks the blank first entry and closes the drawer,
        // and since position 0 has no case, nothing is launched.
        if (savedInstanceState == null)
        {
            selectItem(0);
        }
        
        prefs = getSharedPreferences(prefName, MODE_PRIVATE);
	    user = prefs.getString("username", "");
	    pass = prefs.getString("password", "");
	    
	    // f holds the page of invoice summaries and fd the details of one invoice; ViewFragment
	    // reads both.
	    f = new Facturas(ctx, 1);
	    fd = new FacturasDetails(ctx, 1);
	    
	    Intent intent = getIntent();
	    // Index within the page handed in by the previous screen, defaulting to 0.
	    initialPosition = intent.getIntExtra("position", 0);
	    
	    fechaInicio = intent.getStringExtra("fechaInicio");
	    fechaFin = intent.getStringExtra("fechaFin");
	    estado = intent.getStringExtra("estado");
	    folio = intent.getStringExtra("folio");
	    
	    // Missing filter extras become empty strings, so Login receives four non-null filter
	    // values.
	    if(fechaInicio == null)
	    	fechaInicio = "";
	    if(fechaFin == null)
	    	fechaFin = "";
	    if(estado == null)
	    	estado = "";
	    if(folio == null)
	    	folio = "";
	    
	    // A missing page extra gives 0, which is sent as "0".
	    page = intent.getIntExtra("page", 0);
	    
		// Requests the page with the filters; nothing here reads f.facturas until getExtraData or
		// loadContentView runs.
		f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
		displayRectangle = new Rect();
		window= getWindow();
		// Fills displayRectangle with the visible area of the window as it stands during onCreate.
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// Used by the item dialogs to obtain a LayoutInflater.
		activity = this;
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
    }
    
    /**
     * Runs each time the menu is invalidated, including on every drawer open and close, and
     * attaches new click listeners each time.
     */
    public boolean onPrepareOptionsMenu (Menu menu)
    {
    	// The arrows are hidden while the drawer is open and shown again when it closes.
    	boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        menu.findItem(R.id.action_next).setVisible(!drawerOpen);
        menu.findItem(R.id.action_previous).setVisible(!drawerOpen);
        
        menu.findItem(R.id.action_next).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() 
        {
			public boolean onMenuItemClick(android.view.MenuItem arg0) 
			{
				// Steps forward. A true result reloads f for the current page number, even when
				// the position stayed where it was at the end of a short page.
				if(calculatePositionAndPage(1))
				{
					f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
				}
				
				// Returning false leaves the click unconsumed, so it still reaches
				// onOptionsItemSelected, where the drawer toggle only reacts to the home item.
				return false;
			}
       	 });
        
        menu.findItem(R.id.action_previous).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() 
        {
			public boolean onMenuItemClick(android.view.MenuItem arg0) 
			{
				// Steps back. The result is false at position 0 of page 1 or lower, and then
				// nothing is reloaded.
				if(calculatePositionAndPage(-1))
				{
					f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
				}
				
				return false;
			}
       	 });
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toggle consumes the home icon tap by opening or closing the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) 
        {
          return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            selectItem(position);
        }
    }
    
    /**
     * Positions 1 to 7 each start one other activity and finish this one; 0 and 8, the blank
     * entries, only check the row and close the drawer.
     */
    private void selectItem(int position) {
    	
        mDrawerList.setItemChecked(position, true);
        
        switch (position)
        {
	        case 1:
	        	Intent i = new Intent(this, UserActivity.class);
	        	// CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the task
	        	// and drops the activities above it, instead of stacking a new copy.
	        	i.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i);
	        	FacturaDetailsActivity.this.finish();
	        	break;
	        case 2:
	        	Intent i2 = new Intent(this, ServicesActivity.class);
	        	i2.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i2);
	        	FacturaDetailsActivity.this.finish();
	        	break;
	        case 3:
	        	Intent i3 = new Intent(this, TicketsAbiertosActivity.class);
	        	i3.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i3);
	        	FacturaDetailsActivity.this.finish();
	        	break;
	        case 4:
	        	Intent i4 = new Intent(this, FacturasPendientesActivity.class);
	        	i4.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i4);
	        	FacturaDetailsActivity.this.finish();
	        	break;
	        case 5:
	        	Intent i5 = new Intent(this, PagosActivity.class);
	        	i5.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i5);
	        	FacturaDetailsActivity.this.finish();
	        	break;
	        case 6:
	        	Intent i6 = new Intent(this, BuscarActivity.class);
	        	i6.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i6);
	        	FacturaDetailsActivity.this.finish();
	        	break;
	        case 7:
	        	Intent i7 = new Intent(this, MainActivity.class);
	        	// The "logout" extra marks this start of MainActivity as a logout.
	        	i7.putExtra("logout", true);
	        	i7.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i7);
	        	FacturaDetailsActivity.this.finish();
	        	break;
        }
	        
        // Runs for every position, including those that have just finished the activity.
        mDrawerLayout.closeDrawer(mDrawerList);
    }
    
    /**
     * Requests the details of the invoice at initialPosition on the current page through fd, by
     * its invoiceid.
     */
    public void getExtraData()
    {
       	// An empty page, as after stepping past the last invoice, goes to loadContentView, which
       	// steps back, before anything indexes it.
       	if(f.facturas.size() < 1) loadContentView();
       	else fd.Login(user, pass, f.facturas.get(initialPosition).invoiceid);
    }
    
    public void loadContentView()
    {
       	if(f.facturas.size() < 1)
       	{
       		// On an empty page, steps back one entry. Example: after moving from position 19 to
       		// position 0 of the next page, this gives the previous page at position 19 and reloads
       		// it. On page 1 or lower, nothing is requested. The Log.d below runs in either case.
       		if(calculatePositionAndPage(-1))
       		f.Login(user, pass, fechaInicio, fechaFin, estado, folio, Integer.toString(page));
       		Log.d("position", Integer.toString(initialPosition));
       	}
       	
       	else
       	{
            ViewFragment fragment = new ViewFragment();
            FragmentManager fragmentManager = getFragmentManager();
            // commitAllowingStateLoss lets the swap go through even after the activity state has
            // been saved; the change is then missing from that saved state.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
       	}
    }
   
    /**
     * Moves by i within a page of indexes 0 to 19, rolls over to the neighbouring page at either
     * end, and returns whether f should be reloaded. At position 0 of page 3, i = -1 gives page 2,
     * position 19, true; at position 0 of page 1 it returns false and changes nothing. At position
     * 19, i = 1 gives the next page at position 0, true, whether or not that page has entries.
     */
    private boolean calculatePositionAndPage(int i)
    {
    	boolean result = false;
    	
    	if(initialPosition + i < 0)
       	{
       		if((page - 1) >= (1))
       		{
       			page -= 1;
       			initialPosition = 19;
       			result = true;
       		}
       	}
       	
       	else if(initialPosition + i > 19)
       	{
   			page += 1;
   			initialPosition = 0;
   			result = true;
       	}
       	
       	else
       	{
       		// Inside the page the index moves only if the target entry exists in the loaded list.
       		// At position 5 of a six-entry page, i = 1 tests 6 < 6, stays at 5, and still returns
       		// true.
       		if(initialPosition + i < f.facturas.size())
            {
       			initialPosition += i;	
            }
       		
            result = true;
       	}
       	
       	return result;
    }
    
    /**
     * Keeps mTitle in step, so the drawer's close callback restores this title instead of the
     * starting one.
     */
    @Override
    public void setTitle(CharSequence title) 
    {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * Syncing after restore makes the drawer indicator match whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * True only when an active network exists and reports itself both connected and available; no
     * active network gives false.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }
    
    /**
     * Masks the size bits of screenLayout and compares them with LARGE. With SMALL 1, NORMAL 2,
     * LARGE 3 and XLARGE 4, large and extra-large screens return true and a normal one (2) returns
     * false.
     */
    public static boolean isXLargeScreen(Context context) 
    {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * A static nested class, as the framework needs to recreate a fragment, so it reaches the
     * invoice data only through the activity's static f, fd, initialPosition and ctx.
     */
    public static class ViewFragment extends Fragment
    {            
        /**
         * The header comes from the list entry f.facturas at initialPosition and the amounts and
         * line items from fd.facturas. After them come one row per line item and a download
         * button, appended to the root layout.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) 
        {
            // A fragment restored with the activity comes before the new fd is loaded; it shows
            // nothing, and loadContentView replaces it.
            if(fd.facturas == null) return null;
            View rootView = inflater.inflate(R.layout.factura_details, container, false);
            TextView name = (TextView) rootView.findViewById(R.id.number);
            
            // Series and folio come from the list entry, while the amounts below come from fd, so
            // both must describe the invoice at initialPosition.
            name.setText("Serie: " + f.facturas.get(initialPosition).invoiceseries + " Folio:" + f.facturas.get(initialPosition).invoicenumber);
            TextView status = (TextView) rootView.findViewById(R.id.typeTxt);
            ImageView statusIcon = (ImageView) rootView.findViewById(R.id.typeImg);
            
        	// Status codes 2 to 5 each set a label and an icon; any other code leaves the layout's
        	// defaults.
        	int facturaStatus = f.facturas.get(initialPosition).status;
        	if(facturaStatus == 2)
        	{
        		status.setText("Impresa");
        		statusIcon.setBackgroundResource(R.drawable.fact_impresa);
        	}
        	
        	if(facturaStatus == 3)
        	{
        		status.setText("Parcialmente pagada");
        		statusIcon.setBackgroundResource(R.drawable.fact_parcial);
        	}
        	
        	if(facturaStatus == 4)
        	{
        		status.setText("Pagada");
        		statusIcon.setBackgroundResource(R.drawable.fact_pagada);
        	}
        	
        	if(facturaStatus == 5)
        	{
        		status.setText("Incobrable");
        		statusIcon.setBackgroundResource(R.drawable.fact_incobr);
        	}
        	
            TextView date = (TextView) rootView.findViewById(R.id.date);
            
            date.setText(f.facturas.get(initialPosition).invoicedate);
            
            TextView rfc = (TextView) rootView.findViewById(R.id.rfc);
            rfc.setText(fd.facturas.taxid);
            
            TextView empresaName = (TextView) rootView.findViewById(R.id.empresaName);
            empresaName.setText(fd.facturas.customerlegalname);
            
            TextView subtotal = (TextView) rootView.findViewById(R.id.subtotal);
            // Amounts print with two decimals in the device's default locale, since no Locale is
            // given: 1234.5 becomes "$1234.50" followed by the currency code, and a locale with
            // decimal commas prints "1234,50".
            subtotal.setText("$" + String.format("%.2f", Double.valueOf(fd.facturas.subtotal)) + " " + fd.facturas.currencycode);
            
            TextView iva = (TextView) rootView.findViewById(R.id.iva);
            iva.setText("$" + String.format("%.2f", Double.valueOf(fd.facturas.iva)) + " " + fd.facturas.currencycode);
            
            TextView total = (TextView) rootView.findViewById(R.id.total);
            total.setText("$" + String.format("%.2f", Double.valueOf(fd.facturas.total)) + " " + fd.facturas.currencycode + " (" + fd.facturas.currencyname + ")");
            
            LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.root);
            
    		// Rows are inflated with a null parent, so any layout_ attributes on the row's root
    		// are dropped.
    		LayoutInflater inf = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    		View viewArray[] = new View[fd.facturas.items.size()];
    		
    		for(int j = 0; j < fd.facturas.items.size(); j++)
    		{
    			viewArray[j] = inf.inflate(R.layout.facturas_extra_row_view, null);
    			
    			TextView description = (TextView) viewArray[j].findViewById(R.id.txtTitle);
    			description.setText(fd.facturas.items.get(j).description);
    			
    			TextView cant = (TextView) viewArray[j].findViewById(R.id.txtDate);
    			String ct = "Cont: " + fd.facturas.items.get(j).quantity + "  Valor Unitario: $" + String.format("%.2f", Double.valueOf(fd.facturas.items.get(j).unitvalue)) + " " + fd.facturas.currencycode + " (" + fd.facturas.currencyname + ")";
    			cant.setText(ct);
    			
    			TextView tot = (TextView) viewArray[j].findViewById(R.id.number);
    			// final, so the item's dialog can reuse the same total text.
    			final String tota = "Total: $" + String.format("%.2f", Double.valueOf(fd.facturas.items.get(j).total)) + " " + fd.facturas.currencycode + " (" + fd.facturas.currencyname + ")";
    			tot.setText(tota);
    			
    			// Copies j into a final local, because the click listener cannot capture the
    			// changing loop variable.
    			final int index = j;
    			
    			viewArray[j].setOnClickListener(new View.OnClickListener() 
    			{
               		@Override
        			public void onClick(View arg0) 
        			{
               			// Each tap builds a new dialog. The placeholder View given to the builder
               			// is replaced by setContentView after show, and the layout gets a minimum
               			// size of 90% of displayRectangle.
               			AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
            			final Dialog d = adb.setView(new View(ctx)).create();

            			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
             		    lp.copyFrom(d.getWindow().getAttributes());
               		    
             		    LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           			    final View layout = mLayoutInflater.inflate(R.layout.descripcion, null);
           			    layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
           			    layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
           			    d.show();
            			d.setContentView(layout);
            			d.setCanceledOnTouchOutside(true);
            			
            			TextView title = (TextView) layout.findViewById(R.id.textView1);
            			title.setText(fd.facturas.items.get(index).description);
            			
            			TextView tv = (TextView) layout.findViewById(R.id.descripcion);
            			
            			// Same text as the row, with a line break before "Unitario" and the total
            			// on its own line.
            			String description = "Cont: " + fd.facturas.items.get(index).quantity + " Valor \nUnitario: $" + String.format("%.2f", Double.valueOf(fd.facturas.items.get(index).unitvalue)) + " " + fd.facturas.currencycode + " (" + fd.facturas.currencyname + ")\n" + tota;
            			
            			tv.setText(description);
            			
            			Button b = (Button) layout.findViewById(R.id.button1);
                   	    b.setOnClickListener(new View.OnClickListener()
            			{
            				public void onClick(View arg0) 
            				{
            					d.dismiss();
            				}
            		    });
            		}
            	});
        		
    			mainLayout.addView(viewArray[j]);
    		}
    		
    		// Added after all item rows, so the download button ends the list.
    		View buttonView = inf.inflate(R.layout.button_view, null);
    		Button email = (Button) buttonView.findViewById(R.id.button1);
    		email.setOnClickListener(new View.OnClickListener() 
   			{
           		@Override
    			public void onClick(View arg0) 
    			{
           			// Sends fd's invoiceid as a decimal string, which DownloadFile posts as the id
           			// parameter.
           			processDownloadRequest(Integer.toString(fd.facturas.invoiceid));
           		}
            });
    		
            mainLayout.addView(buttonView);
    		
            getActivity().setTitle("Detalle");
            return rootView;
        }
        
        /**
         * Puts the endpoint in args[0] and the id in args[2], the two slots DownloadFile reads.
         */
        public void processDownloadRequest(String id)
    	{ 
    	    String[] args = new String[4];
    	    args[0] = "https://api.portal.example/ws/public/";
    	    args[1] = "url";
    	    args[2] = id;
    	    
    	    DownloadFile downloadFile = new DownloadFile();
    	    downloadFile.execute(args);
    	}
        
        /**
         * An inner class of the fragment, so each task holds the fragment that started it. Its
         * outcome travels through the static pathPDF; doInBackground always returns null.
         */
        private class DownloadFile extends AsyncTask<String, Integer, String> implements DialogInterface.OnDismissListener
        {
        	boolean isDownloaded = false;
        	String invoiceId;
        	
        	@Override
            protected String doInBackground(String... sUrl)
        	{
        		try
                {
        	    	// Kept so that onPostExecute can pass the same id to the XML download.
        	    	invoiceId = sUrl[2];
                    URL url = new URL(sUrl[0]);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");

                    String userpass = user + ":" + pass;
                    // NO_WRAP keeps the Base64 of "user:pass" on one line, as a header value
                    // requires.
                    String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty ("Authorization", basicAuth);
                    
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("service", "invoice-pdf"));
                    params.add(new BasicNameValuePair("api", "1.2"));
                    params.add(new BasicNameValuePair("id", sUrl[2]));
                    // When the test resource flag is set, an env parameter is added to the same
                    // request.
                    if(ctx.getResources().getBoolean(R.bool.test))
                    {
                    	params.add(new BasicNameValuePair("env", "x100Pruebas"));
                    }
                    
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            		
            		try {
            			wr.write(getQuery(params));
            			wr.flush();
            		} 
        			
                    catch (IOException e) 
                    {
        				// A write failure dismisses the dialog, yet execution continues and reads
        				// the response.
        				e.printStackTrace();
        				mProgressDialog.dismiss();
        			}
            		
            		// An error status makes getInputStream throw, and the outer catch then reports
            		// a failed download.
            		int respcode = conn.getResponseCode();
                    Log.d("", respcode+"");
                    InputStream input = new BufferedInputStream(conn.getInputStream());
                    // The content length is -1 when the server sends none, which makes the
                    // progress values negative. A length of 0 with data throws ArithmeticException
                    // in the loop, also caught below.
                    int fileLength = conn.getContentLength();
                    
                    String date = f.facturas.get(initialPosition).invoicedate;
        	        
        	        // Picks fixed positions of a YYYY-MM-DD date to form MM_DD_YY; a date shorter
        	        // than ten characters throws, and the download fails.
        	        String newDate = date.substring(5, 7) + "_" + date.substring(8, 10) + "_" + date.substring(2, 4);
                    //where to save the file contents
                    File downloadingMediaFile = new File(ctx.getFilesDir(), f.facturas.get(initialPosition).invoiceseries + f.facturas.get(initialPosition).invoiceid + "-" + newDate + ".pdf");
                    // Set before the copy; the catch resets it to null, so it stays set only when
                    // no exception reached that catch.
                    pathPDF = downloadingMediaFile.getAbsolutePath();
                              
                    // An earlier download of the same invoice is overwritten, since
                    // FileOutputStream truncates an existing file.
                    OutputStream output = new FileOutputStream(downloadingMediaFile);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    
                    // Copies in 1 KB chunks and publishes the percentage received so far: 3072 of
                    // 4096 bytes reports 3072*100/4096 = 75.
                    while ((count = input.read(data)) != -1) 
                    {
                        total += count;
                        publishProgress((int) ((total * 100) / fileLength));
                        output.write(data, 0, count);
                    }
                    
                    output.flush();
                    output.close();
                    input.close();
                    
                    isDownloaded = true;
                }
        	    
        	    catch (Exception e) 
        	    {
        	    	// Any failure ends here, including a bad URL, an error status or a short date.
        	    	pathPDF = null;
        	        e.printStackTrace();
        	        mProgressDialog.dismiss();
        	    }
        	    
        	    return null;
            }
        	
        	@Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The same dialog and message are shown again by DownloadXMLFile, so the user sees
                // one continuous dialog across both downloads.
                mProgressDialog.setMessage("Descargando archivos de factura");
                mProgressDialog.show();
                mProgressDialog.setOnDismissListener(this);
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
                mProgressDialog.setProgress(progress[0]);
            }
        	
            @Override
        	protected void onPostExecute(String result)
			{
        		// A successful PDF hands over to the XML download with the same id, leaving the
        		// dialog up; after a failure, doInBackground has already dismissed it.
        		if(pathPDF != null)
        		{
        			processDownloadXMLRequest(invoiceId);
        		}
        		
        		else
        		{
	            	Toast toast = Toast.makeText(ctx, "The file did not download correctly.", Toast.LENGTH_LONG);
	            	toast.show();
        		}
        	}
            
        	@Override
			public void onDismiss(DialogInterface arg0)
			{
			}
        	
        	private String fileExt(String url) 
            {
                if (url.indexOf("?")>-1)
                {
                    url = url.substring(0,url.indexOf("?"));
                }
                
                if (url.lastIndexOf(".") == -1)
                {
                    return null;
                }
                
                else
                {
                    String ext = url.substring(url.lastIndexOf("."));
                    if (ext.indexOf("%")>-1)
                    {
                        ext = ext.substring(0,ext.indexOf("%"));
                    }
                    
                    if (ext.indexOf("/")>-1)
                    {
                        ext = ext.substring(0,ext.indexOf("/"));
                    }
                    
                    return ext.toLowerCase();
                }
            }
            
            //Convert parameters to a valid query
            private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException 
            {
                // Joins URL-encoded name=value pairs with & in list order, e.g.
                // service=invoice-pdf&api=1.2&id=42, followed by &env=x100Pruebas when the test
                // flag is set.
                StringBuilder result = new StringBuilder();
                boolean first = true;
                
                for (NameValuePair pair : params)
                    {
                        if (first)
                        {
                            first = false;
                        }
                        
                        else
                        {
                            result.append("&");
                        }
                        
                        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                        result.append("=");
                        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }

                return result.toString();
            }
        }
    }
    
    /**
     * Static, so the fragment's DownloadFile can start it from onPostExecute; DownloadXMLFile
     * reads the endpoint from args[0] and the id from args[2].
     */
    public static void processDownloadXMLRequest(String id)
	{ 
	    String[] args = new String[4];
	    args[0] = "https://api.portal.example/ws/public/";
	    args[1] = "url";
	    args[2] = id;
	    
	    DownloadXMLFile downloadXMLFile = new DownloadXMLFile();
	    downloadXMLFile.execute(args);
	}
    
    /**
     * A static nested task that reaches the credentials, f, initialPosition, ctx and pathPDF
     * through the activity's statics; its own result is the XML path in path.
     */
    private static class DownloadXMLFile extends AsyncTask<String, Integer, String> implements DialogInterface.OnDismissListener
    {
    	boolean isDownloaded = false;
    	String path;
    	
    	@Override
        protected String doInBackground(String... sUrl)
    	{
    		try
            {
                URL url = new URL(sUrl[0]);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                String userpass = user + ":" + pass;
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty ("Authorization", basicAuth);
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("service", "invoice-xml"));
                params.add(new BasicNameValuePair("api", "1.2"));
                params.add(new BasicNameValuePair("id", sUrl[2]));
                if(ctx.getResources().getBoolean(R.bool.test))
                {
                	params.add(new BasicNameValuePair("env", "x100Pruebas"));
                }
                
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        		
        		try {
        			wr.write(getQuery(params));
        			wr.flush();
        		} 
    			
                catch (IOException e) 
                {
    				e.printStackTrace();
    				mProgressDialog.dismiss();
    			}
        		
        		int respcode = conn.getResponseCode();
                Log.d("", respcode+"");
                // Unlike the PDF task, this stream is not wrapped in BufferedInputStream; reads
                // still go in 1 KB chunks.
                InputStream input = conn.getInputStream();
                int fileLength = conn.getContentLength();
                
                String date = f.facturas.get(initialPosition).invoicedate;
    	        
    	        String newDate = date.substring(5, 7) + "_" + date.substring(8, 10) + "_" + date.substring(2, 4);
    	        
                //where to save the file contents
                File downloadingMediaFile = new File(ctx.getFilesDir(), f.facturas.get(initialPosition).invoiceseries + f.facturas.get(initialPosition).invoiceid + "-" + newDate + ".xml");
                // Reset to null by the catch, so onPostExecute sees a path only when the copy
                // finished without an exception.
                path = downloadingMediaFile.getAbsolutePath();
                          
                OutputStream output = new FileOutputStream(downloadingMediaFile);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                
                while ((count = input.read(data)) != -1) 
                {
                    total += count;
                    publishProgress((int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }
                
                output.flush();
                output.close();
                input.close();
                
                isDownloaded = true;
            }
    	    
    	    catch (Exception e) 
    	    {
    	    	path = null;
    	        e.printStackTrace();
    	        mProgressDialog.dismiss();
    	    }
    	    
    	    return null;
        }
    	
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
            mProgressDialog.setProgress(progress[0]);
        }
    	
    	@Override
		protected void onPostExecute(String result)
		{
    		// Runs only if the XML arrived; the PDF path comes from the earlier task through
    		// pathPDF.
    		if(path != null)
    		{
    	    	MimeTypeMap myMime = MimeTypeMap.getSingleton();
    	        String mimeType = myMime.getMimeTypeFromExtension(fileExt(path).substring(1));
    	        
    	        // Closes the shared dialog that the PDF task opened.
    	        mProgressDialog.dismiss();
    	        Intent newIntent = new Intent();
    			
    	        newIntent.setAction(android.content.Intent.ACTION_VIEW);
    			File mediaFile = new File(path);
    			Uri uri = Uri.withAppendedPath(Uri.parse("content://com.drarero.xcien"), path);
    			Uri uriPDF = Uri.withAppendedPath(Uri.parse("content://com.drarero.xcien"), pathPDF);
    			ArrayList<Uri> uris = new ArrayList<Uri>();
    			uris.add(uri);
    			uris.add(uriPDF);
    			
    			// ACTION_SEND_MULTIPLE carries the URI list in EXTRA_STREAM. The chooser lets the
    			// user pick the app that sends it, with the subject filled in, and since ctx is
    			// the activity, no new-task flag is needed.
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);  
    			//set email content headers
    			emailIntent.setType("plain/text");  
    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Portal - Factura");
    			//attach file location
    			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);  
    			ctx.startActivity(Intent.createChooser(emailIntent, ""));
    		}
    		
    		else
    		{
            	Toast toast = Toast.makeText(ctx, "The file did not download correctly.", Toast.LENGTH_LONG);
            	toast.show();
    		}
    	}
        
    	@Override
		public void onDismiss(DialogInterface arg0)
		{
		}
    	
    	/**
    	 * Returns the part from the last dot, lowercased, after dropping a query and anything from
    	 * a % or / onward. "/files/A12.XML?x=1" gives ".xml", "/a.b/c" gives ".b", and a string
    	 * with no dot gives null.
    	 */
    	private String fileExt(String url) 
        {
            if (url.indexOf("?")>-1)
            {
                url = url.substring(0,url.indexOf("?"));
            }
            
            if (url.lastIndexOf(".") == -1)
            {
                return null;
            }
            
            else
            {
                String ext = url.substring(url.lastIndexOf("."));
                if (ext.indexOf("%")>-1)
                {
                    ext = ext.substring(0,ext.indexOf("%"));
                }
                
                if (ext.indexOf("/")>-1)
                {
                    ext = ext.substring(0,ext.indexOf("/"));
                }
                
                return ext.toLowerCase();
            }
        }
        
        //Convert parameters to a valid query
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException 
        {
            // Each name and value goes through URLEncoder with UTF-8, so a space becomes + and an
            // & inside a value becomes %26.
            StringBuilder result = new StringBuilder();
            boolean first = true;
            
            for (NameValuePair pair : params)
                {
                    if (first)
                    {
                        first = false;
                    }
                    
                    else
                    {
                        result.append("&");
                    }
                    
                    result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }
    }
    
    /**
     * Builds s.length + 2 entries. Entries 0 and 8 carry icon values 0 and 1 and empty text, and
     * entries 1 to 7 take s[0] to s[6] with their icons, so s is expected to hold seven titles.
     * Only entry 4 gets facturasPendientes as its third value; the rest get "0".
     */
    private List<MenuItem> setUpItems(String[] s)
    {
    	List<MenuItem> items = new ArrayList<MenuItem>();
        
        MenuItem item = null;
    	
        for(int i = 0; i < s.length + 2; i ++)
        {
        	String desc = "";
        	
        	// Entries 0 and 8 take no title, so title i-1 lines up with entry i.
        	if(i != 0 && i != 8)
        	{
        		desc = s[i - 1];
        	}
        	
        	switch(i)
        	{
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
        		case 4:
        			item = new MenuItem(R.drawable.facturaspendientes, desc, facturasPendientes);
        			break;
        		case 5:
        			item = new MenuItem(R.drawable.pagos, desc, "0");
        			break;
        		case 6:
        			item = new MenuItem(R.drawable.buscar, desc, "0");
        			break;
        		case 7:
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
