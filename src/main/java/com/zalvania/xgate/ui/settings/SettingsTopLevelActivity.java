/*
 * Lists the settings screens by label and starts the matching screen when one is tapped. LABELS
 * and SCREENS are parallel arrays read at the same row position, so adding a screen means adding
 * an entry to both at the same index.
 */
package com.zalvania.xgate.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.ui.weather.WeatherSettingsActivity;

/**
 * The settings entry of the home screen: a list that opens each settings screen.
 */
public class SettingsTopLevelActivity extends XGateActivity {

	private static final String[] LABELS = {
		"Account",
		"Connection",
		"Mail Servers",
		"Web Servers",
		"Social Media Settings",
		"Image Settings",
		"Weather Settings"
	};

	private static final Class<?>[] SCREENS = {
		UserSettingsActivity.class,
		ConnectionSettingsActivity.class,
		ServersConfigActivity.class,
		WebServersConfigActivity.class,
		SocialMediaSettingsActivity.class,
		ImageSettingsActivity.class,
		WeatherSettingsActivity.class
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Settings");
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, LABELS));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No extras are passed, so each screen starts with only what it reads itself; for
				// example, row 6 opens WeatherSettingsActivity.
				startActivity(new Intent(SettingsTopLevelActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
