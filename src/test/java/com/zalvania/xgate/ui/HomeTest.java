/*
 * Robolectric tests of the home screen launched through Start. With no account, the first start
 * forwards to UserSettingsActivity. With an account, each row of the list layout, or each icon of
 * the IRIDIUM grid layout, is clicked and the intent it starts is checked. assertOpens does the
 * click and reads the started intent from the shadow activity. For the app's own screens other
 * than web mode 3, it also builds the started screen, so that screen must set up without failing.
 * installPhoneAndPredictWindAndXWeb registers the outside packages before launch so their rows and
 * buttons can start them.
 */
package com.zalvania.xgate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.Start;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.HelpActivity;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.ui.common.TopLevelSocialMediaActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;
import com.zalvania.xgate.ui.settings.UserSettingsActivity;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

public class HomeTest extends XGateTestCase {

	/**
	 * Component the phone row is expected to start; installPhoneAndPredictWindAndXWeb also
	 * registers it as an activity with a MAIN/LAUNCHER filter.
	 */
	private static final ComponentName PHONE = new ComponentName(XGateApplication.PHONE_PACKAGE, "phone.Main");
	private static final ComponentName PREDICTWIND = new ComponentName("com.predictwind.offshore",
			"com.predictwind.offshore.external.MailCredentials");

	@Test
	public void firstStartOpensTheAccountScreen() throws Exception {
		// configureAccount is not called here, so the home screen is expected to forward straight
		// to the account settings screen.
		Activity home = Start.launch().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(UserSettingsActivity.class.getName(), next.getComponent().getClassName());
		// Builds the forwarded screen with that same intent, so its setup must succeed while no
		// account exists yet.
		Robolectric.buildActivity(UserSettingsActivity.class, next).setup();
	}

	@Test
	public void theListShowsTheAccountAndEachRowOpensItsScreen() throws Exception {
		configureAccount();
		// Packages are installed before launch because the home screen decides what to show as it
		// starts.
		installPhoneAndPredictWindAndXWeb();
		ActivityController<? extends Activity> controller = Start.launch();
		Activity home = controller.get();
		View phone = home.findViewById(R.id.phone_container);
		// The phone row becomes visible only after work posted back to the main looper. This polls
		// up to 500 times at 10 ms each (about 5 s), idling between checks, and ends early once
		// the row shows.
		for (int i = 0; i < 500 && phone.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(USER, ((TextView) home.findViewById(R.id.account_name_text)).getText().toString());
		// The default app type shows the list layout and hides the icon grid.
		assertEquals(View.GONE, home.findViewById(R.id.iridium_grid).getVisibility());
		// the network connection (router type 0) has no connection control
		assertEquals(View.GONE, home.findViewById(R.id.connection_control_container).getVisibility());
		// Switches to the second router in ROUTERS_IN_ORDER; the pause/resume cycle makes the
		// screen pick up the change and show the connection control row, whose click is checked
		// below with MODE 1.
		Config.setCurrentRouter(Config.ROUTERS_IN_ORDER.get(1));
		controller.pause().resume();
		assertEquals(View.VISIBLE, home.findViewById(R.id.connection_control_container).getVisibility());

		// Clicks all run on the same home activity; each assertOpens consumes its started intent
		// before the next click.
		assertOpens(home, R.id.mail_container, TopLevelMailActivity.class);
		assertOpens(home, R.id.weather_container, TopLevelWeatherActivity.class);
		assertOpens(home, R.id.social_media_container, TopLevelSocialMediaActivity.class);
		assertTrue(assertOpens(home, R.id.send_image_container, Accounts.class).getBooleanExtra("compose", false));
		assertOpens(home, R.id.settings_container, SettingsTopLevelActivity.class);
		// Connection control and web both start ConnectionActivity and differ only by MODE: 1 for
		// control, 3 for web.
		assertEquals(1, assertOpens(home, R.id.connection_control_container, ConnectionActivity.class).getIntExtra("MODE", 0));
		assertEquals(3, assertOpens(home, R.id.web_container, ConnectionActivity.class).getIntExtra("MODE", 0));
		assertOpens(home, R.id.help_container, HelpActivity.class);
		// null skips the class check and the setup because the component belongs to another
		// package. The intent carries the account as USER@APP_DOMAIN plus PASSWORD.
		Intent predictWind = assertOpens(home, R.id.predict_wind_container, null);
		assertEquals(PREDICTWIND, predictWind.getComponent());
		assertEquals(USER + "@" + XGateApplication.APP_DOMAIN, predictWind.getStringExtra("username"));
		assertEquals(PASSWORD, predictWind.getStringExtra("password"));
		assertEquals(PHONE, assertOpens(home, R.id.phone_container, null).getComponent());
	}

	@Test
	public void iridiumHasTheIconGridAndEachButtonOpensItsScreen() throws Exception {
		// APP_TYPE is static and must be set before launch for the home screen to choose the icon
		// grid.
		XGateApplication.APP_TYPE = XGateApplication.XGateAppType.IRIDIUM;
		configureAccount();
		installPhoneAndPredictWindAndXWeb();
		// The stored fb email and the twitter_connect flag let both social buttons start
		// SocialMediaEntryActivity, asserted below with MODE 1 and 2.
		PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit()
				.putString("fb_email", "alice@example.com").putBoolean("twitter_connect", true).commit();
		Activity home = Start.launch().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.iridium_grid).getVisibility());
		// In the grid layout, the list container is hidden entirely.
		assertEquals(View.GONE, home.findViewById(R.id.list_container).getVisibility());

