/*
 * Shows the mail menu, where four tappable rows each open another screen: the inbox, big mail, the
 * outbox, or a send/receive connection. Before it opens the inbox's Accounts screen, the inbox row
 * copies the app's own account fields into static defaults on the other package's UserAccount
 * class. onResume recounts the files in the incoming big-mail directory and the two outgoing
 * directories, so the badge counts refresh each time the menu comes back to the front.
 */
package com.zalvania.xgate.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.activity.Accounts;
import com.melletix.k9.xgate.UserAccount;
import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;

public class TopLevelMailActivity extends XGateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_toplevel);


		RelativeLayout inbox_container = (RelativeLayout)findViewById(R.id.inbox_container);
		inbox_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// We need to set the user account here before launching into K9 app
				com.melletix.k9.xgate.UserAccount k9useraccount = new com.melletix.k9.xgate.UserAccount();
				// Two different classes share the simple name UserAccount, so both are fully
				// qualified, and the fields are copied one by one from this app's account into the
				// other type.
				com.zalvania.xgate.data.UserAccount userAccount = new com.zalvania.xgate.data.UserAccount();
				k9useraccount.setDomain(userAccount.getDomain());
				k9useraccount.setName(userAccount.getName());
				k9useraccount.setPassword(userAccount.getPassword());
				k9useraccount.setServerIp(userAccount.getServerIp());
				k9useraccount.setServerName(userAccount.getServerName());
				k9useraccount.setUsername(userAccount.getUsername());
				k9useraccount.setReplyTo(userAccount.getReplyTo());
				
				// These statics must be set before startActivity so the Accounts screen finds them
				// when it starts. The account's domain replaces the app-wide domain only when it
				// is non-null; a null domain keeps XGateApplication.APP_DOMAIN.
				UserAccount.DEFAULT_USER_ACCOUNT = k9useraccount;
				UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;
				if(k9useraccount.getDomain()!=null){
					UserAccount.APP_DOMAIN = k9useraccount.getDomain();
				}
				
				Intent i = new Intent();
				i.setClass(TopLevelMailActivity.this, Accounts.class);
				startActivity(i);

				
			}
		});
		
		
		RelativeLayout bigmail_container = (RelativeLayout)findViewById(R.id.bigmail_container);
		bigmail_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TopLevelMailActivity.this, BigMailActivity.class);
				startActivity(i);
			}
		});
		
		
		RelativeLayout outbox_container = (RelativeLayout)findViewById(R.id.outbox_container);
		outbox_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TopLevelMailActivity.this, OutboxActivity.class);
				startActivity(i);
				
			}
		});
		
		
		RelativeLayout send_receive_container = (RelativeLayout)findViewById(R.id.send_receive_container);
		send_receive_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// MAIL_MODE selects the send/receive behaviour of ConnectionActivity.
				i.putExtra("MODE", ConnectionActivity.MAIL_MODE);
				i.setClass(TopLevelMailActivity.this, ConnectionActivity.class);
				startActivity(i);
				
			}
		});
		
		
	}
	
	
	/**
	 * Counting here rather than in onCreate refreshes the badges after the user returns from the
	 * outbox or a send/receive run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		File f = new File(Config.BIGMAIL_IN_DIR);
		TextView bigmail_num = (TextView)findViewById(R.id.bigmail_num);
		// Every directory entry counts as one message, so three files show as "(3)".
		bigmail_num.setText("("+f.list().length+")");
		
		
		f = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
		// The outbox badge adds queued outgoing mail and outgoing big mail, so 2 queued and 1 big
		// shows "(3)".
		int num = f.list().length;
		f = new File(Config.BIGMAIL_OUT_DIR);
		num = num + f.list().length;
		TextView outbox_num = (TextView)findViewById(R.id.outbox_num);
		outbox_num.setText("("+num+")");
	}

}
