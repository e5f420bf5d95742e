/*
 * Checks the rules the app's jobs rest on, without driving whole screens. XML and JSON answers are
 * parsed into XmlObject trees and read through path lookups. Saved answers are stored and rebuilt,
 * profile choices are translated to server ids and back, and preferences are kept and cleared.
 * AsyncCallback calls and uploads report to a Listener activity, and push payloads are filtered by
 * the user's switches. Listener records each callback as a {type, payload} pair, so tests check
 * both the order of deliveries and their content.
 */
package com.prirovio.stand.alone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import stubhost.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: parsing, saved answers, translations, preferences, calls, uploads, pushes. */
public class RulesTest extends AppTest {

	/** A listener activity that records what the calls deliver to it. */
	public static class Listener extends AzaParseReceiverAct {
		/**
		 * Each entry is {request type, payload}, added in the order the callbacks arrive, so tests
		 * index it by call order.
		 */
		final Vector<Object[]> got = new Vector<>();
		/**
		 * Volatile, so a flag set by a callback on another thread is seen by the test thread.
		 */
		volatile boolean disconnected;

		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			LinearLayout l = new LinearLayout(this);
			// The layout takes the uploaderLayout id, so the upload test can find it, add an
			// uploader row, and later see that row removed.
			l.setId(R.id.uploaderLayout);
			setContentView(l);
		}

		@Override
		void onDisconnected() {
			disconnected = true;
		}

		@Override
		void onDataReceived(XmlObject data, int type, String call, boolean force, int id) {
			got.add(new Object[] { type, data });
		}

