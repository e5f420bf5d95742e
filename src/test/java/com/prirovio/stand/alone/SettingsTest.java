/*
 * Drives the settings screen of a logged-in guest and checks what each row changes. It covers
 * notification switches stored in the "MyPref" preferences, a password change that the next cold
 * start logs in with, a mail change, and a logout that ends the server session and empties the
 * stored preferences. Share and donate are checked by the intents they start. Push helpers from
 * PushTest are reused to confirm a switch really silences chat pushes.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import stubhost.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Settings, share and donate. */
public class SettingsTest extends AppTest {

	static MainActivity settings() {
		MainActivity main = guest();
		click(main, R.id.settingLayout);
		return main;
	}

	static SharedPreferences prefs(String name) {
		// Reads preference files through the app's own context, so the names match the ones the
		// app writes.
		return Application.app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Types into a field of the most recently shown dialog, which callers rely on being the one
	 * they just opened.
	 */
	static void fill(int id, String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).setText(text);
	}

	@Test
	public void versionAndNotificationSwitches() throws Exception {
		MainActivity main = settings();
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		// The label joins the app name and the package's versionName with a space.
		assertEquals(main.getString(R.string.app_name) + " " + version, text(main, R.id.pandoraVersion));
		Switch all = (Switch) main.findViewById(R.id.switchNot), kiss = (Switch) main.findViewById(R.id.switchNotKiss),
				msg = (Switch) main.findViewById(R.id.switchNotMsg);
		click(main, R.id.msgnotificationLayout);
		assertFalse(msg.isChecked());
		assertFalse(prefs("MyPref").getBoolean("MsgNotifications", true));
		int before = PushTest.posted().size();
		// With message notifications off, a chat push must post nothing new.
		PushTest.deliver("RECEIVE", PushTest.CHAT);
		assertEquals(before, PushTest.posted().size());
		click(main, R.id.notificationLayout);
		assertFalse(all.isChecked());
		assertFalse(prefs("MyPref").getBoolean("Notifications", true));
		// Turning all notifications off also unchecks and disables the kiss switch.
		assertFalse(kiss.isChecked() || kiss.isEnabled());
		click(main, R.id.msgnotificationLayout);
		// Clicking the message row while everything is off must not turn message notifications
		// back on.
		assertFalse(msg.isChecked() || prefs("MyPref").getBoolean("MsgNotifications", true));
		click(main, R.id.notificationLayout);
		// Turning everything back on restores and re-enables kiss, but message keeps its own off
		// choice.
		assertTrue(all.isChecked() && kiss.isChecked() && kiss.isEnabled());
		assertFalse(msg.isChecked());
	}

	@Test
	public void passwordChangeUsedAtNextStart() throws Exception {
		MainActivity main = settings();
		click(main, R.id.passLayout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The old-password field comes pre-filled with the guest's current password.
		assertEquals("temp", ((EditText) d.findViewById(R.id.oldpass)).getText().toString());
		// A suffix that changes per run, together with the space and &, makes the password new and
		// needing encoding.
		String pass = "new pw&" + System.nanoTime() % 1000;
		fill(R.id.newpass, pass);
		fill(R.id.confpass, pass);
		List<String> shown = snackbars(main);
		ProfileTest.yes();
		Phone.settle();
		assertTrue(shown.contains(main.getString(R.string.passChanged)));
		assertEquals(pass, prefs("Credential").getString("Pass", null));
		assertFalse(Application.isGuest());
		String session = Application.getJSessionId();
		// A new process and launch must log in with the saved new password and so get a different
		// session id.
		newProcess();
		Activity again = launch();
		assertTrue(again instanceof MainActivity);
		assertNotEquals(session, Application.getJSessionId());
		// Passwords go in the request body, never in the url that the server logs.
		String log = new String(Files.readAllBytes(Paths.get("target/stubserver.log")), "UTF-8");
		assertFalse(log.contains(enc(pass)) || log.contains(Uri.encode(pass)));
	}

	@Test
	public void mailChange() throws Exception {
		MainActivity main = settings();
		click(main, R.id.mailLayout);
		// A per-run address, so the change is not refused as one already in use.
		fill(R.id.confmail, "me" + System.nanoTime() % 100000 + "@mail.example");
		List<String> shown = snackbars(main);
		ProfileTest.yes();
		Phone.settle();
		assertTrue(shown.contains(main.getString(R.string.mailChanged)));
		assertFalse(Application.isGuestEmail());
	}

	@Test
	public void logoutEndsServerSession() throws Exception {
		MainActivity main = settings();
		final String profile = "https://service.example/odp-profile.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId();
		// The session is valid before logout, which makes the later KO show that logout ended it.
		assertEquals("OK", tag(get(profile), "status"));
		click(main, R.id.disconnectLayout);
		ProfileTest.yes();
		assertTrue(main.isFinishing());
		Phone.until("the session ended", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "KO".equals(tag(get(profile), "status"));
			}
		});
		// All three preference files are emptied, so the next launch shows the intro.
		assertTrue(prefs("Credential").getAll().isEmpty() && prefs("Save").getAll().isEmpty() && prefs("MyPref").getAll().isEmpty());
		assertTrue(launch() instanceof IntroActivity);
	}

	@Test
	public void shareAndDonate() throws Exception {
		MainActivity main = guest();
		click(main, R.id.shareLayout);
		Intent chooser = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose text is the invite string.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.Invite_subject), send.getStringExtra(Intent.EXTRA_TEXT));
		click(main, R.id.donateLayout);
		// Donating asks for confirmation first, then opens the store page of this package.
		ProfileTest.yes();
		Intent market = nextIntent();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
	}
}
