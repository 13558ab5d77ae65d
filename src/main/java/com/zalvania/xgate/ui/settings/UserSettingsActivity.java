/*
 * Edits the account's name, username, password and reply-to address, plus the domain for the XGATE
 * app type, and sets the inbound and outbound size limits. onCreate wires the Save button, the
 * links to the remote server, remote fetch and text-for-mail screens, and the two limit spinners.
 * onResume then builds a new UserAccount and fills every view from it, so values changed on those
 * other screens show on return. All listeners go through the userAccount field, so they act on
 * whichever instance onResume created last. On the first run Save sends the user to connection
 * settings; otherwise it stores a flag and ends the process.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

public class UserSettingsActivity extends XGateActivity {
	
	/**
	 * Application context, used to start the connection settings screen from inside the dialog
	 * listener.
	 */
	private Context mContext;
	/**
	 * This activity, kept so anonymous listeners can build a dialog on it; inside those listeners,
	 * this would mean the listener instead.
	 */
	private Activity parent;
	
	// User account object
	UserAccount userAccount = null;
	
	private ArrayAdapter<String> inboundSpinnerAdapter = null;
	private ArrayAdapter<String> outboundSpinnerAdapter = null;
	
	// Check for first run
	boolean firstRun = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_user);
		
		mContext = XGateApplication.getAppContext();
		parent = this;
		
		//  -----------------------------------------------------------------------------
		//  Create the user account
		//  -----------------------------------------------------------------------------
		userAccount = new UserAccount();
				
		// If not configured, hide the bottom settings
		LinearLayout bottom_settings_layout = (LinearLayout) findViewById(R.id.bottom_settings_layout);
		// An unconfigured account hides the lower settings block and marks this as the first run,
		// which changes what Save does afterwards.
		if (!userAccount.isConfigured()) {
			bottom_settings_layout.setVisibility(View.GONE);
			firstRun = true;
		}
						
	    Button user_settings_save_button = (Button) findViewById(R.id.user_settings_save_button);
		user_settings_save_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is stored unless name, username and password are all filled; reply-to
				// and domain may be empty.
				if (validateFields()) {
					
					EditText your_name_text = (EditText) findViewById(R.id.your_name_text);
					EditText user_name_text = (EditText) findViewById(R.id.user_name_text);
					EditText password_text = (EditText) findViewById(R.id.password_text);
					EditText replyto_text = (EditText) findViewById(R.id.user_replyto_text);
					
					userAccount.setName(your_name_text.getText().toString());
			    	userAccount.setUsername(user_name_text.getText().toString());
			    	userAccount.setPassword(password_text.getText().toString());
			    	userAccount.setReplyTo(replyto_text.getText().toString());
			    	
			    	// For xgate users
			    	if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.XGATE) {
				    	// The domain is read only for XGATE, where its field is shown; for other
				    	// types this code leaves the account's domain untouched.
				    	EditText user_domain_text = (EditText) findViewById(R.id.user_domain_text);
				    	userAccount.setDomain(user_domain_text.getText().toString());
			    	}
			    	
			    	// Saved before either branch below, so the new values are stored even though
			    	// the process may end right after.
			    	userAccount.save();
			    	
			    	// Should restart
			    	if (!firstRun) {
			    		Log.d("@@@", "SHOULD RESTART APP");
			    		// NO_SPLASH is written with commit, which writes synchronously, so the
			    		// value reaches storage before System.exit ends the process.
			    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
			            SharedPreferences.Editor editor = prefs.edit();
			            editor.putBoolean("NO_SPLASH", true);
			            editor.commit();
			            // Ends the whole process, not just this screen.
			            System.exit(0);
			    	} else {
			    		Log.d("@@@", "CHOOSE A DEVICE");
			    		// User has entered first info but has not chosen a device so device is unknown
						CharSequence message = "Your router is not configured. Please select one before running the app.";
						// Built on parent, the activity, rather than on mContext, because a dialog
						// needs an activity window.
						new AlertDialog.Builder(parent)
			    		.setTitle("Router not configured")
			    		.setMessage(message)
			    		.setPositiveButton("OK",
			    		        new DialogInterface.OnClickListener() {
			    		            public void onClick(DialogInterface dialog, int which) {
			    		            	// Opens connection settings and finishes this screen, so
			    		            	// pressing Back does not return here.
			    		            	startActivity(new Intent(mContext, ConnectionSettingsActivity.class));
			    						finish();
			    		            }
			    		        }).
				    		show();
					
			    	}
				}
				
			}
		});
		
		// Each of the three containers here opens another settings screen. Returning from the
		// text-for-mail screen runs onResume, which refreshes its ON/OFF label.
		RelativeLayout remote_servers_container = (RelativeLayout) findViewById(R.id.remote_servers_container);
		remote_servers_container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			Intent i = new Intent();
    	        i.setClass(UserSettingsActivity.this, RemoteServersListActivity.class);
    	        startActivity(i);
			}
		});
		
		RelativeLayout remote_fetch_container = (RelativeLayout) findViewById(R.id.remote_fetch_container);
		remote_fetch_container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			Intent i = new Intent();
    	        i.setClass(UserSettingsActivity.this, RemoteFetchConfigActivity.class);
    	        startActivity(i);
			}
		});
		
		RelativeLayout text_container = (RelativeLayout) findViewById(R.id.text_container);
		text_container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			Intent i = new Intent();
    	        i.setClass(UserSettingsActivity.this, TextConfigActivity.class);
    	        startActivity(i);
			}
		});
				
		// Inbound message limits
		Spinner inbound_spinner = (Spinner) findViewById(R.id.inbound_spinner);
		// Both limit spinners share Config.SIZE_LIMITS, and the account stores the position in
		// that list, not the value.
		inboundSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Config.SIZE_LIMITS);
		inboundSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		inbound_spinner.setAdapter(inboundSpinnerAdapter);
		inbound_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// Only send control messages if we have changed values
		    	boolean shouldUpdate = false;
		    	// Compared before the set below. When the spinner reports the position already
		    	// stored, such as the one onResume restores, no size message goes out.
		    	if (userAccount.getLimitInbound() != pos) {
		    		shouldUpdate = true;
		    	}
		    	
		    	userAccount.setLimitInbound(pos);
		    	userAccount.save();
		    	
		    	// Send control messages
		    	if (shouldUpdate) {
		    		// The same text is passed as both arguments; pos indexes the same SIZE_LIMITS
		    		// array the adapter shows.
		    		String text = "size " + Config.SIZE_LIMITS[pos];
		    		Util.sendControlMessage(text, text);
		    	}
		    }

		    public void onNothingSelected(AdapterView<?> parent) {

		    }
		});
		
		// Outbound message limits
		Spinner outbound_spinner = (Spinner) findViewById(R.id.outbound_spinner);
		outboundSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Config.SIZE_LIMITS);
		outboundSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		outbound_spinner.setAdapter(outboundSpinnerAdapter);
		outbound_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// Unlike inbound, an outbound change is only saved and sends no control message.
		    	userAccount.setLimitOutbound(pos);
		    	userAccount.save();
		    }

		    public void onNothingSelected(AdapterView<?> parent) {

		    }
		});
		
		// For satfi and iridium domain name is not an option so don't show
		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM || XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {
			// Hiding the domain row and its divider matches onResume and Save, which touch the
			// domain only for XGATE.
			RelativeLayout user_domain_container = (RelativeLayout) findViewById(R.id.user_domain_container);
			user_domain_container.setVisibility(View.GONE);
			
			final View user_domain_divider = findViewById(R.id.user_domain_divider);
			user_domain_divider.setVisibility(View.GONE);
		}

	}
	
	@Override
	protected void onResume() {
	    super.onResume();

	    //  -----------------------------------------------------------------------------
		//  Create the user account
		//  -----------------------------------------------------------------------------
		userAccount = new UserAccount();
	    
		//  -----------------------------------------------------------------------------
	    // 	User name & password
		//  -----------------------------------------------------------------------------
	    EditText your_name_text = (EditText) findViewById(R.id.your_name_text);
	    // Each text field is filled only when the account has a value, so a missing value leaves
	    // the field's current text in place.
	    if (userAccount.getName() != null) {
	    	your_name_text.setText(userAccount.getName());
	    }
	    
	    EditText user_name_text = (EditText) findViewById(R.id.user_name_text);
	    if (userAccount.getUsername() != null) {
	    	user_name_text.setText(userAccount.getUsername());
	    }
	    
	    EditText reply_to_text = (EditText) findViewById(R.id.user_replyto_text);
	    if (userAccount.getReplyTo() != null) {
	    	reply_to_text.setText(userAccount.getReplyTo());
	    }
	    
	    EditText password_text = (EditText) findViewById(R.id.password_text);
	    if (userAccount.getPassword() != null) {
	    	password_text.setText(userAccount.getPassword());
	    }
	    	    
	    // For xgate users
    	if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.XGATE) {
	    	EditText user_domain_text = (EditText) findViewById(R.id.user_domain_text);
	    	// Unlike the fields above, the domain is set without a null check.
	    	user_domain_text.setText(userAccount.getDomain());
    	}
		
    	//  -----------------------------------------------------------------------------
	    // 	LIMITS
		//  -----------------------------------------------------------------------------
		Spinner inbound_spinner = (Spinner) findViewById(R.id.inbound_spinner);
		// The stored positions are restored here, after onCreate has made both adapters, so
		// neither adapter is null at this point.
		inbound_spinner.setSelection(userAccount.getLimitInbound());
		inboundSpinnerAdapter.notifyDataSetChanged();
		
		Spinner outbound_spinner = (Spinner) findViewById(R.id.outbound_spinner);
		outbound_spinner.setSelection(userAccount.getLimitOutbound());
		outboundSpinnerAdapter.notifyDataSetChanged();
		
		//  -----------------------------------------------------------------------------
	    // 	Text for Mail enabled or not
		//  -----------------------------------------------------------------------------
		TextView text_mail_available_text = (TextView) findViewById(R.id.text_mail_available_text);
		// Shows the flag saved by the text-for-mail screen, read through the account that onResume
		// just built.
		if (userAccount.isTextForMailEnabled()) {
			text_mail_available_text.setText("ON");			
		} else {
			text_mail_available_text.setText("OFF");
		}
	}
	
	/**
	 * Validate fields and show error messages
	 *  
	 * @return boolean
	 */
	private boolean validateFields() {
		
		// Starts false and turns true only when all three required fields are non-empty; a single
		// toast covers any missing field.
		boolean isValid = false;
		
		EditText your_name_text = (EditText) findViewById(R.id.your_name_text);
		EditText user_name_text = (EditText) findViewById(R.id.user_name_text);
		EditText password_text = (EditText) findViewById(R.id.password_text);
		
		// Only empty text fails, so a field holding just spaces counts as filled.
		if (your_name_text.getText().toString().length() == 0 ||
				user_name_text.getText().toString().length() == 0 ||
				password_text.getText().toString().length() == 0) {
			Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}
		
		return isValid;
	}
}
