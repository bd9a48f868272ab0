/*
 * Fetches the details of one ticket, chosen by id, from the portal web service and hands them to
 * the screen that asked. Login stores the credentials and id, then an AsyncTask shows a spinner,
 * runs processRequest on a background thread, and on the UI thread maps the response's "results"
 * object into a TicketDetail with Gson. Only after a successful response does it call back the
 * owning activity. If the request fails, it just dismisses the spinner, and if mapping or the
 * callback throws, it shows a toast.
 */
package com.drarero.xcien.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.drarero.xcienportal.BuscarTicketActivity;
import com.drarero.xcienportal.R;
import com.drarero.xcienportal.TicketDetailsSingleActivity;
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

public class TicketsDetails {
	
	/**
	 * Despite the plural name, this holds a single TicketDetail, replaced on each successful
	 * response.
	 */
	public TicketDetail tickets;
	public String error, username;
	private Context ctx;
	private TicketsAbiertosActivity openTicketsActivity;
	private TicketDetailsSingleActivity detailSingleActivity;
	private BuscarTicketActivity searchActivity;
	
	String TAG = this.toString();
	private String password, id;
	
	/**
	 * forma 0 expects a TicketsAbiertosActivity, 1 a TicketDetailsSingleActivity, and any other
	 * value a BuscarTicketActivity; a context of the wrong class makes the cast throw
	 * ClassCastException.
	 */
	public TicketsDetails(Context context, int forma) {
		ctx = context;
		error = null;
		if(forma == 0)
			openTicketsActivity = (TicketsAbiertosActivity) context;
		else if (forma == 1) detailSingleActivity = (TicketDetailsSingleActivity) context;
		else searchActivity = (BuscarTicketActivity) context;
	}
	
	/**
	 * Each call starts a new task that reads the shared fields, so overlapping calls make requests
	 * with the latest credentials and id.
	 */
	public void Login(String username, String password, String id) {
		this.username = username;
		this.password = password;
		this.id = id;
		RequestServices rs = new RequestServices();
		rs.execute();
	}
	
	private class RequestServices extends AsyncTask<Void, Void, Void> {
		JsonObject json;
		/**
		 * The dialog is built when the task is constructed, so Login must be called on the UI
		 * thread.
		 */
		ProgressDialog pDialog = new ProgressDialog(ctx);
        @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(true);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
           }
           @Override
           protected void onPostExecute(Void result) {
                // Unlike the ticket list, the activity is notified only on success; a null json or
                // an "error" of true leaves the screen unchanged apart from closing the spinner.
                if(json != null && !json.get("error").toString().equals("true")) {
                    try {
                    	mapObject(json.getAsJsonObject("results"), json.get("error").toString());
                        if(openTicketsActivity != null) { openTicketsActivity.loadContentView(); }
                        else if(detailSingleActivity != null) detailSingleActivity.loadContentView();
                        else if(searchActivity != null) searchActivity.loadContentTablet();
                    }
                    catch(Exception e) {
                    	Toast.makeText(ctx, "No existen facturas con esos parametros.", Toast.LENGTH_LONG).show();
                    }
                }
                pDialog.dismiss();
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
	 * Maps one JSON object, not an array, since the detail service returns a single ticket.
	 */
	private void mapObject(JsonObject servicesJson, String error) {
		this.error = error;
		Type detailType = new TypeToken<TicketDetail>(){}.getType();
		tickets = new Gson().fromJson(servicesJson, detailType);
	} 
	
	public JsonObject processRequest(List<NameValuePair> reqParams) throws JSONException, MalformedURLException, IOException{
		JsonObject object = null;
		String baseUrl = ctx.getResources().getString(R.string.base_url);
		try{
			URL url = new URL(baseUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Builds the HTTP Basic credential from "username:password" in Base64 without line
			// breaks.
			String authHeader = Base64.encodeToString((username+":"+this.password).getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic "+authHeader);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("service","ticket-detail"));
			params.add(new BasicNameValuePair("api","1.2"));
			// A null id makes URLEncoder throw in getQuery, and the general catch below then
			// returns null, so no request is sent.
			params.add(new BasicNameValuePair("id", this.id));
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
			// An HTTP error status makes getInputStream throw IOException, which becomes a null
			// result below.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line; 
			String result = "";
			while ((line = rd.readLine()) != null) {
				result += line;
			}
			wr.close();
			rd.close();
			JsonParser parser = new JsonParser();
				// If the body is not a JSON object, the cast throws and the final catch returns
				// null.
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
	 * Builds the POST body as name=value pairs URL-encoded in UTF-8 and joined with "&"; for
	 * example, service and api become "service=ticket-detail&api=1.2".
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
	 * True while error is null, which covers both a request that never succeeded and one whose
	 * error was "true".
	 */
	public boolean getError() {
		return (error == null || error.equals("true"))? true : false;
	}
}
