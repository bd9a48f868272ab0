package com.drarero.xcienportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.drarero.xcien.models.Counts;
import com.drarero.xcien.models.User;

/**
 * The login form. The credentials are stored in "login_data", where every screen reads them, once
 * the portal accepts them; a stored username logs in by itself at start.
 */
public class MainActivity extends Activity {

	private static String prefName = "login_data";
	private SharedPreferences prefs;
	private EditText usernameView, passwordView;
	private String user, pass;
	private User u;
	private Counts c;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		if(!isXLargeScreen(getApplicationContext())){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));

		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		start(getIntent());
	}

	/**
	 * The drawer's logout row arrives here when this activity is still on top.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		start(intent);
	}

	/**
	 * The "logout" extra ends the session and leaves the form; otherwise a stored username logs
	 * in with the stored password.
	 */
	private void start(Intent intent) {
		if(intent.getBooleanExtra("logout", false)){
			prefs.edit().remove("username").remove("password").remove("facturas").commit();
		}else if(!prefs.getString("username", "").equals("")){
			login(prefs.getString("username", ""), prefs.getString("password", ""));
		}
	}

	/**
	 * A field left empty is marked and nothing is sent.
	 */
	private void attemptLogin() {
		String username = usernameView.getText().toString();
		String password = passwordView.getText().toString();
		usernameView.setError(null);
		passwordView.setError(null);
		if(username.equals("")){
			usernameView.setError(getString(R.string.error_field_required));
			usernameView.requestFocus();
		}else if(password.equals("")){
			passwordView.setError(getString(R.string.error_field_required));
			passwordView.requestFocus();
		}else{
			login(username, password);
		}
	}

	private void login(String username, String password) {
		user = username;
		pass = password;
		u = new User(this, 0);
		u.Login(user, pass, false);
	}

	/**
	 * Called by User after the login request, whether or not it succeeded.
	 */
	public void handleLogin() {
		// A refused login leaves no message in User, so the form says why itself.
		if(u.getError()){
			passwordView.setError(getString(R.string.error_incorrect_password));
			passwordView.requestFocus();
			return;
		}
		prefs.edit().putString("username", user).putString("password", pass).commit();
		c = new Counts(this, 1);
		c.Login(user, pass, "invoices-topay");
	}

	/**
	 * Called by Counts once the pending-invoice count is in; it opens the profile.
	 */
	public void finishLogin() {
		prefs.edit().putString("facturas", Integer.toString(c.count.count)).commit();
		startActivity(new Intent(this, UserActivity.class));
		finish();
	}

	public static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
