/*
 * Shows a filter form for searching invoices inside a navigation-drawer activity, and starts
 * FacturasPendientesActivity with the chosen filters as intent extras. onCreate reads saved
 * credentials and a pending-invoice count from the "login_data" preferences, builds the drawer
 * rows from a string array, and installs ViewFragment as the content. Drawer taps go through
 * selectItem, which either stays here or starts another activity and finishes this one. The static
 * ctx, set in onCreate, is shared with the nested fragment, which uses it for its dialogs and for
 * launching the search, so it must be set before the fragment is shown.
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
import android.view.MenuInflater;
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
import android.widget.TextView;

import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BuscarFacturaActivity extends Activity {
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private String[] mNavigationTitles;
	private CharSequence mTitle;
	private ListView mDrawerList;
	private int position = 0;
	
	/**
	 * Static, so it holds the most recently created instance of this activity; the fragment and
	 * onResume both depend on it being set in onCreate first.
	 */
	static Context ctx;
	/**
	 * Static fields filled from preferences and from the launching intent; every instance of the
	 * activity shares and overwrites them.
	 */
	private static String user, pass, fullname, services, tickets, invoices, payments, email, facturasPendientes;
	private static List<String> companies = null;
	static User u;
	private static String prefName = "login_data";
	private static SharedPreferences prefs;
	
	/**
	 * Runs each time the activity comes to the foreground, so the credentials are re-read in case
	 * they changed while it was in the background.
	 */
	@Override
	public void onResume() {
		super.onResume();
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		
		// Uses the static ctx, which onCreate has already assigned, because onResume always
		// follows onCreate.
		Counts c = new Counts(ctx, 0);
		c.Login(user, pass, "invoices-topay");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user);
		
		// Phones and smaller screens are locked to portrait, and large and xlarge screens to
		// landscape, using the same test as onConfigurationChanged.
		if(!isXLargeScreen(getApplicationContext())) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
    		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

		ctx = this;
		
		// Both titles start as the activity title; mDrawerTitle stays fixed while the drawer is
		// open, and mTitle later takes the fragment's title through setTitle.
		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		// Must be read before setUpItems runs on the next line, because drawer row 4 shows this
		// value as its count.
		facturasPendientes = prefs.getString("facturas","");
		
		mList = setUpItems(mNavigationTitles);
		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);

		mDrawerList.setAdapter(adapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// While the drawer is open the action bar shows mDrawerTitle, and after it closes it shows
		// mTitle; invalidateOptionsMenu makes the menu be prepared again on each switch.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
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
		// Only on a fresh start; after recreation the framework restores the fragment itself.
		// Position 0 matches no case in selectItem, so this call only installs ViewFragment and
		// closes the drawer.
		if (savedInstanceState == null) 
			selectItem(0);
		
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");

		Intent intent = getIntent();
		email = intent.getStringExtra("email");
		fullname = intent.getStringExtra("fullname");
		services = intent.getStringExtra("services");
		tickets = intent.getStringExtra("tickets");
		invoices = intent.getStringExtra("invoices");
		payments = intent.getStringExtra("payments");
		companies = intent.getStringArrayListExtra("companies");
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
        
        firstrun = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The toggle takes the home/up tap and opens or closes the drawer; any other item goes to
		// the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always replaces the content with a new ViewFragment first, even for rows that then leave the
	 * activity. commitAllowingStateLoss lets the replace go through even after state has been
	 * saved. Rows 0 and 8, the header and footer, reach the default case and only close the
	 * drawer.
	 */
	private void selectItem(int position) {
		Fragment fragment;
		fragment = new ViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
		
		mDrawerList.setItemChecked(position, true);
		switch (position) {
			case 1:{
				// On large screens the profile is handled through User.Login with the stored
				// credentials and this activity stays open; on smaller screens UserActivity is
				// started instead.
				if(isXLargeScreen(ctx)){
					User u = new User(ctx);
					u.Login(user, pass, true);
				}else{
					Intent i = new Intent(BuscarFacturaActivity.this, UserActivity.class);
					// Each navigation case uses the same flags and then finishes this activity, so
					// the search screen does not stay on the back stack.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
				}
				break;
			}
			case 2:{
				Intent i = new Intent(BuscarFacturaActivity.this, ServicesActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			}
			case 3:{
				Intent i = new Intent(BuscarFacturaActivity.this, TicketsAbiertosActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			}
			case 4:{
				Intent i = new Intent(BuscarFacturaActivity.this, FacturasPendientesActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			}
			case 5:{
				Intent i = new Intent(BuscarFacturaActivity.this, PagosActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			}
			case 6:{
				Intent i = new Intent(BuscarFacturaActivity.this, BuscarActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			}
			case 7:{
				Intent i = new Intent(BuscarFacturaActivity.this, MainActivity.class);
				// The logout row is the only one that sends an extra, telling MainActivity to log
				// out.
				i.putExtra("logout", true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			}
			default:
				break;
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator into line with the drawer state after the layout has been
		// restored.
		mDrawerToggle.syncState();
	}

	/**
	 * Only called when the system hands a configuration change to the activity instead of
	 * recreating it; the toggle is updated and the orientation lock is applied again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		if(!isXLargeScreen(getApplicationContext())) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
    		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
	}
	
	/**
	 * Masks out the size bits of screenLayout, so normal and small screens (values below
	 * SCREENLAYOUT_SIZE_LARGE) return false.
	 */
	public static boolean isXLargeScreen(Context context) {
        // Large screens pass this test as well as xlarge ones.
        return (context.getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}
	
	/**
	 * True only when there is an active network that reports both connected and available; a null
	 * network info gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
		    return true;
		}
		return false;
	}
	
	private boolean firstrun;
	List<MenuItem> mList;
	ArrayAdapter<MenuItem> adapter;
	
	/**
	 * Builds s.length + 2 rows: an untitled header at index 0, one row per title at indices 1 to 7
	 * (s[i-1]), and an untitled footer at index 8. The switch and the i != 8 test expect exactly
	 * seven titles; with seven, the list has nine rows, for example row 4 pairs s[3] with the
	 * pending-invoice count and every other row shows "0".
	 */
	private List<MenuItem> setUpItems(String[] s){
		List<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem item = null;
		for(int i = 0; i < s.length+2; i += 1){
			String desc = "";
			if(i != 0 && i != 8)
				desc = s[i-1];
			switch(i){
				case 0:
					// The header and footer pass 0 and 1 where the other rows pass a drawable id,
					// and they have an empty description.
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
	 * Collects the search filters. The two Calendars start at today and only change through the
	 * date pickers. The labels, which can be cleared, decide whether a date is sent at all.
	 */
	public static class ViewFragment extends Fragment {
		TextView fechaInicio, fechaFin;
		Calendar myCalendar,myCalendarFin;
        String estadoNumber = "";
		String folioNumber = "";
		DatePickerDialog.OnDateSetListener date, dateFin;
		
		public ViewFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.buscar_filter_facturas, container, false);
			
			fechaInicio = (TextView)rootView.findViewById(R.id.fecha_inicio);
			fechaFin = (TextView)rootView.findViewById(R.id.fecha_fin);
			RelativeLayout estado = (RelativeLayout)rootView.findViewById(R.id.estado);
			final EditText folioNumberField = (EditText)rootView.findViewById(R.id.folio);
			final TextView estadoTxt = (TextView)rootView.findViewById(R.id.estadoTxt);
			final ImageView estadoImg = (ImageView)rootView.findViewById(R.id.estadoImg);
			estadoTxt.setText("Todos");
			estadoImg.setImageResource(R.drawable.fact_all);
			
			myCalendar = Calendar.getInstance();
	        myCalendarFin = Calendar.getInstance();

	        // Saves the picked date into myCalendar and then refreshes the visible label from it.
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
			
			ImageView fechaInicioClear = (ImageView)rootView.findViewById(R.id.clear_fecha_inicio);
			// Clears only the label; myCalendar keeps the last date, so reopening the picker
			// starts there, but the search leaves the start date out while the label is empty.
			fechaInicioClear.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
						fechaInicio.setText("");
				}
			});
			
			ImageView fechaFinClear = (ImageView)rootView.findViewById(R.id.clear_fecha_fin);
			fechaFinClear.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					fechaFin.setText("");
				}
			});
			
			ImageView folioNumberClear = (ImageView)rootView.findViewById(R.id.clear_ticket_number);
			folioNumberClear.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					folioNumberField.setText("");
				}
			});
			
			fechaInicio.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// The picker opens at the calendar's current value, which is today until a
					// date has been picked.
					new DatePickerDialog(ctx, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
	                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			});
			
			fechaFin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					new DatePickerDialog(ctx, dateFin, myCalendarFin.get(Calendar.YEAR), myCalendarFin.get(Calendar.MONTH),
	                        myCalendarFin.get(Calendar.DAY_OF_MONTH)).show();
				}
			});
			
			estado.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
					final String options[] = {"Todos", "Impresas", "Parcialmente Pagadas", "Pagadas"};
	                // Maps the option index to an estado code and an icon, for example tapping
	                // "Parcialmente Pagadas" (index 2) sets estadoNumber to "3" and shows
	                // fact_parcial. Any index above 2 falls into the last branch.
	                alertDialogBuilder.setTitle("Estados").setItems(options, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0){
								estadoTxt.setText(options[which]);
								estadoImg.setImageResource(R.drawable.fact_all);
								estadoNumber = "";
							} else if(which == 1){
								estadoTxt.setText(options[which]);
								estadoImg.setImageResource(R.drawable.fact_impresa);
								estadoNumber = "2";
							} else if(which == 2){
								estadoTxt.setText(options[which]);
								estadoImg.setImageResource(R.drawable.fact_parcial);
								estadoNumber = "3";
							} else{
								estadoTxt.setText(options[which]);
								estadoImg.setImageResource(R.drawable.fact_pagada);
								estadoNumber = "4";
							}
						}
	                });
	            	AlertDialog alertDialog = alertDialogBuilder.create();
	            	alertDialog.show();
				}
			});
			
			Button buscar = (Button)rootView.findViewById(R.id.buscar);
			buscar.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// The date alone: Facturas appends the time of day, " 00:00:00" or " 23:59:59".
					String myFormat = "yyyy-MM-dd";
		            // Locale.US keeps the digits ASCII whatever the device locale is.
		            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		            String inicio = "";
		            String fin = "";
		            // A date is sent only when its label is not empty. The value comes from the
		            // Calendar, not from the label text, so the label format can change without
		            // affecting the extra.
		            if(!fechaInicio.getText().toString().equals(""))
		            	inicio = sdf.format(myCalendar.getTime());
		            if(!fechaFin.getText().toString().equals(""))
		            	fin = sdf.format(myCalendarFin.getTime());
					folioNumber = folioNumberField.getText().toString();
					Intent i = new Intent(ctx, FacturasPendientesActivity.class);
					// If FacturasPendientesActivity is already in the task, the activities above
					// it are cleared and it receives this intent.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("fechaInicio", inicio);
					i.putExtra("fechaFin", fin);
					// Blank filters are sent as empty strings, not left out, so all four extras
					// are always present.
					i.putExtra("estado", estadoNumber);
					i.putExtra("folio",folioNumber);
					ctx.startActivity(i);
				}
			});
			
			// Goes through the activity's overridden setTitle, which also sets mTitle so the title
			// comes back when the drawer closes.
			getActivity().setTitle("Buscar Facturas");
			return rootView;
		}
		
		/**
		 * Shows the date as MM/dd/yy. This format is only for display; the search reformats the
		 * Calendar as yyyy-MM-dd.
		 */
		final void updateLabel() {
	        String myFormat = "MM/dd/yy";
	        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
	        fechaInicio.setText(sdf.format(myCalendar.getTime()));
	    }
	
	    final void updateLabelFin() {
	        String myFormat = "MM/dd/yy";
	        SimpleDateFormat sdf = new SimpleDateFormat(myFormat,  Locale.US);
	        fechaFin.setText(sdf.format(myCalendarFin.getTime()));
	    }
	}
}
