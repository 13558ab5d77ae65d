package com.zalvania.xgate.ui.common;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Plain help text for the app's screens.
 */
public class HelpActivity extends XGateActivity {

	private static final String HELP_TEXT =
			"Mail\n"
			+ "Send & Receive connects through the router chosen in Settings and exchanges your mail "
			+ "with the XGate server. Mail too big for the limits you set waits as Big Mail, where "
			+ "you can fetch or delete it. The Outbox lists mail not sent yet.\n\n"
			+ "Web\n"
			+ "Opens the XWeb browser through the compressing web proxy chosen in Settings.\n\n"
			+ "Weather\n"
			+ "Requests forecasts for your current position and saved locations. Pick the "
			+ "parameters and units in Weather Settings.\n\n"
			+ "Social Media\n"
			+ "Posts text and pictures to Facebook or Twitter by mail. Set up your accounts in "
			+ "Social Media Settings.\n\n"
			+ "Connection Control\n"
			+ "Connects and hangs up the satellite router and shows its state.\n\n"
			+ "Settings\n"
			+ "Account: your name, user name, password and message size limits.\n"
			+ "Connection: the router you use.\n"
			+ "Mail and web servers: the server and port to use.\n"
			+ "Images: the size and quality of pictures you send.\n";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Help");
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(HELP_TEXT);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
