/*
 * Tests for the home deck of user cards and for the peek screen. Each test first calls spot(),
 * which picks a random location and passes it to Phone.prepare, and near() then places users at
 * that spot, moved north by a given number of degrees. Cards are read by titles(), top card first,
 * in the form "name, age", where card() builds the expected title of a user born in 1990. top(),
 * has() and shows() poll through Phone.until until the deck or window shows what is expected.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import stubhost.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home swipe deck and the peek. */
public class DeckTest extends AppTest {

	/**
	 * The spot chosen by spot() for the current test, which near() and otherUser calls use.
	 */
	static double lat, lon;

	/** The deck holds the nearby users that fit, nearest on top; a chat from a card. */
	@Test
	public void deckShowsNearbyFittingUsers() throws Exception {
		spot();
		// Ann stands at the spot and Bea 0.01 degrees further north, so Ann is the nearest and
		// should be the top card.
		String[] ann = near("Ann", 0), bea = near("Bea", 0.01);
		// Kid is 14 years old; the check below looks for her name followed by a comma, the way
		// card titles start.
		String[] kid = otherUser("Kid", "FEMALE", "" + (year() - 14), lat, lon);
		MainActivity m = guest();
		top(m, card(ann));
		assertEquals(card(bea), titles(m).get(1));
		assertFalse(titles(m).toString().contains(kid[1] + ","));
		// All four action buttons must be visible while a card is on top.
		for (int id : new int[] { R.id.skipBtn, R.id.kissBtn, R.id.msgBtn, R.id.peekBtn })
			assertEquals(View.VISIBLE, m.findViewById(id).getVisibility());
		m.findViewById(R.id.msgBtn).performClick();
		Intent chat = nextIntent();
		assertEquals(One2OneActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ann[0], chat.getStringExtra("id"));
		assertEquals(ann[1], chat.getStringExtra("name"));
	}

	/** A stack rebuilt on return to Home counts from 0; its last card loads the next page. */
	@Test
	public void lastCardLoadsNextPage() throws Exception {
		spot();
		// 31 users, each 0.001 degrees further north than the one before, so the deck order is
		// u[0] to u[30].
		String[][] u = new String[31][];
		for (int i = 0; i < u.length; i++)
			u[i] = near("P", i * 0.001);
		MainActivity m = guest();
		top(m, card(u[0]));
		// The first page holds 30 cards, so u[30] is left for the next page.
		assertEquals(30, titles(m).size());
		swipe(m, false);
		assertEquals(card(u[1]), titles(m).get(0));
		// Leaving Home and coming back rebuilds the stack, which starts again from u[0] even
		// though u[0] was swiped away.
		click(m, R.id.matchingLayout);
		click(m, R.id.homeLayout);
		top(m, card(u[0]));
		// 29 left swipes leave only u[29], the last card of the page.
		for (int i = 0; i < 29; i++)
			swipe(m, false);
		Phone.settle();
		assertEquals("[" + card(u[29]) + "]", titles(m).toString());
		// Swiping the last card loads the next page, whose top card is u[30].
		swipe(m, false);
		top(m, card(u[30]));
	}

	/** A tap on the empty deck searches again and finds a user registered since. */
	@Test
	public void emptyDeckRestartsOnTap() throws Exception {
		spot();
		// An age range of 99 to 99 together with the widowed choice leaves no user that fits, so
		// the deck is empty.
		Application.setFavoriteMinAge(99);
		Application.setFavoriteMaxAge(99);
		Application.setFavoriteRelationship(str(R.string.Widowed));
		MainActivity m = guest();
		assertTrue(titles(m).isEmpty());
		assertEquals(View.GONE, m.findViewById(R.id.avloadingIndicatorView).getVisibility());
		// Old is created only after the deck came up empty, so the tap below has to search again
		// to find him.
		String[] old = otherUser("Old", "MALE", "" + (year() - 99), lat, lon);
		try {
			// The finally block puts Old's birth year back to 1990 whether or not the wait
			// succeeds.
			meta(old, "cx-profile-dating-4-widowed");
			m.Homefragment.getView().performClick();
			top(m, old[1] + ", 99");
		} finally {
			get("https://api.service.example/odp-editprofile.jsp;jsessionid=" + old[2] + "?cmd=ODPUpdateProfile&cx-profile-id="
					+ old[0] + "&cx-profile-bd-day=1&cx-profile-bd-month=1&cx-profile-bd-year=1990");
		}
	}

