/*
 * Robolectric tests of the friends list and of a friend's full profile, checked both on screen and
 * on the server. Static helpers build server state over HTTP (friendOf, serverFriends), drive the
 * app (login, friends, pull, peek, choose) and read what it shows (texts, snack, snackShows), so
 * each test creates its users first, then launches, then checks. The String[] users use index 0 as
 * profile id, 1 as alias and login name, and 2 as session id. unreachable replaces the
 * process-wide CookieHandler, so each test that calls it resets the default to null in a finally
 * block, or every later request would fail as well.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubhost.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends and a friend's full profile. */
public class FriendsTest extends AppTest {

	static String[] friendOf(String[] me) throws Exception {
		// The new user first sends a request from its own session to me[0], then my session adds
		// f[0] as a buddy; both calls are needed before the friend shows in my list.
		String[] f = otherUser("Fred", "MALE", "1991", 41.9, 12.5);
		get("https://api.service.example/odp-sendpandorarequest.jsp;jsessionid=" + f[2] + "?cx-m-recipientid=" + me[0]);
		get("https://api.service.example/odp-addprofilefriend.jsp;jsessionid=" + me[2] + "?cx-buddy-id=" + f[0] + "&cmd=ODPAddPandoraBuddy");
		return f;
	}

	static MainActivity login(String[] me) {
		// Saved credentials make launch skip the intro, so the result can be cast to MainActivity;
		// the password is always "pw".
		Application.saveCredentials(me[1], "pw");
		return (MainActivity) launch();
	}

	static RecyclerView friends(MainActivity main) {
		// The FriendsFragment sits in the child fragment manager of MyFriendsMessageFragment, not
		// in the activity's, so only that manager is searched.
		click(main, R.id.messageLayout);
		for (Fragment f : main.MyFriendsMessageFragment.getChildFragmentManager().getFragments())
			if (f instanceof FriendsFragment)
				return (RecyclerView) f.getView().findViewById(R.id.listview);
		// Null when no FriendsFragment exists; callers dereference the result directly.
		return null;
	}

	/** From now on the server cannot be reached, until CookieHandler.setDefault(null). */
	static void unreachable() {
		// HttpURLConnection asks the default CookieHandler for cookies before each request, so
		// throwing from get makes every connection in the process fail with a timeout until the
		// default is reset.
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
				throw new SocketTimeoutException("server unreachable");
			}

