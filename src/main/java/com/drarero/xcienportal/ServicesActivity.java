/*
 * Shows the signed-in user's services in a screen with a navigation drawer, and on large screens a
 * detail pane with the service's operative status and a consumption graph. Each resume resets
 * paging and passes the stored username, password and page "1" to servicesData.Login. ViewFragment
 * turns servicesData into rows, adds a "CARGAR MAS" row and advances the static page counter
 * whenever a page holds 20 or more services. A row click either opens ServicesDetailsActivity or,
 * on large screens, asks detailsData for that row's page. RequestOperativeStatus posts the chosen
 * service's number and then shows ServiceDetailsViewFragment. Most state sits in static fields
 * shared by the activity, its fragments and its tasks, so each reads what the latest request left
 * there.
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
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drarero.animation.AnimationView;
import com.drarero.xcien.adapters.CustomServiceAdapter;
import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.adapters.ServiceItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Service;
import com.drarero.xcien.models.Services;
import com.drarero.xcien.models.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

public class ServicesActivity extends Activity{
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String [] mNavigationTitles;
	/**
	 * Set in onPrepareOptionsMenu and read by ViewFragment to find the search view, so the menu
	 * must be prepared before that fragment builds its view.
	 */
	private static Menu optionsMenu;
	/**
	 * servicesData holds the latest list page; detailsData holds the page the detail pane and
	 * processRequest index with initialPosition.
	 */
	static Services servicesData, detailsData;
	/**
	 * Next page number to request: reset to 1 on resume and refresh, and incremented in
	 * ViewFragment.setUpItems each time a full page of 20 arrives.
	 */
	private static int page=1;
	private static String prefName = "login_data";
	static String user, pass;
	private static SharedPreferences prefs;
	static Context ctx;
	static ServicesActivity activity;
	/**
	 * Of these, facturasPendientes is read from preferences in onCreate and given to drawer row 4
	 * as its third MenuItem argument.
	 */
	private static String services, invoices, payments,tickets,email,fullname, facturasPendientes;
	private static List<String> companies;
	static ProgressDialog mProgressDialog;
	ArrayAdapter<MenuItem> adapter;
	List<MenuItem> list;
	/**
	 * Index inside one 20-item page of detailsData.services, always taken as list position % 20.
	 */
	public static int initialPosition;
	/**
	 * -1 means unknown; ServiceDetailsViewFragment maps 0, 1 and 2 to Falla, OK and Alerta.
	 */
	public static int operativestatus;
	/**
	 * Rows gathered across every loaded page; null means the next ViewFragment starts a new list
	 * instead of appending.
	 */
	static List<Service> servicesList;
	static User currentUser;
	/**
	 * True when the latest page was full, which is what lets the "CARGAR MAS" row load another
	 * page.
	 */
	static boolean hasMore;
	
	@Override
	public void onResume(){
		super.onResume();
    	// Paging restarts on every resume, and clearing servicesList makes the next ViewFragment
    	// replace the rows rather than append a duplicate first page.
    	page=1;
    	servicesList=null;
    	// Credentials are read again from the same preferences file each time the activity
    	// resumes.
    	prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		Counts c = new Counts(ctx, 0);
       	c.Login(user, pass, "invoices-topay");
       	servicesData = new Services(ctx, 0);
       	// Always asks for page 1 here; page only moves forward later, in ViewFragment.setUpItems.
       	servicesData.Login(user, pass, Integer.toString(page));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
	 	// Phones are locked to portrait and large-or-bigger screens to landscape;
	 	// onConfigurationChanged repeats the same check.
	 	if (!isXLargeScreen(getApplicationContext())){
	 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 	}else{
	 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	 	}
		// Static fragments and tasks reach this instance only through these two fields, which each
		// new instance overwrites.
		ServicesActivity.activity=this;
		ServicesActivity.ctx=this;
		mTitle = mDrawerTitle = getTitle();
		mNavigationTitles = getResources().getStringArray(R.array.options_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // This dialog is shared with DownloadFile, which shows it, updates its progress and
        // dismisses it.
        mProgressDialog= new ProgressDialog(this);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		facturasPendientes = prefs.getString("facturas", "");
		//CARGANDO ITEMS DEL ADAPATER
        list = setUpItems(mNavigationTitles);
		adapter = new MenuArrayAdapter(this, R.layout.menu_item_row,list);
		//AGREGANDO ADAPTER Y LISTENER AL LISTVIEW
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // The toggle swaps the action bar title between the screen title and the drawer title and
        // refreshes the menu, so search and refresh hide while the drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
            	ServicesActivity.this.getActionBar().setTitle(mTitle);
			    invalidateOptionsMenu();
            }
            public void onDrawerOpened(View drawerView) {

            	ServicesActivity.this.getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user = prefs.getString("username", "");
		pass = prefs.getString("password", "");
		// Only constructed here; its Login is called when a row is clicked on a large screen in
		// ViewFragment.
		detailsData = new Services(ctx,2);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
		
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.services_menu, menu);
        return super.onCreateOptionsMenu(menu);
	   	 }
	@Override
	 public boolean onPrepareOptionsMenu(Menu menu){
	 		// Runs after every invalidateOptionsMenu, including those the drawer toggle makes, so
	 		// the visibility of both items follows the drawer state.
	 		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
	    	ServicesActivity.optionsMenu=menu;
	    	menu.findItem(R.id.action_websearch).setVisible(!drawerOpen);
	    	menu.findItem(R.id.action_refresh).setVisible(!drawerOpen);
		    // The listener is set again on each prepare; it clears the gathered rows and asks for
		    // page 1 once more. Returning false leaves the click unconsumed, so
		    // onOptionsItemSelected is still called.
		    menu.findItem(R.id.action_refresh).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
		      @Override
		      public boolean onMenuItemClick(android.view.MenuItem item) {
		    	  	servicesList=null;
			       	page=1;
			       	servicesData.Login(user, pass, Integer.toString(page));
				     	return false;
		      }
		    });
			return super.onPrepareOptionsMenu(menu);
	    	 }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
    		// The toggle takes taps on the home icon and opens or closes the drawer; any other
    		// item falls through to the default handling.
    		boolean handled = mDrawerToggle.onOptionsItemSelected(item);
        	if (!handled) {
        	item.getItemId();
        	handled = super.onOptionsItemSelected(item);
        	}
        	return handled;

    }
        private class DrawerItemClickListener implements ListView.OnItemClickListener {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	selectItem(position);
        	}
    	}
        private void selectItem(int position) {
    		// Positions match the rows of setUpItems: 0 is the header, 8 the footer and 2 this
    		// screen, so those three only close the drawer.
    		mDrawerList.setItemChecked(position, true);
    		switch(position){
    		case 1:
    			
    			// On large screens the profile is requested through User.Login without leaving
    			// this activity; phones open UserActivity instead.
    			if(isXLargeScreen(ServicesActivity.ctx)){
    				User profileUser = new User(ServicesActivity.ctx);
    		       	profileUser.Login(user, pass, true);
    			}else{
    				Intent i = new Intent(this, UserActivity.class);
    		  		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    		  		startActivity(i);
    	     		finish();
    			}
    			break;
    		case 2:
    			break;
    		case 3:
    			// Each navigation case starts its activity with clear-top, single-top and new-task
    			// flags and then finishes this one.
    			Intent i = new Intent(this,TicketsAbiertosActivity.class);
   		  		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
   		  		startActivity(i);
	     		finish();
    			break;
    		case 4:
    			i = new Intent(this,FacturasPendientesActivity.class);
   		  		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
   		  		startActivity(i);
	     		finish();
    			break;
    		case 5:
    			i = new Intent(this,PagosActivity.class);
	     		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
   		  		startActivity(i);
	     		finish();
    			break;

			case 6:
				i = new Intent(this,BuscarActivity.class);
   		  		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
   		  		startActivity(i);
	     		finish();
				break;
    		case 7:
	     		i = new Intent(this,MainActivity.class);
   		  		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	     		// MainActivity receives logout=true to mark this start as a logout.
	     		i.putExtra("logout", true);
   		  		startActivity(i);
	     		finish();
   		  		break;
    		}
    		
            // Runs for every position, including the header, the footer and this screen's own row.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
        /**
         * commitAllowingStateLoss lets the swap run even after the activity state has been saved,
         * where a plain commit would throw.
         */
        public void loadContentView(){
        	Fragment fragment = new ViewFragment();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                           .replace(R.id.content_frame, fragment)
                           .commitAllowingStateLoss();
        }
        public void loadNextPage(){
        	// page has already been advanced by setUpItems; after a full first page it is 2, so
        	// this asks for the second page.
        	servicesData.Login(user, pass, Integer.toString(page));
        }
        @Override
        public void setTitle(CharSequence title) {
        	mTitle = title;
        	getActionBar().setTitle(mTitle);
        }
        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            mDrawerToggle.syncState();
        }
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            mDrawerToggle.onConfigurationChanged(newConfig);
            if (!isXLargeScreen(getApplicationContext())){
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}else{
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
        }
        /**
         * Returns true for both LARGE and XLARGE, because the size bucket is compared with >=
         * against LARGE and the buckets are ordered small, normal, large, xlarge.
         */
        public static boolean isXLargeScreen(Context context) {
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        private boolean isNetworkAvailable() {
        	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
        	// getActiveNetworkInfo returns null when there is no default network, which the null
        	// check below turns into false.
        	NetworkInfo netInfo = cm.getActiveNetworkInfo();
        	    if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) { 
        	        return true; } 
        	    else { return false; } 
        	}
        
		/**
		 * Each call makes a new task, since an AsyncTask can be executed only once.
		 */
		public void loadStatus() {
			RequestOperativeStatus rs = new RequestOperativeStatus();
			rs.execute();
		}
		/**
		 * Shows a spinner that cannot be cancelled, fetches the operative status off the UI
		 * thread, then stores it in operativestatus and shows the detail pane.
		 */
		private class RequestOperativeStatus extends AsyncTask<Void, Void, Void> {

			ProgressDialog pDialog;
			JsonObject json;
			public RequestOperativeStatus() {
				pDialog = new ProgressDialog(ctx);
			}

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
				if (json != null) {
					// The error element is compared by its JSON text, so only the literal true
					// blocks the update; e.g. {"error":false,"results":2} sets status 2, shown as
					// Alerta.
					if(!(json.get("error").toString().equals("true"))){
						operativestatus = json.get("results").getAsInt();
					}
				}
				pDialog.dismiss();
				// The detail pane is shown whether or not the request succeeded.
				loadContentTablet();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// processRequest catches its own failures and returns null, so a failed
					// request leaves json null and the status stays -1.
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
		
		public void loadContentTablet() {
			Fragment fragment = new ServiceDetailsViewFragment();
	        FragmentManager fragmentManager = getFragmentManager();
	            fragmentManager.beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
		}

		/**
		 * POSTs a form body with Basic auth to the base_url string resource, asking for the
		 * operative status of the service at initialPosition in detailsData, and returns the reply
		 * as a JSON object. detailsData.services must already hold that index. Returns null on any
		 * failure, including a reply that is not a JSON object.
		 */
		public JsonObject processRequest(
				List<NameValuePair> request) throws JSONException,
				MalformedURLException, IOException {
			String base_url = ctx.getResources().getString(R.string.base_url);
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(base_url).openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// Basic auth value is base64 of "user:pass"; NO_WRAP keeps it on one line, since a
				// line break would split the header.
				String userpassword = user + ":" + pass;
				String encodedAuthorization = Base64.encodeToString(
						userpassword.getBytes(), Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", "Basic "
						+ encodedAuthorization);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("service",
						"service-operativestatus"));
				params.add(new BasicNameValuePair("api", "1.2"));
				params.add(new BasicNameValuePair("number", Integer.toString(detailsData.services.get(initialPosition).number)));
				// Extra pairs from the caller go after the fixed three; loadStatus passes null, so
				// none are added.
				if (request != null) {
					params.addAll(request);
				}

				String str = "";
				// The body must be written before getInputStream, which sends the request and
				// waits for the reply.
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				try {
					wr.write(getQuery(params));
					wr.flush();

				} catch (IOException e) {
					e.printStackTrace();
				}

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line;

				while ((line = rd.readLine()) != null) {
					str += line;

				}
				wr.close();
				rd.close();

				JsonParser parser = new JsonParser();
				JsonElement obj = parser.parse(str);
				// getAsJsonObject throws when the reply is an array or a primitive; the catch-all
				// below turns that into null.
				JsonObject json = obj.getAsJsonObject();
				return json;

			} catch (SocketTimeoutException e) {
				return null;
			} catch (IOException e) {
				return null;
			} catch (Exception e) {
				return null;
			}
		}
		/**
		 * Builds an application/x-www-form-urlencoded body by joining UTF-8 encoded name=value
		 * pairs with &; e.g. service=a b and api=1.2 give "service=a+b&api=1.2". An empty list
		 * gives "".
		 */
		private static String getQuery(List<NameValuePair> params)
				throws UnsupportedEncodingException {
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
		 * Expects the seven titles of options_array: rows 1 to 7 take s[0] to s[6], while rows 0
		 * and 8 are the header and footer and pass 0 and 1 where the other rows pass a drawable.
		 */
		private List<MenuItem> setUpItems(String[] s) {
			List<MenuItem> items = new ArrayList<MenuItem>();
			MenuItem item = null;
			// two extra rows: a header (0) and a footer (8) without title
			for (int i = 0; i < s.length + 2; i++) {
				String desc = "";
				if (i != 0 && i != 8) {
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
						// Only the pending-invoices row carries a value from preferences; every
						// other row passes "0".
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
		 * Shows the service at initialPosition in detailsData together with the static
		 * operativestatus, so both must be set (by detailsData.Login and RequestOperativeStatus)
		 * before this fragment is created.
		 */
		public static class ServiceDetailsViewFragment extends Fragment {
			public ServiceDetailsViewFragment(){}
			@Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		         View rootView = inflater.inflate(R.layout.service_details, container, false);
		         TextView t = (TextView) rootView.findViewById(R.id.name);
		         t.setText(detailsData.services.get(initialPosition).name);
		         t = (TextView) rootView.findViewById(R.id.service);
		         t.setText(detailsData.services.get(initialPosition).description);
		         t = (TextView) rootView.findViewById(R.id.status);
		         ImageView iv = (ImageView) rootView.findViewById(R.id.admin);
		         int serviceStatus = detailsData.services.get(initialPosition).status;
		         // Status 0, 1 and 2 set the label and picture to cancelled, suspended and active;
		         // any other value leaves the layout's defaults.
		         if(serviceStatus==0){
		        	 t.setText("Cancelada");
		        	 iv.setBackgroundResource(R.drawable.pic_serv_cancel);
		         	}
		         	if(serviceStatus==1){
		         		t.setText("Suspendido");
		         		iv.setBackgroundResource(R.drawable.pic_serv_susp);
		         	}
		         	if(serviceStatus==2){
		         		t.setText("Activo");
		         		iv.setBackgroundResource(R.drawable.pic_serv_activo);
		         	}
		         t = (TextView)rootView.findViewById(R.id.legalname);
		         t.setText(detailsData.services.get(initialPosition).customerlegalname);
		         t = (TextView)rootView.findViewById(R.id.date);
		         t.setText(detailsData.services.get(initialPosition).date);
		         t = (TextView)rootView.findViewById(R.id.number);
		         t.setText("#"+detailsData.services.get(initialPosition).number);
		         t = (TextView)rootView.findViewById(R.id.comments);
		         t.setText(detailsData.services.get(initialPosition).comments);
		         t = (TextView)rootView.findViewById(R.id.reference);
		         t.setText(detailsData.services.get(initialPosition).reference);
		         t = (TextView)rootView.findViewById(R.id.operative);
		         // The operative status picks an animation and a label; a value outside -1 to 2
		         // leaves both unset.
		         if(operativestatus==0){
		        	 	AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
					 	anim_view.loadAnimation("serv_oper_falla", 1);
					 	anim_view.playAnimation();
		        	 	t.setText("Falla");
		         }
		         if(operativestatus==-1){
		        	 	AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
					 	anim_view.loadAnimation("serv_oper_descon", 1);
					 	anim_view.playAnimation();
		        	 	t.setText("Desconocido");
		         }
		         if(operativestatus==1){
		        	 	AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
					 	anim_view.loadAnimation("serv_oper", 4);
					 	anim_view.playAnimation();
		        	 	t.setText("OK");
		         }
		         if(operativestatus==2){
		        	 	AnimationView anim_view = (AnimationView)rootView.findViewById(R.id.operativeImg);
					 	anim_view.loadAnimation("serv_oper_alerta", 3);
					 	anim_view.playAnimation();
		        	 	t.setText("Alerta");
		         }
		         this.getActivity().setTitle("Detalle");
		         // The consumption button appears only when the service has a non-empty graph URL;
		         // otherwise it is hidden.
		         if(detailsData.services.get(initialPosition).urlmrtg != null && !detailsData.services.get(initialPosition).urlmrtg.equals("")){
			         Button b = (Button) rootView.findViewById(R.id.consumo);
			         b.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
								final Dialog d  = adb.setView(new View(ctx)).create();
								   WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
								    lp.copyFrom(d.getWindow().getAttributes());
								LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View layout = inflater.inflate(R.layout.consumo, null);
								// The graph is loaded into the dialog's WebView from the URL of
								// the service at initialPosition.
								loadMrtg((WebView) layout.findViewById(R.id.webview), detailsData.services.get(ServicesActivity.initialPosition).urlmrtg);
								d.show();
								d.setContentView(layout);
								d.setCanceledOnTouchOutside(true);
								Button b = (Button)layout.findViewById(R.id.button2);
								b.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});
								// button1 requests a PDF of the same graph, which DownloadFile
								// then offers to send by email.
								Button email = (Button)layout.findViewById(R.id.button1);
								email.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										processDownloadRequest(detailsData.services.get(ServicesActivity.initialPosition).urlmrtg);
									}
								});
							}
						});
			         // Swaps the pressed and released backgrounds; returning false leaves the
			         // event unconsumed, so the click listener still fires.
			         b.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								 
								case MotionEvent.ACTION_DOWN:
									v.setBackgroundResource(R.drawable.consumo_down);
									break;
								case MotionEvent.ACTION_UP:
									v.setBackgroundResource(R.drawable.consumo_up);
									break;
								}
								return false;
							}
						});
		         }else{
		        	 rootView.findViewById(R.id.consumo).setVisibility(View.GONE);
		         }
		         
		         return rootView;
		     }
		     }
		/**
		 * Shows the consumption page of a service, answering the MRTG server's HTTP auth; the
		 * large-screen dialog and ConsumoActivity both use it.
		 */
		static void loadMrtg(WebView webview, String urlmrtg) {
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setHttpAuthUsernamePassword("mrtg.portal.example", "realmtext", "MRTG_USER", "MRTG_PASSWORD");
			webview.loadUrl(urlmrtg);
			
			// Auth challenges from the graph host are answered with fixed credentials; for other
			// hosts the default WebViewClient behaviour cancels the request.
			webview.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			        if ("mrtg.portal.example".equalsIgnoreCase(host)) {
			            handler.proceed("MRTG_USER", "MRTG_PASSWORD");
			        } else {
			            super.onReceivedHttpAuthRequest(view, handler, host, realm);
			        }
			    }
			});
			webview.setPadding(0, 0, 0, 0);
			
			// Starts at 70% scale with a wide viewport and built-in zoom, so the graph fits the
			// dialog and can still be enlarged.
			webview.setInitialScale(70);   
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setUseWideViewPort(true);
		}
		/**
		 * In the argument array, index 0 is the endpoint DownloadFile posts to and index 2 is the
		 * graph URL sent as the url parameter.
		 */
		public static void processDownloadRequest(String mrtgurl) {
			DownloadFile downloadFile = new DownloadFile();
			downloadFile.execute(
					"https://apps.portal.example/servicesws/public/",
					"url", mrtgurl);
		}
		/**
		 * Posts a mrtg-pdf request, streams the reply into PortalConsumo.pdf in the app's files
		 * directory with progress in the shared dialog, then opens an email chooser with the file
		 * attached. A null path marks a failed download.
		 */
		private static class DownloadFile extends AsyncTask<String, Integer, String> implements DialogInterface.OnDismissListener{


			String path;
			boolean isDownloaded = false;
			@Override
			protected String doInBackground(String... sUrl) {
				try {
					String url = sUrl[0];
					URL request_url = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) request_url
							.openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");

					String userpassword = user + ":" + pass;
					String encodedAuthorization = Base64.encodeToString(
							userpassword.getBytes(), Base64.NO_WRAP);
					conn.setRequestProperty("Authorization", "Basic "
							+ encodedAuthorization);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("service", "mrtg-pdf"));
					params.add(new BasicNameValuePair("api", "1.2"));
					params.add(new BasicNameValuePair("url", sUrl[2]));

					// The test boolean resource adds an env parameter to the request.
					if (ctx.getResources().getBoolean(R.bool.test)) {
						params.add(new BasicNameValuePair("env", "x100Pruebas"));
					}
					OutputStreamWriter wr = new OutputStreamWriter(
							conn.getOutputStream());
					try {
						wr.write(getQuery(params));
						wr.flush();

					} catch (IOException e) {
						e.printStackTrace();
						mProgressDialog.dismiss();
					}
					// The response code is only logged; for an error status getInputStream throws,
					// which lands in the catch below and marks the download failed.
					int respcode = conn.getResponseCode();
					Log.d("", respcode + "");
					
					InputStream input = new BufferedInputStream(conn.getInputStream());
					int fileLength = conn.getContentLength();
					File downloadingMediaFile = new File(ctx.getFilesDir(), "PortalConsumo.pdf");
					path = downloadingMediaFile.getAbsolutePath();
	                OutputStream output = new FileOutputStream(downloadingMediaFile);
	 
	                byte data[] = new byte[1024];
	                long total = 0;
	                int count;
	                while ((count = input.read(data)) != -1) {
	                    total += count;
	                    // Percent is total*100/fileLength worked out in long, e.g. 512 of 2048
	                    // bytes gives 25.
	                    publishProgress((int) (total * 100 / fileLength));
	                    output.write(data, 0, count);
	                }
	                output.flush();
	                output.close();
	                input.close();
	                isDownloaded = true;
	            
				} catch (Exception e) {
					// Clearing path makes onPostExecute show the failure toast instead of the
					// chooser.
					path=null;
					e.printStackTrace();
					mProgressDialog.dismiss();
				}
				return null;
			}
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
			@Override
			protected void onPreExecute() {
				 super.onPreExecute();
			        mProgressDialog.show();
			        mProgressDialog.setOnDismissListener(this);
			}
			@Override
	        protected void onProgressUpdate(Integer... progress) {
	            super.onProgressUpdate(progress);
	            mProgressDialog.setProgress(progress[0]);
			}
			@Override
			protected void onPostExecute(String result) {
				if(path!=null){
				MimeTypeMap myMime = MimeTypeMap.getSingleton(); 
			    Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW); 
			    // fileExt returns the extension with its dot, e.g. ".pdf", and substring(1) drops
			    // the dot to give "pdf".
			    String mimeType = myMime.getMimeTypeFromExtension(fileExt(path).substring(1)); 
			    mProgressDialog.dismiss();
			    newIntent.setAction(Intent.ACTION_VIEW);
			    File document = new File(path);
			    // The attachment URI is the content authority with the file's absolute path
			    // appended.
			    Uri uri = Uri.withAppendedPath(Uri.parse("content://com.drarero.xcien"), path);
			    Intent i = new Intent(Intent.ACTION_SENDTO);
			    // SENDTO with a mailto: URI narrows the chooser to email apps; the PDF travels as
			    // EXTRA_STREAM.
			    i.setData(Uri.parse("mailto:")); // only email apps should handle this
			    i.putExtra(Intent.EXTRA_SUBJECT, "Portal - Consumo");
			    i.putExtra(Intent.EXTRA_STREAM,uri);
			    ctx.startActivity(Intent.createChooser(i, ""));
				}else{
					Toast.makeText(ctx,"The file did not download correctly.",Toast.LENGTH_LONG).show();
				}
			}
			/**
			 * Cuts off any query, takes the text from the last dot, stops it at % or /, and
			 * lower-cases it; e.g. "a/b.PDF?x=1" gives ".pdf", and a name without a dot gives
			 * null.
			 */
			private String fileExt(String url) {
		        if (url.indexOf("?") > -1) {
		            url = url.substring(0, url.indexOf("?"));
		            }
		            if (url.lastIndexOf(".") == -1) {
		                return null;
		            }
		            else { String ext = url.substring(url.lastIndexOf("."));
		            if (ext.indexOf("%") > -1) {
		                ext = ext.substring(0, ext.indexOf("%"));
		                }
		                if (ext.indexOf("/") > -1) {
		                    ext = ext.substring(0, ext.indexOf("/"));
		                    }
		                    return ext.toLowerCase();
		 
		            }
		    }
			private String getQuery(List<NameValuePair> params)
					throws UnsupportedEncodingException {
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
			
		}
		/**
		 * Shows the gathered services as a filterable list; a row click opens a service's details,
		 * and the trailing row loads the next page.
		 */
		public static class ViewFragment extends Fragment implements SearchView.OnQueryTextListener{
			public ViewFragment(){}
			ListView lv;
			List<ServiceItem> siList;
			ArrayAdapter<ServiceItem> adapter;
			@Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		         View rootView = inflater.inflate(R.layout.services_view, container, false);
		         lv = (ListView) rootView.findViewById(R.id.lv);
		        //Setting the search bar
		        android.view.MenuItem searchItem = optionsMenu.findItem(R.id.action_websearch);
		        SearchView inputSearch = (SearchView) searchItem.getActionView();
		        // The first page starts the list and later pages are appended to it.
		        if(servicesList==null){
		        	servicesList=servicesData.services;
		        }else{
		        	servicesList.addAll(servicesData.services);
		        }
		        // setUpItems also advances page and sets hasMore, so it must run exactly once for
		        // each page that arrives.
		        siList = setUpItems(servicesList);
		        // The rows before any search, in the order of servicesList.
		        final List<ServiceItem> allItems = new ArrayList<ServiceItem>(siList);
		        adapter = new CustomServiceAdapter(getActivity(), R.layout.services_listview_item_row, siList);
		        lv.setAdapter(adapter);
		        lv.setSelector(R.drawable.list_selector);
		        // Scrolls to the first row of the newest page: after two full pages page is 3, so
		        // (3-2)*20 = 20 is the first row of page two. Only applied when there are more
		        // than 20 rows.
		        final int selector = (page-2)*20;
		        Log.d("selector", Integer.toString(selector));
		        if(servicesList.size()>20){
		        	lv.setSelection(selector);
		        }
		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	// A row shown by a search is found among all the rows, so it indexes servicesList.
		            	position = allItems.indexOf(parent.getItemAtPosition(position));
		            	// Position 45 gives page 45/20+1 = 3 and index 45%20 = 5. Large screens
		            	// load that page into detailsData; others pass page and index to
		            	// ServicesDetailsActivity. A position equal to the list size is the
		            	// "CARGAR MAS" row.
		            	if(isXLargeScreen(ctx) && (position<servicesList.size())){
		            		initialPosition=position%20;
		            		detailsData.Login(user, pass, Integer.toString((position/20)+1));
		            	}else{
		            		if(position<servicesList.size()){
		            			Intent i = new Intent(ctx, ServicesDetailsActivity.class);
		            			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            			i.putExtra("position", position%20);
		            			i.putExtra("page",(position/20)+1);
		            			ctx.startActivity(i);
		            		}else{
		            			if(hasMore){
		            				activity.loadNextPage();
				            	}
		            		}
		            		
		            	}
		            }
		        });
		        inputSearch.setOnQueryTextListener(this);
		         this.getActivity().setTitle("Servicios");
		         return rootView;
		    }
			
			@Override
            public boolean onQueryTextChange(String newText) {
                    // Filtering is left to the adapter's own filter; returning false lets
                    // SearchView go on with its default handling.
                    adapter.getFilter().filter(newText);
                    return false;
            }
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			/**
			 * The trailing row depends on the size of the latest page in servicesData.services,
			 * not of the gathered list: 20 or more adds a "CARGAR MAS" row, moves page forward and
			 * sets hasMore. Other rows get an icon by status, the description with tabs and line
			 * breaks turned into spaces, and a flag for a non-empty graph URL.
			 */
			private List<ServiceItem> setUpItems(List<Service> list) {
	    		List<ServiceItem> items = new ArrayList<ServiceItem>();
	    		ServiceItem it = null;
	    		int addseemore=0;
	    		if(servicesData.services.size()>=20){
	    			addseemore=1;
	    			page=page+1;
	    			hasMore=true;
	    		}else{
	    			hasMore=false;
	    		}
	    		for(int i=0;i<list.size()+addseemore;i++){
	    			if(i!=list.size()){
	    			String desc = list.get(i).description.replaceAll("[\\t\\n\\r]", " ");
	    			boolean mrtg;
	    			if(list.get(i).urlmrtg != null && !(list.get(i).urlmrtg.equals(""))){
	    				mrtg=true;
	    			}else{
	    				mrtg=false;
	    			}
			    		switch(list.get(i).status){
			    			case 0:
			    				it= new ServiceItem(R.drawable.serv_cancel, list.get(i).name,list.get(i).date, desc,Integer.toString(list.get(i).number),mrtg);
			    				break;
			    			case 1:
			    				it= new ServiceItem(R.drawable.serv_susp, list.get(i).name,list.get(i).date, desc,Integer.toString(list.get(i).number), mrtg);
			    				break;
			    			case 2:
			    				it= new ServiceItem(R.drawable.serv_activo, list.get(i).name,list.get(i).date, desc,Integer.toString(list.get(i).number), mrtg);
			    				break;
	    				}
	    				}else if(addseemore==1){
	    					// The load-more row has icon 0 and empty fields, and sits at index
	    					// list.size(), which the click handler checks.
	    					it= new ServiceItem(0, "CARGAR MAS", "", "",""	,false);
	    				}
	            		items.add(it);
	    			}
	    	        return items;
			}

			
	    }
}
