/*
 * Shows the details of one payment taken from a paged payment list, inside a screen with a
 * navigation drawer that leads to the app's other sections. onCreate reads the stored credentials
 * and the "position" and "page" extras, then asks Pagos to load that page. getExtraData takes the
 * loaded page and asks PagosDetails for the payment at the current position, and loadContentView
 * either shows a fresh ViewFragment or steps back when the page came back empty. The next and
 * previous action buttons move the position through calculatePositionAndPage and reload the page.
 * Static fields carry the loaded data, the credentials and the context into the static
 * ViewFragment and its download task.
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
import android.graphics.Rect;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarero.xcien.adapters.MenuArrayAdapter;
import com.drarero.xcien.adapters.MenuItem;
import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.Pagos;
import com.drarero.xcien.models.PagosDetails;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PagoDetailsActivity extends Activity {
	/**
	 * Created in onCreate for the current instance; it is static so that the DownloadFile task
	 * inside the static ViewFragment can show it, update it and dismiss it.
	 */
	private  static ProgressDialog mProgressDialog;
	/**
	 * Static copies of the stored credentials. They are re-read in onCreate and onResume, and read
	 * again by the menu listeners and by the download's Basic auth header.
	 */
	private static String user;
	private static String pass;
	private static String services;
	private static String tickets;
	private static String invoices;
	private static String payments;
	private static String email;
	private static String fullname;
	private static String facturasPendientes;
	private static String prefName = "login_data";
	private static SharedPreferences prefs;
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mNavigationTitles;
    List<MenuItem> mList;
    ArrayAdapter<MenuItem> adapter;
    /**
     * Set in onCreate, which always runs before onResume, so Counts and the fragment's dialogs and
     * file directory get this activity as their context.
     */
    static Context ctx;
    /**
     * The loaded page of payments and the details of the selected payment; each onCreate replaces
     * both, and ViewFragment reads them directly.
     */
    static Pagos p;
    static PagosDetails pd;
    /**
     * Index within the current page, kept between 0 and 19 by calculatePositionAndPage; static so
     * ViewFragment can pick the status out of p.pagos.
     */
    private static int initialPosition;
    /**
     * Page number sent to Pagos as a string; it comes from the intent, defaulting to 0, and
     * calculatePositionAndPage never steps it below 1.
     */
    private int page;
    /**
     * Visible window frame captured in onCreate; each comment and reference dialog sizes itself to
     * 90% of it.
     */
    static Rect displayRectangle;
    Window window;
    static PagoDetailsActivity activity;
    private static List<String> companies;
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate and again each time the screen returns, so the credentials are read
		// fresh from the "login_data" preferences before Counts uses them.
		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		this.user = prefs.getString("username", "");
		this.pass = prefs.getString("password", "");
		// ctx is already set by onCreate at this point; the third argument selects the
		// "invoices-topay" request.
		Counts c = new Counts(ctx, 0);
		c.Login(user, pass, "invoices-topay");
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);
        
        // isXLargeScreen is true for large screens as well as xlarge ones, so both lock to
        // landscape and the rest lock to portrait.
        if(!isXLargeScreen(getApplicationContext())) {
        	  // on a small or normal device
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	  // on a large/xlarge device
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
		// One dialog per activity instance; DownloadFile shows it in onPreExecute and dismisses it
		// on both success and failure.
		this.mProgressDialog = new ProgressDialog(this);
		this.ctx = this;
        // The drawer shows mDrawerTitle while it is open and mTitle once it closes; setTitle keeps
        // mTitle current, so the "Detalle" title comes back after the drawer closes.
        mTitle = mDrawerTitle = getTitle();
        mNavigationTitles = getResources().getStringArray(R.array.options_array);
        mDrawerLayout= (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        
        prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	this.user = prefs.getString("username", "");
    	this.pass = prefs.getString("password", "");
    	// Must be read before setUpItems, which puts this value on the pending-invoices row (index
    	// 4).
    	this.facturasPendientes = prefs.getString("facturas", "");
        
        // set up the drawer's list view with items and click listener
        mList = setUpItems(mNavigationTitles);
        adapter = new MenuArrayAdapter(this, R.layout.menu_item_row, mList);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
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
            @Override
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        
        // Position 0 matches no case in selectItem, so this only checks the first row and closes
        // the drawer, with no navigation.
        if (savedInstanceState == null) {
            selectItem(0);
        }
        
        prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		this.user = prefs.getString("username", "");
		this.pass = prefs.getString("password", "");
		
		
		this.p = new Pagos(ctx, 1);
		this.pd = new PagosDetails(ctx, 1);
		Intent intent = getIntent();
		this.initialPosition = intent.getIntExtra("position", 0);
		this.page = intent.getIntExtra("page", 0);
		
		// Starts loading the page; getExtraData and loadContentView carry on from the result.
		this.p.Login(this.user, this.pass, Integer.toString(page));
		this.displayRectangle = new Rect();
		this.window = getWindow();
        // Fills displayRectangle with the window's visible area for the dialogs opened later.
        this.window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        this.activity = this;
        
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));
        
    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // inflate menu
	    getMenuInflater().inflate(R.menu.services_details_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // If the nav drawer is open, hide action items related to the content view
	    boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
	    // Both arrows hide while the drawer is open; invalidateOptionsMenu in the drawer callbacks
	    // brings the menu back here.
	    menu.findItem(R.id.action_next).setVisible(!drawerOpen);
	    menu.findItem(R.id.action_previous).setVisible(!drawerOpen);
	    // The listeners are set again on every prepare; each one reads the current page when it
	    // fires.
	    menu.findItem(R.id.action_next).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(android.view.MenuItem arg0) {
				// For example, next at position 19 of page 2 moves to position 0 of page 3, and
				// the Login call below then loads page 3.
				if(calculatePositionAndPage(1)) {
					p.Login(user, pass, Integer.toString(page));
				}
				// Returning false leaves the click unconsumed, so normal dispatch goes on to
				// onOptionsItemSelected, which passes it to super.
				return false;
			}
		});
	    menu.findItem(R.id.action_previous).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(android.view.MenuItem arg0) {
				if(calculatePositionAndPage(-1)) {
					p.Login(user, pass, Integer.toString(page));
				}
				return false;
			}
		});
	    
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
	
	// The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Maps drawer rows 1 to 7 to the same indexes setUpItems uses; rows 0 and 8 reach default and
     * only close the drawer.
     */
    private void selectItem(int position) {
    	Intent i;
        // update selected item, then close the drawer
        mDrawerList.setItemChecked(position, true);
        switch(position) {
        	case 1:
        		i = new Intent(this, UserActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
    			   | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
    			finish();
        		break;
        	case 2:
        		i = new Intent(this, ServicesActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
    			   | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
    			finish();
        		break;
        	// Unlike the other cases there is no finish() here, so this screen stays in the back
        	// stack under the tickets screen.
        	case 3:
        		i = new Intent(this, TicketsAbiertosActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
    			   | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
        		break;
        	case 4:
        		i = new Intent(this, FacturasPendientesActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
    			   | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
    			finish();
        		break;
        	case 5:
        		i = new Intent(this, PagosActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
    			   | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
    			finish();
        		break;
        	case 6:
	        	i = new Intent(this, BuscarActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				   | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
	        	break;
        	case 7:
        		i = new Intent(this, MainActivity.class);
        		// The "logout" extra tells MainActivity to sign out; CLEAR_TOP drops the
        		// activities above it.
        		i.putExtra("logout", true);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
    			   | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
    			finish();
        	default: break;
        }
        
        // Runs for every position, including the ones that started another activity.
        mDrawerLayout.closeDrawer(mDrawerList);
    }
    
    public  void getExtraData() {
    	// An empty page, as after stepping past the last payment, goes to loadContentView, which
    	// steps back, before anything indexes it.
    	if(this.p.pagos.size() < 1) loadContentView();
    	else this.pd.Login(this.user, this.pass, this.p.pagos.get(this.initialPosition).paymentid);
	}
    
    /** Fragment that appears in the "content_frame", shows the details of a payment */
    public static class ViewFragment extends Fragment {
        /**
         * Android recreates fragments through this public no-argument constructor, so it must
         * remain.
         */
        public ViewFragment() {
            // Empty constructor required for fragment subclasses
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // A fragment restored with the activity comes before the new pd is loaded; it shows
            // nothing, and loadContentView replaces it.
            if(pd.pago == null) return null;
            View rootView = inflater.inflate(R.layout.pago_details, container, false);
           
            TextView tipo = (TextView) rootView.findViewById(R.id.tipo_de_pago);
            tipo.setText(pd.pago.paymenttype);
                
            
            TextView status = (TextView) rootView.findViewById(R.id.estado);
            ImageView statusIcon = (ImageView) rootView.findViewById(R.id.estadoImg);
            // The status comes from the list entry, not from pd; any value other than 0 or 1
            // leaves the layout's default text and icon.
            int pagoStatus = p.pagos.get(initialPosition).status;
            if(pagoStatus == 0) status.setText("Cancelada");
			if(pagoStatus == 1) {
				status.setText("Creada");
				statusIcon.setBackgroundResource(R.drawable.pago_aplicado);
			}
			TextView comentarios = 	(TextView) rootView.findViewById(R.id.comentarios);
			comentarios.setText(pd.pago.comments);
			
			LinearLayout cClick = (LinearLayout) rootView.findViewById(R.id.cClick);
			// Tapping the comments row opens a dialog showing the full text, which may not fit in
			// the row.
			cClick.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					TextView tv;
					AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
					// The dialog is built with an empty placeholder view; the real layout is set
					// after show() below.
					final Dialog d = adb.setView(new View(ctx)).create();
				    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				    lp.copyFrom(d.getWindow().getAttributes());

				    final View layout = ((LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.descripcion, null);
				    
				    // For a 1080x1920 visible frame this gives a minimum of 972x1728 pixels.
				    layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
				    layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
				    
				    d.show();
				    // setContentView follows show(), because the dialog's window content is only
				    // replaced once the dialog has been shown.
				    d.setContentView(layout);
				    d.setCanceledOnTouchOutside(true);
				    
				    tv = (TextView) layout.findViewById(R.id.textView1);
				    tv.setText("Comentarios");
				    tv = (TextView) layout.findViewById(R.id.descripcion);
				    tv.setText(pd.pago.comments);
				    
				    Button b = (Button) layout.findViewById(R.id.button1);
				    b.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							d.dismiss();
						}
					});
					
				}
			});
			
			TextView referencia = (TextView) rootView.findViewById(R.id.referencia);
			referencia.setText(pd.pago.reference);
			LinearLayout rClick = (LinearLayout) rootView.findViewById(R.id.rClick);
			// Same dialog as the comments row, with a "Referencia" heading and the reference text.
			rClick.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					TextView tv;
					AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
					final Dialog d = adb.setView(new View(ctx)).create();
				    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				    lp.copyFrom(d.getWindow().getAttributes());

				    final View layout = ((LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.descripcion, null);
				    
				    layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
				    layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
				    
				    d.show();
				    d.setContentView(layout);
				    d.setCanceledOnTouchOutside(true);
				    
				    tv = (TextView) layout.findViewById(R.id.textView1);
				    tv.setText("Referencia");
				    tv = (TextView) layout.findViewById(R.id.descripcion);
				    tv.setText(pd.pago.reference);
				    
				    Button b = (Button) layout.findViewById(R.id.button1);
				    b.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							d.dismiss();
						}
					});
				    
				}
			});
			TextView date = (TextView) rootView.findViewById(R.id.fecha);
			date.setText(pd.pago.date);
			
			TextView total = (TextView) rootView.findViewById(R.id.monto_total);
			// String.format with "%.2f" rounds to two decimals in the default locale, so a total
			// of 1234.5 shows as "$1234.50" followed by the currency code and name.
			total.setText("$"+String.format("%.2f", pd.pago.total)+ " " + pd.pago.currencycode + " (" + pd.pago.currencyname + ")");
			
			LinearLayout mainLayout=(LinearLayout)rootView.findViewById(R.id.root);

		   LayoutInflater inf = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   
		   View[] viewArray = new View[pd.pago.transactions.size()];
		   
		   for (int j = 0; j < pd.pago.transactions.size(); j++) {
			   
			   // Each row is inflated without a parent and then attached to the root layout; an
			   // empty transaction list adds no rows.
			   viewArray[j] = inf.inflate(R.layout.pagos_extra_row_view, null);
			   
			   TextView description = (TextView) viewArray[j].findViewById(R.id.txtTitle);
			   description.setText("---" + pd.pago.transactions.get(j).invoicenumber);
			   TextView cant = (TextView) viewArray[j].findViewById(R.id.txtDate);
			   String ct = "grupo: " +  pd.pago.transactions.get(j).group + " Total: $" +  String.format("%.2f", pd.pago.transactions.get(j).total) + " " + pd.pago.transactions.get(j).currencycode + " (" + pd.pago.transactions.get(j).currencyname +")";
			   cant.setText(ct);
			   
			   mainLayout.addView(viewArray[j]);
		   }

            // Goes through the activity's setTitle override, so mTitle also becomes "Detalle".
            getActivity().setTitle("Detalle");
            return rootView;
        }
                    
        
        
        /**
         * Packs the endpoint and the invoice id into the argument array; doInBackground reads the
         * URL from index 0 and the id from index 2.
         */
        public void processDownloadRequest(String id) {
    		String[] args = new String [4];
    		args[0] = "https://apps.example/ws/public/";
    		args[1] = "url";
    		args[2] = id;
    		
    		
    		DownloadFile downloadFile = new DownloadFile();
    		downloadFile.execute(args);
    	}
    		
    	/**
    	 * Downloads an invoice PDF into app storage and then offers to send it by email. path is
    	 * null after a failure and holds the saved file's absolute path after a success.
    	 */
    	private class DownloadFile extends AsyncTask<String, Integer, String> implements DialogInterface.OnDismissListener {
    		String path;
    		private boolean isDownloaded = false;
    		
    		@Override
    		protected String doInBackground(String... sUrl) {
    			try {
    				URL url = new URL(sUrl[0]);
    				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    				
    				
    				conn.setDoOutput(true);
    				conn.setRequestMethod("POST");
    				// Basic auth header built from the static credentials; NO_WRAP keeps the
    				// Base64 text on one line, as a header value requires.
    				String encoded = Base64.encodeToString((user+":"+pass).getBytes(), Base64.NO_WRAP);
    				conn.setRequestProperty ("Authorization", "Basic " + encoded);
    				
    			    
    			    List<NameValuePair> params = new ArrayList<NameValuePair>();  
    			    params.add(new BasicNameValuePair("service", "invoice-pdf"));
    			    params.add(new BasicNameValuePair("api", "1.2"));  
    			    // Sent as a form body with service, api and id; getQuery encodes it, for
    			    // example as "service=invoice-pdf&api=1.2&id=42".
    			    params.add(new BasicNameValuePair("id", sUrl[2]));  
    			    
    			    
    				OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream());
    			    
        				try {
    						wr.write(getQuery(params));
    						wr.flush();
    					} catch (IOException e) {
    						e.printStackTrace();
    						mProgressDialog.dismiss();
    					}
        			    
        			    // Reading the response code completes the request; it is only logged, and
        			    // any error surfaces when getInputStream throws.
        			    int respcode = conn.getResponseCode();
        			    Log.d("", respcode+"");
    				
    				InputStream input = new BufferedInputStream(conn.getInputStream());
					
					// used for the download percentage
					// might be -1: server did not report the length
					int fileLength = conn.getContentLength();
					
					// download the file
					File downloadingMediaFile = new File(ctx.getFilesDir(), "factura.pdf");
					this.path = downloadingMediaFile.getAbsolutePath();
					OutputStream output = new FileOutputStream(downloadingMediaFile);
		
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					isDownloaded = true;
    	    		
    			} catch (Exception e) {
    				this.path = null;
    				e.printStackTrace();
    				mProgressDialog.dismiss();
    			}
    			return null;
    			}
    
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			// onPreExecute runs on the UI thread before doInBackground, so the dialog is
    			// visible throughout the download.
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
    			if (path!= null) {
    				MimeTypeMap myMime = MimeTypeMap.getSingleton();
    			    // fileExt on ".../factura.pdf" returns ".pdf"; substring(1) drops the dot to
    			    // look up "pdf".
    			    String mimeType = myMime.getMimeTypeFromExtension(fileExt(path).substring(1));
    			    
    					mProgressDialog.dismiss();
    					Intent intent = new Intent();
		    			intent.setAction(android.content.Intent.ACTION_VIEW);
		    			File file = new File(path);
		    			// The content URI is built by appending the file's absolute path to the
		    			// app's authority.
		    			Uri uri = Uri.withAppendedPath(Uri.parse("content://com.drarero.xcien"), path);
		    			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

		    			emailIntent.setData(Uri.parse("mailto:"));
		    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Nimbo - Factura");
		    			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

		    			// A SENDTO chooser with a "mailto:" URI lists only email apps; the subject
		    			// and the file URI travel as extras.
		    			startActivity(Intent.createChooser(emailIntent, ""));
    			}
    		    else {
    		        Toast.makeText(ctx, "The file did not download correctly.", Toast.LENGTH_LONG).show(); 
    		    }
    			
    		}
    	    
    		
    	    
    		/**
    		 * Returns the lowercased extension including its dot, or null if the string has no
    		 * dot. A query string is cut first, then anything from a "%" or "/" onward, so
    		 * "/a.b/c" yields ".b".
    		 */
    		private String fileExt(String url) {        
    			if (url.indexOf("?")>-1) {            
    			url = url.substring(0,url.indexOf("?"));
    		            }
    		            if (url.lastIndexOf(".") == -1) {
    		                return null;
    		            } else {            String ext = url.substring(url.lastIndexOf("."));                if
    		(ext.indexOf("%")>-1) {                    ext = ext.substring(0,ext.indexOf("%"));
    		                }                if (ext.indexOf("/")>-1) {                    ext =
    		    ext.substring(0,ext.indexOf("/"));
    		                }                return ext.toLowerCase();            
    		            }
    		        
    			}
    		
    		/**
    		 * Joins URL-encoded name=value pairs with "&", in list order and with no leading
    		 * separator; an empty list gives "".
    		 */
    		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    		{
    		    StringBuilder result = new StringBuilder();
    		    boolean first = true;

    		    for (NameValuePair pair : params)
    		    {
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
    		 * Set as the progress dialog's dismiss listener in onPreExecute; dismissing the dialog
    		 * triggers nothing further.
    		 */
    		@Override
    		public void onDismiss(DialogInterface arg0) {
    		}
    }
    }
    
    
    /**
     * An empty page means the last step went past the final payment, so this steps back one
     * position and reloads; otherwise it shows the details of the loaded payment.
     */
    public void loadContentView() {
    	if(p.pagos.size() < 1) {
    		// On page 1 the step back returns false and nothing is reloaded; on a later page it
    		// moves to position 19 of the page before.
    		if(calculatePositionAndPage(-1))
            p.Login(user, pass, Integer.toString(page));
            Log.d("position", Integer.toString(initialPosition));
    	} else {
    		ViewFragment fragment = new ViewFragment();
    		FragmentManager frgManager = getFragmentManager();
    		    
    		// commitAllowingStateLoss does not throw when the activity's state has already been
    		// saved; the fragment may then be lost on restore, and onCreateView copes with a
    		// missing pd.pago.
    		frgManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    	}
        
    }
    
    /**
     * Moves initialPosition by i across fixed pages of 20 entries (indexes 0 to 19), turning the
     * page when it crosses an edge. It returns true when the caller should reload, and false only
     * when stepping back from position 0 of page 1.
     */
    private boolean calculatePositionAndPage(int i) {
    	boolean to_return = false;
		// Before position 0: page 3 becomes page 2 at position 19; on page 1 nothing changes.
		if((initialPosition+i)<0) {
			if((page-1) >= 1) {
				page--;
				initialPosition = 19;
				to_return = true;
            }
		} else if((initialPosition+i)>19) {
			page++;
			initialPosition = 0;
			to_return = true;
		} else {
			// Within the page it moves only if the target exists in the loaded list. With 7
			// entries, next from 6 stays at 6 but still returns true, so the same page reloads.
			if((initialPosition+i)<p.pagos.size()) {
				initialPosition = initialPosition+i;
			}
			to_return = true;
		}
		return to_return;
	}
    
    /**
     * Keeps mTitle in step so onDrawerClosed restores the latest title and not the original one.
     */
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
        // Runs after onRestoreInstanceState, so the drawer indicator matches a drawer restored in
        // its open state.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle recomputes its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * True only when an active network exists and reports itself both connected and available; no
     * active network gives false.
     */
    private boolean isNetworkAvailable() {
    	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	    if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
    	        return true;
    	    return false;
    	}
    
    /**
     * Builds the drawer rows with icons, labels and a count string; only the pending-invoices row
     * carries a count other than "0".
     */
    private List<MenuItem> setUpItems(String[] s) {
        List<MenuItem> items = new ArrayList<MenuItem>();
        MenuItem item = null;
        String desc = "";
        
        // Runs s.length+2 times; with seven titles that is indexes 0 to 8, where 1 to 7 take s[0]
        // to s[6] and line up with the cases in selectItem, while 0 and 8 get an empty label.
        for (int i = 0; i < s.length+2; i++) {
        	desc = "";
        	if(i != 0 && i != 8) {
        		desc = s[i-1];
        	}
            switch(i) {
	        	case 0: item = new MenuItem(0,desc,"0"); break;
	        	case 1: item = new MenuItem(R.drawable.perfil,desc,"0"); break;
	        	case 2: item = new MenuItem(R.drawable.servicios,desc,"0"); break;
	        	case 3: item = new MenuItem(R.drawable.ticket,desc,"0"); break;
	        	// Shows facturasPendientes, read from the "facturas" preference in onCreate, as
	        	// this row's count.
	        	case 4: item = new MenuItem(R.drawable.facturaspendientes,desc,facturasPendientes); break;
	        	case 5: item = new MenuItem(R.drawable.pagos,desc,"0"); break;
	        	case 6: item = new MenuItem(R.drawable.buscar,desc,"0"); break;
	        	case 7: item = new MenuItem(R.drawable.logout,desc,"0"); break;
	        	case 8: item = new MenuItem(1,desc,"0"); break;
        	}
            
            items.add(item);
        }
        return items;
    }
    
    /**
     * Masks out the screen-size bits and compares them with LARGE, so both SIZE_LARGE and
     * SIZE_XLARGE return true, while SIZE_NORMAL and SIZE_SMALL return false.
     */
    public static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
