/*
 * The start: plays the phone (see Phone) and launches the app from its launcher activity, follows
 * the screens it opens, prints the screen it reached with its texts and saves a picture of it in
 * target/screen.png. Run it with: mvn -B -q test -Dtest=StartApp
 * Optional: -Dtaps=trynow,... taps those views (by id name) one after the other, following the app
 * after each; -Dpermissions=deny answers the permission dialog with Deny.
 */
package stubhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.startServer();
		Phone.prepare(41.9028, 12.4964);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Activity screen = Phone.launch(launcher);
		if (shadowOf(screen).getLastRequestedPermission() != null)
			Phone.answerPermissions(screen, !"deny".equals(System.getProperty("permissions")));
		screen = Phone.follow(screen);
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty())
				continue;
			View view = screen.findViewById(screen.getResources().getIdentifier(tap, "id", pkg));
			System.out.println("tap " + tap + (view == null ? ": not on this screen" : ""));
			if (view != null) {
				view.performClick();
				screen = Phone.follow(screen);
			}
		}
		Phone.run(3000);
		screen = Phone.follow(screen);
		List<String> texts = new ArrayList<String>();
		Phone.texts(screen.getWindow().getDecorView(), texts);
		System.out.println("screen: " + screen.getClass().getSimpleName());
		for (String text : texts)
			System.out.println("  " + text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			List<String> dialogTexts = new ArrayList<String>();
			Phone.texts(dialog.getWindow().getDecorView(), dialogTexts);
			System.out.println("dialog: " + dialogTexts);
		}
		File file = new File("target/screen.png");
		Phone.picture(screen, file);
		System.out.println("picture: " + file.getAbsolutePath());
	}
}
