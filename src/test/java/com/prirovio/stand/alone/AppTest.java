package com.prirovio.stand.alone;

import java.util.Arrays;
import java.io.FileOutputStream;
import java.io.File;
import android.provider.MediaStore;
import android.net.Uri;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubhost.Phone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: the phone (stubhost.Phone) with the stand-in server running, the app's
 * statics as a new process has them, and helpers to make users on the server and to drive screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	static int users = 0;

	@Before
	public void newProcess() throws Exception {
		Phone.startServer();
		Phone.prepare(41.9028, 12.4964);
		Application.JSessionId = null;
		Application.MyId = null;
		Application.MyName = null;
		Application.MyDesc = null;
		Application.temp = null;
		Application.instanceAct = null;
		Application.one2oneID = "";
		Application.MyPandoraBox = null;
		Application.MyPandoraMsg = null;
		Application.MyPandoraPandoraMsg = null;
		Application.MyPandoraFriends = null;
	}

	@After
	public void endProcess() throws Exception {
		// Parse keeps its set-up in statics; a new process starts without it.
		Class<?> parse = Class.forName("com.parse.Parse");
		Field queue = parse.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		Method destroy = parse.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** Launches the app from its launcher as the user does, allowing what it asks, and follows it. */
	static Activity launch() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Activity screen = Phone.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
		if (shadowOf(screen).getLastRequestedPermission() != null)
			Phone.answerPermissions(screen, true);
		return Phone.follow(screen);
	}

	/** A GET to the stand-in server, as another phone would make it; returns the answer. */
	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "(?: [^>]*)?>([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Registers another user on the server, with gender, birthday, a position and one box item
	 * (so the search finds them); returns {id, alias, sessionid}.
	 */
	static String[] otherUser(String name, String gender, String birthYear, double lat, double lon) throws Exception {
		String alias = name + (++users) + System.nanoTime() % 100000;
		get("https://api.service.example/odp-register.jsp?alias=" + enc(alias) + "&email=" + enc(alias) + "@mail.example&password=pw&cmd=ODPRegister");
		String login = get("https://api.service.example/odp-login.jsp?alias=" + enc(alias) + "&password=pw&cmd=ODPLogin");
		String sid = tag(login, "sessionid"), id = tag(login, "id");
		String s = ";jsessionid=" + sid + "?";
		get("https://api.service.example/odp-editprofile.jsp" + s + "cmd=ODPUpdateProfile&cx-profile-id=" + id + "&cx-profile-alias=" + enc(alias)
				+ "&cx-profile-gender=" + gender + "&cx-profile-bd-day=1&cx-profile-bd-month=1&cx-profile-bd-year=" + birthYear);
		get("https://app.example/odp-updatelocation.jsp" + s + "cmd=ODPUpdateLocation&action=GPS&lat=" + lat + "&long=" + lon);
		upload("https://api.service.example/odp-uploadprofilepreview.jsp;jsessionid=" + sid, "ODPManagePandoraPreview");
		return new String[] { id, alias, sid };
	}

	/** A multipart upload of a small picture, as the app sends it. */
	static String upload(String url, String cmd) throws Exception {
		String b = "----b" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"cmd\"\r\n\r\n" + cmd + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nADD\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"imagedata\"; filename=\"p.jpg\"\r\nContent-Type: image/*\r\n\r\n";
		c.getOutputStream().write(head.getBytes("UTF-8"));
		c.getOutputStream().write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		c.getOutputStream().write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		byte[] buf = new byte[4096];
		int n = in.read(buf);
		return new String(buf, 0, Math.max(n, 0), "UTF-8");
	}

	/** Makes a guest account through the app's own try-now and returns the main screen. */
	static MainActivity guest() {
		Activity intro = launch();
		intro.findViewById(R.id.trynow).performClick();
		return (MainActivity) Phone.follow(intro);
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		Phone.settle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Records from now on the text of every snackbar the screen shows. */
	static List<String> snackbars(Activity a) {
		final List<String> shown = new ArrayList<String>();
		((ViewGroup) a.findViewById(R.id.coordinator)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				TextView t = (TextView) child.findViewById(android.support.design.R.id.snackbar_text);
				if (t != null)
					shown.add(t.getText().toString());
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		return shown;
	}

	static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The device's pictures: the .jpg files in the app's cache folder, as MediaStore lists them. */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			String[] names = getContext().getCacheDir().list();
			Arrays.sort(names);
			int i = 0;
			for (String name : names)
				if (name.endsWith(".jpg") && (uri.getPath().equals("/external/images/media") || uri.getLastPathSegment().equals("" + i++)))
					c.addRow(new Object[] { new File(getContext().getCacheDir(), name).getPath() });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A small JPEG picture in the app's cache folder, where Media finds it. */
	static File picture(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return f;
	}
}
