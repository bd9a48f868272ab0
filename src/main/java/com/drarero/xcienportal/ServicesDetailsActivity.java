/*
 * Shows the details of one service from a paged list, along with its live operational status,
 * inside a screen that has a navigation drawer. onCreate reads the stored username and password
 * and the position and page extras from the launching intent, then asks a Services object to log
 * in and load that page. loadContentView fetches the operational status of the selected service
 * over HTTP in the background, and then loadView either puts up a ViewFragment or steps back when
 * the page is empty. The static fields s, initialPosition and operativestatus carry this state to
 * the static ViewFragment. The next and previous menu items move the position across page
 * boundaries and reload the page.
 */
package com.drarero.xcienportal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drarero.animation.AnimationView;
import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * The CutPasteId warning is suppressed because the fragment looks up the operativeImg view the
 * same way in four separate branches.
 */
@SuppressLint("CutPasteId")
public class ServicesDetailsActivity extends Activity {
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mNavigationTitles;
	/**
	 * These are static and so are shared by every instance of the activity; only user, pass and
	 * facturasPendientes are assigned here.
	 */
	private static String fullname,
						  user,
						  pass,
						  invoices,
						  facturasPendientes,
						  services,
						  tickets,
						  payments;
	List<MenuItem> mList;
	ArrayAdapter<MenuItem> adapter;
	/**
	 * Holds the most recently created activity and is set in onCreate before Services is built
	 * with it; the fragment's click handler and RequestOperativeStatus also use it.
	 */
	static Context ctx;
	private static SharedPreferences prefs;
	private static String prefName = "login_data";
	private static List<String> companies;
	/**
	 * Holds the loaded page of services; ViewFragment and processRequest index its services list
	 * with initialPosition.
	 */
	static Services s;
	/**
	 * The index of the shown service within the current page; calculatePositionAndPage keeps it
	 * between 0 and 19, one more than the size of a full page.
	 */
	private static int initialPosition;
	private int page;
	/**
	 * Stays 0 until the first status request finishes, and onPostExecute sets it again on every
	 * request.
	 */
	private static int operativestatus;
		
