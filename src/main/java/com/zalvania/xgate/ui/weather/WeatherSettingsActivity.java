/*
 * Weather settings screen. It loads fixed preferences from XML and adds one checkbox per weather
 * parameter code from the database, except the icon parameter. onResume writes each current value
 * into its preference title and registers a change listener, and onPause unregisters it. While
 * registered, onSharedPreferenceChanged refreshes the title of the changed key. It also copies a
 * parameter checkbox change into that parameter's active flag in the database. The options menu
 * opens the system Wi-Fi settings.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalvania.xgate.R;
import com.zalvania.xgate.util.Config;

import java.util.List;

public class WeatherSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Opened in onCreate and used by onResume and the change listener, so it must exist before
	 * either runs.
	 */
	WeatherDatabase db = null;
	/**
	 * A plain Preference: only its title is changed, to show how many locations are active.
	 */
	private Preference locationsPreference;
	private ListPreference display_frequencyListPreference;
	private ListPreference durationListPreference;	
	private ListPreference unit_temperatureListPreference;
	private ListPreference unit_pressureListPreference;
	private ListPreference unit_heightListPreference;
	private ListPreference unit_windspeedListPreference;
	private ListPreference unit_winddirectionListPreference;
	private ListPreference unit_coordinatesListPreference;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
		setTitle("Weather Settings");
		addPreferencesFromResource(R.xml.weathersettings);
		
		// Each key must exist in the weathersettings XML; the casts assume the list keys are
		// ListPreference entries there.
		locationsPreference = 				getPreferenceScreen().findPreference("locations");
		display_frequencyListPreference =	(ListPreference) getPreferenceScreen().findPreference("display_frequency");
		durationListPreference = 			(ListPreference) getPreferenceScreen().findPreference("duration");
		unit_temperatureListPreference = 	(ListPreference) getPreferenceScreen().findPreference("unit_temperature");		
		unit_pressureListPreference = 		(ListPreference) getPreferenceScreen().findPreference("unit_pressure");
		unit_heightListPreference = 		(ListPreference) getPreferenceScreen().findPreference("unit_height");
		unit_windspeedListPreference = 		(ListPreference) getPreferenceScreen().findPreference("unit_windspeed");
		unit_winddirectionListPreference = 	(ListPreference) getPreferenceScreen().findPreference("unit_winddirection");
		unit_coordinatesListPreference = 	(ListPreference) getPreferenceScreen().findPreference("unit_coordinates");
	
		db = new WeatherDatabase(this);
		PreferenceCategory mWeatherParameters = (PreferenceCategory) getPreferenceScreen().findPreference("weather_parameters");
		// Position in this list becomes the checkbox order through setOrder(i); skipping the icon
		// parameter leaves a gap in the order numbers, not a shift.
		List<String> parameterCodes = db.getWx_settingsParameterCodes();
		for (int i=0; i<parameterCodes.size(); i++) {
			if (!parameterCodes.get(i).equals(Config.ICON_PARAMETER)) {
			      CheckBoxPreference sp = new CheckBoxPreference(this);
			      // The key is the lowercased code, e.g. TMP becomes tmp; the listener matches
			      // keys with equalsIgnoreCase to map them back to the database code.
			      sp.setKey(parameterCodes.get(i).toLowerCase());
			      sp.setTitle(db.getWx_settingsLabel(parameterCodes.get(i)));
			      mWeatherParameters.addPreference(sp);
			      sp.setOrder(i);
			      
			      // A stored 0 means unchecked and any other value checked. This runs before
			      // onResume registers the listener, so setting the state here does not reach
			      // onSharedPreferenceChanged.
			      if (db.getWx_settingsIsActive(parameterCodes.get(i)) == 0) sp.setChecked(false);
			      else sp.setChecked(true);
			      
			      Log.d("@@@", "Added CheckBox for " + parameterCodes.get(i));
			}
		}
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A count above 1 gives the plural title; 0 or 1 gives the singular, e.g. "Location (0)"
		// or "Locations (3)".
		if (db.getActiveLocationsNameWithMyLocation().size() > 1) locationsPreference.setTitle("Locations (" + db.getActiveLocationsNameWithMyLocation().size() + ")");
		else locationsPreference.setTitle("Location (" + db.getActiveLocationsNameWithMyLocation().size() + ")");
			
		// The stored string is parsed only to choose singular or plural; "1" gives "1 hour", "3"
		// gives "3 hours".
		if (Integer.parseInt(sharedPreferences.getString("display_frequency", "3")) == 1) display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hour");
		else display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hours");
		
		if (Integer.parseInt(sharedPreferences.getString("duration", "3")) == 1) durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " day");
		else durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " days");
		
		
		// These titles are rebuilt on each resume, so values changed while the listener was
		// unregistered are still shown.
		unit_temperatureListPreference.setTitle("Temperature: " + sharedPreferences.getString("unit_temperature", "Celsius"));
		unit_pressureListPreference.setTitle("Pressure: " + sharedPreferences.getString("unit_pressure", "hectopascal"));
		unit_heightListPreference.setTitle("Distance/Height: " + sharedPreferences.getString("unit_height", "meter"));
		unit_windspeedListPreference.setTitle("Speed: " + sharedPreferences.getString("unit_windspeed", "Knots"));
		unit_winddirectionListPreference.setTitle("Direction: " + sharedPreferences.getString("unit_winddirection", "degree"));
		unit_coordinatesListPreference.setTitle("Lat/Lon Format: " + sharedPreferences.getString("unit_coordinates", "D M.M"));
		
		// The listener is registered here and removed in onPause, so it is only active while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener while the activity is paused
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	} 
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add the common menu items for all the activities
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.xgate_menu, menu);
		
		// return true so that the menu pop up is opened
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_setting) {
			// The settings menu item opens the system Wi-Fi settings, not this screen.
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Called for every changed key. The if blocks refresh only the title of the key that changed,
	 * using the same wording as onResume.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("display_frequency")) {
			if (Integer.parseInt(sharedPreferences.getString("display_frequency", "3")) == 1) display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hour");
			else display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hours");
		}
		
		if (key.equals("duration")) {
			if (Integer.parseInt(sharedPreferences.getString("duration", "3")) == 1) durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " day");
			else durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " days");
		}
		
		if (key.equals("unit_temperature")) unit_temperatureListPreference.setTitle("Temperature: " + sharedPreferences.getString("unit_temperature", "Celsius"));
		
		if (key.equals("unit_pressure")) unit_pressureListPreference.setTitle("Pressure: " + sharedPreferences.getString("unit_pressure", "hectopascal"));
		
		if (key.equals("unit_height")) unit_heightListPreference.setTitle("Distance/Height: " + sharedPreferences.getString("unit_height", "meter"));
		
		if (key.equals("unit_windspeed")) unit_windspeedListPreference.setTitle("Speed: " + sharedPreferences.getString("unit_windspeed", "knots"));
		
		if (key.equals("unit_winddirection")) unit_winddirectionListPreference.setTitle("Direction: " + sharedPreferences.getString("unit_winddirection", "degree"));
		
		if (key.equals("unit_coordinates")) unit_coordinatesListPreference.setTitle("Lat/Lon Format: " + sharedPreferences.getString("unit_coordinates", "degrees decimal minutes"));
		
		
		// Every change, unit keys included, scans the parameter codes; only a key equal to a code
		// ignoring case updates the database.
		List<String> parameterCodes = db.getWx_settingsParameterCodes();
		for (int i=0; i<parameterCodes.size(); i++) {
			if (key.equalsIgnoreCase(parameterCodes.get(i))) {
				// A missing value counts as false, so the parameter becomes inactive.
				boolean mSwitch = sharedPreferences.getBoolean(key, false);
				db.updateWeatherParameterIsActive(parameterCodes.get(i), mSwitch);
			}
		}
	}
}
