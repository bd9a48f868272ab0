/*
 * Loads one FacturaDetail by id in the background and hands it to the bound activity. Login turns
 * the int id into text and starts RequestServices. Its doInBackground calls processRequest to POST
 * service invoice-detail with that id. onPostExecute then maps the results object into facturas
 * and calls the activity's load method, whether or not the request succeeded.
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
import com.drarero.xcienportal.FacturaDetailsActivity;
import com.drarero.xcienportal.FacturasPendientesActivity;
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

public class FacturasDetails {
	String TAG = this.toString();
	private Context ctx;
	/**
	 * Null until a successful response is mapped; a failed request keeps the earlier value.
	 */
	public FacturaDetail facturas;
	public String username;
	public String error = null;
	private FacturaDetailsActivity facturaDetailsActivity;
	private FacturasPendientesActivity facturasPendientesActivity;
	private String password;
	private String invoiceid;
	private int type;

	/**
	 * type 0 or 4 casts context to FacturasPendientesActivity; every other value casts it to
	 * FacturaDetailsActivity, so a context of another class throws ClassCastException.
	 */
	public FacturasDetails(Context context, int type) {
		ctx = context;
		error = null;

		if (type == 0 || type == 4) {
			facturasPendientesActivity = (FacturasPendientesActivity) this.ctx;
		} else {
			facturaDetailsActivity = (FacturaDetailsActivity) this.ctx;
		}
		this.type = type;
	}

	/**
	 * Must be called on the main thread. The id is turned into text here, e.g. 42 becomes "42",
	 * and sent as the id field.
	 */
	public void Login(String username, String password, int invoiceid) {
		this.username = username;
		this.password = password;
		this.invoiceid = Integer.toString(invoiceid);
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
			// A null response, or one whose error text is true, is not mapped, so facturas and
			// error keep their earlier values.
			if (response != null && !response.get("error").toString().equals("true")) {
				mapObject(response.getAsJsonObject("results"), response.get("error").toString());
			}
			pDialog.dismiss();
			// Type 4 loads the tablet view and type 0 the normal view, while other types bound to
			// the pending activity get no call. A FacturaDetailsActivity loads its content view.
			if (facturasPendientesActivity != null) {
				if (type == 4) {
					facturasPendientesActivity.loadTabletContentView();
				} else if (type == 0) {
					facturasPendientesActivity.loadContentView();
				}
			} else if (facturaDetailsActivity != null) {
				facturaDetailsActivity.loadContentView();
			}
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
	 * Gson fills a FacturaDetail from the results object, including the nested items array as
	 * FacturaItem entries. Keys missing from the reply leave fields at 0 or null.
	 */
	private void mapObject(JsonObject servicesJson, String error) {
		this.error = error;
		Type detailType = new TypeToken<FacturaDetail>() {
		}.getType();
		facturas = new Gson().fromJson(servicesJson, detailType);
	}

	/**
	 * Blocking call. Any exception inside the try leaves jsonObj null, and that null is returned.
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

			String encoding = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + encoding);

			List<NameValuePair> data = new ArrayList<NameValuePair>();
			
			// Form fields go out in the order service, id, api, the optional env (only when the
			// test resource is true), then any postParam pairs.
			data.add(new BasicNameValuePair("service", "invoice-detail"));
			data.add(new BasicNameValuePair("id", this.invoiceid));
			data.add(new BasicNameValuePair("api", "1.2"));
			if (ctx.getResources().getBoolean(R.bool.test)) {
				data.add(new BasicNameValuePair("env", "x100Produccion"));
			}
			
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

		} catch (SocketTimeoutException e) {

		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		} catch (Exception e) {

		}
		return jsonObj;
	}

	/**
	 * Each name and value is URL-encoded as UTF-8 and joined by &, e.g. id 42 gives
	 * service=invoice-detail&id=42 at the start of the body.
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
	 * True while nothing is mapped (null) or the mapped text is true; false after a successful
	 * response.
	 */
	public boolean getError() {
		if (error == null || error.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
}
