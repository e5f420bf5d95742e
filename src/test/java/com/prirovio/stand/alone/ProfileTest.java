/*
 * Robolectric tests of my profile screen, the location sent at start, and the full-page picture.
 * open reaches MyProfileActivity from the main screen's cover, profile fetches my profile with the
 * session the app holds, yes confirms the latest dialog and untilNewPicture polls until the
 * server's picture url changes. Each test changes something through the UI and then checks the
 * screen, the phone's preferences and the server response.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubhost.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, the location and the full-page image. */
public class ProfileTest extends AppTest {

	static MyProfileActivity open(MainActivity main) {
		main.findViewById(R.id.cover).performClick();
		// The cast holds only if the activity Phone.next returns is MyProfileActivity.
		return (MyProfileActivity) Phone.next();
	}

	static String profile() throws Exception {
		// Uses the session and id the app holds right now, so it follows any new login.
		return get("https://service.example/odp-profile.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId());
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main looper is idled; callers that need background work done call Phone.settle
		// after.
		ShadowLooper.idleMainLooper();
	}

	static void untilNewPicture(final String before) throws Exception {
		Phone.until("new picture on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// True as soon as the url tag differs from the value read before the change.
				return !before.equals(tag(profile(), "url"));
			}
		});
	}

	/** The new name also stays when the description is saved next. */
	@Test
	public void renameReachesServerTitleAndDrawer() throws Exception {
		MainActivity main = guest();
		MyProfileActivity p = open(main);
		assertEquals(Application.getMyName(), p.getSupportActionBar().getTitle().toString());
		// The toolbar's title view is private, so it is read by reflection and clicked as a user
		// would tap the title.
		Field title = Toolbar.class.getDeclaredField("mTitleTextView");
		title.setAccessible(true);
		((View) title.get(p.findViewById(R.id.toolbar))).performClick();
		// The & checks escaping on the way to the server and back; the number from nanoTime varies
		// the name between runs.
		String name = "Ann & Lee" + System.nanoTime() % 100000;
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.name)).setText(name);
		List<String> shown = snackbars(p);
		yes();
		Phone.settle();
		assertTrue(shown.contains(p.getString(R.string.usernameChanged)));
		assertEquals(name, p.getSupportActionBar().getTitle().toString());
		// The server escapes &, so &amp; is turned back before comparing.
		assertEquals(name, tag(profile(), "alias").replace("&amp;", "&"));
		assertEquals(name, p.getSharedPreferences("Credential", Context.MODE_PRIVATE).getString("Name", null));
		// main stays in the background during this test, so it is resumed by hand; only then must
		// the drawer show the new name.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertEquals(name, text(main, R.id.name));
		((EditText) p.findViewById(R.id.editDesc)).setText("Hi");
		p.onBackPressed();
		yes();
		Phone.settle();
		assertEquals(name, tag(profile(), "alias").replace("&amp;", "&"));
	}

	@Test
	public void descriptionSavedOnBack() throws Exception {
		MyProfileActivity p = open(guest());
		// &, + and % come back intact only if the value is encoded before sending.
		final String desc = "Tom & Jerry + 100% fun";
		((EditText) p.findViewById(R.id.editDesc)).setText(desc);
		p.onBackPressed();
		assertEquals("Save the changes to your profile before leaving?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		Phone.settle();
		// Confirming the prompt both saves and closes the screen.
		assertTrue(p.isFinishing());
		assertEquals(desc, Application.getMyDesc());
		assertEquals(desc, tag(profile(), "description").replace("&amp;", "&"));
	}

	@Test
	public void cameraPictureUploadedAndFileDeleted() throws Exception {
		MyProfileActivity p = open(guest());
		String before = tag(profile(), "url");
		p.findViewById(R.id.profileimage).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.camera));
		// Granting the permissions lets the camera choice go on to start UploadPhotoActivity for a
		// result.
		Phone.answerPermissions(p, true);
		ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(UploadPhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
		// getBooleanExtra defaults to true here, so this passes only if the extra is really false.
		assertEquals(false, camera.intent.getBooleanExtra("isVideo", true));
		final File f = picture("camera.jpg");
		List<String> shown = snackbars(p);
		// The result hands back the file path with deleteAfter set, so the app must upload the
		// picture and then remove the file.
		shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("fileString", f.getPath()).putExtra("isVideo", false).putExtra("deleteAfter", true));
		untilNewPicture(before);
		assertTrue(shown.contains(p.getString(R.string.uploadPreviewNeedModeration)));
		Phone.until("file deleted", new Callable<Boolean>() {
			public Boolean call() {
				return !f.exists();
			}
		});
	}

	@Test
	public void pickedPictureUploaded() throws Exception {
		picture("picked.jpg");
		// Registers Media under the media authority so the picker launched below can query it.
		Robolectric.setupContentProvider(Media.class, "media");
		MyProfileActivity p = open(guest());
		String before = tag(profile(), "url");
		p.findViewById(R.id.profileimage).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.gallery));
		Phone.answerPermissions(p, true);
		ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
		Activity picker = Phone.launch(pick.intent);
		// The picker's first content view holds a list at position 0 and a confirm control at
		// position 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(0);
		list.performItemClick(null, 0, 0);
		root.getChildAt(1).performClick();
		yes();
		assertTrue(picker.isFinishing());
		List<String> shown = snackbars(p);
		// The picker's own result code and intent are passed back to the profile screen.
		shadowOf(p).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		untilNewPicture(before);
		assertTrue(shown.contains(p.getString(R.string.uploadPreviewNeedModeration)));
		// A successful upload also sets PhotoUploaded in MyPref.
		assertTrue(p.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("PhotoUploaded", false));
	}

	@Test
	public void startSendsPosition() throws Exception {
		// Latitude varies per run through nanoTime; longitude is fixed.
		final double lat = -30 - System.nanoTime() % 100000 / 1000.0, lon = -60.25;
		Phone.prepare(lat, lon);
		guest();
		// The phone's position must reach Application unchanged, within 1e-9.
		assertEquals(lat, Application.getLocation()[0], 1e-9);
		assertEquals(lon, Application.getLocation()[1], 1e-9);
		Phone.until("the server finds me there", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Posts a geo_distance search of 1 km around the point and retries until the
				// result lists my id.
				HttpURLConnection c = (HttpURLConnection) new URL("https://service.datingapp.example/search?size=100").openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write(("{\"query\":{\"filtered\":{\"filter\":{\"geo_distance\":{\"distance\":\"1km\",\"location\":{\"lat\":"
						+ lat + ",\"lon\":" + lon + "}}}}}}").getBytes("UTF-8"));
				// The \A delimiter makes Scanner return the whole response as one token.
				return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"id\":\"" + Application.getMyId() + "\"");
			}
		});
	}

	@Test
	public void drawerPictureOpensFullPage() throws Exception {
		MainActivity main = guest();
		main.findViewById(R.id.profileimage).performClick();
		ShadowActivity.IntentForResult full = shadowOf(main).getNextStartedActivityForResult();
		final Activity page = Phone.launch(full.intent);
		Phone.until("the picture from the server", new Callable<Boolean>() {
			public Boolean call() {
				Object d = ((ImageView) page.findViewById(R.id.image)).getDrawable();
				// Waits until the image is a bitmap whose top-left pixel equals the fixed value,
				// showing the picture from the server is drawn.
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == 0xFFB0B0B0;
			}
		});
		// Up in the toolbar must end the page with RESULT_OK.
		page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}
}
