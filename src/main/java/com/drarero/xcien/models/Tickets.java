/*
 * Fetches one page of a user's support tickets from the portal web service and hands it to the
 * screen that asked for it. Login stores the credentials and filters in fields and starts an
 * AsyncTask that shows a spinner, runs processRequest on a background thread, and then, on the UI
 * thread, maps the response's "results" array into tickets and calls back the owning activity.
 * processRequest sends a form-encoded POST built by getQuery with HTTP Basic credentials, and
 * returns the parsed JSON object or null on any failure. Callers read tickets and getError once
 * the callback fires.
 */
package com.drarero.xcien.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.drarero.xcienportal.R;
import com.drarero.xcienportal.TicketDetailsActivity;
import com.drarero.xcienportal.TicketsAbiertosActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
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

public class Tickets {
	
	/**
	 * Set only by mapObject, so it keeps the list from the last successful response and stays null
	 * if none has arrived yet.
	 */
	public List<Ticket> tickets;
	/**
	 * error holds the JSON text of the response's "error" member, so a boolean false arrives as
	 * "false" and a JSON string keeps its quotes.
	 */
	public String error, username;
	private Context ctx;
	private TicketsAbiertosActivity openTicketsActivity;
	private TicketDetailsActivity ticketDetailsActivity;
	
	/**
	 * toString gives the class name plus a hash, so each instance logs under its own tag.
	 */
	String TAG = this.toString();
	private int type; // 0 and 2 come from TicketsAbiertosActivity, 2 loads the tablet layout
	private String password, fromdate, todate, status, page;
	
	/**
	 * The context must be a TicketsAbiertosActivity when forma is 0 or 2 and a
	 * TicketDetailsActivity otherwise, or the cast throws ClassCastException; only one of the two
	 * references is set, and onPostExecute uses it to choose the callback.
	 */
	public Tickets(Context context, int forma) {
		ctx = context;
		error = null;
		if(forma == 0|| forma == 2) openTicketsActivity = (TicketsAbiertosActivity) context;
		else ticketDetailsActivity = (TicketDetailsActivity) context;
		type = forma;
	}
	
	/**
	 * Stores the credentials and filters, then starts the request off the UI thread. fromdate,
	 * todate and page must not be null, because processRequest compares them with "" directly. An
	 * empty string leaves that filter out of the request.
	 */
	public void Login(String username, String password, String fromdate,
			String todate, String status, String page) {
		this.username = username;
		this.password = password;
		this.fromdate = fromdate;
		this.todate = todate;
		this.status = status;
		this.page = page;
		RequestServices rs = new RequestServices();
		rs.execute();
	}
	
	/**
	 * The dialog is built when the task is constructed, so Login must run on the UI thread, which
	 * AsyncTask.execute also needs.
	 */
	private class RequestServices extends AsyncTask<Void, Void, Void> {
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
            // Gson's toString gives the member's JSON text, so a boolean true compares equal to
            // "true"; any other value counts as success.
            if(json != null && !json.get("error").toString().equals("true")) {
            	mapObject(json.getAsJsonArray("results"), json.get("error").toString());
            }
            pDialog.dismiss();
            // The callback runs even when the request failed or was rejected, so the activity has
            // to check getError and tickets itself.
            if(openTicketsActivity != null) { 
            	if(type == 2) openTicketsActivity.loadContentTablet();
            	else openTicketsActivity.loadContentView();
            }
            else if(ticketDetailsActivity != null) ticketDetailsActivity.loadContentView();
        }
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// processRequest catches its own failures and returns null, so a null json here is
				// how a failed request reaches onPostExecute.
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
	private void mapObject(JsonArray servicesJson, String error) {
		this.error = error;
		Type listType = new TypeToken<ArrayList<Ticket>>(){}.getType();
		// The TypeToken keeps the element type at runtime, so each array entry becomes a Ticket
		// rather than a generic map.
		tickets = new Gson().fromJson(servicesJson, listType);
	}
	
	public JsonObject processRequest(List<NameValuePair> reqParams) throws JSONException, MalformedURLException, IOException{
		JsonObject object = null;
		String baseUrl = ctx.getResources().getString(R.string.base_url);
		try{
			URL url = new URL(baseUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Encodes "username:password" in Base64 without line breaks, as HTTP Basic auth needs.
			String authHeader = Base64.encodeToString((username+":"+this.password).getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic "+authHeader);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("service","ticket-list"));
			params.add(new BasicNameValuePair("api","1.2"));
			if (ctx.getResources().getBoolean(R.bool.test) ) {
				params.add(new BasicNameValuePair("env","x100Produccion"));
			}
			// The suffixes widen the filter to whole days: fromdate starts at 00:00:00 and todate
			// ends at 23:59:59.
			if(!this.fromdate.equals(""))
				params.add(new BasicNameValuePair("fromdate", this.fromdate+" 00:00:00"));
			if(!this.todate.equals(""))
				params.add(new BasicNameValuePair("todate", this.todate+" 23:59:59"));
			// A null or empty status leaves the filter out; any other value is sent as given.
			if(this.status!= null && this.status.equals("1")){
			    params.add(new BasicNameValuePair("status", "1"));
			}
			else if(this.status!= null && !this.status.equals("")){
			    params.add(new BasicNameValuePair("status", this.status));
			}
			if(!this.page.equals(""))
				params.add(new BasicNameValuePair("page", this.page));
			if(reqParams != null)
				params.addAll(reqParams);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			try {
				wr.write(getQuery(params));
			    wr.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// HttpURLConnection throws IOException from getInputStream for an error status, which
			// the catch below turns into a null result.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line; 
			String result = "";
			while ((line = rd.readLine()) != null) {
				result += line;
			}
			wr.close();
			rd.close();
			JsonParser parser = new JsonParser();
				// A body that is not a JSON object makes this cast throw, and the final catch then
				// returns null.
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
	 * Joins the URL-encoded pairs with "&", with no leading separator; for example, "fromdate"
	 * with " 00:00:00" appended is encoded as "+00%3A00%3A00".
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
	 * True until a successful response has been mapped, because error stays null when every
	 * request failed.
	 */
	public boolean getError() {
		return (error == null || error.equals("true"))? true : false;
	}
}
