/*
 * Loads a list of Factura records in the background and hands it to the activity that asked. The
 * constructor binds the caller by type, and Login stores the credentials and filters, then starts
 * RequestServices. Its doInBackground calls processRequest, which POSTs service invoice-list with
 * the non-empty filters as form fields. onPostExecute then maps the results array into facturas
 * through mapObject and calls back the bound activity.
 */
package com.drarero.xcien.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.drarero.xcienportal.FacturaDetailsActivity;
import com.drarero.xcienportal.FacturasPendientesActivity;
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

public class Facturas {
	String TAG = this.toString();
	private Context ctx;
	/**
	 * Null until a successful response is mapped, and a failed request leaves the previous list in
	 * place.
	 */
	public List<Factura> facturas;
	public String username;
	/**
	 * Null until a response is mapped, which getError treats as an error.
	 */
	public String error = null;
	private FacturaDetailsActivity facturaDetailsActivity;
	private FacturasPendientesActivity facturasPendientesActivity;
	private MainActivity ma;
	private String password;
	private String fechaInicio;
	private String fechaFin;
	private String estado;
	private String folio;
	private String page;
	private int type;

	/**
	 * type picks what context is cast to: 0 or 4 gives a FacturasPendientesActivity, 1 a
	 * FacturaDetailsActivity, and anything else a MainActivity. A context of the wrong class
	 * throws ClassCastException here.
	 */
	public Facturas(Context context, int type) {
		ctx = context;
		error = null;

		if (type == 0 || type == 4) {
			facturasPendientesActivity = (FacturasPendientesActivity) this.ctx;
		} else if (type == 1) {
			facturaDetailsActivity = (FacturaDetailsActivity) this.ctx;
		} else {
			ma =  (MainActivity) this.ctx;
		}
		this.type = type;
	}

	/**
	 * Must be called on the main thread. The filter strings are stored as given and read later on
	 * the background thread by processRequest.
	 */
	public void Login(String username, String password, String fechaInicio, String fechaFin, String estado, String folio, String page) {
		this.username = username;
		this.password = password;
		this.fechaInicio = fechaInicio;
		this.fechaFin = fechaFin;
		this.estado = estado;
		this.folio = folio;
		this.page = page;
		RequestServices rs = new RequestServices();
		rs.execute();
	}

	private class RequestServices extends AsyncTask<Void, Void, Void> {
		/**
		 * One dialog per task, shown before the request and dismissed in onPostExecute before the
		 * activity callback runs.
		 */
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
			// Only a non-null response whose error text is not true is mapped; otherwise facturas
			// and error keep their earlier values.
			if (response != null && !response.get("error").toString().equals("true")) {
				mapObject(response.getAsJsonArray("results"), response.get("error").toString());
			}
			pDialog.dismiss();
			// The callback runs after every request, success or not, so the activity may find
			// facturas null or unchanged. Type 4 asks for extra data and type 0 loads the view. A
			// details activity gets getExtraData, and a MainActivity binding gets no call.
			if(facturasPendientesActivity != null){
				if(type == 4){
					facturasPendientesActivity.getExtraData();
				}else if(type == 0){
					facturasPendientesActivity.loadContentView();
				}
			}else if(facturaDetailsActivity != null){
				facturaDetailsActivity.getExtraData();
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
	 * Gson turns the results array into an ArrayList with one Factura per element, matching keys
	 * to field names; an empty array gives an empty list.
	 */
	private void mapObject(JsonArray servicesJson, String error) {
		this.error = error;
		Type listType = new TypeToken<ArrayList<Factura>>() {
		}.getType();
		facturas = new Gson().fromJson(servicesJson, listType);
	}

	/**
	 * Blocking call. Any exception inside the try is caught and leaves jsonObj null, which is then
	 * returned.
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
			
			data.add(new BasicNameValuePair("service", "invoice-list"));
			data.add(new BasicNameValuePair("api", "1.2"));
			if (ctx.getResources().getBoolean(R.bool.test)) {
				data.add(new BasicNameValuePair("env", "x100Produccion"));
			}
			// fechaInicio, fechaFin, folio and page must be non-null, since a null one ends in a
			// null result; empty means no filter.
			if(!this.fechaInicio.equals("")){
				// A date text D is sent as "D 00:00:00" for fromdate and as "D 23:59:59" for
				// todate, so both end days are included whole.
				data.add(new BasicNameValuePair("fromdate", this.fechaInicio + " 00:00:00"));
			}
			if(!this.fechaFin.equals("")){
				data.add(new BasicNameValuePair("todate", this.fechaFin + " 23:59:59"));
			}
			// estado 23 is sent as the list 2,3, and any other non-empty value is sent unchanged.
			// A null or empty estado adds no status field.
			if(this.estado != null && this.estado.equals("23")){
				data.add(new BasicNameValuePair("status", "2,3"));
			}else if(this.estado != null && !this.estado.equals("")){
				data.add(new BasicNameValuePair("status", this.estado));
			}
			if(!this.folio.equals("")){
				data.add(new BasicNameValuePair("invoicenumber", this.folio));
			}
			if(!this.page.equals("")){
				data.add(new BasicNameValuePair("page", this.page));
			}
			
			// Extra pairs come after the built-in fields in the body; processRequest is called
			// with null here, so none are added.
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
	 * Pairs are joined with &, each name and value URL-encoded as UTF-8. For example, (status,
	 * 2,3) becomes status=2%2C3.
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
	 * True while error is null or the text true; a mapped success sets it to the element's JSON
	 * text, e.g. false.
	 */
	public boolean getError() {
		if (error == null || error.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
}
