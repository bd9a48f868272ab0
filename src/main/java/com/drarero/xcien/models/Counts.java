/*
 * Fetches one count from the server in the background and routes the result. Login stores the
 * credentials and type, then starts RequestServices. Its doInBackground calls processRequest,
 * which POSTs a form body built by getQuery. On the UI thread, onPostExecute passes the JSON
 * results object to mapObject, which fills count and error. It then either tells MainActivity the
 * login finished or saves the count to shared preferences. A null or error response instead clears
 * the stored username and relaunches MainActivity.
 */
package com.drarero.xcien.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.drarero.xcienportal.MainActivity;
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

public class Counts {
	String TAG = this.toString();
	private Context ctx;
	public Count count;
	public String username;
	/**
	 * Null means nothing has been mapped yet, which getError reports as an error.
	 */
	public String error = null;
	private MainActivity ma;
	private String password;
	private String type;

	/**
	 * Only type 1 binds ma, and then context must be a MainActivity or the cast throws
	 * ClassCastException. With any other type ma stays null, and a successful result is written to
	 * preferences instead.
	 */
	public Counts(Context context, int type) {
		ctx = context;
		error = null;

		if(type == 1){
			ma =  (MainActivity) this.ctx;
		}
	}

	/**
	 * Must be called on the main thread, because AsyncTask.execute requires it and the task builds
	 * its ProgressDialog from ctx. Each call starts a new task, and that task reads the fields set
	 * here.
	 */
	public void Login(String username, String password, String type) {
		this.username = username;
		this.password = password;
		this.type = type;
		RequestServices rs = new RequestServices();
		rs.execute();
	}

	private class RequestServices extends AsyncTask<Void, Void, Void> {
		ProgressDialog pDialog = new ProgressDialog(ctx);
		JsonObject response;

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
			// Success needs a non-null response whose error element's JSON text is not true;
			// anything else takes the logout branch. Any exception thrown inside the try is caught
			// and ignored.
			if (response != null && !response.get("error").toString().equals("true")) {
				try {
					mapObject(response.getAsJsonObject("results"), response.get("error").toString());
					if (ma != null) {
						ma.finishLogin();
					} else {
						SharedPreferences prefs = ctx.getSharedPreferences("login_data", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = null;
						edit = prefs.edit();
						// The count is stored as text under facturas, so a count of 5 is saved as
						// "5".
						edit.putString("facturas", Integer.toString(count.count));
						edit.commit();

					}
				} catch (Exception e) {

				}
			}else{
				// The username is cleared, then MainActivity is relaunched with CLEAR_TOP, which
				// closes the activities above it in the task.
				SharedPreferences prefs = ctx.getSharedPreferences("login_data", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = null;
				edit = prefs.edit();
				edit.putString("username", "");
				edit.commit();
				Intent i = new Intent(ctx, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(i);
			}
			pDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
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

	/**
	 * Gson copies matching keys of the results object onto a new Count, e.g.
	 * {"type":"x","count":3} gives type x and count 3. error is set here, so getError reflects
	 * this response.
	 */
	private void mapObject(JsonObject servicesJson, String error) {
		this.error = error;
		Type countType = new TypeToken<Count>() {
		}.getType();
		count = new Gson().fromJson(servicesJson, countType);
		
	}

	/**
	 * Blocking call that POSTs to the base_url string resource and parses the reply. Any exception
	 * raised inside the try makes it return null, so callers see null on failure.
	 */
	public JsonObject processRequest(List<NameValuePair> postParam) throws JSONException, MalformedURLException, IOException {
		String baseUrl = ctx.getResources().getString(R.string.base_url);
		JsonObject jsonObj = null;
		try {
			URL url = new URL(baseUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			String authString = this.username + ":" + this.password;

			// NO_WRAP keeps the Base64 text on one line, so the header value holds no line break.
			String encoding = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + encoding);

			List<NameValuePair> data = new ArrayList<NameValuePair>();
			
			data.add(new BasicNameValuePair("service", "count"));
			data.add(new BasicNameValuePair("api", "1.2"));
			if (ctx.getResources().getBoolean(R.bool.test)) {
				data.add(new BasicNameValuePair("env", "x100Produccion"));
			}
			data.add(new BasicNameValuePair("type", this.type));	
			
			if (postParam != null) {
				data.addAll(postParam);
			}
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			try {
				wr.write(getQuery(data));
				wr.flush();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Lines of the reply are joined without their line breaks before parsing. If the reply
			// is not a JSON object, getAsJsonObject throws, and the catch below turns that into
			// null.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line;
			String jsonString = "";
			while ((line = rd.readLine()) != null) {
				jsonString += line;
			}
			wr.close();
			rd.close();
			JsonParser parser = new JsonParser();
			JsonElement jsonTree = parser.parse(jsonString);
			Log.d(TAG, "Response code: " + conn.getResponseCode());
			jsonObj = jsonTree.getAsJsonObject();
			return jsonObj;
		} catch (SocketTimeoutException e) {
			return null;
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each name and value is URL-encoded as UTF-8, and the pairs are joined with &. For example,
	 * (service, count) and (type, a b) give service=count&type=a+b. An empty list gives an empty
	 * string.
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
	 * True while error is null or is the text true. After a successful response, error holds the
	 * element's JSON text, e.g. false, and this returns false.
	 */
	public boolean getError() {
		if (error == null || error.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
}
