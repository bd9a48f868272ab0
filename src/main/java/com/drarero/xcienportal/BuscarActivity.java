/*
 * Hosts the search chooser inside the app's side drawer. onCreate reads the stored login from the
 * "login_data" preferences, builds the drawer rows with setUpItems and MenuArrayAdapter, and shows
 * ViewFragment through selectItem(0). Each drawer tap goes back through selectItem, which puts the
 * chooser in place again and then, for the rows that lead elsewhere, starts that screen and
 * finishes this one. The static ctx, set in onCreate, is the context the fragment's buttons use to
 * open BuscarFacturaActivity or BuscarTicketActivity. onResume rereads the credentials and hands
 * them to a Counts with "invoices-topay".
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
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;

import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer row 6: chooses between the invoice search and the ticket search.
 */
public class BuscarActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * mDrawerTitle keeps the activity label shown while the drawer is open; mTitle follows
	 * setTitle and comes back when the drawer closes.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	private String[] mNavigationTitles;
	List<MenuItem> mList;
	ArrayAdapter<MenuItem> adapter;

	//LOGIN DATA
	private static SharedPreferences prefs;
	/**
	 * The same preference file MainActivity writes after an accepted login and clears on logout.
	 */
	private static String prefName = "login_data";
	static String user;
	static String pass;
	/**
	 * The stored "facturas" count, read in onCreate before setUpItems copies it onto row 4, where
	 * MenuArrayAdapter hides it when it is "" or "0".
	 */
	private static String facturasPendientes;

	/**
	 * Static so the static ViewFragment can start activities from it; it holds whichever instance
	 * ran onCreate last.
	 */
	static Context ctx;

	/**
	 * Runs after onCreate and on every return to this screen, so user and pass are read from
	 * storage again before Counts is given them.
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

		// Set before selectItem runs, since its large-screen branch and the fragment's buttons
		// read ctx.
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
		facturasPendientes = prefs.getString("facturas", "");

		mList = setUpItems(mNavigationTitles);
		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Swaps the action-bar title between mTitle and mDrawerTitle as the drawer closes and
		// opens, and asks for the options menu again each time.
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

		// Only on a fresh start is the chooser added here; when the activity is rebuilt from saved
		// state the fragment manager restores the fragment itself through ViewFragment's public
		// no-argument constructor.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		getActionBar().setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#71C369")));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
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
		return super.onOptionsItemSelected(item);
	}

	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Row positions match setUpItems. Position 0 shows the chooser; 6 is this screen.
	 */
	private void selectItem(int position) {
		// The chooser replaces the content on every call, also for rows that then leave;
		// commitAllowingStateLoss lets the commit go through even after the activity has saved its
		// state.
		Fragment fragment = new ViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, fragment).commitAllowingStateLoss();

		// update selected item, then close the drawer
		mDrawerList.setItemChecked(position, true);
		// Positions 0, 6 and 8 match no case and leave only the chooser shown.
		switch (position){
		case 1:
			// On a large screen no activity is started: a User built on ctx is logged in with the
			// stored credentials and true; on a phone UserActivity opens instead.
			if(isXLargeScreen(ctx)==true){
				User u = new User(ctx);
				u.Login(user, pass, true);
			}else{
				Intent i = new Intent(this, UserActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an instance already in the task, dropping
				// the screens above it, and hands it the intent through onNewIntent instead of
				// building a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				// This chooser closes so it is not left under the screen just opened.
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
		// MainActivity's start reads the "logout" extra and removes username, password and
		// facturas from "login_data"; an existing MainActivity gets the intent in onNewIntent.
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

	/**
	 * ViewFragment calls this with "Buscar"; keeping it in mTitle lets onDrawerClosed put it back
	 * rather than the activity label.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	/**
	 * The requested orientation is applied again after each configuration change, and the toggle
	 * is given the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		if(isXLargeScreen(getApplicationContext())==false){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Masks the size bits of screenLayout and accepts large and above: SCREENLAYOUT_SIZE_LARGE (3)
	 * and XLARGE (4) give true, NORMAL (2) and SMALL (1) give false.
	 */
	public static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Rows 1..7 take s[0]..s[6]; rows 0 and 8 are the untitled header and footer.
	 */
	private List<MenuItem> setUpItems(String[] s) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem item = null;
		// The loop runs s.length + 2 times while the cases stop at 8, so the rows line up only
		// with the seven titles of options_array, giving rows 0 to 8.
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
				// Only row 4 carries a live number, the stored pending-invoice count; every other
				// row gets "0", which the adapter hides.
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

	/** The chooser: each button opens its search form. */
	public static class ViewFragment extends Fragment {
		public ViewFragment(){}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.buscar, container, false);

			Button facturas = (Button) rootView.findViewById(R.id.Button01);
			facturas.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The static ctx is used, so the form is started from the last BuscarActivity
					// created.
					ctx.startActivity(new Intent(ctx, BuscarFacturaActivity.class));
				}
			});
			Button tickets = (Button) rootView.findViewById(R.id.button1);
			tickets.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctx.startActivity(new Intent(ctx, BuscarTicketActivity.class));
				}
			});

			getActivity().setTitle("Buscar");
			return rootView;
		}
	}
}
