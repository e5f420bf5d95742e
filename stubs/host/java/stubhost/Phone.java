/*
 * Stand-in for the phone the app runs on: the host's part that Robolectric plays. It starts the
 * stand-in backend (stubs/server) as its own process, gives the installed package the signature
 * and last known position a phone has, answers permission requests as the user would, lets the
 * main looper and background tasks run, starts the activities the app asks for, and reads a
 * screen back (its texts and a picture).
 */
package stubhost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

	static Process server;

	/** Starts the stand-in server unless one already answers on 127.0.0.1:443. */
	public static synchronized void startServer() throws Exception {
		if (serverUp())
			return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "-cp", "target/test-classes", "stubserver.StubServer")
				.redirectErrorStream(true).redirectOutput(new File("target/stubserver.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		for (int i = 0; i < 200 && !serverUp(); i++)
			Thread.sleep(50);
		if (!serverUp())
			throw new IOException("stand-in server did not start, see target/stubserver.log");
	}

	static boolean serverUp() {
		try {
			new Socket("127.0.0.1", 443).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The installed package as a phone has it: signed, and the device knows where it is. */
	public static void prepare(double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("30820001") };
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	/** The user answers the permission dialog the activity asked for. */
	public static void answerPermissions(Activity activity, boolean allow) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		if (allow)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Lets time pass: the main looper runs what is due and the background tasks go on. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 20) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			sleep(5);
		}
	}

	/** Runs until the app is quiet: no background task working and nothing due soon on the main looper. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 10; i++) {
			run(20);
			long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle() || (next > 0 && next < 1000);
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Runs until the condition holds, or fails after twenty seconds. */
	public static void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			if (Boolean.TRUE.equals(condition.call()))
				return;
			run(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Starts the activity the app asked for last, or returns null when it asked for none. */
	public static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		return launch(intent);
	}

	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows the app from the given screen through the activities it starts, until it rests. */
	public static Activity follow(Activity current) {
		for (int i = 0; i < 10; i++) {
			settle();
			Activity started = next();
			if (started == null)
				return current;
			current = started;
		}
		return current;
	}

	/** The texts the screen shows, in view order. */
	public static void texts(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the screen into a PNG file. */
	public static void picture(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
