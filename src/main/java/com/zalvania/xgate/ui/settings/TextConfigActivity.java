/*
 * Lets the user turn text-for-mail forwarding on or off, enter the receiving phone number and pick
 * a phone type from a list that depends on the application type. onCreate fills the views from a
 * fresh UserAccount and wires the listeners. onResume then restores the saved phone type into the
 * spinner, so it relies on the adapter that onCreate made. The phone type is saved as soon as it
 * is picked, but the number and enabled flag are saved only when Save passes the per-type checks.
 * A passing save also builds a one-line "sms" command from the account, hands it to
 * Util.sendControlMessage and closes the screen.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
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
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

public class TextConfigActivity extends XGateActivity {
	
	/**
	 * Holds the values shown in the views and written back by the listeners; it is created once in
	 * onCreate.
	 */
	UserAccount userAccount = null;
	
	private ArrayAdapter<String> smsSpinnerAdapter = null;
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
		// Phone Type Spinner
	    Spinner text_sms_spinner = (Spinner) findViewById(R.id.text_sms_spinner);
	    // The stored phone type is a spinner position, so it names the same type only while the
	    // list for the current app type keeps its order.
	    text_sms_spinner.setSelection(userAccount.getTextForMailPhoneType());
	    smsSpinnerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_config);
		
		//  -----------------------------------------------------------------------------
		//  Create the user account
		//  -----------------------------------------------------------------------------
		userAccount = new UserAccount();
		
		// TextForMail number and enable
		final EditText text_phone = (EditText) findViewById(R.id.text_phone);
		final ToggleButton text_enabled = (ToggleButton) findViewById(R.id.text_enabled);
		
		text_phone.setText(userAccount.getTextForMailNumber());
		text_enabled.setChecked(userAccount.isTextForMailEnabled());
		
		// Describe the empty phone field if a screen reader is on
		AccessibilityManager accessibilityManager = (AccessibilityManager)
		getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The description is set only when no number is stored at all; a stored number leaves the
		// field's default description.
		if (accessibilityManager.isEnabled() && userAccount.getTextForMailNumber() == null) {
			text_phone.setContentDescription("Phone number.  Double tap to enter text");		
		}
		
	    // Phone Type Spinner
	    Spinner text_sms_spinner = (Spinner) findViewById(R.id.text_sms_spinner);
		// The list depends on the build's app type. The Save handler repeats this same choice so
		// that a spinner position maps to the same label there.
		String[] types = Config.SMS_PHONE_TYPES;
		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			types = Config.SMS_IRIDIUM_PHONE_TYPES;
		} else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {
			types = Config.SMS_SATFI_TYPES;
		}
		smsSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
		smsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		text_sms_spinner.setAdapter(smsSpinnerAdapter);
		text_sms_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// The position is saved, not its label, and it is saved at once even if Save is
		    	// never pressed.
		    	userAccount.setTextForMailPhoneType(pos);
		    	userAccount.save();
		    }

		    public void onNothingSelected(AdapterView<?> parent) {

		    }
		});
		
	    Button text_save = (Button) findViewById(R.id.text_save);
		text_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// An empty number blocks saving only while forwarding is switched on; with it off,
				// the else branch runs.
				if (text_phone.getText().toString().length() == 0 && text_enabled.isChecked()) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							TextConfigActivity.this).create();
					alertDialog.setTitle("Error");
					alertDialog.setMessage("Please enter a phone number to receive SMS messages.");

					// Show Alert Message
					alertDialog.show();
					
				} else { // Need to validate the entry
					String[] types = Config.SMS_PHONE_TYPES;
					if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
						types = Config.SMS_IRIDIUM_PHONE_TYPES;
					} else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {
						types = Config.SMS_SATFI_TYPES;
					}
					
					boolean isValid = true;
					String type = null;
					String phonenum = text_phone.getText().toString();
					// Each phone type has its own length and prefix rule. For example, Iridium
					// needs exactly 12 characters starting with 881, the other prefixed types only
					// need their code to appear somewhere, and Globalstar checks only for a length
					// of 10. A label matching none of the five leaves isValid true, so any number
					// passes.
					if (types[text_sms_spinner.getSelectedItemPosition()].equals("Iridium")) { // IRIDIUM
						if (phonenum.length() != 12 || !phonenum.startsWith("881")) {
							isValid = false;
							type = "Iridium";
						}
					} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Globalstar")) { // GLOBALSTAR
						if (phonenum.length() != 10) {
							isValid = false;
							type = "Globalstar";
						}
					} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Isatphone Pro")) { // ISATPHONE PRO
						if (phonenum.length() != 12 || !phonenum.contains("870")) {
							isValid = false;
							type = "Isatphone Pro";
						}
					} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Thuraya")) { // THURAYA
						if (phonenum.length() != 13 || !phonenum.contains("882")) {
							isValid = false;
							type = "Thuraya";
						}
					} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Pivotel")) { // PIVOTEL
						if (phonenum.length() != 11 || !phonenum.contains("614")) {
							isValid = false;
							type = "Pivotel";
						}
					}
					
					if (!isValid && text_enabled.isChecked()) { // only a number that will be used must be valid
						Toast.makeText(TextConfigActivity.this, "You have entered an invalid " + type + " phone number", Toast.LENGTH_SHORT).show();
					} else {
						// Update UserAccount
				    	userAccount.setTextForMailEnabled(text_enabled.isChecked());
				    	// The raw field text is stored, so a switched-off entry that failed its
				    	// check, such as an empty number, is still saved.
				    	userAccount.setTextForMailNumber(text_phone.getText().toString());
				    	userAccount.save();
				    	
						// Send control message
						
						String commandText = "sms ";
						// The command is built from the values just saved. For example, user1 with
						// Iridium and 881123456789 gives "sms user1:IR%881123456789\r\n", and with
						// forwarding off it is "sms off\r\n".
						if (userAccount.isTextForMailEnabled()) {
							commandText += userAccount.getUsername();
							
							// DEVICE SPECIFIC VERSION
							if (types[text_sms_spinner.getSelectedItemPosition()].equals("Iridium")) { // IRIDIUM
								commandText += ":IR%" + userAccount.getTextForMailNumber() + "\r\n";
							} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Globalstar")) { // GLOBALSTAR
								commandText += ":GB%" + userAccount.getTextForMailNumber() + "\r\n";
							} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Isatphone Pro")) { // ISATPHONE PRO
								commandText += ":IS%" + userAccount.getTextForMailNumber() + "\r\n";
							} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Thuraya")) { // THURAYA
								commandText += ":TH%" + userAccount.getTextForMailNumber() + "\r\n";
							} else if (types[text_sms_spinner.getSelectedItemPosition()].equals("Pivotel")) { // PIVOTEL
								commandText += ":PV%" + userAccount.getTextForMailNumber() + "\r\n";
							}
							
				    	} else {
				    		commandText += "off\r\n";
				    	}
						
						// The first argument is the fixed label "SMS" and the built command goes
						// as the second.
						Util.sendControlMessage("SMS", commandText);
									    	
				    	// Now exit
				    	finish();
					}
				}
			}
		});
		
	}
}
