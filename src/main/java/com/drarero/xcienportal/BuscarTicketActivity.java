/*
 * Runs the ticket search screen: a navigation drawer whose rows either reload the search form or
 * open other screens, and a form that collects a date range, a status and a ticket number. On
 * submit, an empty number sends the filters to TicketsAbiertosActivity. A number opens
 * TicketDetailsSingleActivity on phones; on large screens it builds a TicketsDetails into the
 * static t instead. The nested fragments share the static ctx, user, pass and t fields, so
 * onCreate must run first to set ctx, and t must be set before loadContentTablet builds the detail
 * and list fragments that read it.
 */
package com.drarero.xcienportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.drarero.xcien.adapters.CustomTicketsAbiertosAdapter;
import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.adapters.TicketItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Ticket;
import com.drarero.xcien.models.TicketsDetails;
import com.drarero.xcien.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BuscarTicketActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Title shown while the drawer is open; it is captured once from the activity title in
	 * onCreate.
	 */
	private CharSequence mDrawerTitle;
	/**
	 * Title shown while the drawer is closed; setTitle keeps it current, so the drawer-closed
	 * callback restores whatever a fragment last set.
	 */
	private CharSequence mTitle;
	
	private String[] mNavigationTitles;
	/**
	 * Rows built by setUpItems from mNavigationTitles; a row's index is the position that
	 * selectItem switches on.
	 */
	List<MenuItem> mList;
    ArrayAdapter<MenuItem> adapter;
	
	private int position = 0;
	
	//LOGIN DATA
	private static SharedPreferences prefs;
	private static String services;
	private static String tickets;
	private boolean firstrun;

	private static String prefName = "login_data";
	static String user;
	static String pass;
	private static String facturasPendientes, invoices, payments, email, fullname;
	private static List<String> companies;

	/**
	 * Rebuilt by ViewListFragment as a one-element list holding the ticket taken from t.
	 */
	static List<Ticket> ticketsList;
	/**
	 * Read by TicketsDetailsViewFragment and ViewListFragment, so it must be non-null before
	 * either creates its view; on large screens the search button assigns it.
	 */
	static TicketsDetails t;
	static User u;
	/**
	 * Set to the current activity in onCreate; the fragments use it to build dialogs, intents and
	 * requests.
	 */
	static Context ctx;
	
	
    /**
     * Re-reads the stored credentials each time the screen returns to the foreground, so the
     * Counts request uses the current values. It relies on ctx, which onCreate has always set
     * before onResume runs.
     */
    @Override
	public void onResume() {
	    super.onResume();  
	    prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    user = prefs.getString("username", "");
    	pass = prefs.getString("password", "");
        
	    Counts c = new Counts(ctx, 0);
	    c.Login(user, pass, "invoices-topay");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);  

		setContentView(R.layout.user);

		ctx = this;
		
		//Set activity orientation PORTRAIT for phone and LANDSCAPE for tablets
		if(isXLargeScreen(getApplicationContext())==false){
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		//LOGIN DATA
	    prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    user = prefs.getString("username", "");
    	pass = prefs.getString("password", "");
    	// Pending-invoice value, which setUpItems places on the invoices row (row 4) and defaults
    	// to an empty string if nothing is stored.
    	facturasPendientes = prefs.getString("facturas", "");
        
        
		// Getting List of Menu Titles
		mList = setUpItems(mNavigationTitles);

		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row,	mList);

		// Set the adapter for the list view
		mDrawerList.setAdapter(adapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());


		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open, /* "open drawer" description for accessibility */
				R.string.drawer_close /* "close drawer" description for accessibility */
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

		// Only on a fresh start: after recreation the fragment manager restores the existing
		// fragment, so replacing it again is not needed.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		
		//PASS DATA
		Intent intent = getIntent();
		email = intent.getStringExtra("email");
		fullname = intent.getStringExtra("fullname");
		services = intent.getStringExtra("services");
		tickets = intent.getStringExtra("tickets");
		invoices = intent.getStringExtra("invoices");
		payments = intent.getStringExtra("payments");
		companies = intent.getStringArrayListExtra("companies");
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#71C369")));
        
        firstrun = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The drawer state is queried here but the menu is not changed; the superclass result is
		// returned.
		mDrawerLayout.isDrawerOpen(mDrawerList);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch(item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Always swaps a fresh search form into content_frame and then acts on the row. Rows 0 and 8
	 * only show the form. Row 1 asks User to log in on large screens and opens UserActivity on
	 * smaller ones. Rows 2 to 7 start another activity and finish this one, and row 7 also sends
	 * the logout flag. The drawer is closed in every case.
	 */
	private void selectItem(int position) {
		// update the main content by replacing fragments
		Fragment fragment;
		android.app.FragmentManager fragmentManager;

		fragment = new ViewFragment();
		fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, fragment).commitAllowingStateLoss();


		// update selected item, then close the drawer
		mDrawerList.setItemChecked(position, true);
		switch (position){
		case 1:
			//LARGE LAYOUT
			if(isXLargeScreen(ctx)==true){
				User u = new User(ctx);
				// The fresh User shadows the static field u, so u itself is not assigned here.
				u.Login(user, pass, true);
				
			}else{
				//SMALL USER
				Intent i = new Intent(this, UserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
			break;
		case 2:
			
			Intent i2 = new Intent(this, ServicesActivity.class);
			i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i2);
			finish();
			break;
		case 3:
			Intent i3 = new Intent(this, TicketsAbiertosActivity.class);
			i3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i3);
			finish();
			break;
		case 4:
			Intent i4 = new Intent(this, FacturasPendientesActivity.class);
			i4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i4);
			finish();
			break;
		case 5:
			Intent i5 = new Intent(this, PagosActivity.class);
			i5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i5);
			finish();
			break;
		case 6:
			Intent i6 = new Intent(this, BuscarActivity.class);
			i6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i6);
			finish();
			break;
		case 7:
			Intent i7 = new Intent(this, MainActivity.class);
			i7.putExtra("logout", true);
			i7.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i7);
			finish();
			break;
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// syncState runs after onRestoreInstanceState, so the drawer indicator matches whether the
		// drawer was restored open or closed.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
		
		 if(isXLargeScreen(getApplicationContext())==false){
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
	}

	/**
	 * Masks the size bits out of screenLayout and compares them with LARGE. Since the size
	 * constants run SMALL=1, NORMAL=2, LARGE=3 and XLARGE=4, both large and extra-large screens
	 * count as "XLarge" here and return true, while normal and small ones return false.
	 */
	public static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout 
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	/**
	 * getActiveNetworkInfo returns null when there is no active network; the null check keeps that
	 * case from throwing and makes it return false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm =
	            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Makes s.length + 2 rows, so a title array of seven entries gives nine rows. Rows 0 and 8 get
	 * an empty title and pass 0 and 1 where the other rows pass a drawable id. Rows 1 to 7 take
	 * titles s[0] to s[6]. Only row 4 carries facturasPendientes; every other row carries "0". An
	 * index above 8 matches no case and adds the previous item again.
	 */
	private List<MenuItem> setUpItems(String[] s) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem item = null;
		for (int i = 0; i < s.length + 2; i++) {
			String desc = "";
			if (i!=0 && i!=8) {
				desc = s[i - 1];
			}

			switch (i) {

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
				//CONTACTO
				item = new MenuItem(1, desc, "0");
				break;
			}
			items.add(item);
		}
		return items;
	}
	
	// Tablet layout: ticket details beside the result list
	public void loadContentTablet() {
		TicketsDetailsViewFragment fragment = new TicketsDetailsViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.content, fragment).commitAllowingStateLoss();
		
		ViewListFragment fragment_content_frame = new ViewListFragment();
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, fragment_content_frame).commitAllowingStateLoss();
	}
	
	/**
	 * Shows the fields of t.tickets. Status codes 0 to 3 map to Cancelado, Abierto, Monitoreado
	 * and Cerrado, each with its icon. Any other code leaves the status text and icon as the
	 * layout defines them.
	 */
	public static class TicketsDetailsViewFragment extends Fragment {
		public TicketsDetailsViewFragment(){}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.open_ticket_details, container, false);
			TextView servicename = (TextView) rootView.findViewById(R.id.servicename);
			servicename.setText(t.tickets.servicename);
			
			// Each tab, newline or carriage return becomes one space, so a "\r\n" pair turns into
			// two spaces.
			String desc = t.tickets.description.replaceAll( "[\\t\\n\\r]", " ");
			
			TextView description = (TextView) rootView.findViewById(R.id.descriptionTxt);
			description.setText(desc);
			
			TextView status = (TextView) rootView.findViewById(R.id.status);
			ImageView statusIcon = (ImageView) rootView.findViewById(R.id.statusIcon);
        	int ticketStatus = t.tickets.status;
        	if (ticketStatus==0){
        		status.setText("Cancelado");
        		statusIcon.setBackgroundResource(R.drawable.pic_ticket_cancel);
        	}
        	if (ticketStatus==1){
        		status.setText("Abierto");
        		statusIcon.setBackgroundResource(R.drawable.pic_ticket_abierto);
        	}
        	if (ticketStatus==2){
        		status.setText("Monitoreado");
        		statusIcon.setBackgroundResource(R.drawable.pic_ticket_monito);
        	}
        	if (ticketStatus==3){
        		status.setText("Cerrado");
        		statusIcon.setBackgroundResource(R.drawable.pic_ticket_cerrado);
        	}
			
			TextView legalname = (TextView) rootView.findViewById(R.id.legalname);
			// The legalname view is filled from servicename, the same value shown in the
			// servicename view.
			legalname.setText(t.tickets.servicename);
			
			String n = Integer.toString(t.tickets.number);
			
			TextView number = (TextView) rootView.findViewById(R.id.empresaNumber);
			number.setText("Ticket " + n);
			
			TextView date = (TextView) rootView.findViewById(R.id.date);
			date.setText(t.tickets.creationdate);
			
			getActivity().setTitle("Detalle");
			return rootView;
		}
	}
	
	
	/**
	 * Search form. Its fields hold the chosen dates and status between taps, and the search button
	 * turns them into either a filtered list request or a single-ticket lookup.
	 */
	public static class ViewFragment extends Fragment {
		public ViewFragment(){}
		
		
		DatePickerDialog.OnDateSetListener date;
		DatePickerDialog.OnDateSetListener dateFin;
		TextView  fechaInicio, fechaFin;
		Calendar myCalendar;
		Calendar myCalendarFin;
		/**
		 * Status filter sent with the search: empty means all statuses, and "1" to "3" use the
		 * same codes as the detail view.
		 */
		String estadoNumber = "";
		/**
		 * Copied from the number field only when search is pressed.
		 */
		String folioNumber = "";
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.buscar_filter_tickets, container, false);
			
			fechaInicio = (TextView) rootView.findViewById(R.id.fecha_inicio);
            fechaFin = (TextView) rootView.findViewById(R.id.fecha_fin);
            RelativeLayout estado = (RelativeLayout)rootView.findViewById(R.id.estado);
            final EditText folioNumberField = (EditText) rootView.findViewById(R.id.ticket_numero);
            final TextView estadoTxt = (TextView) rootView.findViewById(R.id.estadoTxt);
            final ImageView estadoImg = (ImageView) rootView.findViewById(R.id.estadoImg);
            estadoTxt.setText("Todos");
            estadoImg.setImageResource(R.drawable.ticket_all);
            
            // Both calendars start at the current moment, so the first time a picker opens it
            // shows today.
            myCalendar = Calendar.getInstance();
        	myCalendarFin = Calendar.getInstance();
        	
        	
        	// Writes the picked day into myCalendar and refreshes the start label. The time of day
        	// is left as it was when the calendar was created.
        	date = new DatePickerDialog.OnDateSetListener() {

        		@Override
        		public void onDateSet(DatePicker view, int year, int monthOfYear,
        				int dayOfMonth) {
        			myCalendar.set(Calendar.YEAR, year);
        			myCalendar.set(Calendar.MONTH, monthOfYear);
        			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        			updateLabel();
        		}

        	};
        	
        	dateFin = new DatePickerDialog.OnDateSetListener() {

        		@Override
        		public void onDateSet(DatePicker view, int year, int monthOfYear,
        				int dayOfMonth) {
        			myCalendarFin.set(Calendar.YEAR, year);
        			myCalendarFin.set(Calendar.MONTH, monthOfYear);
        			myCalendarFin.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        			updateLabelFin();
        		}

        	};

        	// The picker opens on the calendar's last picked day, or on today if no day has been
        	// picked yet.
        	fechaInicio.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{ 
        			new DatePickerDialog(ctx, date, myCalendar
        					.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
        					myCalendar.get(Calendar.DAY_OF_MONTH)).show();              
        		}
        	});
        	
        	ImageView fechaInicioClear = (ImageView) rootView.findViewById(R.id.clear_fecha_inicio);
        	
        	fechaInicioClear.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{ 
        			// Only the label is cleared and myCalendar keeps its day; search checks the
        			// label text, so an empty label drops the start-date filter.
        			fechaInicio.setText("");
        		}
        	});
        	ImageView fechaFinClear = (ImageView) rootView.findViewById(R.id.clear_fecha_fin);
        	
        	fechaFinClear.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{ 
        			fechaFin.setText("");
        		}
        	});
        	
        	ImageView ticketNumberClear = (ImageView) rootView.findViewById(R.id.clear_ticket_number);
        	
        	ticketNumberClear.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{ 
        			folioNumberField.setText("");
        		}
        	});
        	
        	fechaFin.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{ 
        			new DatePickerDialog(ctx, dateFin, myCalendarFin
        					.get(Calendar.YEAR), myCalendarFin.get(Calendar.MONTH),
        					myCalendarFin.get(Calendar.DAY_OF_MONTH)).show();   
        		}
        	});
        	
        	estado.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{ 
        			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

        			// Cancelled (status 0) is not offered, so a search can only filter on open,
        			// monitored or closed tickets, or on all of them.
        			final String[] options = {"Todos", "Abierto", "Monitoreado", "Cerrado"};
        			// set title
        			alertDialogBuilder.setTitle("Estados")
        			// set dialog message
        			.setItems(options, new DialogInterface.OnClickListener() 
        			{
        				public void onClick(DialogInterface dialog, int which) 
        				{  
        					// The 'which' argument contains the index position  
        					// of the selected item 
        					if(which == 0) 
        					{
        						estadoTxt.setText(options[0]);
        						estadoImg.setImageResource(R.drawable.ticket_all);
        						estadoNumber = "";
        					}
        					else if(which == 1)
        					{
        						estadoTxt.setText(options[1]);
        						estadoImg.setImageResource(R.drawable.ticket_abierto);
        						estadoNumber = "1";
        					}
        					else if(which == 2)
        					{
        						estadoTxt.setText(options[2]);
        						estadoImg.setImageResource(R.drawable.ticket_monito);
        						estadoNumber = "2";
        					}
        					else
        					{	
        						estadoTxt.setText(options[3]);
        						estadoImg.setImageResource(R.drawable.ticket_cerrado);
        						estadoNumber = "3";
        					}
        				}  

        			});

        			// create alert dialog
        			AlertDialog alertDialog = alertDialogBuilder.create();

        			// show it
        			alertDialog.show();
        		}
        	});
			
			Button buscar = (Button) rootView.findViewById(R.id.buscar);
			buscar.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	// Dates go out as four-digit year-month-day, while the labels show
	            	// month/day/two-digit year; each date is formatted from its calendar, not
	            	// parsed back from the label.
	            	String myFormat = "yyyy-MM-dd";
		        	SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		        	
		        	String inicio = "";
		        	String fin = "";
		        	
		        	if (!fechaInicio.getText().toString().equals(""))
		        	inicio = sdf.format(myCalendar.getTime());
		        	if (!fechaFin.getText().toString().equals(""))
		        	fin = sdf.format(myCalendarFin.getTime());
		        	
		        	folioNumber = folioNumberField.getText().toString();
		        	
		        	// With no ticket number, every filter is passed on, including the empty folio,
		        	// and this activity stays on the back stack.
		        	if (folioNumber.equals("")){
		        		Intent i = new Intent(ctx, TicketsAbiertosActivity.class);
			            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            i.putExtra("fechaInicio", inicio);
			            i.putExtra("fechaFin", fin);
			            i.putExtra("estado", estadoNumber);
			            i.putExtra("folio", folioNumber);
			            ctx.startActivity(i);
		        	}else{
		        		if (!isXLargeScreen(ctx)){
		        			Intent i = new Intent(ctx, TicketDetailsSingleActivity.class);
				            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            i.putExtra("id", folioNumber);
				            ctx.startActivity(i);
		        		}
			            else{
			            	// On large screens the lookup result is kept in the static t. That is
			            	// the field the fragments built by loadContentTablet read, so this
			            	// call must finish setting t before those fragments are created.
			            	t = new TicketsDetails(ctx, 2);
				    		t.Login(user, pass, folioNumber);
			            }
		        	}
	        			
	            }
	        });
			
			getActivity().setTitle("Buscar Tickets");
			return rootView;
		}
		
		
		/**
		 * Shows the start date as a month/day/two-digit-year label. A non-empty label is what
		 * marks the start filter as set when search is pressed.
		 */
		final void updateLabel() {

			String myFormat = "MM/dd/yy";
			SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

			fechaInicio.setText(sdf.format(myCalendar.getTime()));
		}
		
		/**
		 * Does the same for the end date using myCalendarFin; clearing the end label likewise
		 * drops that filter.
		 */
		final void updateLabelFin() {

			String myFormat = "MM/dd/yy";
			SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

			fechaFin.setText(sdf.format(myCalendarFin.getTime()));
		}
		
	}
	
	/**
	 * Lists the ticket held in t as a single row. The query listener narrows the rows through the
	 * adapter's filter.
	 */
	public static class ViewListFragment extends Fragment implements SearchView.OnQueryTextListener{
		ArrayAdapter<TicketItem> adapter;
		public ViewListFragment(){}
		ListView lv ;
		List<TicketItem> ticketList;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.services_view, container, false);
			
			lv = (ListView)rootView.findViewById(R.id.lv);
			
			// Copies the fields of t.tickets into a new Ticket, so this view also needs t to be
			// non-null.
			Ticket tick = new Ticket(t.tickets.number, t.tickets.description, t.tickets.customerid, t.tickets.creationdate,
					t.tickets.status, t.tickets.servicename);
			ticketsList = new ArrayList<Ticket>();
			ticketsList.add(tick);
			
			ticketList = setUpItems(ticketsList);

			adapter =
					new CustomTicketsAbiertosAdapter(getActivity(), R.layout.tickets_abiertos_listview_item_row,
							ticketList);

			// Assign adapter to ListView
			lv.setAdapter(adapter);

		    lv.setSelector(R.drawable.list_selector);
		     
			return rootView;
		}
		
		/**
		 * Maps each ticket to a row whose icon follows its status from 0 to 3, with the
		 * description flattened to one line. A status outside 0 to 3 matches no case, so the
		 * previous item (null for the first ticket) is added again. An empty input gives an empty
		 * list.
		 */
		private List<TicketItem> setUpItems(List<Ticket> s) {
			List<TicketItem> items = new ArrayList<TicketItem>();
			TicketItem item = null;
			if (s.size()>0){
			for (int i = 0; i < s.size(); i++) {
				
				
				if (i!= s.size())
				{
					String desc;
					desc = s.get(i).description.replaceAll( "[\\t\\n\\r]", " ");
					String n = Integer.toString(s.get(i).number);
					
					switch (s.get(i).status) {
			
					case 0:
						item = new TicketItem(R.drawable.ticket_cancel, s.get(i).servicename, desc, s.get(i).creationdate, n);
						break;
					case 1:
						item = new TicketItem(R.drawable.ticket_abierto, s.get(i).servicename, desc, s.get(i).creationdate, n);
						break;
					case 2:
						item = new TicketItem(R.drawable.ticket_monito, s.get(i).servicename, desc, s.get(i).creationdate, n);
						break;
					case 3:
						item = new TicketItem(R.drawable.ticket_cerrado, s.get(i).servicename, desc, s.get(i).creationdate, n);
						break;
					}	
				}
				 items.add(item);
			}
			return items;
			}
			return items;
		}
		@Override
		public boolean onQueryTextChange( String newText )
		{
		    // Filtering runs through the adapter's own Filter, and the result shows up in the list
		    // once it finishes. Returning false leaves the default handling to the SearchView.
		    adapter.getFilter().filter(newText);
		    return false;

		}
		@Override
		public boolean onQueryTextSubmit( String arg0 )
		{
		    // Submitting performs no action of its own; the rows are already filtered as the text
		    // changes.
		    return false;
		}
		
	}
}
