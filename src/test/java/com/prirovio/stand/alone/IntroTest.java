/*
 * Robolectric tests of the intro screen: swiping its slides, logging in, entering as a guest,
 * signing up through Facebook, and a returning guest setting a password and mail. Tests create
 * server users with otherUser, launch the app, fill its dialogs through ShadowAlertDialog and wait
 * with Phone.until where the app works in the background. facebookSignUp posts profile fields for
 * a fresh access token, opens a Facebook session with that token and presses the Facebook button,
 * then clears the active session so the next test does not inherit it.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.andtinder.model.CardModel;
import com.facebook.AccessToken;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import stubhost.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro's slides, log-in, guest and Facebook sign-up, and a guest securing the account. */
public class IntroTest extends AppTest {

	@Test
	public void swipingSlidesChangesTitle() {
		// Each swipe moves one slide forward, so the title goes to the second slide's text and
		// then the third's.
		Activity intro = launch();
		swipe(intro.findViewById(R.id.viewpager));
		assertEquals(intro.getString(R.string.Intro2), text(intro, R.id.title));
		swipe(intro.findViewById(R.id.viewpager));
		assertEquals(intro.getString(R.string.Intro3), text(intro, R.id.title));
	}

	@Test
	public void loginWrongPasswordFailsRightOneShowsMain() throws Exception {
		String[] other = otherUser("Bea", "FEMALE", "1991", 41.9, 12.5);
		Activity intro = launch();
		// A wrong password must show the failure dialog and store no credentials; the right one
		// then reaches MainActivity and is stored exactly as typed.
		login(intro, other[1], "wrong");
		assertEquals(intro.getString(R.string.LoginFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(Application.hasCredentials());
		login(intro, other[1], "pw");
		assertTrue(Phone.follow(intro) instanceof MainActivity);
		assertArrayEquals(new String[] { other[1], "pw" }, Application.getCredentials());
	}

	@Test
	public void guestSeesOwnNameAndFittingUsers() throws Exception {
		// Coordinates are random per run; ann and max sit 0.01 degrees of latitude or longitude
		// from the phone, kid at the same spot.
		double lat = -30 - Math.random() * 10, lon = 140 + Math.random() * 10;
		Phone.prepare(lat, lon);
		String ann = otherUser("Ann", "FEMALE", "1990", lat + 0.01, lon)[1];
		String max = otherUser("Max", "MALE", "1985", lat, lon + 0.01)[1];
		// Born ten years before the current year, kid must be missing from the deck while both
		// adults appear.
		String kid = otherUser("Kid", "MALE", "" + (Calendar.getInstance().get(Calendar.YEAR) - 10), lat, lon)[1];
		final MainActivity main = guest();
		assertEquals(Application.getCredentials()[0], text(main, R.id.name));
		assertTrue(Application.isGuest());
		// Cards load in the background, so the check waits for at least one before reading the
		// deck; each card's tag is a user array whose index 1 is the alias.
		Phone.until("cards", new Callable<Boolean>() {
			public Boolean call() {
				return main.Homefragment.adapter.getCount() > 0;
			}
		});
		List<String> aliases = new ArrayList<String>();
		for (int i = 0; i < main.Homefragment.adapter.getCount(); i++) {
			CardModel card = main.Homefragment.adapter.getCardModel(i);
			aliases.add(((String[]) card.getTag())[1]);
		}
		assertTrue(aliases.containsAll(Arrays.asList(ann, max)));
		assertFalse(aliases.contains(kid));
	}

	@Test
	public void facebookSignUpRegistersAndShowsMain() throws Exception {
		// The fields are passed without braces because facebookSignUp wraps them in braces
		// together with its own fields.
		Activity main = facebookSignUp("\"id\":\"1000123\",\"first_name\":\"Ann-Marie\",\"last_name\":\"o'Neil\",\"gender\":\"female\",\"birthday\":\"04/07/1990\"");
		assertTrue(main instanceof MainActivity);
		assertTrue(text(main, R.id.name).matches("AnnMariO\\d*"));
		final String profile = "https://api.service.example/odp-profile.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId();
		String xml = get(profile);
		assertEquals("FEMALE", tag(xml, "gender"));
		// The birthday given as 04/07/1990 must be stored as 1990-04-07, so the first part is read
		// as the month.
		assertEquals("1990-04-07", tag(xml, "birthday"));
		// The profile picture changes after sign-up, so polling waits until the url no longer ends
		// with default.png.
		Phone.until("picture uploaded", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !tag(get(profile), "url").endsWith("default.png");
			}
		});
		assertTrue(tag(get(profile), "url").endsWith(".png"));
	}

