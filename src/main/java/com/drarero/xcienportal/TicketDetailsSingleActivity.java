/*
 * Shows one ticket's details, picked by the "id" intent extra, inside an activity with a
 * navigation drawer. onCreate reads the stored username and password from the "login_data"
 * preferences, builds the drawer menu and asks TicketsDetails to log in with them and the id.
 * loadContentView, which is public and not called in this class, swaps in ViewFragment, and
 * ViewFragment reads the ticket from the static field t. Static fields (ctx, activity, t,
 * displayRectangle) are how the static fragment reaches activity state. Each onResume has Counts
 * log in for "invoices-topay".
 */
package com.drarero.xcienportal;

import android.annotation.SuppressLint;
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
import com.drarero.xcien.models.TicketsDetails;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailsSingleActivity extends Activity {
	
	/**
	 * Static, so the activity and its static fragment share it; onCreate and onResume both
	 * reassign it from the same "login_data" file.
	 */
	private static SharedPreferences prefs;
	static TicketDetailsSingleActivity activity;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mNavigationTitles;
    static Context ctx;
    /**
     * Credentials are reloaded from preferences on each onCreate and onResume; facturasPendientes
     * is read only in onCreate and becomes the badge text of drawer item 4.
     */
    private static String user, pass, facturasPendientes;
    private static String prefName = "login_data";
	/**
	 * Static so the static ViewFragment can read the loaded ticket; each onCreate replaces it with
	 * a new TicketsDetails before calling Login.
	 */
	static TicketsDetails t;
	private static int initialPosition;
	/**
	 * Visible window frame captured in onCreate; the description dialog sizes itself to 90% of it.
	 */
	static Rect displayRectangle;
	Window window;
	String id;
	List<MenuItem> mList;
	ArrayAdapter<MenuItem> adapter;

	@Override
	public void onResume(){
		super.onResume();

		// Counts is built with ctx, which onCreate sets; the lifecycle runs onCreate before
		// onResume, so ctx is set by then.
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		final Counts counts = new Counts(ctx, 0);
		counts.Login(user, pass, "invoices-topay");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		ctx = this;
		// isXLargeScreen also returns true for large screens, so large and xlarge devices are
		// locked to landscape and all others to portrait.
		if(!isXLargeScreen(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Both titles start as the activity title; the drawer callbacks below switch the action
		// bar between them.
		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// CargarInfo de las preferencias
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		// Read before setUpItems, which copies this value into item 4.
		facturasPendientes = prefs.getString("facturas", "");

		// Positions in this list match the cases in selectItem: 0 and 8 are blank rows, and 1 to 7
		// are the navigation entries.
		mList = setUpItems(mNavigationTitles);
		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
		
		mDrawerList.setAdapter(adapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// When the drawer closes, the action bar shows mTitle, which setTitle keeps current; when
		// it opens, it shows mDrawerTitle.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,           /* Host activity */
				mDrawerLayout,  /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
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

		// Only on a fresh start; position 0 matches no case, so this checks row 0 and closes the
		// drawer without starting anything.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");

		t = new TicketsDetails(ctx,1);
		Intent intent = getIntent();
		initialPosition=0;
		// getStringExtra returns null when the extra is absent, and that null is passed on to
		// Login unchanged.
		id = intent.getStringExtra("id");
		t.Login(user, pass, id);

		// Taken after setContentView; the dialog in ViewFragment uses the width and height of this
		// rectangle.
		displayRectangle = new Rect();
		window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// ViewFragment's dialog uses activity to get its LayoutInflater.
		activity = this;

		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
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
		// Handle action buttons
		switch(item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Positions 1 to 7 each start their target activity and finish this one; 0 and 8 match no
	 * case. The drawer is closed in every case, including after finish().
	 */
	private void selectItem(int position) {
		// update selected item
		mDrawerList.setItemChecked(position, true);
		// 0 es null
		switch(position){
		case 1:
			Intent i = new Intent(this, UserActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target if it is already
			// in the task, removing the activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			break;
		case 2:
			Intent i2 = new Intent(this, ServicesActivity.class);
			i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i2);
			finish();
			break;
		case 3:
			Intent i3 = new Intent(this, TicketsAbiertosActivity.class);
			i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i3);
			finish();
			break;
		case 4:
			Intent i4 = new Intent(this, FacturasPendientesActivity.class);
			i4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i4);
			finish();
			break;
		case 5:
			Intent i5 = new Intent(this, PagosActivity.class);
			i5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i5);
			finish();
			break;
		case 6:
			Intent i6 = new Intent(this, BuscarActivity.class);
			i6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i6);
			finish();
			break;
		case 7:
			// Logout goes to MainActivity with the "logout" extra set to true.
			Intent i7 = new Intent(this, MainActivity.class);
			i7.putExtra("logout", true);
			i7.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i7);
			finish();
			break;
		}
		// close the drawer
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@SuppressLint("NewApi")
	public void loadContentView(){
		// commitAllowingStateLoss lets the replace run even after the activity has saved its
		// state, where commit would throw.
		Fragment fragment = new ViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, fragment)
		.commitAllowingStateLoss();
	}

	/**
	 * Static, so the framework can recreate it with no reference to an activity instance; all its
	 * data comes from the static fields t, ctx, activity and displayRectangle.
	 */
	public static class ViewFragment extends Fragment{

		@SuppressLint("InflateParams")
		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

			// A fragment restored with the activity comes before the new t is loaded; it shows
			// nothing, and loadContentView replaces it.
			if(t.tickets == null) return null;
			View rootView = inflater.inflate(R.layout.open_ticket_details, container, false);

			TextView servicename = (TextView) rootView.findViewById(R.id.servicename);
			servicename.setText(t.tickets.servicename);
			final String description;
			// Descriptions longer than 45 characters are cut to their first 45 and get "..."
			// appended. For example, 60 characters become 48, and exactly 45 stay whole. Tabs
			// and line breaks become spaces so the preview stays on one line. The description must
			// not be null.
			if(t.tickets.description.length() > 45){
				description = t.tickets.description.substring(0, 45).replaceAll("[\\t\\n\\r]"," ").concat("...");
			}else  description = t.tickets.description.replaceAll("[\\t\\n\\r]"," ");	
			TextView descriptiontxt = (TextView) rootView.findViewById(R.id.descriptionTxt);
			descriptiontxt.setText(description);
			TextView status = (TextView) rootView.findViewById(R.id.status);
			ImageView statusicon = (ImageView) rootView.findViewById(R.id.statusIcon);
			// Only codes 0 to 3 are mapped; any other value leaves the layout's default text and
			// icon.
			int stat = t.tickets.status;
			if (stat==0) {
				status.setText("Cancelado");
				statusicon.setBackgroundResource(R.drawable.ticket_cancel);
			}
			if (stat==1) {
				status.setText("Abierto");
				statusicon.setBackgroundResource(R.drawable.ticket_abierto);
			}
			if (stat==2) {
				status.setText("Monitoreado");
				statusicon.setBackgroundResource(R.drawable.ticket_monito);
			}
			if (stat==3) {
				status.setText("Cerrado");
				statusicon.setBackgroundResource(R.drawable.ticket_cerrado);
			}
			TextView legalname = (TextView) rootView.findViewById(R.id.legalname);
			legalname.setText(t.tickets.customerlegalname);
			// Converted first because TextView.setText(int) would treat the number as a string
			// resource id.
			String newNumber = Integer.toString(t.tickets.number);
			TextView number = (TextView) rootView.findViewById(R.id.empresaNumber);
			number.setText(newNumber);
			TextView date = (TextView) rootView.findViewById(R.id.date);
			date.setText(t.tickets.creationdate);

			// Tapping the description row opens a dialog with the full description rather than the
			// 45-character preview.
			LinearLayout b = (LinearLayout) rootView.findViewById(R.id.description);
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
				    // The dialog is created with an empty placeholder view and shown, and only
				    // then given the inflated layout. The 90% minimums follow from the frame: a
				    // 1080x1776 frame gives at least 972x1598.
				    AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
					final Dialog d = adb.setView(new View(ctx)).create();
				    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				    lp.copyFrom(d.getWindow().getAttributes());
				    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View layout = inflater.inflate(R.layout.descripcion, null);
				    layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
				    layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));
				    d.show();
				    d.setContentView(layout);
					d.setCanceledOnTouchOutside(true);
					TextView txt = (TextView) layout.findViewById(R.id.descripcion);
					txt.setText(t.tickets.description);
				    Button btn = (Button) layout.findViewById(R.id.button1);
				    btn.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View view) {
				            d.dismiss();
				        }
				    });
				}
			});
			// Goes through the overridden setTitle, so mTitle becomes "Detalle" and closing the
			// drawer restores it.
			getActivity().setTitle("Detalle");
			return rootView;
		}
	}

	/**
	 * Storing the title in mTitle keeps it for onDrawerClosed, which puts it back after the drawer
	 * title was shown.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Run after onRestoreInstanceState so the drawer icon matches the restored open or closed
		// state.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns true only when there is an active network, it is connected and it reports itself
	 * available; a null NetworkInfo gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return netInfo.isAvailable();
		}
		return false;
	}

	/**
	 * Builds titles.length + 2 rows: rows 0 and 8 get empty text with first arguments 0 and 1, and
	 * rows 1 to 7 take titles[i - 1] with their icons. Only exactly 7 titles fit. With 6 titles, i
	 * = 7 reads titles[6] and throws; with 8, i = 9 reads titles[8] and throws. Every row's third
	 * argument is "0" except row 4, which gets facturasPendientes.
	 */
	private List<MenuItem> setUpItems(String[] titles){
		List<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem item = null;
		String desc;
		for(int i = 0; i < titles.length + 2; i++){
			desc = "";
			if (i != 0 && i != 8){
				desc = titles[i - 1];
			}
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

	/**
	 * Masks out the size bits of screenLayout and compares them with SCREENLAYOUT_SIZE_LARGE, so
	 * large and xlarge screens both return true.
	 */
	public static boolean isXLargeScreen(Context ctx)
	{
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
