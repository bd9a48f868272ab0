/*
 * Logs a user in against the portal web service and holds the profile it returns: permissions,
 * companies, name and email. Login stores the credentials, then an AsyncTask shows a spinner, runs
 * processRequest on a background thread, and on the UI thread copies the response into fields
 * through setUpUser. It then tells the owning activity or, when no activity was given, may show a
 * profile dialog built by createPerfilDialog from those fields. Every stored value is Gson JSON
 * text, so strings keep their quotes until the dialog strips them.
 */
package com.drarero.xcien.models;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drarero.xcienportal.MainActivity;
import com.drarero.xcienportal.R;
import com.drarero.xcienportal.UserActivity;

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
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class User {
	
	/**
	 * Set by Login; used only when neither activity is set, to decide whether the profile dialog
	 * appears.
	 */
	private boolean isTablet = false;
	/**
	 * Maps each service name to the JSON text of its permission; a granted permission reads
	 * "true".
	 */
	public HashMap<String, String> permissions;
	/**
	 * Each of these but username is the JSON text of a response member, so string values still
	 * carry their surrounding quotes.
	 */
	public String error, username, message, messagecode, fullname, email;
	public List<String> companies;
	private Context ctx;
	private MainActivity mainActivity; 
	private UserActivity userActivity;
	
	String TAG = this.toString();
	private String  password;
	
	/**
	 * No activity is set with this constructor. After the request, onPostExecute then shows only
	 * the profile dialog, and only when isTablet was true and the login succeeded.
	 */
	public User(Context context) {
		ctx = context;
		error = null;
	}
	
	/**
	 * type 0 expects a MainActivity and any other value a UserActivity; a context of another class
	 * makes the cast throw ClassCastException.
	 */
	public User(Context context, int type) {
		ctx = context;
		if(type == 0) mainActivity = (MainActivity) context;
		else userActivity = (UserActivity) context;
		error = null;
	}
	
	/**
	 * Must be called on the UI thread, since the task builds its dialog when it is constructed and
	 * AsyncTask.execute needs that thread.
	 */
	public void Login(String username, String password, boolean isTablet) {
		this.username = username;
		this.password = password;
		this.isTablet = isTablet;
		RequestUserDetails rud = new RequestUserDetails();
		rud.execute();
	}
	
	private class RequestUserDetails extends AsyncTask<Void, Void, Void> {
		JsonObject json;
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
            // The response must contain every member read below; setUpUser runs only when "error"
            // is not the JSON text "true".
            if(json != null && !json.get("error").toString().equals("true")) {
        		setUpUser(json.get("error").toString(), 
        				json.get("message").toString(), 
        				json.get("messagecode").toString(), 
        				json.getAsJsonObject("permissions"), 
        				json.getAsJsonArray("companies"),
        				json.get("fullname").toString(),
        				json.get("email").toString());
            }
            pDialog.dismiss();
            // Both activity callbacks run whether or not login succeeded, so they must check
            // getError; the dialog path runs only after a successful login.
            if(mainActivity != null) { mainActivity.handleLogin(); }
            else if(userActivity != null) userActivity.loadContentView();
            else if(isTablet && !getError()) createPerfilDialog();
        }
		@Override
		protected Void doInBackground(Void... params) {
			try {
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
	/**
	 * Every one of the eleven permission keys must be present, because get returns null for a
	 * missing member and toString on it throws.
	 */
	private void setUpUser(String error, String message, String messagecode, final JsonObject permissions, JsonArray companies, String fullname, String email) {
		this.error = error;
		this.message = message;
		this.messagecode = messagecode;
		this.permissions = new HashMap<String, String>(); 
		this.permissions.put("ticket-list", permissions.get("ticket-list").toString());
		this.permissions.put("ticket-detail", permissions.get("ticket-detail").toString());
		this.permissions.put("invoice-list", permissions.get("invoice-list").toString());
		this.permissions.put("invoice-detail", permissions.get("invoice-detail").toString());
		this.permissions.put("invoice-xml", permissions.get("invoice-xml").toString());
		this.permissions.put("invoice-pdf", permissions.get("invoice-pdf").toString());
		this.permissions.put("payment-list", permissions.get("payment-list").toString());
		this.permissions.put("service-list", permissions.get("service-list").toString());
		this.permissions.put("service-operativestatus", permissions.get("service-operativestatus").toString());
		this.permissions.put("count", permissions.get("count").toString());
		this.permissions.put("mrtg-pdf", permissions.get("mrtg-pdf").toString());
		this.companies = new ArrayList<String>();
		// Each entry is the element's JSON text, so a JSON null becomes the string "null", which
		// createPerfilDialog treats as an empty slot.
		for(int i=0; i < companies.size(); i++) this.companies.add(companies.get(i).toString());
		this.fullname = fullname;
		this.email = email;
	}
	
	public JsonObject processRequest(List<NameValuePair> reqParams) throws JSONException, MalformedURLException, IOException{
		JsonObject object = null;
		String baseUrl = ctx.getResources().getString(R.string.base_url);
		try{
			URL url = new URL(baseUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// HTTP Basic credential: "username:password" Base64-encoded without line breaks.
			String authHeader = Base64.encodeToString((username+":"+this.password).getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic "+authHeader);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The login service answers with the user's profile and permissions, not just a
			// pass/fail result.
			params.add(new BasicNameValuePair("service","login"));
			params.add(new BasicNameValuePair("api","1.2"));
			if (ctx.getResources().getBoolean(R.bool.test) ) {
				params.add(new BasicNameValuePair("env","x100Produccion"));
			}
			if(reqParams != null)
				params.addAll(reqParams);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			try {
				wr.write(getQuery(params));
			    wr.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An HTTP error status makes getInputStream throw IOException, so the catch below
			// returns null and onPostExecute skips setUpUser.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line; 
			String result = "";
			while ((line = rd.readLine()) != null) {
				result += line;
			}
			wr.close();
			rd.close();
			JsonParser parser = new JsonParser();
				// A body that is not a JSON object makes the cast throw, and the final catch
				// leaves the result null.
				object = (JsonObject) parser.parse(result);
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "Response code: " + responseCode);
		} catch (SocketTimeoutException e) {
			
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
			object = null;
		} catch (Exception e) {
			
		}
		return object;
	}
	/**
	 * URL-encodes each name and value in UTF-8 and joins them with "&"; for example, service and
	 * api become "service=login&api=1.2".
	 */
	private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params){
	        if (first) {
	            first = false;
	        } else {
	            result.append("&");
	        }
	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }
	    return result.toString();
	}
	/**
	 * True until a successful login; after setUpUser, error holds the JSON text of the response's
	 * flag, which is not "true".
	 */
	public boolean getError() {
		return (error == null || error.equals("true"))? true : false;
	}
	
	/**
	 * Needs a successful setUpUser first, because it reads email, fullname, companies and
	 * permissions without null checks.
	 */
	void createPerfilDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		   
		Dialog d = builder.setView(new View(ctx)).create();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View layout = inflater.inflate(R.layout.user_data, null);

		// The inflated layout replaces the placeholder view only after the dialog is shown, and
		// the fields below are filled in on that live layout.
		d.show();
		d.setContentView(layout);
		d.setCanceledOnTouchOutside(true);
		
		TextView u = (TextView) layout.findViewById(R.id.usuario);
		u.setText(this.username);
		TextView e = (TextView) layout.findViewById(R.id.email);
		// Strips the quotes that Gson's toString kept around the string values.
		e.setText(this.email.replace("\"", ""));
		TextView f = (TextView) layout.findViewById(R.id.name);
		f.setText(this.fullname.replace("\"", ""));
		// The five slots pair each company text view with the row that holds it, so companies must
		// have at most five entries, in slot order.
		int[] textViewIds = { R.id.empresa0, R.id.empresa1, R.id.empresa2, R.id.empresa3, R.id.empresa4 };
		int[] RelViewIds = { R.id.empresa0_rel, R.id.empresa1_rel, R.id.empresa2_rel, R.id.empresa3_rel, R.id.empresa4_rel };
		for(int i=0; i < this.companies.size(); i++) {
			// A JSON null company removes its whole row from the parent LinearLayout instead of
			// leaving it blank.
			if(!this.companies.get(i).equals("null")) {
				TextView em = (TextView) layout.findViewById(textViewIds[i]);
				em.setText(this.companies.get(i).replace("\"", ""));
			}
			else {
				RelativeLayout r = (RelativeLayout) layout.findViewById(RelViewIds[i]);
				LinearLayout l = (LinearLayout) r.getParent();
				l.removeView(r);
			}
		}
		// A granted permission shows as a checked box that cannot be changed; any other value
		// removes the box from its row.
		CheckBox c = (CheckBox) layout.findViewById(R.id.servicios); 
		if(this.permissions.get("service-list").equals("true")) {
			c.setChecked(true);
			c.setEnabled(false);
		}
		else {
			RelativeLayout r = (RelativeLayout) c.getParent();
			r.removeView(c);
		}
		// The same pattern repeats for tickets, invoices and payments, each keyed by its list
		// permission.
		c = (CheckBox) layout.findViewById(R.id.tickets); 
		if(this.permissions.get("ticket-list").equals("true")) {
			c.setChecked(true);
			c.setEnabled(false);
		}
		else {
			RelativeLayout r = (RelativeLayout) c.getParent();
			r.removeView(c);
		}
		c = (CheckBox) layout.findViewById(R.id.facturas); 
		if(this.permissions.get("invoice-list").equals("true")) {
			c.setChecked(true);
			c.setEnabled(false);
		}
		else {
			RelativeLayout r = (RelativeLayout) c.getParent();
			r.removeView(c);
		}
		c = (CheckBox) layout.findViewById(R.id.pagos); 
		if(this.permissions.get("payment-list").equals("true")) {
			c.setChecked(true);
			c.setEnabled(false);
		}
		else {
			RelativeLayout r = (RelativeLayout) c.getParent();
			r.removeView(c);
		}
	}
}