	@Test
	public void guestBackAgainSecuresPasswordAndMail() throws Exception {
		// Leaving by Back and launching again makes the app ask the guest for a password straight
		// away.
		guest().onBackPressed();
		Activity main = launch();
		AlertDialog pass = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pass.findViewById(R.id.newpass)).setText("s3cret");
		((EditText) pass.findViewById(R.id.confpass)).setText("s3cret");
		pass.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The mail dialog is fetched only after the password change shows; by then the credentials
		// hold the new password and the account is no longer a guest.
		Phone.until("passChanged", shows(main, R.string.passChanged));
		AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("s3cret", Application.getCredentials()[1]);
		assertFalse(Application.isGuest());
		((EditText) mail.findViewById(R.id.confmail)).setText("me@mail.example");
		mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until("mailChanged", shows(main, R.string.mailChanged));
		assertFalse(Application.isGuestEmail());
	}

	static void swipe(View v) {
		long t = SystemClock.uptimeMillis();
		// Drags at half height from 90% to 10% of the width in eight 20 ms steps; on a 1000 px
		// wide view the moves run 800, 700, … 100 and the release comes at t+180 ms, still at 100.
		float y = v.getHeight() / 2f, w = v.getWidth();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		Phone.settle();
	}

	static void login(Activity intro, String name, String pass) {
		click(intro, R.id.login);
		// The name and pass fields live in the dialog, not the activity.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.name)).setText(name);
		((EditText) d.findViewById(R.id.pass)).setText(pass);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	static Callable<Boolean> shows(final Activity a, final int res) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once any text in the window equals the resource string; a fresh list per
				// call keeps earlier polls out.
				List<String> texts = new ArrayList<String>();
				Phone.texts(a.getWindow().getDecorView(), texts);
				return texts.contains(a.getString(res));
			}
		};
	}

	/** A Facebook profile that shares neither gender nor birth year still signs up. */
	@Test
	public void facebookSignUpWithoutGenderOrBirthYear() throws Exception {
		// The birthday lacks a year and no gender is given, yet sign-up must still reach
		// MainActivity.
		assertTrue(facebookSignUp("\"id\":\"1000124\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"birthday\":\"04/07\"") instanceof MainActivity);
	}

	/** Facebook knows the user with these fields; the intro's Facebook button signs them up. Returns the screen reached. */
	static Activity facebookSignUp(String fields) throws Exception {
		// nanoTime makes the token, and the email derived from it, different for every call.
		String token = "T" + System.nanoTime();
		// The fields are posted with a fixed locale and that email to the Graph me address for
		// this token, and a 200 is required before the app is launched.
		HttpURLConnection c = (HttpURLConnection) new URL("https://graph.facebook.com/v2.2/me?access_token=" + token).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{" + fields + ",\"locale\":\"it_IT\",\"email\":\"" + token + "@mail.example\"}").getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		Activity intro = launch();
		// The active session carries the token and the profile, email and birthday permissions
		// when the Facebook button is pressed.
		Session.openActiveSessionWithAccessToken(intro, AccessToken.createFromExistingAccessToken(token, null, null, null,
				Arrays.asList("public_profile", "email", "user_birthday")), null);
		intro.findViewById(R.id.fb).performClick();
		Activity main = Phone.follow(intro);
		// Clearing the active session keeps this token out of later tests.
		Session.setActiveSession(null);
		return main;
	}
}
