package com.prirovio.stand.alone;

import android.app.Activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the start, with and without a stored log-in. */
public class StartTest extends AppTest {

	@Test
	public void withoutStoredLoginShowsIntro() {
		Activity screen = launch();
		assertTrue(screen instanceof IntroActivity);
	}

	@Test
	public void withStoredLoginLogsInAndShowsMain() throws Exception {
		String[] other = otherUser("Ann", "FEMALE", "1990", 41.9, 12.5);
		Application.saveCredentials(other[1], "pw");
		Activity screen = launch();
		assertTrue(screen instanceof MainActivity);
		assertEquals(other[0], Application.getMyId());
		assertEquals(other[1], text(screen, R.id.name));
	}
}
