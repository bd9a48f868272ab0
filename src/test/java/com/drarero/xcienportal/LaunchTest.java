/*
 * Builds and sets up MainActivity through Robolectric and checks that it shows two EditText fields
 * and a login button labelled Entrar. It does this twice through one helper: once with default
 * qualifiers and once under large-land.
 */
package com.drarero.xcienportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MainActivity, the launcher, starts on a phone and on a large screen and shows the login form. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private void assertForm() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.findViewById(R.id.username) instanceof EditText);
		assertTrue(main.findViewById(R.id.password) instanceof EditText);
		assertEquals("Entrar", ((Button) main.findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void launchesOnAPhone() {
		assertForm();
	}

	/**
	 * The large-land qualifier makes Robolectric resolve resources for a large landscape screen,
	 * so the same three ids must exist in whichever layout that selects.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void launchesOnALargeScreen() {
		assertForm();
	}
}