	@Override
	public void onResume(){
		super.onResume();
		// Reads the credentials again each time the activity comes to the foreground and passes
		// them, with "invoices-topay", to a new Counts object.
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		Counts c = new Counts(ctx, 0);
		c.Login(user, pass, "invoices-topay");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user);
		ctx = this;
		// Large and extra-large screens are locked to landscape; all smaller screens are locked to
		// portrait.
		if(!isXLargeScreen(getApplicationContext())){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		facturasPendientes = prefs.getString("facturas", "");
		// facturasPendientes must be read before this call, because setUpItems shows it on the
		// drawer row at index 4.
		mList = setUpItems(mNavigationTitles);
		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle( this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// The credentials are read a second time just before they are used for the Services login.
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		s = new Services(ctx, 1);
		Intent intent = getIntent();
		// Both extras default to 0 when they are missing, so the page sent to Login is then "0".
		initialPosition = intent.getIntExtra("position", 0);
		page = intent.getIntExtra("page", 0);
		s.Login(user, pass, Integer.toString(page));
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.services_details_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// Hides the next and previous items while the drawer is open. The click listeners are
		// attached again each time the menu is prepared.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		menu.findItem(R.id.action_next).setVisible(!drawerOpen);
		menu.findItem(R.id.action_previous).setVisible(!drawerOpen);
		menu.findItem(R.id.action_next).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if(calculatePositionAndPage(1)){
					Log.d("position",Integer.toString(initialPosition));
					s.Login(user, pass, Integer.toString(page));
				}
				// Returning false does not consume the click, so it still goes on to the normal
				// menu-item dispatch.
				return false;
			}
		});
		menu.findItem(R.id.action_previous).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if(calculatePositionAndPage(-1)){
					Log.d("position",Integer.toString(initialPosition));
					s.Login(user, pass, Integer.toString(page));
				}
				return false;
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean handled;
		// The drawer toggle handles the home button first, and any other item goes to the default
		// handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			selectItem(position);
		}
	}

	/**
	 * Rows 1 to 7 start another activity with clear-top and new-task flags and then finish this
	 * one. Row 7 adds the logout extra. Rows 0 and 8 only mark the row as checked and close the
	 * drawer.
	 */
	private void selectItem(int position) {
		mDrawerList.setItemChecked(position, true);
		Intent i;
		switch (position) {
        case 0:
				break;
	    case 1:
			i = new Intent(this,UserActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    	finish();
			break;
	    case 2:
			i = new Intent(this,ServicesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    	finish();
			break;
	    case 3:
			i = new Intent(this,TicketsAbiertosActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    	finish();
			break;
	    case 4:
			i = new Intent(this,FacturasPendientesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    	finish();
			break;
	    case 5:
			i = new Intent(this,PagosActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    	finish();
			break;
	    case 6:
			i = new Intent(this,BuscarActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    	finish();
			break;
	    case 7:
			i = new Intent(this,MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("logout", true);
			startActivity(i);
	    	finish();
			break;
	    case 8:
			break;
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	/**
	 * Starts the status request for the service at initialPosition. loadView runs when that
	 * request finishes.
	 */
	public void loadContentView() {
		RequestOperativeStatus rs = new RequestOperativeStatus();
		rs.execute();
	}
	
	public void loadView(){
		// An empty page steps back one position. For example, at page 1 and position 0,
		// calculatePositionAndPage(-1) returns false, so no reload happens and only the log line
		// runs, because the if statement covers only the Login call.
		if(s.services.size() < 1){
			if(calculatePositionAndPage(-1))
			s.Login(user, pass, Integer.toString(page));
			Log.d("position",Integer.toString(initialPosition));
		}else{
			Fragment fragment = new ViewFragment();
			FragmentManager fragmentManager = getFragmentManager();
			// commitAllowingStateLoss lets the replacement go through even if the activity has
			// already saved its state, which can happen when this runs from an asynchronous
			// callback.
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();					
		}
	}

	/**
	 * Moves the position by i across 20-slot pages and returns whether a reload is needed. For
	 * example, position 0 on page 3 with i=-1 gives page 2, position 19. Position 19 with i=+1
	 * gives the next page, position 0, with no upper limit on the page. Inside a page, a step past
	 * the end of the list leaves the position unchanged, as when position 5 of a 6-item list gets
	 * +1, but it still returns true.
	 */
	private boolean calculatePositionAndPage(int i) {
		boolean changed = false;
		if(initialPosition + i < 0){
			if(page-1 >= 1){
				page--;
				initialPosition = 19;
				changed = true;				
			}
		}else if(initialPosition + i > 19){
				page++;
				initialPosition = 0;
				changed = true;
		}else{
				if(initialPosition + i < s.services.size()){
					initialPosition = initialPosition + i;
				}
				changed = true;
		}
		return changed;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Storing the title in mTitle lets onDrawerClosed put it back after the drawer title was
		// shown.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after the state restore so that it matches whether the drawer
		// is open.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@SuppressLint("ValidFragment")
	public static class ViewFragment  extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// A fragment restored with the activity comes before the new s is loaded; it shows
			// nothing, and loadView replaces it.
			if(s.services == null) return null;
			View rootView = inflater.inflate(R.layout.service_details, container, false);			
			TextView name = (TextView) rootView.findViewById(R.id.name);
			name.setText(s.services.get(initialPosition).name);
			TextView service = (TextView) rootView.findViewById(R.id.service);
			service.setText(s.services.get(initialPosition).description);
			TextView status = (TextView) rootView.findViewById(R.id.status);
			ImageView admin = (ImageView) rootView.findViewById(R.id.admin);
			int serviceStatus = s.services.get(initialPosition).status;
			// Maps the status codes 0, 1 and 2 to cancelled, suspended and active text and icons.
			// Any other code leaves the layout's defaults.
			if(serviceStatus == 0){
				status.setText("Cancelada");
				admin.setBackgroundResource(R.drawable.serv_cancel);
			}
			if(serviceStatus == 1){
				status.setText("Suspendido");
				admin.setBackgroundResource(R.drawable.serv_susp);
			}if(serviceStatus == 2){
				status.setText("Activo");
				admin.setBackgroundResource(R.drawable.serv_activo);
			}
			TextView legalname = (TextView) rootView.findViewById(R.id.legalname);
			legalname.setText(s.services.get(initialPosition).customerlegalname);
			TextView date = (TextView) rootView.findViewById(R.id.date);
			date.setText(s.services.get(initialPosition).date);
			TextView operative = (TextView) rootView.findViewById(R.id.operative);
			
			/**
			 * operativestatus = 1 : service Up
			 * operativestatus = 0 : service Down
			 * operativestatus = 2 : service in risk
			 * operativestatus = -1 : undefined
			 * */
			
			if(operativestatus == 0){
				final AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
				anim_view.loadAnimation("serv_oper_falla", 1);
				anim_view.playAnimation();
				operative.setText("Falla");
			}
			if(operativestatus == -1){
				final AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
				anim_view.loadAnimation("serv_oper_descon", 1);
				anim_view.playAnimation();
				operative.setText("Desconocido");
			}
			if(operativestatus == 1){
				final AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
				anim_view.loadAnimation("serv_oper", 4);
				anim_view.playAnimation();
				operative.setText("OK");
			}
			if(operativestatus == 2){
				final AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
				anim_view.loadAnimation("serv_oper_alerta", 3);
				anim_view.playAnimation();
				operative.setText("Alerta");
			}
			getActivity().setTitle("Detalle");
			// Captures the position now, so a later click opens the graph URL of this service even
			// if initialPosition has changed since.
			final int ip = initialPosition;
			// The consumption row is clickable only when urlmrtg is neither null nor empty;
			// otherwise it is removed from the layout.
			if(s.services.get(initialPosition).urlmrtg != null && !s.services.get(initialPosition).urlmrtg.equals("") ){
				RelativeLayout consumo = (RelativeLayout) rootView.findViewById(R.id.consumo);
				consumo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(ctx,ConsumoActivity.class);
						i.putExtra("urlmrtg", s.services.get(ip).urlmrtg);
						ctx.startActivity(i);
					}
				});
				
			}else rootView.findViewById(R.id.consumo).setVisibility(View.GONE);
			return rootView;
		}
				
	}
	
	/**
	 * Runs one status request for the selected service. A spinner that cannot be cancelled blocks
	 * the screen from onPreExecute until onPostExecute.
	 */
	private class RequestOperativeStatus extends AsyncTask<Void, Void, Void>{
		
		JsonObject json;
		/**
		 * Built when the task object is created, using the current ctx.
		 */
		ProgressDialog pDialog = new ProgressDialog(ctx);
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Cargando...");
			pDialog.setIndeterminate(true);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A failed request shows the status as unknown, not the previous service's.
			operativestatus = -1;
			if(json != null){
				// Compares the JSON text of error, so only a bare boolean true, or an unquoted
				// true token, counts as an error; the string "true" would serialize with quotes
				// and not match.
				if(!json.get("error").toString().equals("true")){
					// Reads results as an integer status code. A value that is not numeric throws
					// here on the UI thread.
					operativestatus = json.get("results").getAsInt();
				}
			}
			pDialog.dismiss();
			// The details view is loaded whether or not the status request succeeded; on failure
			// it shows the status as unknown.
			loadView();
		}
		

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Stores the result in the json field for onPostExecute. Exceptions are only
				// printed, which leaves json null.
				json = processRequest(null);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(ctx.getApplicationContext().CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true only when there is an active network that is both connected and available.
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
		{
		     return true;
		}
		return false;
	}

	/**
	 * POSTs a form-encoded body to the base_url string resource and returns the reply parsed as a
	 * JSON object, or null when the request fails. A failure to connect, an HTTP error stream, or
	 * a reply that does not parse all land in the empty catch blocks, so they come out as null and
	 * not as an exception.
	 */
	public JsonObject processRequest(List<NameValuePair> reqParams) throws JSONException, MalformedURLException, IOException {
		JsonObject json = null;
		String baseUrl = ctx.getResources().getString(R.string.base_url);
		try {
			URL url = new URL(baseUrl);
			HttpURLConnection conn;
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Sends HTTP Basic credentials built from the stored user and pass. For example, user
			// "a" and pass "b" become the header "Basic YTpi". NO_WRAP keeps line breaks out of
			// the header.
			String basicAuth = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty ("Authorization", basicAuth );
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("service", "service-operativestatus"));
			params.add(new BasicNameValuePair("api", "1.2"));
			// The number of the service at initialPosition identifies which service's status is
			// asked for, so s must already hold that page.
			params.add(new BasicNameValuePair("number", Integer.toString(s.services.get(initialPosition).number)));
			if(reqParams!=null){
				params.addAll(reqParams);				
			}
			OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream());
			try {
				wr.write(getQuery(params));
				wr.flush();			
			} catch (IOException e) {	
				e.printStackTrace();			
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line, result = "";
			// The lines are joined without their line breaks, which does not change how the JSON
			// parses.
			while((line = rd.readLine()) != null){
				result += line;
			}
			wr.close();
			rd.close();
			JsonParser parser = new JsonParser();
			JsonElement obj = parser.parse(result);
			json = obj.getAsJsonObject();
		}catch(SocketTimeoutException e1){
			
		}catch (IOException e) {	
			
		}catch(Exception e){
			
		}
		return json;
	}
	
	/**
	 * Joins the pairs as URL-encoded name=value separated by "&". For example, service, api 1.2
	 * and number 42 give service=service-operativestatus&api=1.2&number=42.
	 */
	private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    for (NameValuePair pair : params) {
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

	/**
	 * Builds items.length + 2 rows; a seven-title array gives rows 0 to 8. Rows 1 to 7 use titles
	 * items[0] to items[6] with their icons, and rows 0 and 8 get an empty label with 0 and 1 as
	 * the first argument.
	 */
	private List<MenuItem> setUpItems(String[] items) {
		List<MenuItem> list = new ArrayList<MenuItem>();
		MenuItem item = null;
		for(int i = 0;i < items.length+2;i++){
			String desc = "";
			if(i != 0 && i != 8){
				desc = items[i-1];
			}
			switch(i){
				case 0:item = new MenuItem(0, desc, "0");
					break;
				case 1:item = new MenuItem(R.drawable.perfil, desc, "0");
					break;
				case 2:item = new MenuItem(R.drawable.servicios, desc, "0");
					break;
				case 3:item = new MenuItem(R.drawable.ticket, desc, "0");
					break;
				// Only the pending-invoices row shows a count, taken from the stored facturas
				// preference; every other row shows "0".
				case 4:item = new MenuItem(R.drawable.facturaspendientes, desc, facturasPendientes);
					break;
				case 5:item = new MenuItem(R.drawable.pagos, desc, "0");
					break;
				case 6:item = new MenuItem(R.drawable.buscar, desc, "0");
					break;
				case 7:item = new MenuItem(R.drawable.logout, desc, "0");
					break;
				case 8:item = new MenuItem(1, desc, "0");
					break;
			}
			list.add(item);
		}
		return list;
	}	
	
	public static boolean isXLargeScreen(Context context) {
	    // Masks screenLayout down to its size bits. Large counts as well as extra-large, because
	    // the test is greater than or equal to SCREENLAYOUT_SIZE_LARGE.
	    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
