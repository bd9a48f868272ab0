/*
 * Shows one support ticket at a time from a paged ticket list, with next and previous action items
 * to step through its neighbours and a navigation drawer leading to the app's other screens.
 * onCreate reads the stored credentials and the filter extras (dates, state, folio, page,
 * position) and asks a static Tickets model to load that page. loadContentView then either swaps
 * in a ViewFragment or steps back when the page came back empty. calculatePositionAndPage keeps
 * the shared static position and page in step. ViewFragment reads the static t, initialPosition,
 * ctx, activity and displayRectangle, so onCreate must set these before any fragment is built.
 */
package com.drarero.xcienportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Tickets;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailsActivity extends Activity{
	private static SharedPreferences prefs;
	private static String prefName = "login_data";
	private static String user;
	private static String pass;

	private static String fullname;
	private static String email;

	String fechaInicio,fechaFin,estado;
	/**
	 * Page number sent to Tickets.Login as a string. It comes from the "page" extra, 0 if absent,
	 * and after that only calculatePositionAndPage changes it.
	 */
	int page;
	String folio;
	private static String tickets;
	private static String payments;
	private static String invoices;
	private static String services;
	private static String facturasPendientes;
	private static List<String> companies;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	Window window;

	private CharSequence mDrawerTitle;

	private CharSequence mTitle;

	private String[] mNavigationTitles;
	static TicketDetailsActivity activity;
	/**
	 * Index of the shown ticket within the loaded page, kept in 0..19 by calculatePositionAndPage.
	 * It is static so ViewFragment can read it.
	 */
	static int initialPosition;

	static Context ctx;
	/**
	 * Runs after onCreate and on every return to this screen. It re-reads the saved credentials
	 * and asks Counts to fetch the "invoices-topay" figure; ctx was set in onCreate, so it already
	 * refers to this activity here.
	 */
	@Override
	public void onResume(){
		super.onResume();
		prefs = getSharedPreferences(prefName,MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");

		Counts c = new Counts(ctx,0);
		c.Login(user, pass, "invoices-topay");

	}


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		ctx = this;
		// Large and extra-large screens are locked to landscape, all others to portrait.
		if (!isXLargeScreen(getApplicationContext())) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		


		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		// Pending invoice count from preferences; setUpItems shows it as the badge text on drawer
		// row 4.
		facturasPendientes = prefs.getString("facturas", "");
		mList = setUpItems(mNavigationTitles);
		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
		{
				/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view)
			{
				TicketDetailsActivity.this.getActionBar().setTitle(mTitle);
				TicketDetailsActivity.this.invalidateOptionsMenu(); // creates call
                // to onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely opened state. */
			public void onDrawerOpened(View drawerView)
			{
				TicketDetailsActivity.this.getActionBar().setTitle(mDrawerTitle);
				TicketDetailsActivity.this.invalidateOptionsMenu(); // creates call
                // to onPrepareOptionsMenu()
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);



		// Only on a fresh start: this highlights row 0, which selectItem does not navigate away
		// from, and closes the drawer.
		if (savedInstanceState == null)
		{
			selectItem(0);
		}
		prefs = getSharedPreferences(prefName,MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");

		// A new model is created on each creation, so a fragment restored from saved state finds
		// its tickets not yet loaded (see ViewFragment).
		t = new Tickets(ctx,1);
		
		Intent intent = getIntent();
		initialPosition = intent.getIntExtra("position", 0);
		fechaInicio = intent.getStringExtra("fechaInicio");
		fechaFin = intent.getStringExtra("fechaFin");
		estado = intent.getStringExtra("estado");
		folio = intent.getStringExtra("folio");
		page = intent.getIntExtra("page",0);

		// Missing extras become empty strings so Login never receives null filter values.
		if(fechaInicio == null) fechaInicio = "";
		if(fechaFin==null) fechaFin = "";
		if(estado == null) estado = "";
		if(folio == null) folio = "";

		t.Login(user, pass, fechaInicio, fechaFin, estado, Integer.toString(page));

		// The visible display frame is captured once here. ViewFragment sizes the description
		// dialog at 90% of it, so a 1080x1920 frame gives a minimum of 972x1728.
		displayRectangle = new Rect();
		window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		activity = this;

		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.services_details_menu,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// if nav drawer is opened, hide the action items

		menu.findItem(R.id.action_next).setVisible(!drawerOpen);
		menu.findItem(R.id.action_previous).setVisible(!drawerOpen);

		android.view.MenuItem actionItem = menu.findItem(R.id.action_next);
		// Listeners are attached again each time the menu is prepared, replacing the previous
		// ones. A tap moves one ticket forward and reloads when calculatePositionAndPage says so.
		// Returning false lets the tap continue on to onOptionsItemSelected.
		actionItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if(calculatePositionAndPage(1))
				t.Login(user, pass, fechaInicio, fechaFin, estado, Integer.toString(page));
				return false;
			}
		});

		actionItem = menu.findItem(R.id.action_previous);
		actionItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if(calculatePositionAndPage(-1))
				t.Login(user, pass, fechaInicio, fechaFin, estado, Integer.toString(page));
				return false;
			}
		});

		return super.onPrepareOptionsMenu(menu);
	}

	static Rect displayRectangle;

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item){
		// The toggle consumes taps on the home icon to open or close the drawer.
		if(mDrawerToggle.onOptionsItemSelected(item)){
			return true;
		}

		switch(item.getItemId()){
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setTitle(CharSequence title){
			// The title is stored so onDrawerClosed can restore it after the drawer has swapped in
			// its own.
			mTitle = title;
			getActionBar().setTitle(mTitle);
	}

	
	ArrayAdapter<MenuItem> adapter;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// Aligns the drawer indicator with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
			super.onConfigurationChanged(newConfig);
			// Passes the change to the toggle so its indicator follows the new configuration.
			mDrawerToggle.onConfigurationChanged(newConfig);


	}
	List<MenuItem> mList;

	private class DrawerItemClickListener implements ListView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id){
			selectItem(position);
		}
	}
	/**
	 * Rows 1 to 7 each start another screen with CLEAR_TOP, NEW_TASK and SINGLE_TOP and finish
	 * this one; row 7 goes to MainActivity with a "logout" flag. Row 0 and any other position only
	 * check the row and close the drawer.
	 */
	private void selectItem(int position){
		mDrawerList.setItemChecked(position, true);

		switch(position){
			case 1:
				Intent i = new Intent(TicketDetailsActivity.this, UserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
				break;
			case 2:
				Intent i2 = new Intent(TicketDetailsActivity.this, ServicesActivity.class);
				i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i2);
				finish();
				break;
			case 3:
				Intent i3 = new Intent(TicketDetailsActivity.this, TicketsAbiertosActivity.class);
				i3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i3);
				finish();
				break;
			case 4:

				Intent i4 = new Intent(TicketDetailsActivity.this, FacturasPendientesActivity.class);
				i4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i4);
				finish();
				break;
			case 5:
				Intent i5 = new Intent(TicketDetailsActivity.this, PagosActivity.class);
				i5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i5);
				finish();

				break;
			case 6:
				Intent i6 = new Intent(TicketDetailsActivity.this, BuscarActivity.class);
				i6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i6);
				finish();

				break;
			case 7:

				Intent i7 = new Intent(TicketDetailsActivity.this, MainActivity.class);
				i7.putExtra("logout", true);
				i7.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i7);
				finish();

				break;
		}


		mDrawerLayout.closeDrawer(mDrawerList);
	}

	public static class ViewFragment extends Fragment{
		public ViewFragment(){

		}
		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
			// A fragment restored with the activity comes before the new t is loaded; it shows
			// nothing, and loadContentView replaces it.
			if(t.tickets == null) return null;
			View rootView = inflater.inflate(R.layout.open_ticket_details, container,false);
			TextView name = (TextView)rootView.findViewById(R.id.servicename);
			name.setText(t.tickets.get(initialPosition).servicename);
			String desc="";

			// Descriptions longer than 45 characters are cut to their first 45 and get "..." added.
			// Tabs and line breaks become spaces so the preview stays on one line.
			if(t.tickets.get(initialPosition).description.length()>45){
				desc = t.tickets.get(initialPosition).description.substring(0, 45).replaceAll("[\\t\\n\\r]"," ").concat("...");
			}
			else{
				desc = t.tickets.get(initialPosition).description.replaceAll("[\\t\\n\\r]", " ");
			}

			TextView description= (TextView) rootView.findViewById(R.id.descriptionTxt);
			description.setText(desc);

			TextView status= (TextView) rootView.findViewById(R.id.status);
			ImageView statusIcon = (ImageView)rootView.findViewById(R.id.statusIcon);
			// Status codes 0 to 3 pick the label and the icon; any other code leaves the layout's
			// defaults in place.
			int ticketStatus= t.tickets.get(initialPosition).status;
			if(ticketStatus == 0) {status.setText("Cancelado");
				statusIcon.setBackgroundResource(R.drawable.ticket_cancel);}

			if(ticketStatus == 1){status.setText("Abierto");
				statusIcon.setBackgroundResource(R.drawable.ticket_abierto);}

			if(ticketStatus == 2) {status.setText("Monitoreado");
				statusIcon.setBackgroundResource(R.drawable.ticket_monito);}
			if(ticketStatus == 3)  {status.setText("Cerrado");
				statusIcon.setBackgroundResource(R.drawable.ticket_cerrado);}

			TextView legalname= (TextView) rootView.findViewById(R.id.legalname);
			legalname.setText(t.tickets.get(initialPosition).servicename);

			String n = Integer.toString(t.tickets.get(initialPosition).number);
			TextView number = (TextView) rootView.findViewById(R.id.empresaNumber);
			number.setText(n);

			TextView date = (TextView) rootView.findViewById(R.id.date);
			date.setText(t.tickets.get(initialPosition).creationdate);

			LinearLayout dButton = (LinearLayout) rootView.findViewById(R.id.description);
			dButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds the full-description dialog on the static activity context. Once the
					// dialog is shown, its placeholder view is replaced by the inflated layout,
					// and the close button or a tap outside dismisses it.
					final AlertDialog.Builder adb = new AlertDialog.Builder(TicketDetailsActivity.ctx);
					final Dialog d = adb.setView(new View(TicketDetailsActivity.ctx)).create();
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(d.getWindow().getAttributes());

					LayoutInflater inflater = (LayoutInflater) TicketDetailsActivity.activity.getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.descripcion, null);
					layout.setMinimumWidth( (int)(TicketDetailsActivity.displayRectangle.width() * 0.9f) );
					layout.setMinimumHeight((int)(TicketDetailsActivity.displayRectangle.height() * 0.9f) );
					d.show();
					d.setContentView(layout);
					d.setCanceledOnTouchOutside(true);

					TextView tv = (TextView) layout.findViewById(R.id.descripcion);
					tv.setText(t.tickets.get(initialPosition).description);

					Button b = (Button) layout.findViewById(R.id.button1);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
				}
			});

			// Sets the action bar title through the overridden setTitle, so mTitle also becomes
			// "Detalle".
			getActivity().setTitle("Detalle");

			return rootView;
		}
	}
	static Tickets t;

	public void loadContentView(){
		// An empty result, such as a next page with no tickets, steps back one position and
		// reloads instead of showing a view. From position 0 on page 3 this reloads page 2 at
		// position 19; from position 0 on page 1 there is nothing before it, so nothing is sent.
		if(t.tickets.size() < 1) {
			if(calculatePositionAndPage(-1))
			t.Login(user, pass, fechaInicio, fechaFin, estado, Integer.toString(page));
Log.d("position",Integer.toString(initialPosition));
		}
		else {
			Fragment fragment = new ViewFragment();
			FragmentManager fragmentManager = getFragmentManager();
			// commitAllowingStateLoss lets the replace go through even after the activity's state
			// has been saved; if that happens, the fragment may be missing after a restore.
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
		}
	}
	/**
	 * Moves initialPosition by i within a 20-ticket page and returns whether the page must be
	 * requested again. Going below 0 moves to position 19 of the previous page, but only if that
	 * page is 1 or more. Going past 19 moves to position 0 of the next page. Otherwise the
	 * position moves only if it stays inside the loaded list, and a reload is still requested. For
	 * example, position 5 with 6 tickets and i=1 stays at 5, and the same page is loaded again.
	 */
	private boolean calculatePositionAndPage(int i){
		boolean reloadRequired = false;
		if(initialPosition + i < 0){
			if(page - 1 >= 1){
				page = page -1;
				initialPosition = 19;
				reloadRequired = true;
			}
		}
		else if(initialPosition + i > 19){
			page = page + 1;
			initialPosition = 0;
			reloadRequired = true;
		}
		else{
			if(initialPosition + i  < t.tickets.size()){
				initialPosition = initialPosition + i;
			}
			reloadRequired = true;
		}
		return reloadRequired;
	}
	/**
	 * True only when there is an active network that reports itself both connected and available.
	 */
	private boolean isNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnected() && netInfo.isAvailable()){
			return true;
		}
		return false;
	}
	/**
	 * Builds s.length + 2 drawer rows. Rows 0 and 8 get no title, and rows 1 to 7 take s[i - 1]
	 * with their icon. With seven titles this gives nine rows whose positions 1 to 7 match the
	 * cases in selectItem. Row 4 carries the pending invoice count as its badge text; every other
	 * row carries "0".
	 */
	private List<MenuItem> setUpItems(String[] s){
		List<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem item = null;
		for(int i = 0;i<s.length + 2;i++){
			String desc = "";

			if(i!=0 && i!=8) desc = s[i - 1];
			switch(i){
				case 0:{
					item = new MenuItem(0, desc,"0");
					break;
				}

				case 1:{
					item = new MenuItem(R.drawable.perfil, desc,"0");
					break;

				}

				case 2:{
					item = new MenuItem(R.drawable.servicios, desc,"0");
					break;
				}

				case 3:{
					item = new MenuItem(R.drawable.ticket, desc,"0");
					break;
				}

				case 4:{
					item = new MenuItem(R.drawable.facturaspendientes, desc,facturasPendientes);
					break;

				}


				case 5:{
					item = new MenuItem(R.drawable.pagos, desc,"0");
					break;
				}
				case 6:{
					item = new MenuItem(R.drawable.buscar, desc,"0");
					break;
				}

				case 7:{
					item = new MenuItem(R.drawable.logout, desc,"0");
					break;
				}
				case 8:{
					item = new MenuItem(1, desc,"0");
					break;
				}
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Masks out the screen-size bits and returns true for the large and extra-large size classes,
	 * and false for small, normal and undefined.
	 */
	public static boolean isXLargeScreen(Context c) {
		int screenLayout = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
