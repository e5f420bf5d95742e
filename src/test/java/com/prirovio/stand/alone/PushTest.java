/*
 * Tests how the app sends and handles pushes under Robolectric. deliver fakes the broadcast that
 * the Parse SDK's push receiver gets, posted reads what the shadow NotificationManager holds, and
 * pushesSent captures outgoing push requests by putting an interceptor into Parse's REST client
 * through reflection. Each test reaches a state (logged out, on the main screen, or paused), sends
 * or receives a push, and then checks notifications, snackbars or the activities that were
 * started.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubhost.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes. */
public class PushTest extends AppTest {

	/**
	 * Chat payload (Type 0) whose ObjId "1" is not tied to any created user, for tests where the
	 * sender need not exist.
	 */
	static final String CHAT = "{\"alert\":\"Hi\",\"Type\":0,\"FromPandora\":true,\"ObjId\":\"1\",\"Name\":\"Bob\"}";

	/** Parse hands a push to the app's receivers as a broadcast. */
	static void deliver(String action, String data) {
		Context app = RuntimeEnvironment.getApplication();
		// setPackage limits the broadcast to this app's own receivers, and the JSON travels under
		// the "com.parse.Data" extra.
		app.sendBroadcast(new Intent("com.parse.push.intent." + action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
		Phone.run(20);
	}

	/**
	 * Reads back every notification the shadow manager holds at the moment of the call, so callers
	 * compare counts or snapshots rather than expecting an empty list.
	 */
	static List<Notification> posted() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The bodies of the push requests Parse sends to its server. */
	static List<String> pushesSent() throws Exception {
		// A copy-on-write list, because the interceptor adds from the SDK's network thread while
		// the test thread polls isEmpty and reads the first entry.
		final List<String> sent = new CopyOnWriteArrayList<String>();
		Method get = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("get");
		Method rest = get.getDeclaringClass().getDeclaredMethod("restClient");
		Field interceptors = Class.forName("com.parse.ParseHttpClient").getDeclaredField("externalInterceptors");
		get.setAccessible(true);
		rest.setAccessible(true);
		interceptors.setAccessible(true);
		// ParsePlugins.get() is static, so it is invoked on null, and restClient() on its result
		// gives the ParseHttpClient. Setting externalInterceptors to a one-element list replaces
		// any earlier list, so each call drops the capture a previous call installed.
		interceptors.set(rest.invoke(get.invoke(null)), Collections.singletonList(new ParseNetworkInterceptor() {
			public ParseHttpResponse intercept(Chain chain) throws IOException {
				ParseHttpRequest r = chain.getRequest();
				// Only requests whose URL ends in /push are captured, and everything else reaches
				// the server unchanged.
				if (!r.getUrl().endsWith("/push"))
					return chain.proceed(r);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				r.getBody().writeTo(body);
				sent.add(body.toString("UTF-8"));
				// The push is answered locally with status 200 and the two-byte body "{}", so it
				// never reaches the server and the SDK still sees success.
				return new ParseHttpResponse.Builder().setStatusCode(200).setContent(new ByteArrayInputStream("{}".getBytes())).setTotalSize(2).build();
			}
		}));
		return sent;
	}

	@Test
	public void kissPushNotifiesRecipient() throws Exception {
		final List<String> sent = pushesSent();
		// A fresh latitude per run: nanoTime % 100000 lies in 0..99999 and is divided by 1000, so
		// a value ending in 12345 gives 20 + 12.345 = 32.345.
		double lat = 20 + System.nanoTime() % 100000 / 1000.0, lon = 100.5;
		Phone.prepare(lat, lon);
		String[] other = otherUser("Kim", "FEMALE", "1990", lat, lon);
		MainActivity main = guest();
		click(main, R.id.kissBtn);
		Phone.until("the kiss push", new Callable<Boolean>() {
			public Boolean call() {
				return !sent.isEmpty();
			}
		});
		JSONObject push = new JSONObject(sent.get(0));
		// The push must target the other user's channel, where other[0] is that user's id.
		assertEquals("Channel_User_" + other[0], push.getJSONArray("channels").getString(0));
		JSONObject data = push.getJSONObject("data");
		assertEquals(5, data.getInt("Type"));
		assertEquals(Application.getMyId(), data.getString("ObjId"));
		// Feeding the captured data back as a received push checks the receiving side with exactly
		// what the sending side produced.
		deliver("RECEIVE", data.toString());
		assertEquals(1, posted().size());
		assertEquals(main.getString(R.string.sentKiss), posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void matchPushInForegroundShowsMatch() throws Exception {
		MainActivity main = guest();
		// Taken before the push, because notifications from earlier steps may still be held.
		int before = posted().size();
		List<String> shown = snackbars(main);
		deliver("RECEIVE", "{\"alert\":\"m\",\"Type\":6,\"FromPandora\":true,\"ObjId\":\"1\",\"Name\":\"Bob\"}");
		Phone.settle();
		assertTrue(shown.contains(main.getString(R.string.matchFound)));
		assertNull(Application.MyPandoraFriends);
		// In the foreground a match push shows only the snackbar, so the notification count must
		// not change.
		assertEquals(before, posted().size());
	}

	@Test
	public void pushBeforeLoginNotifiesAndDismissResetsCount() {
		deliver("RECEIVE", CHAT);
		deliver("RECEIVE", CHAT);
		List<Notification> n = new ArrayList<Notification>(posted());
		assertEquals(2, n.size());
		assertEquals("Hi", n.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Each new push changes the notification number by one, whichever order the shadow returns
		// them in.
		assertEquals(1, Math.abs(n.get(0).number - n.get(1).number));
		// A DELETE intent stands for the user dismissing the notification, which must reset the
		// running count.
		deliver("DELETE", CHAT);
		deliver("RECEIVE", CHAT);
		List<Notification> last = new ArrayList<Notification>(posted());
		// Removing the earlier snapshot leaves only the notification posted after the dismiss, and
		// its number must start again at 1.
		last.removeAll(n);
		assertEquals(1, last.get(0).number);
	}

	@Test
	public void openedChatPushWhilePausedOpensChat() throws Exception {
		String[] other = otherUser("Bob", "MALE", "1988", 41.9, 12.5);
		MainActivity main = guest();
		deliver("RECEIVE", CHAT);
		// Pausing the main screen puts the app out of the foreground before the notification is
		// opened.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		deliver("OPEN", "{\"alert\":\"Hi\",\"Type\":0,\"FromPandora\":true,\"ObjId\":\"" + other[0] + "\",\"Name\":\"" + other[1] + "\"}");
		assertEquals(0, posted().size());
		// Opening starts BootActivity first, which then forwards to the chat with the sender's id
		// and name as extras.
		Activity boot = Phone.next();
		assertTrue(boot instanceof BootActivity);
		Activity chat = Phone.follow(boot);
		assertTrue(chat instanceof One2OneActivity);
		assertEquals(other[0], chat.getIntent().getStringExtra("id"));
		assertEquals(other[1], chat.getIntent().getStringExtra("name"));
	}
}