	/** Skip sends nothing and shows the filter hint; kiss sends the kiss and the photo hint. */
	@Test
	public void skipAndKiss() throws Exception {
		spot();
		String[] ann = near("Ann", 0), bea = near("Bea", 0.001);
		MainActivity m = guest();
		top(m, card(ann));
		final long t = System.currentTimeMillis();
		click(m, R.id.skipBtn);
		assertEquals(card(bea), titles(m).get(0));
		assertEquals(str(R.string.OnBoardingFilter), dialog());
		assertTrue(Application.getFilterSaved());
		// Ann's friend lists are all empty, so the skip sent nothing to her.
		assertEquals("{\"pending\":[],\"denied\":[],\"granted\":[]}", get("https://service.datingapp.example/pandora/v2/user/" + ann[0] + "/friends"));
		// The kiss is clicked only once more than 600 ms have passed since t.
		Phone.until("the buttons' pause", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() - t > 600;
			}
		});
		click(m, R.id.kissBtn);
		assertFalse(titles(m).contains(card(bea)));
		// Bea's inbox holds a request from the logged-in user.
		assertTrue(inbox(bea).contains("<id>" + Application.getMyId() + "</id>"));
		assertEquals(str(R.string.OnBoardingProfile), dialog());
		assertTrue(Application.getPhotoUploaded());
	}

	/** A kiss on a request card makes a match, a skip on one rejects it. */
	@Test
	public void acceptAndRejectRequests() throws Exception {
		spot();
		String[] me = near("Me", 0), ann = near("Ann", 0), bea = near("Bea", 0), cid = near("Cid", 0);
		// Ann and Bea have sent requests to Me before login, so their cards come first once the
		// deck is rebuilt.
		kiss(ann, me);
		kiss(bea, me);
		Application.saveCredentials(me[1], "pw");
		MainActivity m = (MainActivity) launch();
		// Waits for the normal deck to load, shown by Cid's card, before the tabs are switched.
		has(m, card(cid));
		click(m, R.id.matchingLayout);
		click(m, R.id.homeLayout);
		assertEquals(card(ann), titles(m).get(0));
		assertEquals(card(bea), titles(m).get(1));
		// A kiss on Ann's request card makes a match, and Ann then appears in Me's friend list.
		m.findViewById(R.id.kissBtn).performClick();
		shows(m, str(R.string.matchFound));
		String friends = "https://api.service.example/odp-pandorafriends.jsp;jsessionid=" + me[2] + "?cx-profile-id=" + me[0]
				+ "&cx-profile-buddy-ind=0&page-maxamount=15";
		assertTrue(get(friends).contains("<id>" + ann[0] + "</id>"));
		// A left swipe on Bea's request rejects it, which leaves no message in Me's inbox and
		// keeps Bea out of the friend list.
		swipe(m, false);
		Phone.settle();
		assertFalse(inbox(me).contains("<message"));
		assertFalse(get(friends).contains("<id>" + bea[0] + "</id>"));
	}

	/** The peek shows the profile, opens a chat, blocks and unblocks, and its kiss kisses the top card. */
	@Test
	public void peekBlockUnblockAndKiss() throws Exception {
		spot();
		String[] ann = near("Ann", 0);
		meta(ann, "cx-profile-dating-1-single");
		get("https://api.service.example/odp-editprofile.jsp;jsessionid=" + ann[2] + "?cmd=ODPUpdateProfile&cx-profile-id=" + ann[0] + "&cx-profile-description=Hello");
		MainActivity m = guest();
		top(m, card(ann));
		click(m, R.id.peekBtn);
		assertEquals(str(R.string.OnBoardingPeek), dialog());
		// Yes on the peek hint starts the peek with the top card's id and alias.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		Intent i = nextIntent();
		assertEquals(ann[0], i.getStringExtra("id"));
		assertEquals(ann[1], i.getStringExtra("alias"));
		PeekActivity peek = (PeekActivity) Phone.launch(i);
		Phone.settle();
		assertEquals(ann[1], peek.getSupportActionBar().getTitle().toString());
		// Ann was created with birth year 1990, so the age shown is the current year minus 1990.
		assertEquals("" + (year() - 1990), text(peek, R.id.ageValue));
		assertEquals("FEMALE", text(peek, R.id.genderValue));
		assertEquals(str(R.string.Single), text(peek, R.id.relationValue));
		assertEquals(View.GONE, peek.findViewById(R.id.countryLayout).getVisibility());
		assertEquals("Hello", text(peek, R.id.description));
		// A second peek with an alias containing "|" shows that the alias goes to the chat
		// unchanged as its name, together with the same url.
		Activity other = Phone.launch(new Intent(i).putExtra("alias", "Ann|Bo"));
		click(other, R.id.msgBtn);
		Intent open = nextIntent();
		assertEquals(ann[0], open.getStringExtra("id"));
		assertEquals("Ann|Bo", open.getStringExtra("name"));
		assertEquals(i.getStringExtra("url"), open.getStringExtra("url"));
		// Ann's chat with the logged-in user; its status is KO while she is blocked and OK after
		// the unblock.
		String chat = "https://api.service.example/odp-one2one.jsp;jsessionid=" + ann[2] + "?cx-m-target-id=" + Application.getMyId();
		Menu menu = ((Toolbar) peek.findViewById(R.id.toolbar)).getMenu();
		peek.onOptionsItemSelected(menu.findItem(R.id.menublock));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shows(peek, str(R.string.userBlocked));
		assertFalse(menu.findItem(R.id.menublock).isVisible());
		assertTrue(menu.findItem(R.id.menuunblock).isVisible());
		assertEquals("KO", tag(get(chat), "status"));
		peek.onOptionsItemSelected(menu.findItem(R.id.menuunblock));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shows(peek, str(R.string.userUnBlocked));
		assertTrue(menu.findItem(R.id.menublock).isVisible());
		assertFalse(menu.findItem(R.id.menuunblock).isVisible());
		assertEquals("OK", tag(get(chat), "status"));
		// Kiss on the peek finishes it with Kiss set to true, and that result, passed to the main
		// screen, removes Ann's card and sends the kiss.
		click(peek, R.id.kissBtn);
		assertEquals(Activity.RESULT_OK, shadowOf(peek).getResultCode());
		assertTrue(shadowOf(peek).getResultIntent().getBooleanExtra("Kiss", false));
		shadowOf(m).receiveResult(i, Activity.RESULT_OK, shadowOf(peek).getResultIntent());
		Phone.settle();
		assertFalse(titles(m).contains(card(ann)));
		assertTrue(inbox(ann).contains("<id>" + Application.getMyId() + "</id>"));
	}

	/** The deck's answers arrive after the user left Home; Home shows the cards on return. */
	@Test
	public void leavingHomeWhileLoading() throws Exception {
		spot();
		String[] me = near("Me", 0), ann = near("Ann", 0), bea = near("Bea", 0);
		kiss(ann, me);
		Application.saveCredentials(me[1], "pw");
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Starts the app from its launcher intent, answering a permission request only if one was
		// made.
		Activity boot = Phone.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
		if (shadowOf(boot).getLastRequestedPermission() != null)
			Phone.answerPermissions(boot, true);
		Phone.settle();
		final List<Runnable> late = new ArrayList<Runnable>();
		// From here on, AsyncTask work is collected in late instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				late.add(r);
			}
		});
		MainActivity m = (MainActivity) Phone.next();
		// Leaves Home before any of the collected deck tasks has run.
		click(m, R.id.matchingLayout);
		// Restores the default executor, then runs the collected tasks so that their answers
		// arrive while Home is not shown.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable r : late)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		Phone.settle();
		// Back on Home, both Ann's request card and the nearby card for Bea must appear.
		click(m, R.id.homeLayout);
		has(m, card(ann));
		has(m, card(bea));
	}

	static void spot() {
		// Latitude falls between -50 and 50 and longitude between -170 and 170.
		lat = -50 + Math.random() * 100;
		lon = -170 + Math.random() * 340;
		Phone.prepare(lat, lon);
	}

	static String[] near(String name, double d) throws Exception {
		// A female user born in 1990, moved d degrees north of the spot, with longitude unchanged.
		return otherUser(name, "FEMALE", "1990", lat + d, lon);
	}

	static int year() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	static String card(String[] u) {
		// The expected card title: the name, a comma, and the current year minus 1990.
		return u[1] + ", " + (year() - 1990);
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Sends a request from one user to another with the sender's session id.
	 */
	static void kiss(String[] from, String[] to) throws Exception {
		get("https://odp.datingapp.example/odp-sendpandorarequest.jsp;jsessionid=" + from[2] + "?cx-m-recipientid=" + to[0]
				+ "&cmd=ODPSendPandoraRequest&cx-m-contents=hi");
	}

	/**
	 * The first page of up to 15 entries from the user's request inbox.
	 */
	static String inbox(String[] u) throws Exception {
		return get("https://api.service.example/odp-pandorainbox.jsp;jsessionid=" + u[2] + "?cx-page-ind=0&page-maxamount=15");
	}

	/**
	 * Sets the user's public marital status to the given server value.
	 */
	static void meta(String[] u, String marital) throws Exception {
		get("https://api.service.example/odp-setprofilemetadata.jsp;jsessionid=" + u[2]
				+ "?cmd=ODPUpdateProfileMetadatas&cx_profile_dating_public_marital_status=" + marital);
	}

	static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The card titles, top card first. */
	static List<String> titles(Activity a) {
		// The top card is the last child of layoutview, so the loop walks the children backwards.
		ViewGroup deck = (ViewGroup) a.findViewById(R.id.layoutview);
		List<String> t = new ArrayList<String>();
		for (int i = deck.getChildCount() - 1; i >= 0; i--)
			t.add(((TextView) deck.getChildAt(i).findViewById(R.id.name)).getText().toString());
		return t;
	}

	/**
	 * Polls until the deck has cards and the top one carries this title.
	 */
	static void top(final Activity a, final String title) throws Exception {
		Phone.until("top card " + title, new Callable<Boolean>() {
			public Boolean call() {
				List<String> t = titles(a);
				return !t.isEmpty() && t.get(0).equals(title);
			}
		});
	}

	static void has(final Activity a, final String title) throws Exception {
		Phone.until("card " + title, new Callable<Boolean>() {
			public Boolean call() {
				return titles(a).contains(title);
			}
		});
	}

	/**
	 * Polls until any text in the window's view tree equals the given text.
	 */
	static void shows(final Activity a, final String text) throws Exception {
		Phone.until("text " + text, new Callable<Boolean>() {
			public Boolean call() {
				List<String> t = new ArrayList<String>();
				Phone.texts(a.getWindow().getDecorView(), t);
				return t.contains(text);
			}
		});
	}

	/** Swipes the top card off the deck to the right or the left. */
	static void swipe(Activity a, boolean right) {
		View deck = a.findViewById(R.id.layoutview);
		// The drag starts at the deck's center and ends 1 px from its right or left edge.
		float x = deck.getWidth() / 2f, y = deck.getHeight() / 2f, to = right ? deck.getWidth() - 1 : 1;
		long t = SystemClock.uptimeMillis();
		deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
		deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, y, 0));
	}
}
