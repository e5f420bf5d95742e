/*
 * Robolectric tests of the Matching screen: it shows the profile and search criteria loaded from
 * the server, lets them be changed through popup menus and an age range dialog, saves them with
 * the floating button to the phone's preferences and the server, and rebuilds the card deck from
 * them. A second test checks the prompt shown when leaving with unsaved changes. pick and no drive
 * the popup menus and the No answer of the latest dialog.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.PopupMenu;

import com.appyvet.rangebar.RangeBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubhost.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The matching criteria shown, edited, saved on the phone and the server, and searched with. */
public class MatchTest extends AppTest {

	@Test
	public void criteriaShownSavedAndSearched() throws Exception {
		// Coordinates are random per run and all four users share the phone's spot, so only age,
		// gender and criteria decide who appears.
		double lat = Math.random() * 60, lon = Math.random() * 60;
		Phone.prepare(lat, lon);
		// Users born 75 years before the current year fall inside the 70 to 80 range chosen below;
		// the one born 1990 does not.
		String old = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 75);
		String[] fit = otherUser("Fit", "FEMALE", old, lat, lon);
		String[] male = otherUser("Male", "MALE", old, lat, lon);
		String[] young = otherUser("Young", "FEMALE", "1990", lat, lon);
		String[] me = otherUser("Me & You", "MALE", "1980", lat, lon);
		// me's profile is edited directly on the server before launch, so the screen starts from a
		// known birthday, description and ethnicity.
		String s = ";jsessionid=" + me[2] + "?cx-profile-id=" + me[0];
		get("https://api.service.example/odp-editprofile.jsp" + s + "&cx-profile-bd-day=15&cx-profile-bd-month=6&cx-profile-bd-year=1980&cx-profile-description=" + enc("A+B & C"));
		get("https://api.service.example/odp-setprofilemetadata.jsp" + s + "&cx_profile_ethnicity=cx-profile-dating-3-latin");
		Application.saveCredentials(me[1], "pw");
		final MainActivity main = (MainActivity) launch();
		// The list is read after the save to check that the editing message appeared.
		List<String> shown = snackbars(main);
		click(main, R.id.matchingLayout);
		assertEquals("Male", text(main, R.id.gender));
		assertEquals("06/15/1980", text(main, R.id.birthday));
		assertEquals("Latino", text(main, R.id.ethnicity));
		assertEquals("Both", text(main, R.id.genderlook));
		assertEquals("18 - 99", text(main, R.id.agelook));

		pick(main, R.id.genderLayout, 1);
		pick(main, R.id.ethnicityLayout, 0);
		pick(main, R.id.genderlookLayout, 1);
		click(main, R.id.ageLayout);
		AlertDialog ages = ShadowAlertDialog.getLatestAlertDialog();
		((RangeBar) ages.findViewById(R.id.rangebar1)).setRangePinsByIndices(70 - 18, 80 - 18);
		ages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals("70 - 80", text(main, R.id.agelook));
		// Waits until no snackbar shows, so one seen after the tap comes from the save.
		Phone.until("no snackbar", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(android.support.design.R.id.snackbar_text) == null;
			}
		});
		main.findViewById(R.id.fab).performClick();
		// Idles 300 ms of main looper time so the editing message is posted before the save
		// settles.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(shown.contains(main.getString(R.string.profileEditing)));
		Phone.settle();
		assertEquals("FEMALE", main.profile.getDataString("gender"));
		SharedPreferences save = main.getSharedPreferences("Save", Context.MODE_PRIVATE);
		assertEquals("FEMALE", save.getString("GENDER", null));
		assertEquals("70", save.getString("MINAGE", null));
		assertEquals("80", save.getString("MAXAGE", null));

		// The app may hold a new session by now, so me's session id in s is swapped for the
		// current one.
		String profile = get("https://api.service.example/odp-profile.jsp" + s.replace(me[2], Application.getJSessionId()));
		// The server answers with & escaped as &amp;.
		assertEquals(me[1].replace("&", "&amp;"), tag(profile, "alias"));
		assertEquals("FEMALE", tag(profile, "gender"));
		assertEquals("1980-06-15", tag(profile, "birthday"));
		assertEquals("A+B &amp; C", tag(profile, "description"));
		// Ethnicity item 0 must reach the server as the asian value.
		assertTrue(profile.contains("cx-profile-dating-1-asian"));

		List<String> deck = new ArrayList<String>();
		for (int i = 0; i < main.Homefragment.adapter.getCount(); i++)
			deck.add(((String[]) main.Homefragment.adapter.getCardModel(i).getTag())[1]);
		// Only the 75-year-old woman fits both the chosen look and the 70 to 80 range; the man and
		// the younger woman must be missing.
		assertTrue(deck.contains(fit[1]));
		assertFalse(deck.contains(male[1]));
		assertFalse(deck.contains(young[1]));
	}

	/** Unsaved criteria keep the user on Matching when asked to leave and answered No; Back right after a save goes Home and stays there. */
	@Test
	public void leavingUnsavedCriteria() throws Exception {
		MainActivity main = guest();
		click(main, R.id.matchingLayout);
		pick(main, R.id.genderlookLayout, 1);
		// The floating button appears once a criterion changes, marking unsaved edits.
		assertTrue(main.getFab().isShown());
		// Both Back and the Home row must ask before leaving; answering No keeps Matching open
		// with the button shown.
		main.onBackPressed();
		no();
		click(main, R.id.homeLayout);
		no();
		assertTrue(main.MyMatchfragment.isVisible() && main.getFab().isShown());
		main.findViewById(R.id.fab).performClick();
		// 250 ms lets the save start; Back right after must go Home and not close the activity.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		main.onBackPressed();
		Phone.settle();
		assertTrue(main.Homefragment.isVisible());
		assertFalse(main.isFinishing());
	}

	static void no() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.settle();
	}

	static void pick(Activity a, int row, int item) {
		click(a, row);
		// Calls the popup's listener directly with the item at that position, as a tap would.
		PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().getItem(item));
	}
}
