/*
 * Shows a list of help topics and starts the screen a topic describes when it is tapped. TOPICS,
 * SCREENS and MODES are parallel arrays indexed by the tapped row, so they must keep the same
 * length and order. Web and Connection Control both open ConnectionActivity and differ only in the
 * MODE extra they pass.
 */
package com.zalvania.xgate.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;

/**
 * Plain help text for the app's screens, one topic a row; tapping a topic opens its screen.
 */
public class HelpActivity extends XGateActivity {

	private static final String[] TOPICS = {
		"Mail\n"
			+ "Send & Receive connects through the router chosen in Settings and exchanges your mail "
			+ "with the XGate server. Mail too big for the limits you set waits as Big Mail, where "
			+ "you can fetch or delete it. The Outbox lists mail not sent yet.",
		"Web\n"
			+ "Opens the XWeb browser through the compressing web proxy chosen in Settings.",
		"Weather\n"
			+ "Requests forecasts for your current position and saved locations. Pick the "
			+ "parameters and units in Weather Settings.",
		"Social Media\n"
			+ "Posts text and pictures to Facebook or Twitter by mail. Set up your accounts in "
			+ "Social Media Settings.",
		"Connection Control\n"
			+ "Connects and hangs up the satellite router and shows its state.",
		"Settings\n"
			+ "Account: your name, user name, password and message size limits.\n"
			+ "Connection: the router you use.\n"
			+ "Mail and web servers: the server and port to use.\n"
			+ "Images: the size and quality of pictures you send."
	};

	private static final Class<?>[] SCREENS = {
		TopLevelMailActivity.class,
		ConnectionActivity.class,
		TopLevelWeatherActivity.class,
		TopLevelSocialMediaActivity.class,
		ConnectionActivity.class,
		SettingsTopLevelActivity.class
	};

	// ConnectionActivity's MODE for its two topics
	private static final int[] MODES = { 0, ConnectionActivity.WEB_MODE, 0, 0, ConnectionActivity.CONTROL_MODE, 0 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Help");
		ListView list = new ListView(this);
		// Each TOPICS string becomes one row of the single-text list layout, with the topic title
		// on its first line.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TOPICS));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CONTEXT is the XGateApplication instance itself, set in its onCreate, so this
				// cast holds.
				XGateApplication app = (XGateApplication) XGateApplication.CONTEXT;
				// as on the home screen, XWeb needs its browser
				if (MODES[position] == ConnectionActivity.WEB_MODE && !app.checkXWebConfig(HelpActivity.this)) {
					// getXWebDialog shows the dialog itself, so its return value is not needed;
					// the return stops the browser screen from starting.
					app.getXWebDialog(HelpActivity.this);
					return;
				}
				Intent intent = new Intent(HelpActivity.this, SCREENS[position]);
				// A zero entry means no MODE extra, so screens other than ConnectionActivity get a
				// plain intent; for example, row 4 puts CONTROL_MODE and row 2 puts nothing.
				if (MODES[position] != 0) {
					intent.putExtra("MODE", MODES[position]);
				}
				startActivity(intent);
			}
		});
		setContentView(list);
	}
}
