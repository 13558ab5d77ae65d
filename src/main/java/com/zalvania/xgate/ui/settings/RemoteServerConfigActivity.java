/*
 * Edits one RemoteServer received through the launching Intent's "remote_server" extra and writes
 * it back through Config. onCreate fills the form from that object and wires the save, delete and
 * account-type controls, and onResume then selects the stored account type. Choosing a type loads
 * preset port and SSL values, sometimes a host, and locks the fields the type fixes; choosing the
 * server's own type puts its saved port and SSL back. Save copies every field into the same object
 * and persists it, delete removes it, and both close the screen once they succeed.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

public class RemoteServerConfigActivity extends XGateActivity {
	/**
	 * Set in onCreate from the Intent extra and changed in place by the save handler; onResume and
	 * the listeners dereference it without a null check.
	 */
	private RemoteServer remoteServer = null;
	private ArrayAdapter<String> accountSpinnerAdapter = null;
	/**
	 * Serves as both spinner position and stored account-type code, so the order of
	 * Config.REMOTE_SERVER_ACCOUNT_TYPES must match the codes the switch below handles.
	 */
	private int selectedAccount = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		Spinner rs_account_spinner = (Spinner) findViewById(R.id.rs_account_spinner);
		selectedAccount = remoteServer.getAccount_type();
		Log.d("@@@", "SET ACCOUNT POS -->" + selectedAccount);
		// A selection here can fire the item listener, which loads the presets and then, because
		// the position equals the stored type, restores the saved port and SSL.
		rs_account_spinner.setSelection(selectedAccount);
		accountSpinnerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.remote_server_config);
	    remoteServer = (RemoteServer) getIntent().getSerializableExtra("remote_server");
	    final EditText rs_username = (EditText) findViewById(R.id.rs_username);
	    final EditText rs_password = (EditText) findViewById(R.id.rs_password);
	    final EditText rs_host = (EditText) findViewById(R.id.rs_host);
	    final EditText rs_port = (EditText) findViewById(R.id.rs_port);
	    final ToggleButton rs_usessl = (ToggleButton) findViewById(R.id.rs_ssl);
	    final ToggleButton rs_enabled = (ToggleButton) findViewById(R.id.rs_enabled);
	    
	    rs_username.setText(remoteServer.getUsername());
	    rs_password.setText(remoteServer.getPassword());
	    rs_host.setText(remoteServer.getHost());
	    // Concatenating with an empty string turns the int into text, so 995 becomes "995".
	    rs_port.setText("" + remoteServer.getPort());
	    rs_usessl.setChecked(remoteServer.isSsl());
	    rs_enabled.setChecked(remoteServer.isEnabled());
	    final Spinner rs_account_spinner = (Spinner) findViewById(R.id.rs_account_spinner);
		accountSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Config.REMOTE_SERVER_ACCOUNT_TYPES);
		accountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    rs_account_spinner.setAdapter(accountSpinnerAdapter);
	    
	    Button rs_save = (Button) findViewById(R.id.rs_save);
	    rs_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only empty text is rejected; text made only of spaces passes, and a non-numeric
				// port is left for parseInt to reject.
				if (rs_username.getText().toString().length() == 0 ||
					rs_password.getText().toString().length() == 0 ||
					rs_host.getText().toString().length() == 0 ||
					rs_port.getText().toString().length() == 0) {    
				    AlertDialog alertDialog = new AlertDialog.Builder(RemoteServerConfigActivity.this).create();
				    alertDialog.setTitle("Error");
				    alertDialog.setMessage("Please fill in all fields.");
				    alertDialog.show();
				    return;
				}
				// A NumberFormatException, for example from a port of "12a", or a failure in
				// Config.saveRemoteServer lands in the catch and shows a toast. Setters that ran
				// before the failure leave their changes on the object, and finish runs only when
				// every step succeeds.
				try {
					remoteServer.setUsername(rs_username.getText().toString());
					remoteServer.setPassword(rs_password.getText().toString());
					remoteServer.setHost(rs_host.getText().toString());
					remoteServer.setPort(Integer.parseInt(rs_port.getText().toString()));
					remoteServer.setSsl(rs_usessl.isChecked());
					Log.d("@@@", "rs_enabled.isChecked() -->" + rs_enabled.isChecked());
					remoteServer.setEnabled(rs_enabled.isChecked());
					remoteServer.setAccount_type(selectedAccount);
					Log.d("@@@", "remoteServer saved -->" + remoteServer);
					Config.saveRemoteServer(remoteServer);
					finish();
				} catch(Exception ex) {
					Toast.makeText(RemoteServerConfigActivity.this, "error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
	    });
	    
	    Button rs_delete = (Button) findViewById(R.id.rs_delete);
	    rs_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Config.deleteRemoteServer(remoteServer);
				finish();
			}
	    });
	    
		rs_account_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every field is enabled again first so that locks from the previous type do not
				// carry over; each case then disables only what it fixes.
				rs_port.setEnabled(true);
				rs_host.setEnabled(true);
				rs_usessl.setEnabled(true);
				selectedAccount = position;
				switch(selectedAccount) {
					case 0:  // POP3
						rs_port.setText("110");
						rs_usessl.setChecked(false);
						break;
					case 1:  // IMAP
						rs_port.setText("143");
						rs_usessl.setChecked(false);
						break;
					case 2:  // POP3 over SSL
						rs_port.setText("995");
						rs_usessl.setChecked(true);
						rs_usessl.setEnabled(false);
						break;
					case 3:  // IMAP over SSL
						rs_port.setText("993");
						rs_usessl.setChecked(true);
						rs_usessl.setEnabled(false);
						break;
					case 4:  // AOL IMAP
						rs_port.setText("143");
						rs_host.setText("imap.aol.com");
						rs_usessl.setChecked(false);
						rs_port.setEnabled(false);
						rs_host.setEnabled(false);
						rs_usessl.setEnabled(false);
						break;
					// Position 5 has no block of its own and falls through to the same presets as
					// 6.
					case 5:
					case 6:  // Windows Live POP3
						rs_port.setText("995");
						rs_host.setText("pop3.live.com");
						rs_usessl.setChecked(true);
						rs_usessl.setEnabled(false);
						rs_port.setEnabled(false);
						rs_host.setEnabled(false);
						break;
					case 7:  // Yahoo POP
						rs_port.setText("110");
						rs_host.setText("pop.mail.yahoo.com");
						rs_usessl.setEnabled(false);
						rs_port.setEnabled(false);
						rs_host.setEnabled(false);
						break;
					case 8:  // ATT POP3
						rs_port.setText("995");
						rs_host.setText("ipostoffice.worldnet.att.net");
						rs_usessl.setChecked(true);
						rs_usessl.setEnabled(false);
						rs_port.setEnabled(false);
						rs_host.setEnabled(false);
						break;
					// Unlike the other fixed-host types, the SSL toggle stays enabled here while
					// port and host are locked.
					case 9:  // Gmail IMAP
						rs_port.setText("993");
						rs_host.setText("imap.gmail.com");
						rs_usessl.setChecked(true);
						rs_usessl.setEnabled(true);
						rs_port.setEnabled(false);
						rs_host.setEnabled(false);
						break;
					default:
						rs_port.setText("110");
						rs_usessl.setChecked(false);
						break;
				}
				// Only port and SSL are restored, so host keeps any preset set above. Example: a
				// server stored as type 1 with port 1143 first shows 143 from the preset and then
				// 1143 again.
				if (position == remoteServer.getAccount_type()) { // the account's own port and SSL, not the type's presets
					rs_port.setText("" + remoteServer.getPort());
					rs_usessl.setChecked(remoteServer.isSsl());
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
	    // The spoken hints are added only while accessibility is on, and only for fields whose
	    // stored value is null.
	    AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
	    if (am.isEnabled()) {
		    if (remoteServer.getUsername() == null) {
		    	rs_username.setContentDescription("User name.  Double tap to enter text");
		    }
		    if (remoteServer.getPassword() == null) {
		    	rs_password.setContentDescription("password.  Double tap to enter text");
		    }
		    if (remoteServer.getHost() == null) {
		    	rs_host.setContentDescription("server address.  Double tap to enter text");
		    }
	    }
	}
}
