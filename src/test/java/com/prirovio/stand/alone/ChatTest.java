/*
 * Tests for the conversation list in the messages tab and for the one-to-one chat. Users come from
 * otherUser as arrays of id, name and session id, and send() posts a message through the server
 * with the sender's session. messages() opens the conversation list, openFirst() taps the first
 * conversation and returns the request it started, and result() hands a finished activity's code
 * and intent back to its caller. Pull-to-load and text collection are shared with FriendsTest.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import stubhost.Phone;

import static com.prirovio.stand.alone.FriendsTest.login;
import static com.prirovio.stand.alone.FriendsTest.pull;
import static com.prirovio.stand.alone.FriendsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations and the chat. */
public class ChatTest extends AppTest {

	/**
	 * Sends text from one user to another with the sender's session id; the text is passed through
	 * enc before it goes into the query.
	 */
	static void send(String[] from, String[] to, String text) throws Exception {
		get("https://api.service.example/odp-sendmessage.jsp;jsessionid=" + from[2] + "?cmd=ODPSendMessage&cx-m-recipientid=" + to[0] + "&cx-m-contents=" + enc(text));
	}

	/**
	 * Opens the messages section, taps the second tab and returns the list from the fragment's
	 * msgFrag.
	 */
	static RecyclerView messages(MainActivity main) {
		click(main, R.id.messageLayout);
		((ViewGroup) ((TabLayout) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
		Phone.settle();
		return (RecyclerView) main.MyFriendsMessageFragment.msgFrag.getView().findViewById(R.id.listview);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the first conversation and returns the activity request it started, with its intent and
	 * request code.
	 */
	static ShadowActivity.IntentForResult openFirst(MainActivity main, RecyclerView list) {
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Settles before reading the finished activity's result, and again after passing it on, so the
	 * caller's handling has run when this returns.
	 */
	static Activity result(Activity caller, ShadowActivity.IntentForResult started, Activity done) {
		Phone.settle();
		shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Phone.settle();
		return caller;
	}

	@Test
	public void conversationCardShowsLastMessageAndUnreadUntilOpened() throws Exception {
		String[] me = otherUser("Me", "FEMALE", "1990", 41.9, 12.5), b = otherUser("Bob", "MALE", "1989", 41.9, 12.5);
		send(b, me, "Hi");
		send(b, me, "Are you there");
		MainActivity main = login(me);
		RecyclerView list = messages(main);
		assertEquals(1, list.getAdapter().getItemCount());
		View card = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(b[1], text(card, R.id.NameMsg));
		assertEquals("Are you there", text(card, R.id.msgtext));
		// The unread badge shows 2, one for each of Bob's two messages.
		assertEquals("2", text(card, R.id.newmsg).trim());
		assertEquals(View.VISIBLE, card.findViewById(R.id.newmsg).getVisibility());
		ShadowActivity.IntentForResult started = openFirst(main, list);
		// The conversation opens for a result with request code 5000.
		assertEquals(5000, started.requestCode);
		assertEquals(b[0], started.intent.getStringExtra("id"));
		assertEquals(b[1], started.intent.getStringExtra("name"));
		Activity chat = Phone.launch(started.intent);
		Phone.settle();
		// Leaving the chat through the home button is what sets the result that is passed back
		// below.
		chat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		result(main, started, chat);
		// After the chat has been seen, the unread badge is hidden.
		assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.newmsg).getVisibility());
	}

	@Test
	public void pullLoadsNextPageOfConversations() throws Exception {
		String[] me = otherUser("Me", "FEMALE", "1990", 41.9, 12.5);
		String[] oldest = otherUser("Ann", "FEMALE", "1991", 41.9, 12.5);
		send(oldest, me, "First");
		// Fifteen newer senders fill the first page of 15, which leaves Ann's older conversation
		// for the next page.
		for (int i = 0; i < 15; i++)
			send(otherUser("Bob", "MALE", "1989", 41.9, 12.5), me, "Hi");
		RecyclerView list = messages(login(me));
		assertEquals(15, list.getAdapter().getItemCount());
		// The pull is done on the list's parent, and it loads the 16th conversation.
		pull((View) list.getParent());
		assertEquals(16, list.getAdapter().getItemCount());
		// Scrolls to the last row so that it is bound before its texts are read.
		list.scrollToPosition(15);
		Phone.settle();
		assertTrue(texts(list).contains(oldest[1]));
	}

	@Test
	public void chatSendsTextsAndPictureShowsReplyAndOlderPages() throws Exception {
		String[] me = otherUser("Me", "FEMALE", "1990", 41.9, 12.5), b = otherUser("Bob", "MALE", "1989", 41.9, 12.5);
		// 21 messages, m1 oldest and m21 newest.
		for (int i = 1; i <= 21; i++)
			send(b, me, "m" + i);
		MainActivity main = login(me);
		ShadowActivity.IntentForResult started = openFirst(main, messages(main));
		One2OneActivity chat = (One2OneActivity) Phone.launch(started.intent);
		Phone.settle();
		assertEquals(b[1], chat.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chatlist);
		// The chat's first page holds the 20 newest messages, m2 to m21.
		assertEquals(20, list.getAdapter().getItemCount());
		assertTrue(texts(list).contains("m21"));
		// The pull loads the one older message, which brings the total to 21, and scrolling to row
		// 0 shows m1.
		pull((View) list.getParent());
		assertEquals(21, list.getAdapter().getItemCount());
		list.scrollToPosition(0);
		Phone.settle();
		assertTrue(texts(list).contains("m1"));

		for (String t : new String[] { "Hello", "Still there?" }) {
			((EditText) chat.findViewById(R.id.chatmsg)).setText(t);
			click(chat, R.id.chatsend);
		}
		// Two sent texts raise the count from 21 to 23.
		assertEquals(23, list.getAdapter().getItemCount());
		assertTrue(texts(list).contains("Still there?"));

		picture("p.jpg");
		// Registers the Media provider under the MediaStore authority so that the picker can list
		// p.jpg.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		click(chat, R.id.chatmedia);
		Phone.answerPermissions(chat, true);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		Activity picker = Phone.launch(pick.intent);
		Phone.settle();
		ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView items = (ListView) root.getChildAt(0);
		items.performItemClick(items.getChildAt(0), 0, 0);
		root.getChildAt(1).performClick();
		// No on the picker's prompt goes on with the chosen picture.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		result(chat, pick, picker);
		// The picked picture opens the comment screen, and its Send result becomes the 24th
		// message.
		ShadowActivity.IntentForResult comment = shadowOf(chat).getNextStartedActivityForResult();
		Activity commenter = Phone.launch(comment.intent);
		((EditText) commenter.findViewById(R.id.msg)).setText("Look");
		commenter.findViewById(R.id.send).performClick();
		result(chat, comment, commenter);
		assertEquals(24, list.getAdapter().getItemCount());
		View last = list.findViewHolderForAdapterPosition(23).itemView;
		assertEquals("Look", text(last, R.id.msgtext));
		assertEquals(View.VISIBLE, last.findViewById(R.id.media).getVisibility());

		// Bob's grouped inbox, with his session, as a check of what the server stored.
		String inbox = get("https://odp.service.example/odp-inboxgrouped.jsp;jsessionid=" + b[2] + "?cx-page-ind=0&page-maxamount=15");
		assertEquals(me[1], tag(inbox, "alias"));
		// Three unread messages: Hello, Still there? and the picture with Look.
		assertEquals("3", tag(inbox, "totalunread"));
		send(b, me, "Nice");
		// refreshNotification makes the open chat fetch Bob's new message Nice.
		chat.refreshNotification();
		Phone.settle();
		assertTrue(texts(list).contains("Nice"));
		chat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Leaving through the home button finishes the chat with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
		assertTrue(chat.isFinishing());
	}
}
