/*
 * Shows the signed-in user's profile on a screen with a navigation drawer, and sends drawer picks
 * to the portal's other activities. onCreate reads the stored username and password from the
 * "login_data" preferences, builds the drawer rows, ties the drawer toggle to the action bar and
 * starts a User login. onResume starts a Counts request for "invoices-topay" with the same
 * credentials. loadContentView puts a ViewFragment in the content frame, and that fragment renders
 * the fields held in the static User u. Static fields carry user, u and ctx from the activity into
 * the static fragment class, which has no activity reference of its own.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.User;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mNavigationTitles;
	/**
	 * These are static so ViewFragment, a static nested class, can read the username; each
	 * onCreate and onResume overwrites them from preferences.
	 */
	private static String user, pass, facturasPendientes;
	private int position=0;

	private static SharedPreferences prefs;
	private static String prefName="login_data";
	private boolean firstrun;
	/**
	 * Drawer rows are built once in onCreate by setUpItems, and their indexes match the positions
	 * handled in selectItem.
	 */
	List<MenuItem> mList;
	ArrayAdapter<MenuItem> adapter;
	/**
	 * Set to this activity in onCreate before either login object is built, so Counts and User
	 * receive the live activity as their context.
	 */
	static Context ctx;
	static User u;

	@Override
	public void onResume(){
		// onResume also runs right after the first onCreate, so a fresh start sends both the User
		// login and this Counts request; credentials are re-read here so values stored while the
		// activity was paused are used.
		super.onResume();
		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user=prefs.getString("username", "");
		pass=prefs.getString("password", "");
		Counts c = new Counts(ctx,0);
		c.Login(user, pass, "invoices-topay");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		ctx=this;

		// Large and extra-large screens are locked to landscape and all others to portrait;
		// isXLargeScreen holds the threshold.
		if(!isXLargeScreen(getApplicationContext())){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// mDrawerTitle keeps the starting title for display while the drawer is open, while mTitle
		// follows later setTitle calls.
		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user=prefs.getString("username", "");
		pass=prefs.getString("password", "");
		// The pending-invoice count is read only here, so the number on the drawer's invoice row
		// stays as it was when the activity was created.
		facturasPendientes=prefs.getString("facturas","");
		mList=setUpItems(mNavigationTitles);

		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row,
				mList);
		// set up the drawer's list view with items and click listener

		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
				) {
			// Restores the title last passed to setTitle, such as "Perfil" from ViewFragment.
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

		// This runs only on a fresh start; position 0 is the untitled top row, so the call just
		// marks that row checked and closes the drawer.
		if (savedInstanceState == null) {
			selectItem(0);
		}
		getIntent();

		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
		firstrun=true;

		// ViewFragment reads email, fullname, companies and permissions through this static field,
		// so the fragment must be shown only once these hold values.
		u=new User(ctx,1);
		u.Login(user, pass,false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}
	/* Called whenever we call invalidateOptionsMenu() */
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
		// Handle action buttons
		switch(item.getItemId()) {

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
	 * Positions 0 and 1 (the blank top row and the profile row) keep this activity, and 2 to 7
	 * each start another activity and finish this one. Any other position, such as the blank
	 * bottom row 8, only closes the drawer.
	 */
	private void selectItem(int position) {

		// update selected item
		mDrawerList.setItemChecked(position, true);
		switch(position){
			case 0:
					break;
			case 1:
					break;
			case 2:
				Intent i=new Intent(this,ServicesActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and drops
				// the activities above it, and finish removes this screen so Back does not return
				// to it.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			case 3:
				i=new Intent(this,TicketsAbiertosActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			case 4: i=new Intent(this,FacturasPendientesActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			case 5: i=new Intent(this,PagosActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			case 6:i=new Intent(this,BuscarActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			case 7:
				// Same navigation as the other cases, but the intent carries the logout extra set
				// to true for MainActivity.
				i=new Intent(this,MainActivity.class);
				i.putExtra("logout",true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();

				break;
		}

		// close the drawer

		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Builds the profile view from the static u and user each time the view is created; the
	 * fragment keeps no state of its own.
	 */
	public static class ViewFragment  extends Fragment{



		/**
		 * The framework recreates fragments through a public no-argument constructor, so this
		 * constructor must stay.
		 */
		public ViewFragment (){}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			// A fragment restored with the activity comes before the new u is loaded; it shows
			// nothing, and loadContentView replaces it.
			if(u.email == null) return null;
			View rootView = inflater.inflate(R.layout.user_data, container, false);

			TextView tv=(TextView)rootView.findViewById(R.id.usuario);
			tv.setText(user);
			tv=(TextView)rootView.findViewById(R.id.email);
			// Double quotes are removed from each displayed value, so "\"text\"" shows as text.
			tv.setText(u.email.replace("\"", ""));

			tv=(TextView)rootView.findViewById(R.id.name);
			tv.setText(u.fullname.replace("\"", ""));

			int[] textViewIds = { R.id.empresa0, R.id.empresa1, R.id.empresa2, R.id.empresa3, R.id.empresa4};
			int[] RelViewIds = { R.id.empresa0_rel, R.id.empresa1_rel, R.id.empresa2_rel, R.id.empresa3_rel, R.id.empresa4_rel};

			// There are only five company slots, so u.companies must hold at most five entries. An
			// entry equal to the string "null" removes that slot's row; for example, ["\"A\"",
			// "null"] fills empresa0 with A and removes empresa1_rel. Slots past the list's size
			// keep their layout text.
			for(int i=0;i<u.companies.size();i++){
				if(!u.companies.get(i).equals("null")){
					tv=(TextView)rootView.findViewById(textViewIds[i]);
					tv.setText(u.companies.get(i).replace("\"",""));
				}else{
					RelativeLayout r= (RelativeLayout)rootView.findViewById(RelViewIds[i]);
					((LinearLayout)r.getParent()).removeView(r);
				}
			}

			CheckBox cb=(CheckBox) rootView.findViewById(R.id.servicios);
			// Each of the four permission keys must have a value. "true" shows a checked box the
			// user cannot change, and any other value removes the box from its RelativeLayout.
			if(u.permissions.get("service-list").equals("true")){
				cb.setChecked(true);
				cb.setEnabled(false);
			}else{
				((RelativeLayout)cb.getParent()).removeView(cb);
			}
			cb=(CheckBox) rootView.findViewById(R.id.tickets);
			if(u.permissions.get("ticket-list").equals("true")){
				cb.setChecked(true);
				cb.setEnabled(false);
			}else{
				((RelativeLayout)cb.getParent()).removeView(cb);
			}
			cb=(CheckBox) rootView.findViewById(R.id.facturas);
			if(u.permissions.get("invoice-list").equals("true")){
				cb.setChecked(true);
				cb.setEnabled(false);
			}else{
				((RelativeLayout)cb.getParent()).removeView(cb);
			}
			cb=(CheckBox) rootView.findViewById(R.id.pagos);
			if(u.permissions.get("payment-list").equals("true")){
				cb.setChecked(true);
				cb.setEnabled(false);
			}else{
				((RelativeLayout)cb.getParent()).removeView(cb);
			}

			// This goes through the activity's overridden setTitle, so the title is also restored
			// when the drawer closes.
			getActivity().setTitle("Perfil");
			return rootView;
		}

		private void setValues(User u){

		}

	}


	/**
	 * commitAllowingStateLoss lets the swap go through even after the activity's state has been
	 * saved, where commit would throw. The cost is that the change can be lost if the activity is
	 * later restored from that state.
	 */
	public void loadContentView(){
		Fragment fragment = new ViewFragment();

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so onDrawerClosed can put this title back after the drawer has shown
		// mDrawerTitle.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("Orientation","onConfigurationChanged");
		// Reapplies the same size rule as onCreate whenever a configuration change is delivered to
		// this activity.
		if(!isXLargeScreen(getApplicationContext())){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Log.d("Orientation","portrait");
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			Log.d("Orientation","landscape");
		}

	}
	public static boolean isXLargeScreen(Context context) {
		// Masks out the size bits of screenLayout and compares them with LARGE. For example, a
		// normal screen gives 2, below LARGE's 3, so the result is false, while xlarge gives 4 and
		// true.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only if an active network exists and is both connected and available; with no
		// active network, getActiveNetworkInfo returns null and the result is false.
		return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
	}
	
	
	/**
	 * Builds s.length + 2 rows: rows 0 and 8 are untitled spacers, and each row i between them
	 * gets title s[i-1] and its icon, so i = 3 gets s[2] with the ticket icon. The fixed 8 is the
	 * last row only when s holds seven titles. Row 4 carries the stored pending-invoice count and
	 * every other row shows "0".
	 */
	private List<MenuItem> setUpItems(String[] s) {
		    List<MenuItem> items = new ArrayList<MenuItem>();
		    MenuItem item=null;

		    for (int i=0; i<s.length+2;i++){
		      String desc="";
		      // the first and last rows carry no title
		      if (i!=0 && i!=8) {
		    	  desc=s[i-1];
		      }
		      
		      switch(i){
		      case 0:
		    		  item = new MenuItem(0, desc, "0");
		    		  break;
		      case 1:
		    	  item = new MenuItem(R.drawable.perfil, desc, "0");break;
		      case 2:
		    	  item = new MenuItem(R.drawable.servicios, desc, "0");break;
		      case 3:
		    	  item = new MenuItem(R.drawable.ticket, desc, "0");break;
		      case 4:
		    	  item = new MenuItem(R.drawable.facturaspendientes, desc, facturasPendientes);break;
		      case 5:
		    	  item = new MenuItem(R.drawable.pagos, desc, "0");break;
		      case 6:
		    	  item = new MenuItem(R.drawable.buscar, desc, "0");break;
		      case 7:
		    	  item = new MenuItem(R.drawable.logout, desc, "0");break;
		      case 8: item = new MenuItem(1, desc, "0");break;
		      }
		      items.add(item);
		    }
		
		    return items;
		}



}
