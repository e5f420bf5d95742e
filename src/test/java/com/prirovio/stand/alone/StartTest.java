/*
 * Checks the start: without stored credentials the app shows the intro, stored credentials log in
 * to the main screen, a denied location permission still reaches the intro, and a recreated main
 * screen keeps its page and returns Home. Phone answers permissions, starts activities and lets
 * queued work run.
 */
package com.prirovio.stand.alone;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubhost.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, with and without a stored log-in. */
public class StartTest extends AppTest {

	@Test
	public void withoutStoredLoginShowsIntro() {
		Activity screen = launch();
		assertTrue(screen instanceof IntroActivity);
	}

	@Test
	public void withStoredLoginLogsInAndShowsMain() throws Exception {
		// other[1] is both the stored login name and the name the main screen must show; other[0]
		// is the id expected after log-in.
		String[] other = otherUser("Ann", "FEMALE", "1990", 41.9, 12.5);
		Application.saveCredentials(other[1], "pw");
		Activity screen = launch();
		assertTrue(screen instanceof MainActivity);
		assertEquals(other[0], Application.getMyId());
		assertEquals(other[1], text(screen, R.id.name));
	}

	@Test
	public void storedPasswordWithSpecialCharactersLogsIn() throws Exception {
		String alias = "Pia" + System.nanoTime() % 100000, pass = "a&b+c d";
		// The password passes through enc because in a query string & would end the parameter and
		// + or a space would change its value.
		String reg = get("https://api.service.example/odp-register.jsp?alias=" + alias + "&email=" + alias + "@mail.example&password=" + enc(pass) + "&cmd=ODPRegister");
		Application.saveCredentials(tag(reg, "alias"), pass);
		assertTrue(launch() instanceof MainActivity);
	}

	@Test
	public void deniedLocationStillShowsIntroWithoutReadingPosition() {
		Phone.prepare(45.46, 9.19);
		Activity boot = Phone.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Phone.answerPermissions(boot, false);
		assertTrue(Phone.follow(boot) instanceof IntroActivity);
		// The device fix from prepare (45.46) must not reach the app after Deny, so its location
		// stays 41.9028.
		assertEquals(41.9028, Application.getLocation()[0], 0);
	}

	/** A main screen the system restores on each of its pages shows that page again, and Back or the home entry leads Home. */
	@Test
	public void restoredMainScreenShowsItsPageAndGoesHome() {
		guest();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		String[] tags = { "HomeView", "MatchingView", "FriendsMessageView", "BoxView", "settingsfragment" };
		for (int page = 0; page < tags.length; page++) {
			c.get().gotoFragment(page);
			Phone.settle();
			// Recreating stands for the system restoring the activity; c.get() then returns the
			// new instance, so it is fetched again.
			c.recreate();
			Phone.settle();
			MainActivity main = c.get();
			assertTrue(main.getFragmentManager().findFragmentByTag(tags[page]).isVisible());
			if (page == 0)
				main.gotoFragment(0);
			else
				main.onBackPressed();
			Phone.settle();
			assertTrue(main.Homefragment.isVisible());
			if (page > 0)
				assertNull(main.getFragmentManager().findFragmentByTag(tags[page]));
		}
	}
}
