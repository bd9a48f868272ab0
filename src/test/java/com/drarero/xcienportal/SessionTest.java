/*
 * Covers the session. Logging in through the form stores the username and password in the app
 * preferences and opens UserActivity, a stored pair logs in at start, logging out clears the
 * stored values, and a failing request returns to the form. The profile is checked with its
 * company rows and read-only permission boxes, both as an activity and as a large-screen dialog.
 * It also checks the pending-invoice count that drawer row 4 shows and that each screen stores
 * under the facturas key.
 */
package com.drarero.xcienportal;

import static com.drarero.xcienportal.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Log in, stay logged in, log out, the profile and the pending-invoice count. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * The four permission boxes; for the first user all are checked and none can be changed.
	 */
	private static final int[] PERMISSION_BOXES = { R.id.servicios, R.id.tickets, R.id.facturas, R.id.pagos };

	@BeforeClass
	public static void portal() {
		startPortal();
	}

	/**
	 * The form counts as shown when the login button is visible, no username is stored and no
	 * other activity was started.
	 */
	private static void assertForm(MainActivity main) {
		assertTrue(main.findViewById(R.id.login).isShown());
		assertEquals("", prefs().getString("username", ""));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void loginOpensTheProfileWithTheUsersValues() {
		UserActivity profile = login();
		// A successful login stores both credentials in the preferences.
		assertEquals(USER, prefs().getString("username", ""));
		assertEquals(PASSWORD, prefs().getString("password", ""));

		awaitView(profile, R.id.usuario);
		assertEquals(USER, text(profile, R.id.usuario));
		assertEquals("laura.mendoza@redesnorte.example", text(profile, R.id.email));
		assertEquals("Laura Mendoza Rios", text(profile, R.id.name));
		assertEquals("Redes del Norte SA de CV", text(profile, R.id.empresa0));
		// Company slot 2 has no value, so its row is taken out of the layout while slots 0 and 4
		// still show.
		assertNull("the null company slot's row is removed", profile.findViewById(R.id.empresa2_rel));
		assertEquals("Clinica San Pedro SC", text(profile, R.id.empresa4));
		for (int id : PERMISSION_BOXES) {
			CheckBox box = (CheckBox) profile.findViewById(id);
			assertTrue(box.isChecked());
			assertFalse(box.isEnabled());
		}

		// Recreated from its saved state, the screen loads the profile again.
		UserActivity again = recreate(profile);
		await("the profile again", () -> text(again, R.id.email).equals("laura.mendoza@redesnorte.example"));
	}

	@Test
	public void deniedPermissionsLeaveTheProfile() {
		// The second user lacks the tickets and pagos permissions, so those boxes are gone from
		// the layout, not just unchecked.
		UserActivity profile = login(USER2, PASSWORD2);
		awaitView(profile, R.id.usuario);
		assertEquals("Jorge Salinas Trevino", text(profile, R.id.name));
		assertTrue(((CheckBox) profile.findViewById(R.id.servicios)).isChecked());
		assertNull(profile.findViewById(R.id.tickets));
		assertNull(profile.findViewById(R.id.pagos));
	}

	@Test
	public void aWrongPasswordIsRefused() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.username)).setText(USER);
		EditText password = (EditText) main.findViewById(R.id.password);
		password.setText("otra");
		main.findViewById(R.id.login).performClick();

		// The refusal arrives asynchronously as an error on the password field; after it nothing
		// is stored and no screen starts.
		await("the refusal", () -> password.getError() != null);
		assertEquals(main.getString(R.string.error_incorrect_password), password.getError().toString());
		assertForm(main);
	}

	@Test
	public void anEmptyFieldSendsNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText username = (EditText) main.findViewById(R.id.username);
		EditText password = (EditText) main.findViewById(R.id.password);
		// With both fields empty, only the username gets an error; the password is checked once
		// the username is filled.
		main.findViewById(R.id.login).performClick();
		assertEquals(main.getString(R.string.error_field_required), username.getError().toString());

		username.setText(USER);
		main.findViewById(R.id.login).performClick();
		assertNull(username.getError());
		assertEquals(main.getString(R.string.error_field_required), password.getError().toString());
		assertNull("no request, so no progress dialog", ShadowDialog.getLatestDialog());
	}

	@Test
	public void aStoredSessionLogsInAtStart() {
		// commit writes synchronously, so the stored pair is in place before MainActivity is
		// created.
		prefs().edit().putString("username", USER).putString("password", PASSWORD).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		UserActivity profile = follow(UserActivity.class);
		awaitView(profile, R.id.usuario);
		assertEquals(USER, text(profile, R.id.usuario));
	}

	@Test
	public void logoutShowsTheFormAndTheNextStartToo() {
		PagosActivity payments = drawer(login(), 5, PagosActivity.class);
		// Drawer row 7 logs out and returns to MainActivity, clearing the password and the invoice
		// count.
		MainActivity main = drawer(payments, 7, MainActivity.class);
		assertEquals("", prefs().getString("password", ""));
		assertEquals("", prefs().getString("facturas", ""));
		assertForm(main);

		// A fresh start finds no stored credentials and stays on the form.
		assertForm(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@Test
	public void aFailedCountSendsTheUserBackToTheForm() {
		UserActivity profile = login();
		// The changed password makes the next request fail; BuscarActivity's count request then
		// sends the user back to MainActivity.
		prefs().edit().putString("password", "cambiada").commit();
		drawer(profile, 6, BuscarActivity.class);

		MainActivity main = follow(MainActivity.class);
		assertForm(main);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void theProfileIsADialogOnALargeScreen() {
		ServicesActivity services = drawer(login(), 2, ServicesActivity.class);
		// On a large screen, drawer row 1 opens the profile as a dialog rather than an activity.
		drawer(services, 1);
		Dialog profile = awaitDialog(R.id.usuario);
		assertEquals(USER, ((TextView) profile.findViewById(R.id.usuario)).getText().toString());
		assertEquals("Laura Mendoza Rios", ((TextView) profile.findViewById(R.id.name)).getText().toString());
		assertNull(profile.findViewById(R.id.empresa2_rel));
		assertTrue(((CheckBox) profile.findViewById(R.id.pagos)).isChecked());
	}

	@Test
	public void drawerRow4ShowsThePendingInvoiceCount() {
		UserActivity profile = login();
		ListView drawer = (ListView) profile.findViewById(R.id.left_drawer);
		TextView count = (TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.txtNumber);
		assertEquals("22", count.getText().toString());

		// Each screen stores the count again as it resumes.
		prefs().edit().putString("facturas", "").commit();
		drawer(profile, 6, BuscarActivity.class);
		// Emptying the key first means the stored value can only have been written by
		// BuscarActivity as it resumed.
		await("the stored count", () -> prefs().getString("facturas", "").equals("22"));
	}
}
