package com.zalvania.xgate.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalvania.xgate.R;

/**
 * Base of the app's screens: adds the common options menu. Subclasses set their own layout.
 */
public class XGateActivity extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add the common menu items for all the activities
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.xgate_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// menu_setting opens the system Wi-Fi settings, not the app's own Settings screen.
		if (item.getItemId() == R.id.menu_setting) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
		// Runs for menu_setting too, so the value returned is always the one from Activity.
		return super.onOptionsItemSelected(item);
	}
}