		assertOpens(home, R.id.imageButtonSettings, SettingsTopLevelActivity.class);
		assertOpens(home, R.id.imageButtonWeather, TopLevelWeatherActivity.class);
		assertOpens(home, R.id.imageButtonMail, TopLevelMailActivity.class);
		assertOpens(home, R.id.imageButtonHelp, HelpActivity.class);
		assertEquals(1, assertOpens(home, R.id.imageButtonFacebook, SocialMediaEntryActivity.class).getIntExtra("MODE", 0));
		assertEquals(2, assertOpens(home, R.id.imageButtonTwitter, SocialMediaEntryActivity.class).getIntExtra("MODE", 0));
		assertEquals(3, assertOpens(home, R.id.imageButtonWeb, ConnectionActivity.class).getIntExtra("MODE", 0));
		assertEquals(1, assertOpens(home, R.id.imageButtonConnection, ConnectionActivity.class).getIntExtra("MODE", 0));
		assertTrue(assertOpens(home, R.id.imageButtonPhotos, Accounts.class).getBooleanExtra("compose", false));
		// Only the outside component is checked here, with no setup.
		assertEquals(PREDICTWIND, assertOpens(home, R.id.imageButtonPredictWind, null).getComponent());
	}

	/** Clicks the view and checks the screen it starts; the app's own screens are opened too. */
	private static Intent assertOpens(Activity home, int id, Class<? extends Activity> screen) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
		// the start caused by this click.
		home.findViewById(id).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		if (screen != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
			// An intent without MODE reads as 0 and is therefore set up as well.
			if (intent.getIntExtra("MODE", 0) != 3) {
				// the web mode starts its link session as it opens, so only the others are opened here
				Robolectric.buildActivity(screen, intent).setup();
				// Idling runs whatever the new screen posted to the main looper, so errors there
				// fail this test too.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return intent;
	}

	private static void installPhoneAndPredictWindAndXWeb() {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Each package needs only its name to count as installed. The third package is the XWeb
		// browser that HelpAndSettingsTest also installs.
		for (String name : new String[] {XGateApplication.PHONE_PACKAGE, PREDICTWIND.getPackageName(), "org.mozilla.fennec_xweb"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			packages.installPackage(info);
		}
		// Only PHONE is added as an activity with a launcher filter, so a launch lookup for the
		// phone package resolves to that component.
		packages.addActivityIfNotPresent(PHONE);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(PHONE, launcher);
	}
}
