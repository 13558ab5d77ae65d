package com.zalvania.xgate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvania.xgate.data.UserAccount;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test, and not picked up by `mvn -B test`): runs the app in Robolectric the way a
 * launcher starts it, prints the visible texts of the screen it comes to and draws it to target/start.png.
 * With -Dstart.account=user:password an account is stored first, as the account screen would store it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Starts the launcher activity from the manifest, lets the splash it opens close itself, and resumes
	 * the launcher activity again, as the device would. Returns the launcher activity's controller.
	 */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// This is the launcher activity declared in the manifest. Without one the intent is null
		// and the next line throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		// Only a splash is followed here. Any other activity the home screen starts is left for
		// the caller, as start() does with the account screen.
		if (next != null && next.getComponent().getClassName().endsWith(".SplashActivity")) {
			// The home screen is paused and stopped, as it is on a device while the splash covers
			// it.
			home.pause().stop();
			ActivityController<? extends Activity> splash = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			// Advances the main looper's clock by three seconds so the splash's delayed close
			// runs. A splash that waits longer fails the check below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			if (!splash.get().isFinishing()) throw new IllegalStateException("the splash did not close");
			splash.pause().stop().destroy();
			// Brings the home screen back to the front, as it is when the splash has finished.
			home.restart().start().resume();
		}
		// Runs the work that the resume posted before the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void start() throws Exception {
		String account = System.getProperty("start.account");
		// A value without ':' is ignored. Name and username take the part before the first colon,
		// and the password takes all after it: "alice:pa:ss" gives alice and "pa:ss".
		if (account != null && account.contains(":")) {
			UserAccount userAccount = new UserAccount();
			userAccount.setName(account.substring(0, account.indexOf(':')));
			userAccount.setUsername(account.substring(0, account.indexOf(':')));
			userAccount.setPassword(account.substring(account.indexOf(':') + 1));
			userAccount.save();
		}
		Activity screen = launch().get();
		// on first start the home screen opens the account screen on top of itself
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
		printTexts(decor);
		// The decor view must have been laid out. A zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to target/start.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
	}

	private static void printTexts(View view) {
		// isShown is false if the view or any ancestor is hidden, so hidden subtrees print
		// nothing.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty field prints its hint instead, so input fields show their prompt.
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0) System.out.println("  " + text.toString().replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
