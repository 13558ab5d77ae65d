/*
 * Binds the screen to the default SharedPreferences. onResume loads the stored email, password and
 * twitter_connect flag and attaches listeners that write each change back immediately. The
 * password is stored only in encoded form: passwordHash output that is then Base64-encoded.
 * Turning the toggle on first tests reachability on a background thread and then starts
 * TwitterHelper with this activity as its SocialMediaCallback, and both callbacks reset the toggle
 * from the stored flag. Turning it off only clears the flag.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.SocialMediaCallback;
import com.zalvania.xgate.util.TwitterHelper;

import java.io.UnsupportedEncodingException;

public class SocialMediaSettingsActivity extends XGateActivity implements SocialMediaCallback {
	/**
	 * Kept as a field because the callbacks arrive outside onResume and must still update the
	 * toggle.
	 */
	private ToggleButton twitter_enabled = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_socialmedia);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("@@@", "ON RESUME SOCIAL MEDIA");
		// Every listener below commits through this one Editor, which is created again on each
		// resume.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		final SharedPreferences.Editor editor = prefs.edit();
		final EditText fb_email_text = (EditText) findViewById(R.id.fb_email_text);
		fb_email_text.setText(prefs.getString("fb_email", ""));
		// Each edit commits the whole field, so the stored email follows every keystroke.
		fb_email_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				editor.putString("fb_email", fb_email_text.getText().toString());
				editor.commit();
			}
		});
		
		final EditText fb_password_text = (EditText) findViewById(R.id.fb_password_text);
		// The field is filled with the stored encoded string, not with the password as it was
		// typed.
		fb_password_text.setText(prefs.getString("fb_password", ""));
		fb_password_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals(prefs.getString("fb_password", ""))) return; // the stored value refilled on resume
				// Each change encodes the entire field text again, not just the new characters.
				String hashed_password = passwordHash(fb_password_text.getText().toString());
				// If the UTF-8 conversion threw, data would stay empty and an empty string would
				// be stored.
				byte [] data = new byte[0];
				try {
					data = hashed_password.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Base64.DEFAULT breaks long output into lines, and removing the newlines keeps
				// the stored value on a single line.
				String base64_hashed_password = Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\n", "");
				editor.putString("fb_password", base64_hashed_password);
				editor.commit();
			}
		});
		
		twitter_enabled = (ToggleButton) findViewById(R.id.twitter_enabled);
		twitter_enabled.setChecked(prefs.getBoolean("twitter_connect", false));
		twitter_enabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The branch follows the stored flag, not the toggle's new checked state.
				if (prefs.getBoolean("twitter_connect", false) == false) {
					// A one-element array lets the background task pass its result to
					// onPostExecute, because the anonymous class can capture only final locals.
					final boolean is_reachable[] = new boolean[] { false };
					final AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... unused) {
							is_reachable[0] = Config.isReachable();
							return (null);
						}
						@Override
						protected void onPostExecute(Void unused) {
							// onPostExecute runs on the main thread, so it can show the dialog and
							// change the toggle here.
							Log.d("@@@", "REACHABLE -->" + is_reachable[0]);
							if (is_reachable[0] == true) {
								TwitterHelper twitter_helper = new TwitterHelper(SocialMediaSettingsActivity.this, SocialMediaSettingsActivity.this);
								twitter_helper.connect();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(SocialMediaSettingsActivity.this);
								builder.setMessage("Sorry, you don't have an internet connection.")
								    	.setCancelable(false)
								    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int id) {
								    			// Do nothing
								    		}
						    	});
								AlertDialog alert = builder.create();
								alert.show();
								// The click has already switched the toggle on, so it is switched
								// back off when there is no connection.
								twitter_enabled.setChecked(false);
							}
					        super.onPostExecute(unused);
						}
						@Override
						protected void onPreExecute() {
					        super.onPreExecute();
						}
					};
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else { // turned off: Twitter is no longer connected
					editor.putBoolean("twitter_connect", false);
					editor.commit();
				}
			}
		});
	}
	
	@Override
	public void twitterSuccess() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		twitter_enabled.setChecked(prefs.getBoolean("twitter_connect", false));
	}
	
	@Override
	public void twitterFailed() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		twitter_enabled.setChecked(prefs.getBoolean("twitter_connect", false));
	}
	
	
	/**
	 * XORs each character of orig_pass with a key character, cycling through the key: with a key
	 * of length n, index n uses key character 0 again. The result is as long as the input, and an
	 * empty input returns an empty string.
	 */
	private String passwordHash(String orig_pass) {
		String hashed_password = "";
		String hashstr = "PASSWORD_XOR_KEY_PLACEHOLDER";
		char [] hasharray = hashstr.toCharArray();
		int hashlen = hasharray.length;
		for (int i=0; i < orig_pass.length(); i++) {
			char hashchar = hasharray[i % hashlen];
			char origchar = orig_pass.toCharArray()[i];
			char hashed_char = (char) (hashchar ^ origchar);
			hashed_password = hashed_password.concat(Character.toString(hashed_char));
		}
		return hashed_password;
	}
}
