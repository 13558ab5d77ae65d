/*
 * Opens the help screen and the top-level settings screen, taps every row of the ListView each one
 * shows, and checks the ordered list of screens they start. openEveryRow records each start as its
 * short class name plus any nonzero MODE. It builds every started screen except web mode, so each
 * listed screen must set up. While the XWeb browser package is absent, the help screen's web row
 * shows a dialog and starts nothing.
 */
package com.zalvania.xgate.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HelpAndSettingsTest extends XGateTestCase {

	/**
	 * Assumes the ListView is the first child of the content frame; any other layout makes the
	 * cast fail.
	 */
	static ListView list(Activity screen) {
		return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Taps every row and opens the screen each starts (not XWeb's, which would start its session); returns their names and modes. */
	@SuppressWarnings("unchecked")
	static List<String> openEveryRow(Activity screen) throws Exception {
		List<String> opened = new ArrayList<String>();
		ListView list = list(screen);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passes a null view and uses the position as the id, so the screens' item listeners
			// must work from the position alone.
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(screen).getNextStartedActivity();
			int mode = intent.getIntExtra("MODE", 0);
			// For example, the help web row yields ".ui.common.ConnectionActivity 3", and a row
			// without MODE yields just ".ui.mail.TopLevelMailActivity".
			opened.add(intent.getComponent().getShortClassName() + (mode != 0 ? " " + mode : ""));
			if (mode != ConnectionActivity.WEB_MODE) {
				// Loads the started class by name so it can be built with the same intent.
				Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return opened;
	}

	@Test
	public void helpAndSettingsOpenEveryScreenTheyList() throws Exception {
		configureAccount();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		list(help).performItemClick(null, 1, 1); // Web, with no XWeb browser installed
		assertEquals("XWeb", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// While the dialog is up, no activity has been started.
		assertNull(shadowOf(help).getNextStartedActivity());

		PackageInfo browser = new PackageInfo();
		browser.packageName = "org.mozilla.fennec_xweb";
		// Installing the package on the same help screen lets its web row start ConnectionActivity
		// with MODE 3, second in the expected list.
		shadowOf(help.getPackageManager()).installPackage(browser);
		assertEquals(Arrays.asList(".ui.mail.TopLevelMailActivity", ".ui.common.ConnectionActivity 3",
				".ui.weather.TopLevelWeatherActivity", ".ui.common.TopLevelSocialMediaActivity",
				".ui.common.ConnectionActivity 1", ".ui.settings.SettingsTopLevelActivity"), openEveryRow(help));

		SettingsTopLevelActivity settings = Robolectric.buildActivity(SettingsTopLevelActivity.class).setup().get();
		assertEquals(Arrays.asList(".ui.settings.UserSettingsActivity", ".ui.settings.ConnectionSettingsActivity",
				".ui.settings.ServersConfigActivity", ".ui.settings.WebServersConfigActivity",
				".ui.settings.SocialMediaSettingsActivity", ".ui.settings.ImageSettingsActivity",
				".ui.weather.WeatherSettingsActivity"), openEveryRow(settings));
	}
}
