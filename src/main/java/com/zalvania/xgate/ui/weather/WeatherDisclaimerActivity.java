/*
 * Shows a scrollable disclaimer in portrait with no title bar and closes only through its Accept
 * button. If the checkbox is ticked when Accept is pressed, false is stored under show_disclaimer
 * in the default shared preferences before the screen finishes.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

public class WeatherDisclaimerActivity extends XGateActivity {

	SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is added, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather_disclaimer);

	    Context mContext = XGateApplication.getAppContext();
	    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    
		TextView textViewDisclaimer = (TextView) findViewById(R.id.textViewDisclaimer);
		// Lets the TextView scroll text that is longer than its height.
		textViewDisclaimer.setMovementMethod(new ScrollingMovementMethod());
		
		String title = "Disclaimer" + "\n\n";
		String disclaimerText = "Weather forecast information provided is " +
		"based on publicly sourced data from the NOAA National Weather Service " +
		"(NWS) web server.  The user assumes the entire risk related to its use " +
		"of weather information which is provided \"as is\". " + 
		"Iridium disclaims any and all warranties, express or implied, including " + 
		"without limitation any implied warranties of merchantability or fitness for " + 
		"a particular purpose. In no event will Iridium be liable to you or to any third " +
		"party for any direct, indirect, incidental, consequential, special or exemplary damages " +
		"or lost profit resulting from any use or misuse of this data.";
						
		// The line breaks come from the br tags, because Html.fromHtml treats the newlines inside
		// title as ordinary whitespace.
		textViewDisclaimer.setText(Html.fromHtml("<b>" + title + "</b><br />" +
												 "<small>" + disclaimerText + "</small><br />"));

		Button buttonAccept = (Button) findViewById(R.id.buttonAccept);
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// if the checkbox is ticked, stop showing the disclaimer
				CheckBox checkBoxDoNotShowAgain = (CheckBox) findViewById(R.id.checkBoxDoNotShowAgain);
				if (checkBoxDoNotShowAgain.isChecked()) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("show_disclaimer", false);
					// commit writes synchronously, so the flag is saved before finish closes the
					// screen.
					editor.commit();
				}
				finish();
			}
		});

	}

	// Back is ignored; the disclaimer has to be accepted
	 public void onBackPressed() {
		    return;  
		}

}
