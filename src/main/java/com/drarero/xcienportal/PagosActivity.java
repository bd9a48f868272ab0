/*
 * Shows the signed-in user's payments in a navigation-drawer screen, fetched page by page with the
 * credentials stored in the login_data preferences. onResume resets paging and asks p for page 1;
 * ViewFragment then appends p.pagos to the static pagosList and lists every payment, adding a
 * load-more row when the newest page held 20 or more. Tapping a payment opens PagoDetailsActivity
 * on phones, or on large screens asks pd for that payment, which PagoDetailViewFragment renders
 * into R.id.content. The activity and its static fragments share state through static fields, so
 * the menu m and the loaded p must exist before ViewFragment's view is created.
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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.drarero.xcien.adapters.CustomPagosAdapter;
import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.adapters.PagoItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Pago;
import com.drarero.xcien.models.Pagos;
import com.drarero.xcien.models.PagosDetails;
import com.drarero.xcien.models.User;

import java.util.ArrayList;
import java.util.List;

public class PagosActivity extends Activity {

	private String[] mNavigationTitles;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private static final String prefName = "login_data";
	/**
	 * Set to this activity in onCreate; onResume and the static fragments use it to build requests
	 * and start activities, so it must be assigned before either runs.
	 */
	static Context ctx;
	static String user;
	static String pass;
	private static SharedPreferences prefs;
	/**
	 * Options menu saved by onPrepareOptionsMenu; ViewFragment takes its search view from it, so
	 * the menu must be prepared before the fragment's view is created.
	 */
	private static Menu m;
	private static String invoices;
	private static String services;
	private static String tickets;
	private static String facturasPendientes;
	private static String payments;
	private static String fullname;
	private static String email;
	private static List<String> companies;
	private boolean firstrun;
	/**
	 * p fetches list pages and pd fetches one payment's details; both are recreated on every
	 * onResume and read by the fragments.
	 */
	static Pagos p;
	static PagosDetails pd;
	/**
	 * Next page number to request. It starts at 1, ViewFragment.setUpItems advances it each time a
	 * full page arrives, and onResume and refresh put it back to 1.
	 */
	static int page = 1;
	/**
	 * True when the newest page held 20 or more payments, which lets the load-more row request
	 * another page.
	 */
	static boolean hasMore;
	/**
	 * Index within its page of 20 of the payment last opened on a large screen.
	 */
	public static int initialPosition;
	/**
	 * Every payment loaded since the last reset, in arrival order; null makes the next
	 * ViewFragment start a new list instead of appending.
	 */
	static List<Pago> pagosList;
	static User u;

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the list and page here makes a return to this screen reload from page 1 rather
		// than append to earlier results.
		pagosList = null;
		page = 1;
		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");

		Counts c = new Counts(ctx, 0);
		c.Login(user, pass, "invoices-topay");

		// New request objects replace those from any earlier resume, then page 1 is requested as
		// the string "1".
		p = new Pagos(ctx, 0);
		pd = new PagosDetails(ctx, 2);
		p.Login(user, pass, Integer.toString(page));
	}

	ArrayAdapter<MenuItem> adapter;
	List<MenuItem> mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);

		// Large and extra-large screens are locked to landscape and all others to portrait;
		// onConfigurationChanged applies the same rule again.
		if (!isXLargeScreen(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		ctx = this;

		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// facturasPendientes has to be read before setUpItems builds the drawer, because row 4
		// displays it.
		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		facturasPendientes = prefs.getString("facturas", "");

		mList = setUpItems(mNavigationTitles);

		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// enable ActionBar app icon to behave as action to toggle nav drawer
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// The toggle swaps the action bar title between the drawer title and the current title,
		// and invalidating the menu lets onPrepareOptionsMenu hide search and refresh while the
		// drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// On a fresh start row 0 is checked; selectItem(0) opens nothing and only closes the
		// drawer.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");

		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
		firstrun = true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.services_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Called whenever we call invalidateOptionsMenu()
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// Keeping the menu in m lets ViewFragment reach the search view; search and refresh are
		// hidden while the drawer covers the content.
		m = menu;
		menu.findItem(R.id.action_websearch).setVisible(!drawerOpen);
		menu.findItem(R.id.action_refresh).setVisible(!drawerOpen);
		// Refresh resets paging the same way onResume does and requests page 1 again. Returning
		// false leaves the click unconsumed, so normal menu-item handling still follows.
		menu.findItem(R.id.action_refresh).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				page = 1;
				pagosList = null;
				p.Login(user, pass, Integer.toString(page));
				return false;
			}
		});

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean ret = false;
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			ret = true;
		} else {

			// Handle your other action bar items...

			switch (item.getItemId()) {
			// No item ids are handled here, so anything the toggle ignores goes to the framework.
			default:
				ret = super.onOptionsItemSelected(item);
			}
		}

		return ret;
	}

	/**
	 * Item click listener for ListView
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			selectItem(position);
		}
	}

	/**
	 * Rows follow setUpItems(String[]): rows 0, 5 (the pagos icon) and 8 only close the drawer.
	 * Every row that opens another screen starts it with clear-top, single-top and new-task flags
	 * and finishes this activity, and row 7 also passes logout=true to MainActivity. Row 1 on
	 * large screens stays here and calls User.Login with true instead.
	 */
	private void selectItem(int position) {
		mDrawerList.setItemChecked(position, true);

		Intent i;
		// update selected item and title, then close the drawer
		switch (position) {

		case 0:
			break;
		case 1:

			if (isXLargeScreen(ctx)) {
				User u = new User(ctx);
				u.Login(user, pass, true);
			} else {
				i = new Intent(this, UserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
			break;

		case 2:
			i = new Intent(this, ServicesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;

		case 3:
			i = new Intent(this, TicketsAbiertosActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;

		case 4:
			i = new Intent(this, FacturasPendientesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;

		case 5:
			break;
		case 6:
			i = new Intent(this, BuscarActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;
		case 7:
			i = new Intent(this, MainActivity.class);
			i.putExtra("logout", true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;

		case 8:
			break;
		}

		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * A new instance is built for each page that arrives; it folds p.pagos into pagosList and
	 * shows the whole list, so its view must be created only after p holds the new page.
	 */
	public static class ViewFragment extends Fragment implements SearchView.OnQueryTextListener {

		ListView lv;
		ArrayAdapter<PagoItem> adapter;
		List<PagoItem> pagoItems;

		public ViewFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.services_view, container, false);

			lv = (ListView) rootView.findViewById(R.id.lv);

			android.view.MenuItem searchItem = m.findItem(R.id.action_websearch);
			SearchView inputSearch = (SearchView) searchItem.getActionView();

			// The first page becomes the list itself and later pages are appended to it, which is
			// why onResume and refresh set it to null to start over.
			if (pagosList == null)
				pagosList = p.pagos;
			else
				pagosList.addAll(p.pagos);

			// setUpItems advances page and sets hasMore, so it must run exactly once per arriving
			// page.
			pagoItems = setUpItems(pagosList);

			// The rows before any search, in the order of pagosList.
			final List<PagoItem> allItems = new ArrayList<PagoItem>(pagoItems);
			adapter = new CustomPagosAdapter(getActivity(), R.layout.tickets_abiertos_listview_item_row, pagoItems);
			lv.setAdapter(adapter);
			lv.setSelector(R.drawable.list_selector);

			// The first row of the page just appended: after two full pages, row 20.
			int selector = pagosList.size() - p.pagos.size();
			Log.d("selector", Integer.toString(selector));
			// With 20 rows or fewer the list stays at the top. Example: a first page of 20 and a
			// second of 13 give 33 payments, selector 20, and the view scrolls to row 20.
			if (pagosList.size() > 20) {
				lv.setSelection(selector);
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A row shown by a search is found among all the rows, so it indexes pagosList.
					position = allItems.indexOf(parent.getItemAtPosition(position));

					// The row at index pagosList.size() is the load-more row, so both payment
					// branches require position < size.
					if (isXLargeScreen(ctx) && position < pagosList.size()) {
						// The index within its page of 20; the detail fragment reads the clicked
						// payment from pd.pago. Position 25 gives 5.
						initialPosition = position % 20;
						pd.Login(user, pass, pagosList.get(position).paymentid);
					} else if (position < pagosList.size()) {
						Intent i = new Intent(ctx, PagoDetailsActivity.class);

						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Phones pass the position within its page of 20 and that page.
						i.putExtra("position", position % 20);
						// Example: position 45 sends position 5 and page 3.
						i.putExtra("page", (position / 20) + 1);

						ctx.startActivity(i);
					} else {
						// last row is "load more": fetch the next page
						if (hasMore)
							p.Login(user, pass, Integer.toString(page));
					}

				}
			});

			inputSearch.setOnQueryTextListener(this);
			getActivity().setTitle("Pagos");

			return rootView;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Typing narrows the adapter's rows through its filter; a click maps the shown row
			// back to its index in allItems.
			adapter.getFilter().filter(newText);
			return false;
		}

		/**
		 * One row per payment in pagos, plus a CARGAR MAS row at index pagos.size() when the
		 * newest page p.pagos held 20 or more. Example: a first page of 20 gives 21 rows and moves
		 * page to 2; a first page of 7 gives 7 rows, page stays 1 and hasMore is false.
		 */
		private List<PagoItem> setUpItems(List<Pago> pagos) {

			List<PagoItem> items = new ArrayList<PagoItem>();
			PagoItem item = null;

			int k = 0;
			if (p.pagos.size() >= 20) {
				k = 1;
				page++;
				hasMore = true;
			} else {
				hasMore = false;
			}

			// With k of 0 the loop ends before i reaches pagos.size(), so the else branch runs
			// only for the load-more row.
			for (int i = 0; i < (pagos.size() + k); i++) {

				if (i != pagos.size()) {
					String date = pagos.get(i).date;

					// Double.valueOf throws on a non-numeric total. A total of "1234.5" shows as
					// "Total: $1234.50" followed by the currency code and name.
					String total = "Total: $" + String.format("%.2f", Double.valueOf(pagos.get(i).total)) + " " + pagos.get(i).currencycode + " (" + pagos.get(i).currencyname + ")";

					// Both branches build the same row, so status does not change how a payment is
					// listed.
					switch (pagos.get(i).status) {
					case 0:
						// cancelado
						item = new PagoItem(R.drawable.pago_aplicado, pagos.get(i).customerlegalname, date, "", total);
						break;
					case 1:
					default:
						// creada
						item = new PagoItem(R.drawable.pago_aplicado, pagos.get(i).customerlegalname, date, "", total);
						break;
					}

				} else {
					if (k == 1) {
						item = new PagoItem(0, "CARGAR MAS", "", "", "");
					}
				}

				items.add(item);
			}

			return items;
		}
	}

	/**
	 * Replaces content_frame with a new ViewFragment. commitAllowingStateLoss lets the swap go
	 * through after the activity has saved its state, where commit would throw, but such a change
	 * may be lost on restore.
	 */
	public void loadContentView() {
		Fragment fragment = new ViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	/**
	 * Renders pd.pago, so pd must hold the fetched payment before this view is created.
	 */
	public static class PagoDetailViewFragment extends Fragment {

		public PagoDetailViewFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.pago_details, container, false);

			TextView tipo = (TextView) rootView.findViewById(R.id.tipo_de_pago);
			tipo.setText(pd.pago.paymenttype);

			TextView status = (TextView) rootView.findViewById(R.id.status);
			ImageView statusIcon = (ImageView) rootView.findViewById(R.id.admin);
			// Every field comes from pd.pago, the clicked payment. A status other than 0 or 1
			// leaves the label unset.
			int pagoStatus = pd.pago.status;

			// Status 0 keeps the layout's default icon; only status 1 sets pic_pago_aplicado.
			if (pagoStatus == 0) {
				status.setText("Cancelada");
			}
			if (pagoStatus == 1) {
				status.setText("Creada");
				statusIcon.setBackgroundResource(R.drawable.pic_pago_aplicado);
			}

			TextView comentarios = (TextView) rootView.findViewById(R.id.comments);
			comentarios.setText(pd.pago.comments);

			TextView empresa = (TextView) rootView.findViewById(R.id.empresaName);
			empresa.setText(pd.pago.customerlegalname);

			TextView referencia = (TextView) rootView.findViewById(R.id.reference);
			referencia.setText(pd.pago.reference);

			TextView date = (TextView) rootView.findViewById(R.id.fecha);
			date.setText(pd.pago.date);

			TextView total = (TextView) rootView.findViewById(R.id.monto_total);
			total.setText("$" + String.format("%.2f", Double.valueOf(pd.pago.total)) + " " + pd.pago.currencycode + " (" + pd.pago.currencyname + ")");

			// Each transaction adds a line of --- and its invoice number, its total such as $50.00
			// for "50", its currency code and name, then a blank line; with no transactions the
			// text stays empty.
			String transactions = "";
			for (int j = 0; j < pd.pago.transactions.size(); j++) {
				transactions += "---" + pd.pago.transactions.get(j).invoicenumber + " Total: $" + String.format("%.2f", Double.valueOf(pd.pago.transactions.get(j).total)) + " "
						+ pd.pago.transactions.get(j).currencycode + " (" + pd.pago.transactions.get(j).currencyname + ")\n\n";
			}

			TextView description = (TextView) rootView.findViewById(R.id.txtTitle);
			description.setText(transactions);

			getActivity().setTitle("Detalle");
			return rootView;
		}
	}

	/**
	 * Fills R.id.content, a different container from the list's content_frame, with the detail
	 * fragment, committing the same way as loadContentView.
	 */
	public void loadTabletContentView() {
		Fragment fragment = new PagoDetailViewFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Saving the title lets onDrawerClosed restore whatever a fragment last set, such as Pagos
		// or Detalle.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and
	 * onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);

		if (!isXLargeScreen(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public static boolean isXLargeScreen(Context context) {
		// Masking the size bits and comparing against LARGE counts both large and extra-large
		// screens, since the size constants rise from small to extra large.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which gives false before
		// the other checks run.
		return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
	}

	/**
	 * Returns titles.length + 2 rows. Rows 0 and 8 carry no title, and rows 1 to 7 take
	 * titles[i - 1]. The switch therefore matches an options array of seven titles.
	 */
	private List<MenuItem> setUpItems(String[] titles) {

		List<MenuItem> items = new ArrayList<MenuItem>();

		MenuItem item = null;

		for (int i = 0; i < titles.length + 2; i++) {
			String title = "";

			if (i != 0 && i != 8) {
				title = titles[i - 1];
			}

			switch (i) {
			case 0:
				item = new MenuItem(0, title, "0");
				break;
			case 1:
				item = new MenuItem(R.drawable.perfil, title, "0");
				break;
			case 2:
				item = new MenuItem(R.drawable.servicios, title, "0");
				break;
			case 3:
				item = new MenuItem(R.drawable.ticket, title, "0");
				break;
			case 4:
				// Row 4 is the only row whose third value is not "0": it carries the facturas
				// preference read in onCreate.
				item = new MenuItem(R.drawable.facturaspendientes, title, facturasPendientes);
				break;
			case 5:
				item = new MenuItem(R.drawable.pagos, title, "0");
				break;
			case 6:
				item = new MenuItem(R.drawable.buscar, title, "0");
				break;
			case 7:
				item = new MenuItem(R.drawable.logout, title, "0");
				break;
			case 8:
				item = new MenuItem(1, title, "0");
				break;

			}

			items.add(item);
		}
		return items;
	}

}
