/*
 * Shows the service's MRTG page, taken from the "urlmrtg" intent extra, in a portrait WebView
 * through ServicesActivity.loadMrtg; button1 hands the same URL to
 * ServicesActivity.processDownloadRequest and button2 closes the screen.
 */
package com.drarero.xcienportal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * The phone form of the large-screen consumption dialog (ServicesActivity): the service's MRTG
 * page, given as the "urlmrtg" extra, and its PDF sent by mail.
 */
public class ConsumoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consumo);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#71C369")));

		// Final because the WebView load and the button1 listener use this one URL; a missing
		// extra reaches both as null.
		final String urlmrtg = getIntent().getStringExtra("urlmrtg");
		ServicesActivity.loadMrtg((WebView) findViewById(R.id.webview), urlmrtg);
		Button email = (Button) findViewById(R.id.button1);
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServicesActivity.processDownloadRequest(urlmrtg);
			}
		});
		Button b = (Button) findViewById(R.id.button2);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