		@Override
		void onDataReceived(Vector<Boolean> state, int type, String call, Vector<String> files, Vector<String> params, Uploader up, int id) {
			// Upload results are recorded as the per-file success vector rather than an XmlObject.
			got.add(new Object[] { type, state });
		}
	}

	static InputStream in(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	static XmlObject xml(String s) throws Exception {
		return new ParseXml().parseXML(in(s));
	}

	static Vector<String> vec(String... s) {
		return new Vector<>(Arrays.asList(s));
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Path lookups, direct vs tree children, attributes, and a broken answer. */
	@Test
	public void xmlPathsChildrenAttributesAndBrokenAnswers() throws Exception {
		// Two friends each have a nested lastmessage, and the previews sit under profile rather
		// than directly under inbox, so direct and tree lookups give different results.
		XmlObject x = xml("<inbox><status>OK</status>"
				+ "<friend><id>8</id><alias>Ann</alias><lastmessage isread=\"true\"><content>hi</content></lastmessage></friend>"
				+ "<friend><id>7</id><alias>Bob</alias><lastmessage isread=\"false\"><content>yo</content></lastmessage></friend>"
				+ "<profile><preview><url>u1</url></preview><preview><url>u2</url></preview></profile></inbox>");
		assertTrue(Application.check(x));
		Vector<XmlObject> friends = x.getDataClass("friend");
		assertEquals(2, friends.size());
		assertEquals("Ann", friends.get(0).getDataString("alias"));
		assertEquals("Bob", friends.get(1).getDataString("alias"));
		// A path follows the first match at each step: the first friend's lastmessage content is
		// "hi", never Bob's "yo".
		assertEquals("hi", x.getDataString("friend|lastmessage|content"));
		assertEquals("true", friends.get(0).getDataClass("lastmessage").get(0).getAttrib("isread"));
		assertEquals("false", friends.get(1).getDataClass("lastmessage").get(0).getAttrib("isread"));
		assertNull(x.getDataString("friend|nothing"));
		assertFalse(x.hasDataString("nothing"));
		// getDataClass sees direct children only, so the nested previews are not found here.
		assertTrue(x.getDataClass("preview").isEmpty());
		// The tree search finds the nested previews at any depth and keeps them in document order,
		// so u1 comes before u2.
		Vector<XmlObject> previews = x.getDataClassSearchTree("preview");
		assertEquals(2, previews.size());
		assertEquals("u1", previews.get(0).getDataString("url"));
		assertEquals("u2", previews.get(1).getDataString("url"));
		assertEquals("u1", x.getDataString("profile|preview|url"));

		// The undeclared &nbsp; entity breaks the answer partway, yet the parts read before it
		// remain readable.
		XmlObject cut = xml("<result><status>OK</status><a><b>x</b>&nbsp;</a></result>");
		assertEquals("OK", cut.getDataString("status"));
		assertEquals("x", cut.getDataString("a|b"));
		// Text that is not XML, and a null stream, both give null, and check refuses null as well
		// as a status other than OK.
		assertNull(xml("no answer at all"));
		assertNull(new ParseXml().parseXML(null));
		assertFalse(Application.check(null));
		assertFalse(Application.check(xml("<result><status>KO</status></result>")));
	}

	/** The saved log-in and profile answers read back after a restart. */
	@Test
	public void savedAnswersRoundTrip() throws Exception {
		String[] u = otherUser("Eve", "FEMALE", "1991", 41.9, 12.5);
		// Session part of the URL, so the two requests below run as the created user and set a
		// description and two metadata values.
		String s = ";jsessionid=" + u[2] + "?";
		get("https://api.service.example/odp-editprofile.jsp" + s + "cmd=ODPUpdateProfile&cx-profile-id=" + u[0]
				+ "&cx-profile-description=" + enc("Hi & bye, è"));
		get("https://api.service.example/odp-setprofilemetadata.jsp" + s + "cmd=ODPUpdateProfileMetadatas&cx-profile-id=" + u[0]
				+ "&cx_profile_ethnicity=cx-profile-dating-3-latin&cx_profile_orientation=cx-profile-dating-1-strt");
		XmlObject login = xml(get("https://api.service.example/odp-login.jsp?alias=" + enc(u[1]) + "&password=pw&cmd=ODPLogin"));
		String sid = login.getDataString("sessionid");
		XmlObject profile = xml(get("https://backend.example/odp-profile.jsp;jsessionid=" + sid + "?cx-profile-id=" + u[0]));
		// The login answer and the profile answer are saved separately, and the getters below read
		// the user's id, session, name and description back from them.
		Application.saveLoginArrayList(login.toStringArray());
		ArrayList<String> saved = profile.toStringArray();
		Application.saveArrayList(saved);

		assertEquals(u[0], Application.getMyId());
		assertEquals(sid, Application.getJSessionId());
		assertEquals(u[1], Application.getMyName());
		// The ampersand, comma and è survive URL encoding, the server and saving.
		assertEquals("Hi & bye, è", Application.getMyDesc());
		ArrayList<String> loaded = Application.loadArrayList();
		assertEquals(saved, loaded);
		XmlObject back = XmlObject.toXmlObject(loaded);
		ArrayList<String> again = back.toStringArray();
		// The rebuilt tree must give the same list from index 1 on, so the first entry need not
		// survive the round trip.
		assertEquals(saved.subList(1, saved.size()), again.subList(1, again.size()));
		Vector<XmlObject> meta = back.getDataClassSearchTree("metadata");
		assertEquals(2, meta.size());
		// Orientation comes first in the rebuilt metadata, although the ethnicity parameter was
		// sent first.
		assertEquals("cx_profile_orientation", meta.get(0).getAttrib("id"));
		assertEquals("cx-profile-dating-3-latin", meta.get(1).getDataString("value"));
		assertEquals(profile.getDataString("preview|url"), back.getDataString("preview|url"));
	}

	/** The search answer and the friend ids it leaves out. */
	@Test
	public void searchAndFriendsJson() throws Exception {
		// Each entry of hits.hits becomes a profile built from its _source. Numbers come back as
		// strings ("id":21 gives "21"), the two count fields are renamed, a null friends count
		// reads "0", and a missing gender reads null.
		XmlObject users = new ParseXml().parseJson(in("{\"took\":3,\"hits\":{\"total\":2,\"max_score\":null,\"hits\":["
				+ "{\"_id\":\"17\",\"_score\":1.0,\"_source\":{\"id\":\"17\",\"alias\":\"Bob\",\"age\":\"29\",\"gender\":\"MALE\","
				+ "\"location\":{\"lat\":1,\"lon\":2},\"noPandoraFriends\":4,\"noPandoraPreviews\":2,\"previewurl\":\"https://service.example/media/17.jpg\"}},"
				+ "{\"_id\":\"21\",\"_source\":{\"id\":21,\"alias\":\"Carl\",\"age\":31,\"noPandoraFriends\":null,\"noPandoraPreviews\":1,"
				+ "\"previewurl\":\"u21\"}}]}}"));
		Vector<XmlObject> p = users.getDataClass("profile");
		assertEquals(2, p.size());
		String[] fields = { "id", "alias", "age", "gender", "totalamountpandora", "pandorapreviewamount", "previewurl" };
		String[][] want = { { "17", "Bob", "29", "MALE", "4", "2", "https://service.example/media/17.jpg" },
				{ "21", "Carl", "31", null, "0", "1", "u21" } };
		for (int i = 0; i < 2; i++)
			for (int f = 0; f < fields.length; f++)
				assertEquals(fields[f], want[i][f], p.get(i).getDataString(fields[f]));
		// An empty hit list gives a tree with no profiles, while JSON without a top-level hits
		// object gives null.
		assertTrue(new ParseXml().parseJson(in("{\"hits\":{\"total\":0,\"hits\":[]}}")).getDataClass("profile").isEmpty());
		assertNull(new ParseXml().parseJson(in("{\"error\":{\"hits\":[1]}}")));
		assertNull(new ParseXml().parseJson(null));

		// Ids are collected from the top-level pending, denied and granted arrays in that order,
		// with the one inside meta ignored, and numeric and string ids both come out as strings:
		// 21, 33, 17, 5.
		assertEquals(vec("21", "33", "17", "5"), new ParseXml().parseJsonFriends(in("{\"pending\":[{\"id\":21}],\"meta\":{\"granted\":[1]},"
				+ "\"denied\":[{\"at\":5,\"id\":\"33\"}],\"granted\":[{\"id\":17},{\"id\":5}]}")));
		// Text that is not JSON gives an empty vector, but a null stream gives null.
		assertTrue(new ParseXml().parseJsonFriends(in("not json")).isEmpty());
		assertNull(new ParseXml().parseJsonFriends(null));
	}

	/** Profile choices to server ids and back, the none ids, and text encoding. */
	@Test
	public void translationsAndEncoding() {
		// Each row is a display string, its server id, and the choice type that selects which none
		// id NoAnswer maps to, as the loop below checks.
		Object[][] table = {
				{ R.string.Single, "cx-profile-dating-1-single", 0 }, { R.string.Married, "cx-profile-dating-2-married", 0 },
				{ R.string.Divorced, "cx-profile-dating-3-divorced", 0 }, { R.string.Widowed, "cx-profile-dating-4-widowed", 0 },
				{ R.string.Partnered, "cx-profile-dating-5-partnered", 0 }, { R.string.Straight, "cx-profile-dating-1-strt", 3 },
				{ R.string.Bisex, "cx-profile-dating-2-bi", 3 }, { R.string.Gay, "cx-profile-dating-3-gay", 3 },
				{ R.string.Lesbian, "cx-profile-dating-4-les", 3 }, { R.string.Crossdresser, "cx-profile-dating-1-cross", 2 },
				{ R.string.Transgender, "cx-profile-dating-2-transgender", 2 }, { R.string.Transexual, "cx-profile-dating-3-transexual", 2 },
				{ R.string.Asian, "cx-profile-dating-1-asian", 1 }, { R.string.Black, "cx-profile-dating-2-black", 1 },
				{ R.string.Latin, "cx-profile-dating-3-latin", 1 }, { R.string.MiddleEastern, "cx-profile-dating-4-middleeastern", 1 },
				{ R.string.Mixed, "cx-profile-dating-5-mixed", 1 }, { R.string.NativeAmerican, "cx-profile-dating-6-nativeamerican", 1 },
				{ R.string.SouthAsian, "cx-profile-dating-7-southasian", 1 }, { R.string.White, "cx-profile-dating-8-white", 1 },
				{ R.string.Brazilian, "cx-profile-dating-9-brasil", 1 }, { R.string.Other, "cx-profile-dating-10-other", 1 },
				{ R.string.Male, "MALE", 0 }, { R.string.Female, "FEMALE", 0 }, { R.string.Both, "BOTH", 0 } };
		for (Object[] row : table) {
			assertEquals(row[1], Application.translateBack(str((Integer) row[0]), (Integer) row[2]));
			assertEquals(str((Integer) row[0]), Application.translateId((String) row[1]));
			// A real id passes through excludeNone unchanged, while the none ids below become
			// empty.
			assertEquals(row[1], Application.excludeNone((String) row[1]));
		}
		String[] none = { "cx-profile-dating-0-noanswer", "cx-profile-dating-0-ethnicitynone", "cx-profile-dating-0-genidnone",
				"cx-profile-dating-0-none" };
		for (int type = 0; type < 4; type++) {
			// The same display string NoAnswer maps to a different none id for each type 0 to 3,
			// and all four map back to it.
			assertEquals(none[type], Application.translateBack(str(R.string.NoAnswer), type));
			assertEquals(str(R.string.NoAnswer), Application.translateId(none[type]));
			assertEquals("", Application.excludeNone(none[type]));
		}
		// translateId also accepts these two words as gender ids.
		assertEquals(str(R.string.Male), Application.translateId("Masculino"));
		assertEquals(str(R.string.Female), Application.translateId("Mulher"));
		Application.setFavoriteGender(str(R.string.Female));
		assertEquals("FEMALE", Application.getFavoriteGender());
		// Spaces become +, and &, =, # and + are percent-encoded, while é is encoded as its two
		// UTF-8 bytes C3 A9.
		assertEquals("Ann+Lee%26x%3D1%23%C3%A9%2B", Application.prepareText("Ann Lee&x=1#é+"));
	}

	/** Credentials, guest flags and location kept and cleared. */
	@Test
	public void credentialsGuestAndLocationPreferences() {
		assertFalse(Application.hasCredentials());
		// With no saved location, getLocation falls back to the DefaultLat and DefaultLon
		// resources.
		double[] home = { Double.parseDouble(str(R.string.DefaultLat)), Double.parseDouble(str(R.string.DefaultLon)) };
		assertArrayEquals(home, Application.getLocation(), 0);
		Application.saveCredentials("Ann Lee", "p&w");
		Application.savePass("new");
		Application.saveGuest(true);
		Application.saveGuestEmail(true);
		Application.setLocation(43.77925, 11.24626);
		// Session and name are set directly on the fields, so the checks below show that
		// clearCredentials resets them too.
		Application.JSessionId = "S1";
		Application.MyName = "Ann Lee";
		assertTrue(Application.hasCredentials());
		// savePass replaces the password that saveCredentials stored.
		assertArrayEquals(new String[] { "Ann Lee", "new" }, Application.getCredentials());
		assertTrue(Application.isGuest() && Application.isGuestEmail());
		assertArrayEquals(new double[] { 43.77925, 11.24626 }, Application.getLocation(), 0);

		Application.clearCredentials();
		assertFalse(Application.hasCredentials());
		assertFalse(Application.isGuest() || Application.isGuestEmail());
		assertArrayEquals(home, Application.getLocation(), 0);
		assertNull(Application.getJSessionId());
		assertNull(Application.getMyName());
	}

	/** Several deletes in one call, its summed-up status, and a call that cannot connect. */
	@Test
	public void multipleCallStatusAndTransportFailure() throws Exception {
		String[] u = otherUser("Del", "MALE", "1990", 41.9, 12.5);
		// The preview list of the created user, which holds two items after the upload below.
		String box = "https://api.service.example/odp-pandorapreviews.jsp;jsessionid=" + u[2] + "?cx-profile-id=" + u[0] + "&upi=0&page-maxamount=100";
		upload("https://api.service.example/odp-uploadprofilepreview.jsp;jsessionid=" + u[2], "ODPManagePandoraPreview");
		Vector<XmlObject> items = xml(get(box)).getDataClass("preview");
		assertEquals(2, items.size());
		Listener l = Robolectric.buildActivity(Listener.class).setup().get();
		AsyncCallback cb = new AsyncCallback(l);
		String url = "https://service.example/odp-deleteprofilepreview.jsp;jsessionid=" + u[2] + "?cmd=ODPManagePandoraPreview&action=DELETE";

		// Each vector entry is appended to the URL as one delete. This batch fails as a whole
		// because the pid=null delete fails, even though its second delete works.
		cb.makeCallMultiple(url, false, 9, vec("&pid=null", "&pid=" + items.get(0).getDataString("id")));
		Phone.settle();
		cb.makeCallMultiple(url, false, 15, vec("&pid=" + items.get(1).getDataString("id")));
		Phone.settle();
		// An empty batch still calls back once, with status OK.
		cb.makeCallMultiple(url, false, 9, new Vector<String>());
		Phone.settle();
		assertEquals(3, l.got.size());
		String[] status = { "failed", "OK", "OK" };
		int[] type = { 9, 15, 9 };
		for (int i = 0; i < 3; i++) {
			assertEquals(type[i], l.got.get(i)[0]);
			assertEquals(status[i], ((XmlObject) l.got.get(i)[1]).getDataString("status"));
		}
		// Both real previews are gone, so the working delete in the failed batch did run.
		assertTrue(xml(get(box)).getDataClass("preview").isEmpty());

		assertFalse(l.disconnected);
		// A host the stub cannot reach delivers a null payload for type 11 and also calls
		// onDisconnected.
		cb.makeCall("https://unmapped.example/odp-profile.jsp;jsessionid=" + u[2] + "?cx-profile-id=" + u[0], false, 11);
		Phone.settle();
		assertEquals(4, l.got.size());
		assertEquals(11, l.got.get(3)[0]);
		assertNull(l.got.get(3)[1]);
		assertTrue(l.disconnected);
	}

	/** Upload progress over several files, each file's check, and the row removed at the end. */
	@Test
	public void uploaderProgressCheckAndRow() throws Exception {
		String[] u = otherUser("Up", "FEMALE", "1992", 41.9, 12.5);
		Listener l = Robolectric.buildActivity(Listener.class).setup().get();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File clip = new File(dir, "clip.mp4"), pic = new File(dir, "pic.jpg");
		FileOutputStream out = new FileOutputStream(clip);
		// The clip is 6000 zero bytes, and the picture is 2000 bytes that start with the JPEG
		// start marker FF D8 followed by the end marker FF D9.
		out.write(new byte[6000]);
		out.close();
		out = new FileOutputStream(pic);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		out.write(new byte[1996]);
		out.close();
		View row = LayoutInflater.from(l).inflate(R.layout.uploaderbar, null, false);
		LinearLayout layout = (LinearLayout) l.findViewById(R.id.uploaderLayout);
		layout.addView(row);
		Uploader up = new Uploader(row, l, Uploader.TYPE_PHOTO, true);
		// maxSize is the combined size, 6000 + 2000 = 8000 bytes, so progress is measured over
		// both files and ends at 100.
		up.maxSize = clip.length() + pic.length();
		// Files are passed as "path|kind", and parameters as alternating names and values.
		new AsyncCallback(l).multipleCallPost("https://api.service.example/odp-uploadprofilepreview.jsp;jsessionid=" + u[2], 21,
				vec(clip.getPath() + "|video", pic.getPath() + "|image"), vec("cmd", "ODPManageUserPreview", "action", "ADD"), up, false);
		Phone.settle();
		assertEquals(1, l.got.size());
		assertEquals(21, l.got.get(0)[0]);
		// One boolean per file in upload order: the clip reports false and the picture true.
		assertEquals(Arrays.asList(false, true), l.got.get(0)[1]);
		assertEquals("100 %", ((TextView) row.findViewById(R.id.percentage)).getText().toString());
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
		// The row is removed from the layout once the upload ends.
		assertEquals(0, layout.getChildCount());
		assertTrue(up.check(xml("<result><status>OK</status></result>")));
		assertFalse(up.check(xml("<result><status>KO</status></result>")) || up.check(null));
	}

	/** Which pushes become a notification, by payload and by the user's switches. */
	@Test
	public void pushFilters() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No user is logged in here, and a kiss payload carrying the flag still becomes a
		// notification titled with the app name.
		assertTrue(push("{\"alert\":\"Ann sent you a kiss\",\"Type\":5,\"FromPandora\":true}"));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(str(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ann sent you a kiss", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Payloads without the flag, with only an alert, or that are not JSON, post nothing.
		assertFalse(push("{\"alert\":\"x\",\"Type\":5,\"ObjId\":\"7\"}"));
		assertFalse(push("{\"alert\":\"x\"}"));
		assertFalse(push("not json"));

		// With a name set, each type notifies until its own switch is turned off. The switches
		// stay off for the rest of the test, so each later check uses a type whose switch is still
		// on.
		Application.MyName = "Ann";
		assertTrue(push("{\"alert\":\"x\",\"Type\":5,\"FromPandora\":true}"));
		Application.saveKissNot(false);
		assertFalse(push("{\"alert\":\"x\",\"Type\":5,\"FromPandora\":true}"));
		assertTrue(push("{\"alert\":\"x\",\"Type\":0,\"ObjId\":\"7\",\"FromPandora\":true}"));
		Application.saveNotMsg(false);
		assertFalse(push("{\"alert\":\"x\",\"Type\":0,\"ObjId\":\"7\",\"FromPandora\":true}"));
		assertTrue(push("{\"alert\":\"x\",\"Type\":6,\"FromPandora\":true}"));
		Application.saveNotMatch(false);
		assertFalse(push("{\"alert\":\"x\",\"Type\":6,\"FromPandora\":true}"));
		assertTrue(push("{\"alert\":\"x\",\"Type\":3,\"FromPandora\":true}"));
		Application.saveNot(false);
		assertFalse(push("{\"alert\":\"x\",\"Type\":3,\"FromPandora\":true}"));
	}

	static boolean push(String data) {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first means a count of exactly one shows that this push alone posted a
		// notification.
		nm.cancelAll();
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
		Phone.settle();
		return shadowOf(nm).size() == 1;
	}

	/** A saved answer with an empty attribute, or a leaf with an empty text, reads back. */
	@Test
	public void emptyAttributeAndTextRoundTrip() throws Exception {
		XmlObject meta = xml("<profile><metadata id=\"\"><value>v</value></metadata></profile>");
		// An empty attribute value survives conversion to the string list and back as "", not
		// null.
		assertEquals("", XmlObject.toXmlObject(meta.toStringArray()).getDataClass("metadata").get(0).getAttrib("id"));
		XmlObject users = new ParseXml().parseJson(in("{\"hits\":{\"hits\":[{\"_source\":{\"alias\":\"\"}}]}}"));
		assertEquals("", XmlObject.toXmlObject(users.toStringArray()).getDataString("profile|alias"));
	}

	/** A fresh callback's first call, the location toast for a fragment, and a picture that cannot be fetched. */
	@Test
	public void callsDeliverOrEndQuietly() throws Exception {
		String[] u = otherUser("Loc", "MALE", "1990", 41.9, 12.5);
		Listener l = Robolectric.buildActivity(Listener.class).setup().get();
		// A fresh callback's first JSON call delivers the profile, whose alias is the created
		// user's name.
		new AsyncCallback(l).makeCallJson("https://api.service.example/odp-profile.jsp;jsessionid=" + u[2] + "?cx-profile-id=" + u[0], false, 11);
		Phone.settle();
		assertEquals(u[1], ((XmlObject) l.got.get(0)[1]).getDataString("alias"));

		final Vector<Integer> types = new Vector<>();
		Application.JSessionId = u[2];
		new AsyncCallback(new AzaParseReceiverFrag() {
			@Override
			void onDataReceived(XmlObject data, int type, String call, boolean force, int id) {
				types.add(type);
			}
		}).updateLocation(true);
		Phone.settle();
		assertEquals(Arrays.asList(35), types);
		assertEquals("Loacation updated", ShadowToast.getTextOfLatestToast());

		new AsyncCallback(l).makeDownloadUpload("https://unmapped.example/1/picture");
		Phone.settle();
		// A picture that cannot be fetched ends with an empty result, and get() on the pool's last
		// task would rethrow had the task failed.
		assertTrue(((Vector<?>) AsyncCallback.ThreadAzaPool.ListAsync.lastElement().get()).isEmpty());
	}

	/** A cell's name strip is blurred also where the device keeps the app out of the shared storage. */
	@Test
	public void blurPartWithoutSharedStorage() throws Exception {
		// A directory now holds the name temp.tmp, so a file by that name cannot be written there
		// and blurPart must manage without it.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "temp.tmp").mkdirs());
		Bitmap pic = BitmapFactory.decodeStream(new FileInputStream(picture("strip.jpg")));
		// The blurred strip of this picture with argument 2 is 8 pixels high.
		assertEquals(8, Application.BlurBuilder.blurPart(RuntimeEnvironment.getApplication(), pic, 2).getHeight());
	}
}
