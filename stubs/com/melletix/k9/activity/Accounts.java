// Stand-in for the app's K-9 mail client fork, whose entry screen is com.melletix.k9.activity.Accounts
// (not served by any registry here; a whole mail client is not rebuilt). Written from its callers in
// TopLevelActivity and TopLevelMailActivity: it shows the account it was handed in
// UserAccount.DEFAULT_USER_ACCOUNT and whether the "compose" extra asked it to compose.
// The account's mail itself is served by the local POP3 server (mireka.pop.PopServer).
package com.melletix.k9.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.xgate.UserAccount;

public class Accounts extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		UserAccount account = UserAccount.DEFAULT_USER_ACCOUNT;
		if (account == null) {
			addLine(layout, "No account");
		} else {
			String domain = account.getDomain() != null ? account.getDomain() : UserAccount.APP_DOMAIN;
			addLine(layout, account.getName());
			addLine(layout, account.getUsername() + "@" + domain);
			addLine(layout, "Server: " + (account.getServerName() != null ? account.getServerName() : account.getServerIp()));
		}
		addLine(layout, getIntent().getBooleanExtra("compose", false) ? "Compose" : "Inbox");
		setContentView(layout);
	}

	private void addLine(LinearLayout layout, String text) {
		TextView view = new TextView(this);
		view.setText(text);
		layout.addView(view);
	}
}
