/*
 * Holds process-wide static state and helpers for the app, and depends on onCreate having run
 * first, because it stores the instance in app and every preference and resource helper reads
 * through that field. onCreate also sets up Parse push and installs a Picasso singleton. Settings
 * live in three SharedPreferences files: "Credential" for login name, password and onboarding
 * flags, "Save" for serialized server responses and search criteria, and "MyPref" for notification
 * toggles and location. The session id, profile id, name and description are cached in static
 * fields, filled lazily from the saved lists through XmlObject, and reset by clearCredentials.
 * Other helpers map localized profile labels to and from server ids, crop or blur bitmaps, and
 * send Parse pushes to per-user channels.
 */
package com.prirovio.stand.alone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class Application extends android.app.Application {

	static int AsyncCallID = 0;
	/**
	 * Request-type codes numbered consecutively from 0 to 38, each value used once; a new code
	 * should take the next free value, 39, to stay distinct.
	 */
	public static final int CALL_TYPE_LOGIN = 0;
	public static final int CALL_TYPE_MYPANDORABOX = 1;
	public static final int CALL_TYPE_SEARCH = 2;
	public static final int CALL_TYPE_EDITPROFILE = 3;
	public static final int CALL_TYPE_EDITMETA = 4;
	public static final int CALL_TYPE_LOGINFULL = 5;
	public static final int CALL_TYPE_REFRESHPROFILE = 6;
	public static final int CALL_TYPE_UPLOADPANDORA = 7;
	public static final int CALL_TYPE_MYPANDORABOXREFRESH = 8;
	public static final int CALL_TYPE_DELETEPANDORAIMAGE = 9;
	public static final int CALL_TYPE_FRIENDLIST = 10;
	public static final int CALL_TYPE_FULLPROFILE = 11;
	public static final int CALL_TYPE_ADDFRIENDLIST = 12;
	public static final int CALL_TYPE_MSGLIST = 13;
	public static final int CALL_TYPE_ADDMSGLIST = 14;
	public static final int CALL_TYPE_DELETEPANDORAFRIENDS = 15;
	public static final int CALL_TYPE_ONE2ONE = 16;
	public static final int CALL_TYPE_SENDONE2ONE_MSG = 17;
	public static final int CALL_TYPE_MSGFROMNOTIFICATION = 18;
	public static final int CALL_TYPE_ADDMSGONE2ONE = 19;
	public static final int CALL_TYPE_SENDONE2ONE_MSG_MEDIA = 20;
	public static final int CALL_TYPE_UPLOADPREVIEW = 21;
	public static final int CALL_TYPE_UPDATEDESC = 22;
	public static final int CALL_TYPE_PANDORAINBOX = 23;
	public static final int CALL_TYPE_SENDPANDORAKISS = 24;
	public static final int CALL_TYPE_ADDPANDORAFRIENDS = 25;
	public static final int CALL_TYPE_REFRESHFRIENDLIST = 26;
	public static final int CALL_TYPE_CHANGEPASSOWRD = 27;
	public static final int CALL_TYPE_LOGOUT = 28;
	public static final int CALL_TYPE_REGISTER = 29;
	public static final int CALL_TYPE_UPDATEPROFILE = 30;
	public static final int CALL_TYPE_CHANGEEMAIL = 31;
	public static final int CALL_TYPE_BLOCKUSER = 32;
	public static final int CALL_TYPE_UNBLOCKUSER = 33;
	public static final int CALL_TYPE_CHANGEUSERNAME = 34;
	public static final int CALL_TYPE_UPDATELOCATION = 35;
	public static final int CALL_TYPE_GETPANDORAREQUESTED = 36;
	public static final int CALL_TYPE_MARKASREAD = 37;
	public static final int CALL_TYPE_REJECTPANDORAFRIENDS = 38;

	/**
	 * Message kinds 0 to 6; sendPush and sendAnonymousPush put the chosen value into the push
	 * payload's "Type" field.
	 */
	public static final int TYPE_MSG = 0;
	public static final int TYPE_CHAT = 1;
	public static final int TYPE_SHOUT = 2;
	public static final int TYPE_PANDORA = 3;
	public static final int TYPE_UPLOAD = 4;
	public static final int TYPE_PANDORAKISS = 5;
	public static final int TYPE_PANDORAMATCH = 6;

	/**
	 * Passed to translateBack as whichType; the value only picks which "none" id is returned when
	 * a label matches nothing.
	 */
	public static final int TRANSLATION_TYPE_RELATIONSHIP = 0;
	public static final int TRANSLATION_TYPE_ETHNICITY = 1;
	public static final int TRANSLATION_TYPE_GENDERID = 2;
	public static final int TRANSLATION_TYPE_DATING = 3;

	/**
	 * The five request codes take the distinct values 1000 to 5000 in steps of 1000, well apart
	 * from each other and from the small limits listed beside them.
	 */
	static final int REFRESH_DRAWER = 1000;
	static final int MAX_FRIEND_SEARCH = 15;
	static final int MAX_INBOX_SEARCH = 15;
	static final int MAX_ONE2ONE_SEARCH = 20;
	static final int ADD_COMMENT = 4000;
	static final int GET_MEDIA = 2000;
	static final int OPEN_MEDIA = 3000;
	static final int REFRESH_DRAWER_ONETONE = 5000;

	/**
	 * Menu identifiers 0 to 9, each used once.
	 */
	static final int ID_HOME = 0;
	static final int ID_MATCHING = 1;
	static final int ID_MESSAGE = 2;
	static final int ID_BOX = 3;
	static final int ID_SETTINGS = 4;
	static final int ID_SHARE = 5;
	static final int ID_FRIENDS = 6;
	static final int ID_MSG = 7;
	static final int ID_DONATE = 8;
	static final int ID_ADMIN = 9;

	/**
	 * The values skip 3, so a new permission code must avoid 0, 1, 2, 4 and 5 to stay distinct.
	 */
	public static final int WRITE_PERMISSION = 0;
	public static final int CAMERA_PERMISSION = 1;
	public static final int VIDEO_PERMISSION = 2;
	public static final int GPS_PERMISSION = 4;
	public static final int MIC_PERMISSION = 5;

	/**
	 * translateId accepts these spelled-out labels as gender ids, alongside "MALE" and "FEMALE".
	 */
	static String xMALE_EN = "Male";
	static String xMALE_ES = "Masculino";
	static String xMALE_BR = "Homem";

	static String xFEMALE_EN = "Female";
	static String xFEMALE_ES = "Femenino";
	static String xFEMALE_BR = "Mulher";

	/**
	 * loadArrayList dumps the stored entries only when both Debug and DebugLog are true.
	 */
	static boolean Debug = false;
	static boolean Debug_Admin = false;
	static boolean DebugTime = false;
	static boolean DebugLog = false;
	static boolean DebugLogAnswer = false;
	static boolean DebugLogXmlObject = false;
	static boolean FORCE_SUBS = false;
	static boolean SYSTEMENABLED = false;
	static boolean SessionExpired = false;
	static boolean CONNECTION_ERROR_ENABLED = true;
	static boolean debug_video = false;
	static boolean SUBSPAID = false;

	/**
	 * Null means not loaded yet; the matching getters fill these from preferences on first use,
	 * and clearCredentials sets them back to null.
	 */
	static String JSessionId;
	static String MyId;
	static String MyName;
	static String MyDesc;

	public static final int TOOLTIP_GALLERY = 0;
	public static final int TOOLTIP_GALLERYLIST = 1;
	public static final int TOOLTIP_TAKESNAPSHOOT = 2;
	public static final int TOOLTIP_TAKEVIDEO = 3;

	public static Drawable temp;

	public static AzaParseReceiverAct instanceAct;

	/**
	 * Assigned in onCreate; every preference and resource helper below dereferences it.
	 */
	static Application app;

	public static String one2oneID = "";
	
	public static XmlObject MyPandoraBox;
	public static XmlObject MyPandoraMsg;
	public static XmlObject MyPandoraPandoraMsg;
	public static XmlObject MyPandoraFriends;

	/**
	 * super.onCreate runs first and app is assigned before anything else, so helpers called from
	 * the initialization below can already reach preferences.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		app = this;
		// Parse must be initialized before the channel subscription and installation save that
		// follow, since both go through the initialized client.
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		ParsePush.subscribeInBackground("global");

		ParseInstallation.getCurrentInstallation().saveInBackground();

		Picasso.Builder builder = new Picasso.Builder(app);
		// The second argument is the downloader's maximum disk cache size, here Integer.MAX_VALUE
		// bytes.
		builder.downloader(new OkHttpDownloader(app, Integer.MAX_VALUE));
		Picasso built = builder.build();
		// setSingletonInstance throws IllegalStateException once a singleton exists, so a repeated
		// setup keeps the first instance instead of crashing.
		try {
			Picasso.setSingletonInstance(built);
		} catch (IllegalStateException ignored) {
			// Picasso instance was already set
		}

	}

	/**
	 * A Handler built without a Looper binds to the Looper of the thread that first initializes
	 * this class, and throws if that thread has none.
	 */
	public static Handler handler = new Handler();

	/**
	 * Seeded with the current time, so sequences differ between runs.
	 */
	static Random rnd = new Random(System.currentTimeMillis());

	static void setInstance(AzaParseReceiverAct current) {
		instanceAct = current;
	}

	/**
	 * Produces a 150 dp square circle crop; at density 2.0 that is 300 by 300 pixels.
	 */
	public static Bitmap loadCropped(Bitmap bitmap) {

		return loadCropped(bitmap, Application.dpToPx(150), Application.dpToPx(150));

	}

	/**
	 * Zero sizes tell the four-argument overload to use the view's measured width and height.
	 */
	public static void loadCropped(Bitmap bitmap, ImageView profileimage) {

		loadCropped(bitmap, profileimage, 0f, 0f);
	}

	/**
	 * Sends plain text through ACTION_SEND with the app name as subject; the chooser lets the user
	 * pick the target app.
	 */
	static void ShareGeneric(String msg, Activity act) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		act.startActivity(Intent.createChooser(sharingIntent, "Share"));

	}

	/**
	 * The stored toggle is read only once a non-empty profile name is known; before that, and
	 * whenever the key is missing, the answer is true.
	 */
	public static boolean getNot() {

		if (Application.getMyName() != null && !Application.getMyName().equals("")) {

			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			return sharedPref.getBoolean("Notifications", true);
		} else
			return true;
	}
	
	/**
	 * Both values are stored as strings, so they are parsed here; index 0 is latitude and 1 is
	 * longitude, falling back to the resource defaults when nothing was saved.
	 */
	public static double[] getLocation() {

		double[] latLon = new double[2];
		SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		latLon[0] = Double.parseDouble(sharedPref.getString("Lat", app.getResources().getString(R.string.DefaultLat)));
		latLon[1] = Double.parseDouble(sharedPref.getString("Lon", app.getResources().getString(R.string.DefaultLon)));
		return latLon;
	}
	
	/**
	 * Doubles are saved as decimal strings, for example 40.5 becomes "40.5", which getLocation
	 * parses back; commit writes synchronously before returning.
	 */
	public static void setLocation(double lat, double lon) {

		
		SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		sharedPref.edit().putString("Lat",""+lat).putString("Lon",""+lon).commit();
		return;
	}

	/**
	 * Same name gate and true default as getNot, for the "KissNotifications" key.
	 */
	public static boolean getKissNot() {

		if (Application.getMyName() != null && !Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			return sharedPref.getBoolean("KissNotifications", true);
		} else
			return true;
	}

	/**
	 * Same name gate and true default as getNot, for the "MsgNotifications" key.
	 */
	public static boolean getNotMsg() {

		if (Application.getMyName() != null && !Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			return sharedPref.getBoolean("MsgNotifications", true);
		} else
			return true;
	}

	/**
	 * Same name gate and true default as getNot, for the "MatchNotifications" key.
	 */
	public static boolean getNotMatch() {

		if (Application.getMyName() != null && !Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			return sharedPref.getBoolean("MatchNotifications", true);
		} else
			return true;
	}

	/**
	 * Nothing is written when getMyName() returns an empty string, so this toggle is stored only
	 * after a profile name is available.
	 */
	public static void saveNot(boolean not) {

		if (!Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putBoolean("Notifications", not);
			sharedPrefEditor.commit();
		}
	}

	public static void saveKissNot(boolean not) {

		if (!Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putBoolean("KissNotifications", not);
			sharedPrefEditor.commit();
		}
	}

	public static void saveNotMsg(boolean not) {

		if (!Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putBoolean("MsgNotifications", not);
			sharedPrefEditor.commit();
		}
	}

	public static void saveNotMatch(boolean not) {

		if (!Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putBoolean("MatchNotifications", not);
			sharedPrefEditor.commit();
		}
	}

	/**
	 * Defaults to true both for an empty name and a missing key.
	 */
	public static boolean getVibr() {

		if (!Application.getMyName().equals("")) {

			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			return sharedPref.getBoolean("Vibration", true);
		} else
			return true;
	}

	/**
	 * Unlike the notification getters, this one and getPhotoUploaded default to false.
	 */
	public static boolean getFilterSaved() {

		if (!Application.getMyName().equals("")) {

			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			return sharedPref.getBoolean("FilterSaved", false);
		} else
			return false;
	}

	public static boolean getPhotoUploaded() {

		if (!Application.getMyName().equals("")) {

			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			return sharedPref.getBoolean("PhotoUploaded", false);
		} else
			return false;
	}

	public static void setPhotoUploaded(boolean bool) {

		if (!Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putBoolean("PhotoUploaded", bool);
			sharedPrefEditor.commit();
		}
	}

	public static void setFilterSaved(boolean bool) {

		if (!Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putBoolean("FilterSaved", bool);
			sharedPrefEditor.commit();
		}
	}

	public static void saveVibr(boolean not) {

		if (!Application.getMyName().equals("")) {
			SharedPreferences sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putBoolean("Vibration", not);
			sharedPrefEditor.commit();
		}
	}

	/**
	 * Uses the system display density and truncates; 150 dp at density 1.5 gives 225 px, and at
	 * 1.33 gives 199.5, which truncates to 199.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (dp * (displayMetrics.density));
	}

	/**
	 * URL-encodes as UTF-8, so "a b&c" becomes "a+b%26c"; if encoding throws, the original text is
	 * returned unchanged.
	 */
	public static String prepareText(String str) {

		try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}
		return str;
	}

	/**
	 * Sends the bare message as the alert to the channel "Channel_User_" plus the target id, with
	 * the sender's name and id in the payload.
	 */
	static void sendAnonymousPush(String message, String ParseId, int type) {

		try {
			JSONObject data = new JSONObject();
			try {
				data.put("alert", message);
				data.put("badge", "Increment");
				data.put("Type", type);
				data.put("Name", Application.getMyName());
				data.put("ObjId", Application.getMyId());
				data.put("FromPandora", true);
			} catch (Exception e1) {
				e1.printStackTrace();
				// If building the payload fails, nothing is sent.
				return;
			}

			ParsePush push = new ParsePush();
			push.setData(data);
			push.setChannel("Channel_User_" + ParseId);
			// sendInBackground returns at once, so delivery errors are not seen here; the outer
			// catch only covers failures while building or queuing the push.
			push.sendInBackground();

		} catch (Throwable t) {
			System.out.println("Crash in SendMessage push");
		}

	}

	/**
	 * Like sendAnonymousPush, but the alert is prefixed with the sender's name and the message is
	 * wrapped in two single quotes on each side, so name "Ann" and message "hi" give Ann: ''hi''.
	 */
	static void sendPush(String message, String ParseId, int type) {

		try {
			JSONObject data = new JSONObject();
			try {
				data.put("alert", Application.getMyName() + ": ''" + message + "''");
				data.put("badge", "Increment");
				data.put("Type", type);
				data.put("Name", Application.getMyName());
				data.put("ObjId", Application.getMyId());
				data.put("FromPandora", true);
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}

			ParsePush push = new ParsePush();
			push.setData(data);
			push.setChannel("Channel_User_" + ParseId);
			push.sendInBackground();

		} catch (Throwable t) {
			System.out.println("Crash in SendMessage push");
		}

	}

	/**
	 * blur shrinks the image to 40% and applies a light radius, while blurPart keeps full size and
	 * uses 25, the largest radius ScriptIntrinsicBlur accepts.
	 */
	static public class BlurBuilder {
		private static final float BITMAP_SCALE = 0.4f;
		private static final float BLUR_RADIUS = 7.5f;
		private static final float BLUR_RADIUSHEAVY = 25f;

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public static Bitmap blur(View v, Bitmap b) {
			return blur(v.getContext(), b);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public static Bitmap blur(Context ctx, Bitmap image) {
			// A 1000 by 600 input becomes 400 by 240, and the result keeps that reduced size.
			int width = Math.round(image.getWidth() * BITMAP_SCALE);
			int height = Math.round(image.getHeight() * BITMAP_SCALE);

			Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
			Bitmap bitmap;
			// Below API 17 the image comes back downscaled but not blurred.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Makes a second bitmap of the same size to receive the blur output; the
				// allocations, script and context are then destroyed to release RenderScript
				// resources.
				bitmap = Bitmap.createBitmap(inputBitmap);
				RenderScript rs = RenderScript.create(ctx);

				ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
				Allocation tmpOut = Allocation.createFromBitmap(rs, bitmap);
				theIntrinsic.setRadius(BLUR_RADIUS);
				theIntrinsic.setInput(tmpIn);
				theIntrinsic.forEach(tmpOut);
				tmpOut.copyTo(bitmap);
				tmpIn.destroy();
				tmpOut.destroy();
				theIntrinsic.destroy();
				rs.destroy();
			} else {
				bitmap = inputBitmap;
			}

			return bitmap;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public static Bitmap blurPart(Context ctx, Bitmap input, int h) {
			Bitmap inputBitmap = input;
			// setPixels needs a mutable bitmap; a mutable input is changed in place and returned,
			// so the caller's bitmap is altered.
			if (!input.isMutable())
				inputBitmap = convertToMutable(input);

			int width = inputBitmap.getWidth();
			int height = inputBitmap.getHeight();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
				RenderScript rs = RenderScript.create(ctx);

				ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
				Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
				theIntrinsic.setRadius(BLUR_RADIUSHEAVY);
				theIntrinsic.setInput(tmpIn);
				theIntrinsic.forEach(tmpOut);
				tmpOut.copyTo(outputBitmap);
				tmpIn.destroy();
				tmpOut.destroy();
				theIntrinsic.destroy();
				rs.destroy();

				// copy only the bottom h rows of the blurred image back into the input
				int[] pixels = new int[width * h];
				// The buffer holds width times h pixels with a stride of one row width, read from
				// and written to the same rows.
				outputBitmap.getPixels(pixels, 0, width, 0, height - h, width, h);
				inputBitmap.setPixels(pixels, 0, width, 0, height - h, width, h);
			}

			// Below API 17 this is the input, or its mutable copy, with no blur applied.
			return inputBitmap;
		}
	}

	/**
	 * Stretches the whole source to fill the target size, ignoring aspect ratio, then clears
	 * everything outside a centered circle whose radius is half the width; a 300 by 300 target
	 * gives a circle at (150, 150) with radius 150.
	 */
	public static Bitmap loadCropped(Bitmap bitmap, float finalWidth, float finalHeight) {

		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// A null source falls back to the default loading drawable.
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.default_loading);

		// Sizes are cast to int; a size below 1 truncates to 0 and createBitmap throws.
		Bitmap croppedImage = Bitmap.createBitmap((int) finalWidth, (int) finalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedImage);

		Rect dstRect = new Rect(0, 0, (int) finalWidth, (int) finalHeight);
		Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, r, dstRect, mPaint);

		// The clip is set on a fresh canvas so only the clearing step is limited to the area
		// outside the circle.
		Canvas c = new Canvas(croppedImage);
		Path p = new Path();
		p.addCircle(finalWidth / 2, finalHeight / 2, finalWidth / 2, Path.Direction.CW);
		c.clipPath(p, Region.Op.DIFFERENCE);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		return croppedImage;
	}

	public static void loadCropped(Bitmap bitmap, ImageView profileimage, float finalWidth, float finalHeight) {

		// Falls back to the view's measured size; before the view has been measured those sizes
		// are 0 and createBitmap throws.
		if (finalWidth == 0 || finalHeight == 0) {

			finalHeight = profileimage.getMeasuredHeight();
			finalWidth = profileimage.getMeasuredWidth();
		}

		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.default_loading);

		Bitmap croppedImage = Bitmap.createBitmap((int) finalWidth, (int) finalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedImage);

		Rect dstRect = new Rect(0, 0, (int) finalWidth, (int) finalHeight);
		Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, r, dstRect, mPaint);

		Canvas c = new Canvas(croppedImage);
		Path p = new Path();
		p.addCircle(finalWidth / 2, finalHeight / 2, finalWidth / 2, Path.Direction.CW);
		c.clipPath(p, Region.Op.DIFFERENCE);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// The view shows the new bitmap with transparent corners outside the circle.
		profileimage.setImageBitmap(croppedImage);

	}

	/**
	 * Preference file names; clearCredentials wipes both, together with CREDENTIAL.
	 */
	static String SAVE = "Save";
	static String MY_PREFERENCES = "MyPref";

	/**
	 * Each entry is followed by the separator, so ["a","b"] is stored as "a**AZA**b**AZA**" under
	 * "me"; an entry containing the separator would split into two on load.
	 */
	public static void saveArrayList(ArrayList<String> arr) {

		SharedPreferences prefs = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		String str = "";
		for (String s : arr) {

			str += s;
			str += "**AZA**";
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString("me", str);
		e.commit();

	}

	/**
	 * True only for a non-null response whose "status" equals "OK" exactly, with matching case.
	 */
	public static boolean check(XmlObject xml) {
		if (xml != null) {
			String status = xml.getDataString("status");
			if (status != null && status.equals("OK")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same format as saveArrayList, but stored under the "login" key that getJSessionId and
	 * getMyId read.
	 */
	public static void saveLoginArrayList(ArrayList<String> arr) {

		SharedPreferences prefs = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		String str = "";
		for (String s : arr) {

			str += s;
			str += "**AZA**";
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString("login", str);
		e.commit();

	}

	/**
	 * Returns null when nothing was ever saved, which is how callers tell "never saved" from an
	 * empty list.
	 */
	public static ArrayList<String> loadLoginArrayList() {
		ArrayList<String> arr = null;
		SharedPreferences prefs = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		String str = prefs.getString("login", null);
		if (str != null) {
			arr = new ArrayList<String>();

			// split drops trailing empty strings, so the final separator adds no empty entry, and
			// ["a",""] reloads as ["a"]; an empty saved string reloads as one empty entry.
			String[] strArr = str.split("\\*\\*AZA\\*\\*");
			for (int i = 0; i < strArr.length; i++) {
				arr.add(strArr[i]);
			}
		}

		return arr;
	}

	/**
	 * Same parsing as loadLoginArrayList, over the "me" key that getMyName and getMyDesc read.
	 */
	public static ArrayList<String> loadArrayList() {
		ArrayList<String> arr = null;
		SharedPreferences prefs = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		String str = prefs.getString("me", null);
		if (str != null) {
			arr = new ArrayList<String>();

			String[] strArr = str.split("\\*\\*AZA\\*\\*");
			for (int i = 0; i < strArr.length; i++) {
				arr.add(strArr[i]);
			}

			if (Debug && DebugLog) {
				System.out.println("**********************************************");
				System.out.println("******* XmlObject loadArrayList START ********");
				System.out.println("**********************************************");
				for (String a : strArr)
					System.out.println(a);
				System.out.println("**********************************************");
				System.out.println("******* XmlObject loadArrayList END **********");
				System.out.println("***********************************************");
			}
		}

		return arr;
	}

	/**
	 * The cache is used only once it is non-null, so while no session id is found, each call reads
	 * and parses the login list again.
	 */
	public static String getJSessionId() {

		if (JSessionId != null)
			return JSessionId;

		ArrayList<String> arr = Application.loadLoginArrayList();
		if (arr != null) {
			XmlObject xml = XmlObject.toXmlObject(arr);

			if (xml != null)

				JSessionId = xml.getDataString("sessionid");

		}

		return JSessionId;

	}

	/**
	 * Read from the "myprofile|id" path of the login response, with the same reload-until-found
	 * behavior as getJSessionId.
	 */
	public static String getMyId() {

		if (MyId != null)
			return MyId;

		ArrayList<String> arr = Application.loadLoginArrayList();
		if (arr != null) {
			XmlObject xml = XmlObject.toXmlObject(arr);

			if (xml != null)

				MyId = xml.getDataString("myprofile|id");

		}

		return MyId;

	}

	/**
	 * Unlike the id and session, the name comes from the "me" list rather than the login list.
	 */
	public static String getMyName() {

		if (MyName != null)
			return MyName;

		ArrayList<String> arr = Application.loadArrayList();
		if (arr != null) {
			XmlObject xml = XmlObject.toXmlObject(arr);

			if (xml != null)

				MyName = xml.getDataString("alias");

		}

		return MyName;

	}

	/**
	 * Also read from the "me" list, under "description".
	 */
	public static String getMyDesc() {

		if (MyDesc != null)
			return MyDesc;

		ArrayList<String> arr = Application.loadArrayList();
		if (arr != null) {
			XmlObject xml = XmlObject.toXmlObject(arr);

			if (xml != null)

				MyDesc = xml.getDataString("description");

		}

		return MyDesc;

	}

	/**
	 * Only the presence of a saved name is checked; the password is not looked at.
	 */
	public static boolean hasCredentials() {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		String name = sharedPref.getString("Name", null);
		if (name == null)
			return false;

		return true;
	}

	/**
	 * Returns {name, password}; either slot is null when never saved.
	 */
	public static String[] getCredentials() {

		String[] namepass = new String[2];
		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		String name = sharedPref.getString("Name", null);
		String pass = sharedPref.getString("Pass", null);
		namepass[0] = name;
		namepass[1] = pass;

		return namepass;
	}
	
	/**
	 * Defaults to 0 when never saved.
	 */
	public static int userIsBack() {

		
		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		return sharedPref.getInt("UserIsBack", 0);
	}

	/**
	 * Defaults to true, while the other onboarding flags below default to false.
	 */
	public static boolean getFirstPeek() {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		return sharedPref.getBoolean("FirstPeek", true);
	}

	public static void setFirstPeek(boolean value) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("FirstPeek", value).commit();
	}

	public static boolean getKissedSend() {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		return sharedPref.getBoolean("KissedSend", false);
	}

	public static void setKissedSend(boolean value) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("KissedSend", value).commit();
	}

	public static boolean getSkipped() {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		return sharedPref.getBoolean("Skipped", false);
	}

	public static void setSkipped(boolean value) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("Skipped", value).commit();
	}

	public static void saveuserIsBack(int value) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putInt("UserIsBack", value).commit();
	}
	
	public static boolean isGuest() {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		return sharedPref.getBoolean("GuestUser", false);
	}
	
	public static boolean isGuestEmail() {

		
		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		return sharedPref.getBoolean("GuestUserEmail", false);
	}
	
	public static void saveGuest(boolean value) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("GuestUser", value).commit();
	}
	
	public static void saveGuestEmail(boolean value) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("GuestUserEmail", value).commit();
	}
	

	
	/**
	 * Updates only the name and leaves any stored password as it was.
	 */
	public static void saveCredentials(String Name) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putString("Name", Name).commit();

	}
	
	public static void savePass(String Pass) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putString("Pass", Pass).commit();

	}
	
	/**
	 * Writes both values in one commit, so neither is saved without the other.
	 */
	public static void saveCredentials(String Name, String Pass) {

		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().putString("Name", Name).putString("Pass", Pass).commit();

	}

	/**
	 * A static initializer, so it is set during class initialization, before any static method
	 * here can run, even though it is declared after its first use.
	 */
	static String CREDENTIAL = "Credential";

	/**
	 * Defaults to "BOTH"; the setter stores the id translated from a localized label.
	 */
	public static String getFavoriteGender() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getString("GENDER", "BOTH");
	}

	public static void setFavoriteGender(String gender) {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		// The literal 0 equals TRANSLATION_TYPE_RELATIONSHIP, so an unmatched label is stored as
		// the relationship no-answer id.
		sharedPref.edit().putString("GENDER", "" + translateBack(gender, 0)).commit();
	}

	/**
	 * Ages are stored as decimal strings, and the getters return strings defaulting to "18" and
	 * "99".
	 */
	public static void setFavoriteMinAge(int age) {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		sharedPref.edit().putString("MINAGE", "" + age).commit();

	}

	public static String getFavoriteMinAge() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getString("MINAGE", "18");
	}

	public static void setFavoriteMaxAge(int age) {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		sharedPref.edit().putString("MAXAGE", "" + age).commit();

	}

	public static String getFavoriteMaxAge() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getString("MAXAGE", "99");
	}

	/**
	 * Defaults to false when the key was never written.
	 */
	public static boolean didSaveCriteria() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getBoolean("SAVEDCRIT", false);
	}

	/**
	 * Each criterion getter defaults to that type's "none" id, the same fallback translateBack
	 * gives its setter.
	 */
	public static String getFavoriteOrientation() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getString("ORIENTATION", "cx-profile-dating-0-none");
	}

	public static void setFavoriteOrientation(String orientation) {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		sharedPref.edit().putString("ORIENTATION", "" + translateBack(orientation, TRANSLATION_TYPE_DATING)).commit();
	}

	public static String getFavoriteRelationship() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getString("RELATIONSHIP", "cx-profile-dating-0-noanswer");
	}

	public static void setFavoriteRelationship(String relationship) {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		sharedPref.edit().putString("RELATIONSHIP", "" + translateBack(relationship, TRANSLATION_TYPE_RELATIONSHIP)).commit();
	}

	public static String getFavoriteEthnicity() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getString("ETHNICITY", "cx-profile-dating-0-ethnicitynone");
	}

	public static void setFavoriteEthnicity(String ethnicity) {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		sharedPref.edit().putString("ETHNICITY", "" + translateBack(ethnicity, TRANSLATION_TYPE_ETHNICITY)).commit();
	}

	public static String getFavoriteGenderId() {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		return sharedPref.getString("GENDERID", "cx-profile-dating-0-genidnone");
	}

	public static void setFavoriteGenderId(String genderid) {

		SharedPreferences sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		sharedPref.edit().putString("GENDERID", "" + translateBack(genderid, TRANSLATION_TYPE_GENDERID)).commit();
	}

	/**
	 * Empties all three preference files, including toggles, location and search criteria, then
	 * nulls the cached fields so the getters reload from the now-empty files.
	 */
	static void clearCredentials() {
		
		SharedPreferences sharedPref = app.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE);
		sharedPref.edit().clear().commit();
		sharedPref = app.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		sharedPref.edit().clear().commit();
		sharedPref = app.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		sharedPref.edit().clear().commit();

		JSessionId = null;
		MyId = null;
		MyName = null;
		MyDesc = null;
	}

	/**
	 * Maps each of the four "none" or "no answer" ids to an empty string and returns any other
	 * text unchanged.
	 */
	public static String excludeNone(String text) {
		if (text.equals("cx-profile-dating-0-noanswer"))
			text = "";
		else if (text.equals("cx-profile-dating-0-ethnicitynone"))
			text = "";
		else if (text.equals("cx-profile-dating-0-genidnone"))
			text = "";
		else if (text.equals("cx-profile-dating-0-none"))
			text = "";

		return text;

	}

	/**
	 * Starts from the "none" id chosen by whichType, then compares the text against localized
	 * labels in the current locale; the first match wins, and any unmatched text keeps the
	 * starting id, so unknown text with ETHNICITY gives "cx-profile-dating-0-ethnicitynone".
	 */
	public static String translateBack(String text, int whichType) {

		String id = "cx-profile-dating-0-none";

		if (whichType == TRANSLATION_TYPE_RELATIONSHIP)
			id = "cx-profile-dating-0-noanswer";
		else if (whichType == TRANSLATION_TYPE_ETHNICITY)
			id = "cx-profile-dating-0-ethnicitynone";
		else if (whichType == TRANSLATION_TYPE_GENDERID)
			id = "cx-profile-dating-0-genidnone";

		// Several ids share a middle number, such as -3- for divorced, gay, transexual and latin,
		// so matching always uses the full id string, and the gender labels give MALE, FEMALE or
		// BOTH whatever the whichType.
		if (text.equals(app.getResources().getString(R.string.Single)))
			id = "cx-profile-dating-1-single";
		else if (text.equals(app.getResources().getString(R.string.Married)))
			id = "cx-profile-dating-2-married";
		else if (text.equals(app.getResources().getString(R.string.Divorced)))
			id = "cx-profile-dating-3-divorced";
		else if (text.equals(app.getResources().getString(R.string.Widowed)))
			id = "cx-profile-dating-4-widowed";
		else if (text.equals(app.getResources().getString(R.string.Partnered)))
			id = "cx-profile-dating-5-partnered";
		else if (text.equals(app.getResources().getString(R.string.Gay)))
			id = "cx-profile-dating-3-gay";
		else if (text.equals(app.getResources().getString(R.string.Straight)))
			id = "cx-profile-dating-1-strt";
		else if (text.equals(app.getResources().getString(R.string.Lesbian)))
			id = "cx-profile-dating-4-les";
		else if (text.equals(app.getResources().getString(R.string.Bisex)))
			id = "cx-profile-dating-2-bi";
		else if (text.equals(app.getResources().getString(R.string.Crossdresser)))
			id = "cx-profile-dating-1-cross";
		else if (text.equals(app.getResources().getString(R.string.Transgender)))
			id = "cx-profile-dating-2-transgender";
		else if (text.equals(app.getResources().getString(R.string.Transexual)))
			id = "cx-profile-dating-3-transexual";
		else if (text.equals(app.getResources().getString(R.string.Asian)))
			id = "cx-profile-dating-1-asian";
		else if (text.equals(app.getResources().getString(R.string.Black)))
			id = "cx-profile-dating-2-black";
		else if (text.equals(app.getResources().getString(R.string.Latin)))
			id = "cx-profile-dating-3-latin";
		else if (text.equals(app.getResources().getString(R.string.MiddleEastern)))
			id = "cx-profile-dating-4-middleeastern";
		else if (text.equals(app.getResources().getString(R.string.Mixed)))
			id = "cx-profile-dating-5-mixed";
		else if (text.equals(app.getResources().getString(R.string.NativeAmerican)))
			id = "cx-profile-dating-6-nativeamerican";
		else if (text.equals(app.getResources().getString(R.string.SouthAsian)))
			id = "cx-profile-dating-7-southasian";
		else if (text.equals(app.getResources().getString(R.string.White)))
			id = "cx-profile-dating-8-white";
		else if (text.equals(app.getResources().getString(R.string.Brazilian)))
			id = "cx-profile-dating-9-brasil";
		else if (text.equals(app.getResources().getString(R.string.Other)))
			id = "cx-profile-dating-10-other";
		else if (text.equals(app.getResources().getString(R.string.Male)))
			id = "MALE";
		else if (text.equals(app.getResources().getString(R.string.Female)))
			id = "FEMALE";
		else if (text.equals(app.getResources().getString(R.string.Both)))
			id = "BOTH";

		return id;
	}

	/**
	 * The reverse of translateBack: any id not listed, the "none" ids included, becomes the
	 * localized NoAnswer label, so translateId(translateBack(label)) returns the same label for
	 * every listed label.
	 */
	public static String translateId(String id) {

		String text = app.getResources().getString(R.string.NoAnswer);

		if (id.equals("cx-profile-dating-1-single"))
			text = app.getResources().getString(R.string.Single);
		else if (id.equals("cx-profile-dating-2-married"))
			text = app.getResources().getString(R.string.Married);
		else if (id.equals("cx-profile-dating-3-divorced"))
			text = app.getResources().getString(R.string.Divorced);
		else if (id.equals("cx-profile-dating-4-widowed"))
			text = app.getResources().getString(R.string.Widowed);
		else if (id.equals("cx-profile-dating-5-partnered"))
			text = app.getResources().getString(R.string.Partnered);
		else if (id.equals("cx-profile-dating-3-gay"))
			text = app.getResources().getString(R.string.Gay);
		else if (id.equals("cx-profile-dating-1-strt"))
			text = app.getResources().getString(R.string.Straight);
		else if (id.equals("cx-profile-dating-4-les"))
			text = app.getResources().getString(R.string.Lesbian);
		else if (id.equals("cx-profile-dating-2-bi"))
			text = app.getResources().getString(R.string.Bisex);
		else if (id.equals("cx-profile-dating-1-cross"))
			text = app.getResources().getString(R.string.Crossdresser);
		else if (id.equals("cx-profile-dating-2-transgender"))
			text = app.getResources().getString(R.string.Transgender);
		else if (id.equals("cx-profile-dating-3-transexual"))
			text = app.getResources().getString(R.string.Transexual);
		else // Ethnicity
		if (id.equals("cx-profile-dating-1-asian"))
			text = app.getResources().getString(R.string.Asian);
		else if (id.equals("cx-profile-dating-2-black"))
			text = app.getResources().getString(R.string.Black);
		else if (id.equals("cx-profile-dating-3-latin"))
			text = app.getResources().getString(R.string.Latin);
		else if (id.equals("cx-profile-dating-4-middleeastern"))
			text = app.getResources().getString(R.string.MiddleEastern);
		else if (id.equals("cx-profile-dating-5-mixed"))
			text = app.getResources().getString(R.string.Mixed);
		else if (id.equals("cx-profile-dating-6-nativeamerican"))
			text = app.getResources().getString(R.string.NativeAmerican);
		else if (id.equals("cx-profile-dating-7-southasian"))
			text = app.getResources().getString(R.string.SouthAsian);
		else if (id.equals("cx-profile-dating-8-white"))
			text = app.getResources().getString(R.string.White);
		else if (id.equals("cx-profile-dating-9-brasil"))
			text = app.getResources().getString(R.string.Brazilian);
		else if (id.equals("cx-profile-dating-10-other"))
			text = app.getResources().getString(R.string.Other);
		else // GenderId
		if (id.equals(xMALE_EN) || id.equals(xMALE_ES) || id.equals(xMALE_BR) || id.equals("MALE"))
			text = app.getResources().getString(R.string.Male);
		else if (id.equals(xFEMALE_EN) || id.equals(xFEMALE_ES) || id.equals(xFEMALE_BR) || id.equals("FEMALE"))
			text = app.getResources().getString(R.string.Female);
		else if (id.equals("BOTH"))
			text = app.getResources().getString(R.string.Both);

		return text;
	}

	/**
	 * Writes the raw pixels to a temporary file through a memory-mapped buffer, creates a new
	 * bitmap with the same size and config, and loads the pixels back; a 400 px wide ARGB_8888
	 * bitmap has 1600 row bytes, so 300 rows map 480000 bytes.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
		// An IOException leaves imgIn as the original bitmap, which the last line then copies to a
		// mutable bitmap.
		try {
			// this is the file going to use temporally to save the bytes.
			// This file will not be a image, it will store the raw image data.
			File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

			// Open an RandomAccessFile
			// Make sure you have added uses-permission
			// android:name="android.permission.WRITE_EXTERNAL_STORAGE"
			// into AndroidManifest.xml file
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			// Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			System
					.gc();// try to force the bytes from the imgIn to be released

			// Create a new bitmap to load the bitmap again. Probably the memory
			// will be available.
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer left the position at the end; without rewinding,
			// copyPixelsFromBuffer would find no bytes left and throw.
			map.position(0);
			// load it back from temporary
			imgIn.copyPixelsFromBuffer(map);
			// close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temporary file
			file.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// createBitmap with a width, height and config already returns a mutable bitmap, so the
		// copy only happens when the round trip through the file did not complete.
		return imgIn.isMutable() ? imgIn : imgIn.copy(imgIn.getConfig(), true);
	}

}