			// put stays empty because get already throws before any response arrives.
			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Phone.texts fills out in place; a fresh list per call keeps earlier results out.
		Phone.texts(v, out);
		return out;
	}

	static void pull(View swipe) throws Exception {
		// The private mListener is read by reflection and called directly with the layout's
		// current direction, standing in for a drag gesture; swipe must be a SwipyRefreshLayout or
		// the cast fails.
		Field f = com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout s = (com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout) swipe;
		((com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout.OnRefreshListener) f.get(s)).onRefresh(s.getDirection());
		// Settling lets the load started by the refresh finish before the caller checks the list.
		Phone.settle();
	}

	static String snack(Activity a) {
		// Searching the decor view finds the snackbar wherever it is attached in the window; null
		// means none is showing.
		TextView t = (TextView) a.getWindow().getDecorView().findViewById(R.id.snackbar_text);
		return t == null ? null : t.getText().toString();
	}

	static void snackShows(final Activity a, int res) throws Exception {
		final String s = a.getString(res);
		// Polls until the snackbar text equals the resource string; a snackbar with other text, or
		// none, keeps it waiting.
		Phone.until(s, new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(snack(a));
			}
		});
	}

	static String serverFriends(String[] me) throws Exception {
		// Asks for the first 15 friends, the same count the app shows per page, and returns the
		// raw response so callers can search it for aliases.
		return get("https://api.service.example/odp-pandorafriends.jsp;jsessionid=" + me[2] + "?cx-profile-id=" + me[0] + "&cx-profile-buddy-ind=0&page-maxamount=15");
	}

	static FullPeekActivity peek(MainActivity main, String id) {
		// Tapping row 0 must start FullPeekActivity for a result with code 1000 and the friend's
		// id; the intent is then launched by hand because Robolectric only records started
		// activities.
		friends(main).findViewHolderForAdapterPosition(0).itemView.performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1000, started.requestCode);
		assertEquals(id, started.intent.getStringExtra("id"));
		Activity peek = Phone.launch(started.intent);
		Phone.settle();
		// The cast holds only if the recorded intent targets FullPeekActivity.
		return (FullPeekActivity) peek;
	}

	static void choose(Activity a, int item) {
		// The item goes straight to onOptionsItemSelected and the dialog it opens is confirmed; an
		// item that opens no dialog would leave getLatestAlertDialog with an older dialog or null.
		a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(item));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Messages opens on the friends tab and a pull loads the next page, also after the page is drawn again, after a pull that failed and after a delete. */
	@Test
	public void messagesShowsFriendsTabAndPullLoadsNextPage() throws Exception {
		// One friend before and one after fifteen others makes 17, more than the 15 a page holds:
		// the newest, last, must be on the first page and the oldest, first, only after more
		// loading.
		String[] me = otherUser("Me", "FEMALE", "1990", 41.9, 12.5);
		String first = friendOf(me)[1];
		for (int i = 0; i < 15; i++)
			friendOf(me);
		String last = friendOf(me)[1];
		MainActivity main = login(me);
		// Opening Messages, leaving for the box tab and coming back redraws the friends page,
		// which must still show both tabs and the list.
		friends(main);
		click(main, R.id.boxLayout);
		RecyclerView list = friends(main);
		int pages = 0;
		// The friends page lives only in the nested fragment manager, so the activity's own
		// manager must hold none.
		for (Fragment f : main.getFragmentManager().getFragments())
			pages += f instanceof FriendsFragment ? 1 : 0;
		assertEquals(0, pages);
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals(2, tabs.getTabCount());
		assertEquals(main.getString(R.string.Friends), tabs.getTabAt(0).getText());
		assertEquals(main.getString(R.string.Messages), tabs.getTabAt(1).getText());
		assertEquals(15, list.getAdapter().getItemCount());
		assertTrue(texts(list).contains(last));
		// A pull with the server unreachable must fail without breaking later pulls; the finally
		// restores the network even if pull throws.
		unreachable();
		try {
			pull((View) list.getParent());
		} finally {
			CookieHandler.setDefault(null);
		}
		// Long-clicking row 0 selects it; the delete button and the confirmation then remove it,
		// leaving 14 of 15 rows.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		click(main, R.id.fabDeleteMsgFriends);
		ProfileTest.yes();
		snackShows(main, R.string.friendsDeletedCorrectly);
		assertEquals(14, list.getAdapter().getItemCount());
		// After the delete, a pull fills the list back to 15, and scrolling to the end reaches the
		// oldest friend.
		pull((View) list.getParent());
		assertEquals(15, list.getAdapter().getItemCount());
		list.scrollToPosition(14);
		Phone.settle();
		assertTrue(texts(list).contains(first));
	}

	@Test
	public void deletingTickedFriendsRemovesThemHereAndOnServer() throws Exception {
		String[] me = otherUser("Me", "FEMALE", "1990", 41.9, 12.5);
		// keep must survive deleting rows 0 and 1, so the two friends added after it are the ones
		// listed first.
		String keep = friendOf(me)[1], a = friendOf(me)[1], b = friendOf(me)[1];
		MainActivity main = login(me);
		RecyclerView list = friends(main);
		// The long click starts selection with row 0 ticked; after settling, a plain click on row
		// 1 ticks it too.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		Phone.settle();
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		click(main, R.id.fabDeleteMsgFriends);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's **VAL** placeholder must read 2, the number of ticked rows.
		assertEquals(main.getString(R.string.deleteThisFriends).replace("**VAL**", "2"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		snackShows(main, R.string.friendsDeletedCorrectly);
		Phone.settle();
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(texts(list).contains(keep));
		// Checking the server proves the delete was sent, not only applied to the adapter.
		String server = serverFriends(me);
		assertTrue(server.contains(keep));
		assertFalse(server.contains(a));
		assertFalse(server.contains(b));
	}

	@Test
	public void tappingFriendLoadsFullProfile() throws Exception {
		String[] me = otherUser("Me", "FEMALE", "1990", 41.9, 12.5);
		String[] f = friendOf(me);
		upload("https://api.service.example/odp-uploadprofilepreview.jsp;jsessionid=" + f[2], "ODPManagePandoraPreview");
		get("https://api.service.example/odp-editprofile.jsp;jsessionid=" + f[2] + "?cmd=ODPUpdateProfile&cx-profile-id=" + f[0] + "&cx-profile-description=Hello");
		FullPeekActivity peek = peek(login(me), f[0]);
		assertEquals(f[1], peek.getSupportActionBar().getTitle());
		// Two pager pages, a visible indicator and a hidden loading view, against the empty pager
		// and hidden indicator of the guest test below.
		assertEquals(2, ((ViewPager) peek.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertEquals("Hello", text(peek, R.id.description));
		assertEquals("MALE", text(peek, R.id.genderValue));
		assertEquals(View.VISIBLE, peek.findViewById(R.id.indicator).getVisibility());
		assertEquals(View.GONE, peek.findViewById(R.id.loadingview).getVisibility());
	}

	@Test
	public void blockAndUnblockFromMenuSwapItemsOnlyWhenAnswered() throws Exception {
		String[] me = otherUser("Me", "FEMALE", "1990", 41.9, 12.5);
		String[] f = friendOf(me);
		FullPeekActivity peek = peek(login(me), f[0]);
		Menu menu = ((Toolbar) peek.findViewById(R.id.toolbar)).getMenu();
		// While unreachable, confirming Block must leave the menu as it was and the friend still
		// listed on the server.
		unreachable();
		try {
			choose(peek, R.id.menublock);
			Phone.settle();
		} finally {
			CookieHandler.setDefault(null);
		}
		assertTrue(menu.findItem(R.id.menublock).isVisible());
		assertFalse(menu.findItem(R.id.menuunblock).isVisible());
		assertTrue(serverFriends(me).contains(f[1]));
		// With the server back, Block hides itself and shows Unblock and the friend drops out of
		// the server list; Unblock then reverses both.
		choose(peek, R.id.menublock);
		snackShows(peek, R.string.userBlocked);
		assertFalse(menu.findItem(R.id.menublock).isVisible());
		assertTrue(menu.findItem(R.id.menuunblock).isVisible());
		assertFalse(serverFriends(me).contains(f[1]));
		choose(peek, R.id.menuunblock);
		snackShows(peek, R.string.userUnBlocked);
		assertTrue(menu.findItem(R.id.menublock).isVisible());
		assertFalse(menu.findItem(R.id.menuunblock).isVisible());
		assertTrue(serverFriends(me).contains(f[1]));
	}

	@Test
	public void profileWithoutBoxItemsKeepsIndicatorHidden() {
		guest();
		// A guest's own profile, opened by id, has no box items, so the pager is empty.
		Activity peek = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), FullPeekActivity.class).putExtra("id", Application.getMyId()));
		Phone.settle();
		assertEquals(0, ((ViewPager) peek.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertEquals(View.GONE, peek.findViewById(R.id.indicator).getVisibility());
	}
}
