/*
 * Fetches the details of a single payment, chosen by numeric id, and passes the result back to the
 * calling screen. Login saves the credentials and the id as text, then starts a RequestServices
 * task. That task shows a non-cancelable spinner and calls processRequest on a background thread,
 * which POSTs form fields with Basic authentication and parses the JSON reply. On the UI thread, a
 * reply not flagged as an error has its results object turned into a single PagoDetail in pago.
 * The dialog then closes and the activity callback for the current type runs.
 */
package com.drarero.xcien.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.drarero.xcienportal.PagoDetailsActivity;
import com.drarero.xcienportal.PagosActivity;
import com.drarero.xcienportal.R;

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

public class PagosDetails {
	
	 private Context ctx;
	 /**
	  * Chooses the callback: 0 runs loadContentView, 2 runs loadTabletContentView, and any other
	  * value runs the detail activity's loadContentView.
	  */
	 private int type;
	 /**
	  * The constructor fills only one of these two references, based on type, and leaves the other
	  * null.
	  */
	 private PagosActivity activity;
	 private PagoDetailsActivity detailActivity;
		
	 /**
	  * Null until mapObject runs, so a failed or rejected request leaves getError returning true.
	  */
	 public String error;
	 public PagoDetail pago;
	 public String username;
	 /**
	  * Filled by Login on the UI thread and read later by processRequest in the background.
	  */
	 private String password, paymentid;
	 
	 /**
	  * The default toString, class name plus hash code, makes each instance's log tag distinct.
	  */
	 String TAG = this.toString();
	
	 /**
	  * A new task is created per Login, because an AsyncTask object can be executed only once.
	  */
	 private class RequestServices extends AsyncTask<Void, Void, Void> {
		 
		 ProgressDialog pDialog;
		 /**
		  * Set in doInBackground and read in onPostExecute; AsyncTask publishes the background
		  * result to the UI thread.
		  */
		 JsonObject response;
		 
		  public RequestServices() {
			  this.pDialog = new ProgressDialog(ctx);
		  }      

		  @Override
		  protected void onPreExecute(){
			  super.onPreExecute();
			  this.pDialog.setMessage("Cargando...");
			  this.pDialog.setIndeterminate(true);
			  this.pDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			  this.pDialog.setCancelable(false);
			  // Ignores back presses and outside taps, so the spinner stays until onPostExecute
			  // closes it.
			  this.pDialog.setCanceledOnTouchOutside(false);
			  this.pDialog.show();
		  }
		 
		  @Override
		  protected void onPostExecute(Void result){
			  // A null reply, or one whose error member prints as true, skips mapping, so pago
			  // keeps its earlier value.
			  if((this.response != null) && !this.response.get("error").toString().equals("true"))
				  mapObject(this.response.getAsJsonObject("results"), this.response.get("error").toString());
			  // Closed before the callback, so the activity reloads without the spinner on screen
			  // whatever the outcome.
			  this.pDialog.dismiss();
			  // The constructor set activity only for type 0 or 2, so each non-null case is
			  // matched by one of these branches.
			  if (activity != null)
			  {
				  if (type == 2 )
					  activity.loadTabletContentView();
				  else if (type == 0)
					  activity.loadContentView();
			  }
			  else if (detailActivity != null)
			  {
				  detailActivity.loadContentView();
			  }
		  }
		 
		  @Override
		  protected Void doInBackground(Void... arg0) {
		     try {
				// Called with null, so the request carries only the fixed parameters.
				response = processRequest(null);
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
	 
	 public PagosDetails (Context ctx, int type)
	 {
		 this.ctx = ctx;
		 this.error = null;
		 if (type == 0 || type == 2 )
			 this.activity = (PagosActivity) ctx;
		 else 
			 this.detailActivity = (PagoDetailsActivity) ctx;
		 this.type = type;
	 }
	 
	 /**
	  * Call from the UI thread, as required by execute and the dialog. The int id is stored as
	  * text, so 42 is sent as "42".
	  */
	 public void Login(String username, String password, int paymentid) {
		this.username = username;
		this.password = password;
		this.paymentid = Integer.toString(paymentid);
		RequestServices request = new RequestServices();
	    request.execute();
	 }
	 
	 /**
	  * results here is a single object, not an array, so Gson builds one PagoDetail from its
	  * fields.
	  */
	 private void mapObject(JsonObject servicesJson, String error) {
		this.error = error;
		Type detailType = new TypeToken<PagoDetail>(){}.getType();
		this.pago = new Gson().fromJson(servicesJson, detailType);
	 }
	 
	 /**
	  * Blocks on network I/O, so it runs in doInBackground. Any exception raised inside the try,
	  * timeout or otherwise, returns null.
	  */
	 public JsonObject processRequest(List<NameValuePair> reqParams) throws JSONException, MalformedURLException, IOException {
		 // Outside the try, so a missing resource escapes as an exception instead of a null
		 // result.
		 String baseurl = ctx.getResources().getString(R.string.base_url); 
		 JsonObject json = null;
		 try {
			HttpURLConnection urlConnection = (HttpURLConnection)(new URL(baseurl)).openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			String userpass = this.username + ":" + this.password;
			// NO_WRAP stops Base64 from adding a line break, which would corrupt the header.
			// Credentials a and b encode to Basic YTpi.
			String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
			urlConnection.setRequestProperty ("Authorization", basicAuth);
			// prepare POST request
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("service", "payment-detail"));
			// id comes second, after service and before api, and any reqParams are appended after
			// env. With test false and id 42, the body reads service=payment-detail&id=42&api=1.2.
			params.add(new BasicNameValuePair("id", this.paymentid));
			params.add(new BasicNameValuePair("api", "1.2"));
			if (ctx.getResources().getBoolean(R.bool.test))
				params.add(new BasicNameValuePair("env", "x100Produccion"));
			if (reqParams != null)
				 params.addAll(reqParams);

			OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
			// Only printed on failure, and reading the response still proceeds.
			try {
					wr.write(getQuery(params));
				    wr.flush();
				} catch (IOException e) {
						e.printStackTrace();
				}
										
			// Reading the input stream sends the request and waits. An HTTP error status makes
			// getInputStream throw IOException, which ends in null.
			BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = "";
			String resultado = "";
			 
			// Line terminators are dropped while joining, which JSON parsing tolerates.
			while ((line = rd.readLine()) != null) {
			     resultado += line;
			}
			 
			wr.close();
			rd.close();

			JsonParser parser = new JsonParser();
			JsonElement responseJson = parser.parse(resultado);
			
			// Read after the body, so the logged code is the one already returned with it.
			Log.d(TAG, "Response code: " + urlConnection.getResponseCode());

			// A reply that parses but is not a JSON object throws here and ends in the generic
			// catch, returning null.
			json = responseJson.getAsJsonObject(); 

											
			return json;
		} catch (SocketTimeoutException e) {
			return null;
		}
		 catch (IOException e) {
			Log.d(TAG, e.getMessage());
			return null;
		}
		 catch (Exception e) {
			return null;
		}
		 
	 }
	 
	 /**
	  * Encodes each name and value as UTF-8 URL text, joins them with =, and puts & between pairs
	  * but not before the first.
	  */
	 private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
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
	  * Returns false only after a reply was mapped with an error value other than true; otherwise
	  * true.
	  */
	 public boolean getError() {
		 if (this.error == null || this.error.equals("true"))
			return true;
		 return false;
	 }
	 

}
