/*
 * Robolectric tests for the box on the main screen, the camera screen, the media picker and the
 * comment screen. Each test checks the outcome both in the views and in the server listing that
 * box() fetches. Most tests start from me(), which logs in a fresh user whose box already holds
 * two items, and then open the box by clicking boxLayout. Dialogs are answered through answer(),
 * and results of started activities are handed back by hand with receiveResult so that the
 * caller's result handling runs. Server-side totals come from count(), which counts preview
 * elements in the listing XML.
 */
package com.prirovio.stand.alone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.PictureTransaction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import stubhost.Phone;
import vn.tungdx.mediapicker.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The box, its deletion, and the uploads from the camera and the media picker. */
public class BoxTest extends AppTest {

	@Before
	public void device() {
		// Registers the Media provider under the "media" authority, the one the content URI in
		// galleryPickIsReturned points at; it runs before every test.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** The box shows the server's items; the selected ones are deleted on the server. */
	@Test
	public void boxShownAndSelectionDeleted() throws Exception {
		MainActivity main = me();
		// The returned list gathers the snackbar texts, so later asserts can check which
		// confirmation appeared.
		List<String> shown = snackbars(main);
		click(main, R.id.boxLayout);
		RecyclerView grid = (RecyclerView) main.findViewById(R.id.gallery);
		assertEquals(2, count(box()));
		assertEquals(2, grid.getAdapter().getItemCount());
		// A long click starts the selection with the first card, and settle runs before the second
		// card is tapped.
		grid.getChildAt(0).performLongClick();
		Phone.settle();
		// A plain tap on the second card adds it to the selection, so the prompt below counts 2
		// items.
		grid.getChildAt(1).performClick();
		click(main, R.id.fabdelete);
		// The **VAL** placeholder in the resource string is filled with the number of selected
		// items, here 2.
		assertEquals(main.getString(R.string.deleteThisMedias).replace("**VAL**", "2"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown.contains(main.getString(R.string.mediaDeletedCorrectly)));
		// The server listing and the adapter must both drop from 2 to 0.
		assertEquals(0, count(box()));
		assertEquals(0, grid.getAdapter().getItemCount());
	}

	/** A tapped picture card opens full page. */
	@Test
	public void cardOpensFullPage() throws Exception {
		MainActivity main = me();
		click(main, R.id.boxLayout);
		((RecyclerView) main.findViewById(R.id.gallery)).getChildAt(0).performClick();
		Intent open = nextIntent();
		assertEquals(FullPageImageActivity.class.getName(), open.getComponent().getClassName());
		// The url extra must match the url tag read from the server listing.
		assertEquals(tag(box(), "url"), open.getStringExtra("url"));
	}

	/** A swiped card asks first; No brings it back, Yes deletes it on the server. */
	@Test
	public void swipeAsksThenDeletes() throws Exception {
		MainActivity main = me();
		click(main, R.id.boxLayout);
		RecyclerView grid = (RecyclerView) main.findViewById(R.id.gallery);
		View card = grid.getChildAt(0);
		// The swipe drags the first card a full card width to the right, which brings up the
		// confirmation prompt.
		swipe(grid, card);
		assertEquals(main.getString(R.string.MediaDelete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// No must slide the card back to translation 0 and leave both items on the server.
		assertEquals(0, card.getTranslationX(), 0);
		assertEquals(2, count(box()));
		// Swipes the same card view again, this time to confirm the deletion.
		swipe(grid, card);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count(box()));
		assertEquals(1, grid.getAdapter().getItemCount());
	}

	/** A camera photo goes to the open box, and that new item can be deleted again. */
	@Test
	public void cameraPhotoToOpenBox() throws Exception {
		MainActivity main = me();
		List<String> shown = snackbars(main);
		click(main, R.id.boxLayout);
		click(main, R.id.fabgallery);
		click(main, R.id.fabshoot);
		// Grants the permission request the shoot button raised; cameraVideoToBox grants ahead of
		// time instead, so it never sees this request.
		Phone.answerPermissions(main, true);
		Activity camera = Phone.next();
		click(camera, R.id.shootPhoto);
		assertEquals(main.getString(R.string.cancelPhotoUpload), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No on the cancel-upload prompt keeps the photo, as the RESULT_OK below shows.
		answer(DialogInterface.BUTTON_NEGATIVE);
		Intent data = shadowOf(camera).getResultIntent();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// A camera photo comes back with isVideo and deleteAfter both false; the video test
		// expects both to be true.
		assertFalse(data.getBooleanExtra("isVideo", true));
		assertFalse(data.getBooleanExtra("deleteAfter", true));
		// Robolectric does not deliver the camera's result by itself, so it is passed to the main
		// screen here.
		shadowOf(main).receiveResult(camera.getIntent(), Activity.RESULT_OK, data);
		ViewGroup uploads = (ViewGroup) main.findViewById(R.id.uploaderLayout);
		// The upload row is checked before settle, while the upload is still listed.
		assertEquals(main.getString(R.string.uploadPhoto), text(uploads.getChildAt(0), R.id.text));
		Phone.settle();
		assertTrue(shown.contains(main.getString(R.string.uploadedMedia)));
		// Three items: the two from me() plus the new photo.
		assertEquals(3, count(box()));
		RecyclerView grid = (RecyclerView) main.findViewById(R.id.gallery);
		assertEquals(3, grid.getAdapter().getItemCount());

		// The new photo sits at adapter position 2, after the two original items, and a long click
		// selects only that item.
		grid.findViewHolderForAdapterPosition(2).itemView.performLongClick();
		click(main, R.id.fabdelete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown.contains(main.getString(R.string.mediaDeletedCorrectly)));
		assertEquals(2, count(box()));
	}

	/** A camera video goes to the box as a video. */
	@Test
	public void cameraVideoToBox() throws Exception {
		// Granting camera, storage and audio permissions up front means the shoot button opens the
		// camera without a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		MainActivity main = me();
		click(main, R.id.boxLayout);
		click(main, R.id.fabgallery);
		click(main, R.id.fabshoot);
		Activity camera = Phone.next();
		// switchCamera puts the screen into video mode, which shows the video shutter, as
		// cameraControls checks.
		click(camera, R.id.switchCamera);
		click(camera, R.id.shootVideo);
		click(camera, R.id.stopVideo);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent data = shadowOf(camera).getResultIntent();
		assertTrue(data.getBooleanExtra("isVideo", false));
		assertTrue(data.getBooleanExtra("deleteAfter", false));
		shadowOf(main).receiveResult(camera.getIntent(), Activity.RESULT_OK, data);
		Phone.settle();
		assertTrue(box().contains("<videourl>"));
		// Because deleteAfter is true, the local video file must be gone once the upload has
		// settled.
		assertFalse(new File(data.getStringExtra("fileString")).exists());
	}

	/** A picture tapped in the recent-photos strip is returned to the caller. */
	@Test
	public void stripPictureIsReturned() throws Exception {
		// Puts a.jpg on the device so the recent-photos strip has a picture to show.
		File pic = picture("a.jpg");
		Activity camera = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), UploadPhotoActivity.class));
		click(camera, R.id.previewImage);
		((RecyclerView) camera.findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.previewImagegal).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(camera.isFinishing());
		assertEquals(pic.getPath(), shadowOf(camera).getResultIntent().getStringExtra("fileString"));
		// A picture from the strip comes back with deleteAfter set to true.
		assertTrue(shadowOf(camera).getResultIntent().getBooleanExtra("deleteAfter", false));
	}

	/** The flash choice reaches the camera; the mode buttons swap photo and video. */
	@Test
	public void cameraControls() throws Exception {
		Activity camera = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), UploadPhotoActivity.class));
		click(camera, R.id.flashIcon);
		PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the "off" item, as a tap on that menu entry
		// would.
		shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().findItem(R.id.off));
		AzaCameraFragment shown = (AzaCameraFragment) camera.getFragmentManager().findFragmentById(R.id.container);
		// The choice must reach the camera view's own parameters, not only the menu.
		assertEquals("off", shown.cView.getParameters().getFlashMode());
		// switchCamera shows the video shutter and hides the photo one, and switchVideo reverses
		// this.
		click(camera, R.id.switchCamera);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.shootVideo).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.shootPhoto).getVisibility());
		click(camera, R.id.switchVideo);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.shootPhoto).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.shootVideo).getVisibility());
	}

	/** Back while recording, answered Yes, stops the recording and leaves the screen. */
	@Test
	public void backWhileRecordingLeaves() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		// The isVideo extra opens the camera in video mode, so shootVideo starts a recording at
		// once.
		Activity camera = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), UploadPhotoActivity.class).putExtra("isVideo", true));
		click(camera, R.id.shootVideo);
		camera.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(camera.getString(R.string.interruptMediaRecording), shadowOf(ask).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(camera.isFinishing());
		// assertSame shows that answering Yes opened no further dialog.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A picture picked from the system gallery on the camera screen is returned to the caller. */
	@Test
	public void galleryPickIsReturned() throws Exception {
		File pic = picture("a.jpg");
		Activity camera = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), UploadPhotoActivity.class));
		click(camera, R.id.gallery);
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The id 0 row of the Media provider registered in device() has to resolve to the path of
		// a.jpg for the assert below to hold.
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/0")));
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals(pic.getPath(), shadowOf(camera).getResultIntent().getStringExtra("fileString"));
	}

	/** Two pictures picked in the media picker are both uploaded to the box. */
	@Test
	public void pickerUploadsTwo() throws Exception {
		picture("a.jpg");
		picture("b.jpg");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = me();
		List<String> shown = snackbars(main);
		click(main, R.id.boxLayout);
		click(main, R.id.fabgallery);
		click(main, R.id.fabopengallery);
		Activity picker = Phone.next();
		// The picker's content root holds the item list as child 0 and the confirm control as
		// child 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(0);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		root.getChildAt(1).performClick();
		// No on the picker's prompt goes on with the selection.
		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(main).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		ViewGroup uploads = (ViewGroup) main.findViewById(R.id.uploaderLayout);
		assertEquals(main.getString(R.string.uploadMultiplePhoto), text(uploads.getChildAt(0), R.id.text));
		Phone.settle();
		assertTrue(shown.contains(main.getString(R.string.uploadedMedia)));
		// Four items: the two from me() plus the two picked pictures.
		assertEquals(4, count(box()));
	}

	/** Send returns the item with its comment; Back asks and cancels. */
	@Test
	public void commentSentOrCancelled() throws Exception {
		File pic = picture("a.jpg");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ImageCommentActivity.class)
				.putExtra("item", new MediaItem(MediaItem.PHOTO, Uri.fromFile(pic))).putExtra("videoFromCamera", false).putExtra("deleteAfter", true);
		// The item, videoFromCamera and deleteAfter extras in start are what the screen hands back
		// on Send.
		Activity comment = Phone.launch(start);
		((EditText) comment.findViewById(R.id.msg)).setText("Nice view");
		click(comment, R.id.send);
		Intent data = shadowOf(comment).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
		assertEquals("Nice view", data.getStringExtra("text"));
		assertEquals(pic.getPath(), ((MediaItem) data.getParcelableExtra("item")).getPathOrigin(comment));
		assertTrue(data.getBooleanExtra("deleteAfter", false));

		// Relaunches with the same intent to test the Back path on a fresh screen.
		comment = Phone.launch(start);
		comment.onBackPressed();
		assertEquals(comment.getString(R.string.CancelSendMedia), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(comment.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(comment).getResultCode());
	}

	/** A user with two items in the box, logged in from the launcher; returns the main screen. */
	static MainActivity me() throws Exception {
		// The returned array holds the id at index 0, the name at index 1 and the session id at
		// index 2; the upload and the login below use indexes 2 and 1.
		String[] me = otherUser("Box", "FEMALE", "1990", 41.9, 12.5);
		upload("https://api.service.example/odp-uploadprofilepreview.jsp;jsessionid=" + me[2], "ODPManagePandoraPreview");
		Application.saveCredentials(me[1], "pw");
		// Logging in goes through the launcher with the saved credentials, and the main screen is
		// returned.
		return (MainActivity) launch();
	}

	/**
	 * Lists the current session's box previews, with at most 100 per page.
	 */
	static String box() throws Exception {
		return get("https://api.service.example/odp-pandorapreviews.jsp;jsessionid=" + Application.getJSessionId() + "?upi=0&page-maxamount=100");
	}

	/**
	 * Splitting on the tag gives one more part than there are tags: "a<preview>b<preview>c" splits
	 * into 3 parts, which gives 2, and text with no tag gives 0.
	 */
	static int count(String xml) {
		return xml.split("<preview>").length - 1;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the given button on the latest dialog and then settles, so the work the answer starts
	 * has run before the next assert.
	 */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Phone.settle();
	}

	/**
	 * Touches 10 px inside the card's left edge at mid-height, moves 40 px and then a full card
	 * width to the right, and lifts there; the event times are 20 ms apart.
	 */
	static void swipe(View grid, View card) {
		float x = card.getX() + 10, y = card.getY() + card.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 40, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + card.getWidth(), y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + card.getWidth(), y, 0));
		Phone.settle();
	}

	/** A picture the phone could not store is not returned; one stored after the user left the camera shows nothing. */
	@Test
	public void unsavedOrLatePictureNotReturned() throws Exception {
		// A plain empty file named Pandora takes the place of that folder in the pictures
		// directory, so the picture cannot be stored there while the shot is taken.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pandora");
		folder.getParentFile().mkdirs();
		new FileOutputStream(folder).close();
		ActivityController<UploadPhotoActivity> camera = Robolectric.buildActivity(UploadPhotoActivity.class).setup();
		click(camera.get(), R.id.shootPhoto);
		// Removes the blocking file again once the shot has been taken.
		folder.delete();
		// The failed save must not open the upload prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The camera host is kept so that it can still be called after the activity is destroyed.
		CameraHost host = ((AzaCameraFragment) camera.get().getFragmentManager().findFragmentById(R.id.container)).getCameraHost();
		camera.pause().stop().destroy();
		// Saving after the screen has closed must show nothing; the test passes as long as this
		// call throws nothing.
		host.saveImage(new PictureTransaction(host), new byte[] { 1 });
	}

	/** The camera keeps the screen on again when the user comes back to it. */
	@Test
	public void cameraKeepsScreenOnAfterReturn() {
		ActivityController<UploadPhotoActivity> camera = Robolectric.buildActivity(UploadPhotoActivity.class).setup();
		// Runs the screen through a full pause, stop, restart and resume cycle before the
		// keep-screen-on flag is checked.
		camera.pause().stop().restart().start().resume();
		assertTrue((camera.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	/** The comment screen of a camera video stops its own picture loader when it closes. */
	@Test
	public void cameraVideoCommentStopsLoader() throws Exception {
		// The baseline count of live Picasso dispatcher threads before the comment screen opens.
		final int before = loaders();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ImageCommentActivity.class)
				.putExtra("item", new MediaItem(MediaItem.VIDEO, Uri.fromFile(new File("/sdcard/v.mp4")))).putExtra("videoFromCamera", true);
		ActivityController<ImageCommentActivity> comment = Robolectric.buildActivity(ImageCommentActivity.class, start).setup();
		// A comment screen for a camera video starts exactly one extra loader thread.
		assertEquals(before + 1, loaders());
		comment.pause().stop().destroy();
		// Threads do not end at once when the screen is destroyed, so the test waits for the count
		// to return to the baseline.
		Phone.until("loader stopped", new Callable<Boolean>() {
			public Boolean call() {
				return loaders() == before;
			}
		});
	}

	/**
	 * Counts the live threads named "Picasso-Dispatcher" across all threads in the process.
	 */
	static int loaders() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Picasso-Dispatcher") && t.isAlive())
				n++;
		return n;
	}
}
