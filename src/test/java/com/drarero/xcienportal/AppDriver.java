package com.drarero.xcienportal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import portalstub.PortalStub;

/**
 * Drives the app as a user does, against the portal stand-in: Robolectric starts no activity by
 * itself, so each one the app starts is built here from the intent it was given.
 */
final class AppDriver {

	/** Users of stubs/portal-data.json. */
	static final String USER = "cliente1", PASSWORD = "secreto1";
	static final String USER2 = "cliente2", PASSWORD2 = "secreto2";

	private AppDriver() {}

	static void startPortal() {
		PortalStub.start();
	}

	/**
	 * Runs the main looper until cond holds: the app's AsyncTasks fetch on their own threads and
	 * report back on it.
	 */
	static void await(String what, BooleanSupplier cond) {
		for (int i = 0; ; i++) {
			shadowOf(getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (i == 600) fail("timed out waiting for " + what);
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app starts, built and resumed from the intent it was given. */
	static <T extends Activity> T follow(Class<T> cls) {
		Intent intent = nextStarted("a start of " + cls.getSimpleName());
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen built again from the state it saved, as Android rebuilds it (the statics stay, as in one process). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T recreate(T activity) {
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
	}

	static Intent nextStarted(String what) {
		Intent[] started = new Intent[1];
		await(what, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Logs in through the form of MainActivity, the launcher; the app then opens the profile. */
	static UserActivity login(String user, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.username)).setText(user);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.login).performClick();
		return follow(UserActivity.class);
	}

	static UserActivity login() {
		return login(USER, PASSWORD);
	}

	/** Taps a row of the side drawer: 1 profile, 2 services, ... 6 search, 7 logout. */
	static void drawer(Activity activity, int row) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
	}

	static <T extends Activity> T drawer(Activity activity, int row, Class<T> cls) {
		drawer(activity, row);
		return follow(cls);
	}

	/** The list of a screen (R.id.lv) once it holds that many rows: each page loaded makes a new one. */
	static ListView list(Activity activity, int rows) {
		await(rows + " rows", () -> {
			ListView lv = (ListView) activity.findViewById(R.id.lv);
			return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == rows;
		});
		return (ListView) activity.findViewById(R.id.lv);
	}

	static View row(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	static void click(ListView lv, int pos) {
		lv.performItemClick(row(lv, pos), pos, pos);
	}

	/** The text of that view, or "" while it is not shown. */
	static String text(View root, int id) {
		View v = root == null ? null : root.findViewById(id);
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Sets a date field of a search form through its DatePickerDialog, as a user does; m is 1-12. */
	static void pickDate(Activity form, int id, int y, int m, int d) {
		form.findViewById(id).performClick();
		await("a date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(y, m - 1, d);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String label = String.format("%02d/%02d/%02d", m, d, y % 100);
		await(label, () -> text(form, id).equals(label));
	}

	/** Waits for the view with that id to show in the activity, as the fragments come in. */
	static <V extends View> V awaitView(Activity activity, int id) {
		await("view " + activity.getResources().getResourceEntryName(id), () -> activity.findViewById(id) != null);
		return activity.findViewById(id);
	}

	/** Waits for a shown dialog holding the view with that id. */
	static Dialog awaitDialog(int id) {
		Dialog[] found = new Dialog[1];
		await("a dialog with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	/** A file the app mails, read as a mail app reads it, through its content:// URI. */
	static byte[] attachment(Uri uri) throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("login_data", 0);
	}
}
