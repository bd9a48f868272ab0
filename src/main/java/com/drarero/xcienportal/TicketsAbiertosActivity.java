/*
 * Shows a paginated list of support tickets behind a navigation drawer, with a detail pane on
 * large screens. onCreate reads the date, status and folio filters from the launching intent, and
 * onResume resets paging and asks t for page 1 through t.Login. ViewFragment appends t.tickets to
 * the shared ticketsList, builds rows from it and adds a trailing "CARGAR MAS" row whenever the
 * latest page held 20 or more tickets. The activity and its static fragments share static state:
 * ctx, t, ticket_details, page, hasMore, ticketsList, initialPosition and the menu m. ViewFragment
 * needs m set by onPrepareOptionsMenu and t filled with tickets before it builds its view.
 */
package com.drarero.xcienportal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarero.xcien.adapters.CustomTicketsAbiertosAdapter;
import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.adapters.TicketItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Ticket;
import com.drarero.xcien.models.Tickets;
import com.drarero.xcien.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer positions 0 and 8 are a header and a footer wrapped around the seven titles from
 * options_array, so drawer position p shows title p-1.
 */
public class TicketsAbiertosActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	static Context ctx;
	private CharSequence mDrawerTitle, mTitle;
	private String[] mNavigationTitles;
	private static boolean ticketsAbiertos = false;
	private static SharedPreferences prefs;
	private static String prefName = "login_data";
	private static Menu m;
	private static List<String> companies;
	static User u;
	static String user;
	static String pass;
	/**
	 * The next page number to request, starting at 1; ViewFragment's setUpItems raises it after
	 * each full page.
	 */
	static int page = 1;
	static String fechaInicio;
	static String fechaFin;
	static String estado;
	static String folio;
	/**
	 * True when the last page held 20 or more tickets, so the "CARGAR MAS" row may ask for page.
	 */
	static boolean hasMore;
	static Rect displayRectangle;
	static Tickets t;
	static Tickets ticket_details;
	static TicketsAbiertosActivity activity;
	private static String facturasPendientes;
	/**
	 * Index inside a 20-ticket page of the ticket chosen on a large screen;
	 * TicketsDetailsViewFragment reads ticket_details.tickets at this index.
	 */
	public static int initialPosition;
	private boolean firstrun;
	/**
	 * All tickets fetched so far, across pages; null means the next ViewFragment starts a fresh
	 * list.
	 */
	static List <Ticket> ticketsList = null;
	List<MenuItem> mList;
	ArrayAdapter<MenuItem> adapter;
	private static String fullname, email, payments, tickets, services, invoices;
	Window window;

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the list and the page counter makes every return to this screen reload from
		// page 1 instead of appending to stale rows. This relies on onCreate having already set
		// ctx and the filter fields, because onResume always runs after it.
		ticketsList = null;
		page = 1;
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		Counts c = new Counts(ctx,0);
		c.Login(user,pass,"invoices-topay");		
		t = new Tickets(ctx,0);
		// ticket_details is kept apart from t so a large-screen detail request does not replace
		// the list's current page.
		ticket_details = new Tickets(ctx,2);
		t.Login(user,pass, fechaInicio, fechaFin,
				estado, Integer.toString(page));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		ctx = this;

		// Large and extra-large screens are locked to landscape and all others to portrait;
		// onConfigurationChanged repeats this.
		if(!isXLargeScreen(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		facturasPendientes = prefs.getString("facturas","");
		mList = setUpItems(mNavigationTitles);
		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
		mDrawerList.setAdapter(adapter);


		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);		
		getActionBar().setHomeButtonEnabled(true);		


		// The overridden callbacks swap the action bar title and call invalidateOptionsMenu, so
		// onPrepareOptionsMenu runs again and hides or shows the search and refresh actions.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.drawable.ic_drawer, /* nav menu toggle icon */
				R.string.drawer_open, /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
				) {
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

		// On a fresh start, selectItem(0) only checks the header row and closes the drawer; a
		// restored activity keeps its drawer state.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		Intent intent = getIntent(); 
		fechaInicio = intent.getStringExtra("fechaInicio");
		fechaFin = intent.getStringExtra("fechaFin");
		estado = intent.getStringExtra("estado");
		folio = intent.getStringExtra("folio");

		if(fechaInicio == null)
			fechaInicio = "";
		if(fechaFin == null)
			fechaFin = "";
		// A missing estado means the default open-tickets view: it is set to "1" and
		// ticketsAbiertos becomes true. That flag later picks the title "Tickets Abiertos" and the
		// empty-list toast; any launch with an estado extra is treated as search results.
		if(estado == null)
		{
			estado= "1";
			ticketsAbiertos=true;
		}
		else
		{
			ticketsAbiertos = false;
		}
		if(folio == null)
		{
			folio = "";
		}		

		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");

		displayRectangle = new Rect();
		window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		activity = this;

		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
		firstrun = true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.services_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// The menu is kept in the static m because ViewFragment gets its SearchView from this
		// menu.
		m = menu; 
		menu.findItem(R.id.action_websearch).setVisible(!drawerOpen);
		menu.findItem(R.id.action_refresh).setVisible(!drawerOpen);

		menu.findItem(R.id.action_refresh)
		.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(android.view.MenuItem item) {

				// Refresh resets paging just as onResume does and requests page 1 again. Returning
				// false lets the normal menu handling continue.
				ticketsList = null;
				page = 1;
				t.Login(user,pass,
						fechaInicio, fechaFin, estado,Integer.toString(page));
				return false;
			}
		});

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The drawer toggle consumes the home button press so it opens or closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Every branch ends by closing the drawer. Positions 0, 3 and 8 (header, this tickets screen
	 * and footer) start nothing. The other positions start their activity with NEW_TASK,
	 * SINGLE_TOP and CLEAR_TOP, then finish this one. The exception is user data on a large
	 * screen, which loads a User in place.
	 */
	private void selectItem(int position)
	{

		mDrawerList.setItemChecked(position, true);

		switch(position)
		{
		case 0://Header

			break;

		case 1://User data
			if(isXLargeScreen(ctx))
			{
				User u = new User(ctx);//Load user data
				u.Login(user, pass,true);
			}
			else
			{
				Intent i = new Intent(this,UserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}

			break;
		case 2://Services
			// The Intent i declared here is reused by the later cases, because all cases share the
			// switch's scope.
			Intent i = new Intent(this,ServicesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;

		case 3: //Tickets

			break;

		case 4: //Pending invoices

			i = new Intent(this,FacturasPendientesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();

			break;


		case 5://Payments

			i = new Intent(this,PagosActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();

			break;
		case 6: // Search 

			i = new Intent(this,BuscarActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();

			break;
		case 7://Main
			i = new Intent(this,MainActivity.class);
			// The logout extra tells MainActivity the user is leaving the session.
			i.putExtra("logout", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;

		case 8://Footer
			break;

		}

		mDrawerLayout.closeDrawer(mDrawerList);

	}

	/**
	 * Builds the ticket list, wires the search box and handles row taps, which either open a
	 * ticket or load the next page.
	 */
	public static class ViewFragment extends Fragment implements SearchView.OnQueryTextListener{

		ArrayAdapter<TicketItem> adapter;
		ListView lv;
		List<TicketItem> ticketList;
		public ViewFragment() {
		}



		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {


			View rootView = inflater.inflate(R.layout.services_view, container, false);			


			lv = (ListView) rootView.findViewById(R.id.lv);
			final android.view.MenuItem searchItem = m.findItem(R.id.action_websearch);
			SearchView inputSearch = (SearchView) searchItem.getActionView();

			inputSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The first page becomes the list itself; later pages are appended, so ticketsList
			// grows by one page per load.
			if(ticketsList == null)
				ticketsList = t.tickets;
			else
				ticketsList.addAll(t.tickets);
			ticketList = setUpItems(ticketsList);

			// The rows before any search, in the order of ticketsList.
			final List<TicketItem> allItems = new ArrayList<TicketItem>(ticketList);
			adapter = new CustomTicketsAbiertosAdapter(getActivity(),R.layout.tickets_abiertos_listview_item_row,ticketList);
			lv.setAdapter(adapter);

			lv.setSelector(R.drawable.list_selector);
			// By now setUpItems has already raised page. Example: after two full pages, page is 3,
			// so selector is (3-2)*20 = 20, the first row of the newest page. The jump only
			// happens once the list holds more than 20 tickets.
			int selector = (page-2)*20;
			Log.d("selector",Integer.toString(selector));
			if(ticketsList.size() >20)
				lv.setSelection(selector);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A row shown by a search is found among all the rows, so it indexes ticketsList.
					position = allItems.indexOf(parent.getItemAtPosition(position));
					// A list position maps to a server page and an index in it. Example: position
					// 45 gives page 45/20+1 = 3 and index 45%20 = 5. A position equal to
					// ticketsList.size() is the "CARGAR MAS" row, which requests page while
					// hasMore is true.
					if(isXLargeScreen(ctx))
					{
						if(position < ticketsList.size())
						{
							initialPosition = position%20;

							ticket_details.Login(user, pass, fechaInicio, fechaFin, estado, Integer.toString((position/20)+1));

						}
						else if(hasMore)
						{
							t.Login(user,pass,
									fechaInicio, fechaFin, estado, Integer.toString(page));						
						}								
					}
					else
					{
						if(position < ticketsList.size())
						{
							Intent i = new Intent(ctx, TicketDetailsActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("position", position);
							// The second put under the same key replaces the first, so the detail
							// screen gets the index within the page, together with the page
							// number.
							i.putExtra("position", position%20);
							i.putExtra("page", (position/20)+1);
							i.putExtra("fechaInicio", fechaInicio);
							i.putExtra("fechaFin", fechaFin);
							i.putExtra("estado", estado);
							i.putExtra("folio", folio);
							ctx.startActivity(i);
						}
						else if(hasMore)
						{
							t.Login(user,pass,
									fechaInicio, fechaFin, estado, Integer.toString(page));						
						}								
					}

				}});

			inputSearch.setOnQueryTextListener(this);
			if(ticketsAbiertos)
				getActivity().setTitle("Tickets Abiertos");
			else
				getActivity().setTitle("Resultados");

			return rootView;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Filtering changes which rows the adapter shows, which is why onItemClick maps a
			// tapped row back through allItems.
			adapter.getFilter().filter(newText);
			return false;


		}

		/**
		 * The full-page test looks at t.tickets, the page just fetched, while rows are built from
		 * s, the whole accumulated list. Example: a first page of 20 raises page from 1 to 2, sets
		 * hasMore and yields 21 rows, the last one being "CARGAR MAS". A page of 5 leaves page
		 * unchanged and clears hasMore. An empty s only shows a toast, keeps page and hasMore, and
		 * returns an empty list.
		 */
		private List<TicketItem> setUpItems (List <Ticket> s)
		{
			TicketItem item =null;
			int k=0;

			List<TicketItem> items = new ArrayList<TicketItem>();

			if(s.size()>0){


				if(t.tickets.size()>=20)
				{
					k=1;
					page++;
					hasMore = true;
				}
				else
					hasMore = false;
				for(int i =0; i < s.size() + k;i++){


					if(i != s.size()){
						String desc = s.get(i).description.replaceAll("[\\t\\n\\r]"," ");
						String n = Integer.toString(s.get(i).number);
						// Status 0 to 3 picks the cancelled, open, monitored or closed icon; the
						// same mapping drives the detail pane's text and picture.
						switch (s.get(i).status){
						case 0:
							item = new TicketItem(R.drawable.ticket_cancel,s.get(i).servicename,desc,s.get(i).creationdate,n);
							break;
						case 1:
							item = new TicketItem(R.drawable.ticket_abierto,s.get(i).servicename,desc,s.get(i).creationdate,n);
							break;
						case 2:
							item = new TicketItem(R.drawable.ticket_monito,s.get(i).servicename,desc,s.get(i).creationdate,n);
							break;
						case 3:
							item = new TicketItem(R.drawable.ticket_cerrado,s.get(i).servicename,desc,s.get(i).creationdate,n);
							break;
						}

					}
					else{
						if(k==1)
							item = new TicketItem(0,"CARGAR MAS","","","");
					}
					items.add(item);
				}
			}
			else{
				if(ticketsAbiertos)
					Toast.makeText(ctx, "No hay más tickets.", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(ctx, "No existen tickets con esos parametros.", Toast.LENGTH_LONG).show();
			}
			return items;

		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves submit handling to the SearchView default, since filtering
			// already happens as the text changes.
			return false;
		}



	}

	/**
	 * Shows one ticket from ticket_details at initialPosition, so that page must be loaded and
	 * hold more than initialPosition tickets before this view is built.
	 */
	public static class TicketsDetailsViewFragment extends Fragment {

		public TicketsDetailsViewFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {




			View rootView = inflater.inflate(R.layout.open_ticket_details, container, false);			


			TextView name = (TextView) rootView.findViewById(R.id.servicename); 
			name.setText(ticket_details.tickets.get(initialPosition).servicename);
			String desc = ticket_details.tickets.get(initialPosition).description.replaceAll("[\\t\\n\\r]"," ");
			TextView description = (TextView) rootView.findViewById(R.id.descriptionTxt);
			description.setText(desc);		

			TextView status = (TextView)rootView.findViewById(R.id.status);
			ImageView statusIcon = (ImageView)rootView.findViewById(R.id.statusIcon);
			int ticketStatus = ticket_details.tickets.get(initialPosition).status;
			// Only status values 0 to 3 set the text and icon; any other value leaves the layout's
			// defaults.
			if(ticketStatus == 0)
			{
				status.setText("Cancelado");
				statusIcon.setBackgroundResource(R.drawable.pic_ticket_cancel);
			}
			if(ticketStatus == 1)
			{
				status.setText("Abierto");
				statusIcon.setBackgroundResource(R.drawable.pic_ticket_abierto);
			}
			if(ticketStatus == 2)
			{
				status.setText("Monitoreado");
				statusIcon.setBackgroundResource(R.drawable.pic_ticket_monito);
			}
			if(ticketStatus == 3)
			{
				status.setText("Cerrado");
				statusIcon.setBackgroundResource(R.drawable.pic_ticket_cerrado);
			}

			TextView legalname = (TextView) rootView.findViewById(R.id.legalname);
			legalname.setText(ticket_details.tickets.get(initialPosition).servicename);

			String n =  Integer.toString(ticket_details.tickets.get(initialPosition).number);
			TextView number = (TextView) rootView.findViewById(R.id.empresaNumber);
			number.setText("Ticket "+n);			

			TextView date = (TextView) rootView.findViewById(R.id.date);
			date.setText(ticket_details.tickets.get(initialPosition).creationdate);

			getActivity().setTitle("Detalle");

			return rootView;

		}



	}

	/**
	 * Puts a new ticket list in content_frame. commitAllowingStateLoss lets the replacement go
	 * through even after the activity has saved its state.
	 */
	public void loadContentView(){
		Fragment fragment = new ViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	/**
	 * Puts the detail pane in the separate content container, so on large screens the list and the
	 * detail can be shown together.
	 */
	public void loadContentTablet(){
		Fragment fragment = new TicketsDetailsViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Storing the title lets onDrawerClosed restore it after the drawer title was shown.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		if(!isXLargeScreen(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Returns true for LARGE screens as well as XLARGE. Example: a NORMAL layout (size bits 2) is
	 * below LARGE (3) and gives false, while LARGE (3) and XLARGE (4) give true.
	 */
	public static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Reports a network only if an active one exists and it is both connected and available;
		// with no active network netInfo is null and the result is false.
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds s.length + 2 rows. Position 0 is the header and position 8 the footer, which get no
	 * title; positions 1 to 7 take s[i-1]. The switch covers positions 0 to 8, which matches a
	 * seven-entry title array.
	 */
	private List<MenuItem> setUpItems (String[] s)
	{
		MenuItem item =null;
		List<MenuItem> items = new ArrayList<MenuItem>();

		for(int i =0; i < s.length + 2;i++){
			String desc = "";
			if(i!=0 && i!= 8)
				desc = s[i-1];
			switch (i){

			case 0:
				//Drawer Header
				item = new MenuItem(0,desc,"0");
				break;
			case 1:
				// User data
				item = new MenuItem(R.drawable.perfil,desc,"0");
				break;
			case 2:
				//Services
				item = new MenuItem(R.drawable.servicios,desc,"0");
				break;
			case 3:
				//Tickets
				item = new MenuItem(R.drawable.ticket,desc,"0");
				break;
			case 4:
				// Pending invoices
				item = new MenuItem(R.drawable.facturaspendientes,desc,facturasPendientes);
				break;
			case 5:
				//Payments
				item = new MenuItem(R.drawable.pagos,desc,"0");
				break;
			case 6:
				//Search
				item = new MenuItem(R.drawable.buscar,desc,"0");
				break;
			case 7:
				//Logout
				item = new MenuItem(R.drawable.logout,desc,"0");
				break;	
			case 8:
				//Drawer footer
				item = new MenuItem(1,desc,"0");
				break;	

			}
			items.add(item);
		}
		return items;

	}

}
