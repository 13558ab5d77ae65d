/*
 * Shows a per-day table of weather forecasts for one location at a time, built from a JSON file in
 * the inbound weather directory. onCreate wires the day, refresh, settings and swipe controls and
 * raises the first-run and location dialogs. onResume reads and parses the file into the nested
 * WxWeatherOutput holder classes, chooses the location and starting day, and calls
 * fillWeatherScreen, which builds both tables from scratch. Day-button taps and swipes change the
 * shared fields selectedButton, mLocationId and mSelectedLocation and call updateWeatherScreen,
 * which rewrites the already built rows in place. BottomCirclesView draws one circle per active
 * location and outlines the selected one.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GUI utility to view the tabular "text" display of weather text forecasts. Uses the parsed JSON of the
 * weather output file.
 */
public class TopLevelWeatherActivity extends XGateActivity {

  /**
   * The activity itself, kept so anonymous listeners can build dialogs, toasts and intents without
   * qualifying the outer class.
   */
  private Context mContext;
  private SharedPreferences sharedPreferences;
  private WeatherDatabase db;
  private AirportDatabase dba;
  private BottomCirclesView bottomCirclesView;

  /**
   * Null until onResume parses a non-empty file after the first run, then replaced on each such
   * resume. The day-button listeners, swipe handlers, both screen methods and the circle view all
   * read it, so they see whichever parse happened last.
   */
  private WxWeatherOutput wxWeatherOutput;

  /**
   * A rank among the active locations rather than a list index: onResume starts it from the chosen
   * location's sortOrder, swipes move it up or down by one, and onDraw compares it with each
   * circle's position to decide which circle to outline.
   */
  private int mSelectedLocation;
  /**
   * Index into wxWeatherOutput.locations.location, whose order is the order the JSON key names
   * were read in; every lookup of the location's name, coordinates and forecast series goes
   * through it.
   */
  private int mLocationId;
  /**
   * One-based day number; 1 is the calendar day holding the first forecast step. onResume picks
   * it, each day button sets it, and both screen methods use it to choose which run of steps to
   * show.
   */
  private int selectedButton;

  /**
   * Inclusive range of step indexes that belong to the selected day, recomputed at the start of
   * every fill or update from the day-of-year lists; -1 as the minimum means no step was found for
   * that day.
   */
  private int minForecastValueId;
  private int maxForecastValueId;

  private long ref_time_milli;

  /**
   * The day buttons are looked up again inside their own click listeners, so these fields are
   * refreshed from the layout each time a button is pressed.
   */
  private Button button1;
  private Button button2;
  private Button button3;
  private Button button4;
  private Button button5;
  private Button button6;
  private Button button7;
  private Button button8;
  private ImageButton buttonSettings;
  private ImageButton buttonRefresh;

  /**
   * Assigned inside fillWeatherScreen, and only when the selected day falls among the visible day
   * buttons; the day-button listeners write the new date title through it.
   */
  private TextView textViewMyForecastDate;

  /**
   * Runs once per activity instance to set up controls and one-time prompts; the forecast table
   * itself is filled later by onResume.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle("Weather");
    setContentView(R.layout.weather_toplevel);

    mContext = this;

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    // The disclaimer screen opens only for one app type and while the preference is unset or true;
    // startActivity returns at once, so the rest of onCreate still runs and its dialogs sit under
    // the disclaimer.
    boolean mShowDisclaimer = sharedPreferences.getBoolean("show_disclaimer", true);
    if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM && mShowDisclaimer) {
      Intent intent = new Intent();
      intent.setClass(TopLevelWeatherActivity.this, WeatherDisclaimerActivity.class);
      startActivity(intent);
    }

    // db supplies the active locations, their coordinates and sort orders, and the parameter
    // settings used by every later step.
    db = new WeatherDatabase(this);
    dba = new AirportDatabase(this);

    // Link day button
    initDayButtons();

    // Link refresh button
    initRefreshButton();

    // Link settings button
    initSettingsButton();

    // Swipe detection
    initSwipeDetection();

    // Bottom circles
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.ml);
    // The circles view is added on top of the root layout. This first invalidate draws nothing,
    // because wxWeatherOutput is still null until onResume parses the file.
    bottomCirclesView = new BottomCirclesView(this);
    rl.addView(bottomCirclesView);
    bottomCirclesView.invalidate();

    // ==========================================
    // Check if this is the first time execution
    // ==========================================

    // Check whether any locations are set up
    int mLocations = db.getActiveLocationsId().size();
    // When get_current_location is true, which is also its default, the count is forced to 1.
    // first_run is therefore set to true only when the database has no active locations and
    // current location is switched off.
    boolean mGetCurrentLocation = sharedPreferences.getBoolean("get_current_location", true);
    if (mGetCurrentLocation) mLocations = 1;

    // Set a flag for the first run
    if (mLocations == 0) {
      // commit writes synchronously, so the getBoolean just below already sees the new value.
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean("first_run", true);
      editor.commit();
    }

    // Set alert and "first_run" flag to false
    boolean firstRun = sharedPreferences.getBoolean("first_run", true);
    // first_run defaults to true, so on a fresh install this dialog appears even if the flag was
    // never written. Until the user presses OK, onResume skips the whole table fill; pressing OK
    // clears the flag and opens the settings screen.
    if (firstRun) {
      CharSequence text = "Weather is not configured. After you configure locations and parameters, go back to the main screen";
      new AlertDialog.Builder(this).setTitle("Weather is not configured").setMessage(text)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Disable alert message
              SharedPreferences.Editor editor = sharedPreferences.edit();
              editor.putBoolean("first_run", false);
              editor.commit();
              // Take user to the setting menu
              startActivity(new Intent(mContext, WeatherSettingsActivity.class));
            }
          }).show();
    }

    // ===========================================================
    // Check if first run or location service is switched ON
    // ===========================================================
    boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
    // One tracker is created here and its canGetLocation and waitingForLocation are checked by
    // both of the conditions below.
    final GPSTracker gps = new GPSTracker(this);

    // The permission prompt appears on the first run, or whenever current location is wanted but
    // the tracker reports it cannot get one. On a first run it stacks with the configuration
    // dialog above.
    if (firstRun || (get_current_location && !gps.canGetLocation())) {
      CharSequence text = "Allow application to access your current location?";
      new AlertDialog.Builder(this).setTitle("Allow Current Location").setMessage(text)
          .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Set preference so that current location is added
              SharedPreferences.Editor editor = sharedPreferences.edit();
              // Allow stores true, which keeps the current-location entry counted as an active
              // location in the swipe handlers and the circle view.
              editor.putBoolean("get_current_location", true);
              editor.commit();
              // Check current location
              GPSTracker gps = new GPSTracker(TopLevelWeatherActivity.this);
              //check if GPS enabled
              if (gps.canGetLocation()) {
                gps.getLatitude();
                gps.getLongitude();
              } else {
                // can't get location
                // GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                gps.showSettingsAlert();
              }
            }
          })
          .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Set preference so that current location is NOT added
              SharedPreferences.Editor editor = sharedPreferences.edit();
              // Don't Allow stores false, so from then on a refresh needs at least one location
              // saved in the database.
              editor.putBoolean("get_current_location", false);
              editor.commit();
            }
          }).show();
    }


    // ==================================================================
    // Check if location service is ON but no location available yet
    // ==================================================================
    if (!firstRun && get_current_location && gps.canGetLocation() && gps.waitingForLocation) {
      // Reached only after the first run, with location switched on and reported available while
      // the tracker is still waiting for a fix.
      CharSequence text = "Location service is turned ON but no location is available yet. Wait a moment before making the weather request";
      new AlertDialog.Builder(this).setTitle("Current Location not available yet").setMessage(text)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Do nothing
            }
          }).show();
    }



  }


  /**
   * Runs on every return to this screen, including coming back from settings, the disclaimer and
   * the weather request screen, so the table is rebuilt from the file each time. Order matters:
   * the file is read, the last-update text is shown, and only then, if configured and non-empty,
   * the file is parsed, the version flag set, the location and day chosen, and the screen built.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // Read output file
    String mOutputFileName = Config.WEATHER_INBOUND_DIR + "output.JSON";
    // readWeatherOutput returns an empty string when the file is missing or unreadable, and the
    // length check below then skips all filling.
    String readWeatherOutput = readWeatherOutput(mOutputFileName);

    // Update last update date/time
    boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
    TextView textViewLastUpdatedDate;
    TextView textViewLastUpdatedTime;
    // The stored last-update time is an ISO text in UTC, with a fixed fallback used when it is
    // absent. The pattern "KK:mm:ssa zz" gives a 0 to 11 hour with AM or PM and a short zone name.
    String lastUpdateTimeUtc = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");
    DateTimeZone localZone = DateTimeZone.getDefault();
    DateTimeZone zoneUTC = DateTimeZone.UTC;
    DateTime lastUpdatedDateTime = new DateTime(lastUpdateTimeUtc);
    textViewLastUpdatedDate = (TextView) findViewById(R.id.textViewLastUpdatedDate);
    textViewLastUpdatedTime = (TextView) findViewById(R.id.textViewLastUpdatedTime);
    // use_gmt chooses UTC or the device default zone; the same preference also decides how
    // forecast steps are grouped into days.
    if (use_gmt) {
      textViewLastUpdatedDate.setText(lastUpdatedDateTime.withZone(zoneUTC).toString("E dd MMM y"));
      textViewLastUpdatedTime.setText(lastUpdatedDateTime.withZone(zoneUTC).toString("KK:mm:ssa zz"));
    } else {
      textViewLastUpdatedDate.setText(lastUpdatedDateTime.withZone(localZone).toString("E dd MMM y"));
      textViewLastUpdatedTime.setText(lastUpdatedDateTime.withZone(localZone).toString("KK:mm:ssa zz"));
    }

    // Only fill the screen when configured and the output file is not empty
    boolean firstRun = sharedPreferences.getBoolean("first_run", true);
    // While first_run is still true, nothing is parsed and wxWeatherOutput keeps its previous
    // value, which is null on the first launch.
    if (!firstRun && readWeatherOutput.length() > 0) {

      // Parse the JSON content and save to object
      wxWeatherOutput = populateWxWeatherOutput(readWeatherOutput);

      // populateWxWeatherOutput marks any parse failure by setting ref_time to the sentinel, while
      // other fields may be left partly filled, so nothing else of the object is used here.
      if (wxWeatherOutput.reftime.ref_time.equals(Config.JSON_FILE_PARSING_ERROR)) {
        // The day buttons of a forecast shown before would read this failed parse, so they hide
        LinearLayout linearLayoutButtonsDay = (LinearLayout) findViewById(R.id.linearLayoutButtonsDay);
        // Every day button is hidden, so none can be pressed while the data behind them failed to
        // parse.
        for (int i=0; i < linearLayoutButtonsDay.getChildCount(); i++) {
          linearLayoutButtonsDay.getChildAt(i).setVisibility(View.GONE);
        }
        CharSequence text = "Error reading the weather data, please try to refresh them.";
        new AlertDialog.Builder(this).setTitle("Parsing error").setMessage(text)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show();
      } else {
        // Update preference with latest version number and set the update flag
        float mVersion = sharedPreferences.getFloat("version", 0);
        if (mVersion < (float) wxWeatherOutput.version) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putFloat("version", (float) wxWeatherOutput.version);
          Log.v("@@@", "Updated version number to " + (float) wxWeatherOutput.version);
          editor.putInt("update", 1);
          Log.v("@@@", "Update flag set to 1");
          editor.commit();
        } else {
          // Reset update flag
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putInt("update", 0);
          Log.v("@@@", "Update flag set to 0");
          editor.commit();
        }

        // Get selected location name from SharedPreference
        String mSelectedLocationName = sharedPreferences.getString("selected_location_name", "");
        Log.v("@@@", "onResume mSelectedLocationName " + mSelectedLocationName);
        // Initialise the locationId
        mLocationId = 0;
        mSelectedLocation = wxWeatherOutput.locations.location.get(0).sortOrder;
        // The loop does not break, so the last matching entry wins; names come from JSON keys of
        // one object and so are distinct.
        for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
          if (wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)) {
            mLocationId = i;
            Log.v("@@@", "onResume mLocationId " + mLocationId);
            mSelectedLocation = wxWeatherOutput.locations.location.get(i).sortOrder;
            Log.v("@@@", "onResume mSelectedLocation " + mSelectedLocation);
          }
        }
        // Note: Correcting mLocationId if  previously selected My Location is now disabled
        if (mSelectedLocation == -1
            && mSelectedLocationName.equals(Config.CURRENT_LOCATION_NAME)
            && wxWeatherOutput.locations.location.size() > 0) {
          // This handles the current-location entry when its sortOrder is -1 while it is the
          // stored selection: the second location is chosen instead, or the first when it is the
          // only one.
          mLocationId = 1;
          if (wxWeatherOutput.locations.location.size() == 1) mLocationId = 0;
          mSelectedLocation = wxWeatherOutput.locations.location.get(mLocationId).sortOrder;
          Log.v("@@@", "onResume My Location disabled set myLocationId to " + mLocationId + " and mSelectedLocation to " + mSelectedLocation);
        }

        // ---------------------
        // Check if weather out of date
        // ---------------------
        DateTime mNowUtc = new DateTime().withZone(DateTimeZone.UTC);
        Log.v("@@@", "Now: " + mNowUtc.toString());
        String lastStoredUpdateTime = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");
        DateTime mLastUpdateTimeUtc = new DateTime(lastStoredUpdateTime).withZone(zoneUTC);
        Log.v("@@@", "mLastUpdateTimeUtc: " + mLastUpdateTimeUtc.toString());
        // hoursBetween and daysBetween count whole units only, so 47 h 59 min is 47 hours and 1
        // day; only the hour count is used below.
        Hours mAgeHours = Hours.hoursBetween(mLastUpdateTimeUtc, mNowUtc);
        Days mAgeDays = Days.daysBetween(mLastUpdateTimeUtc, mNowUtc);
        Log.v("@@@", "mAgeHours: " + mAgeHours.getHours() + " hours");
        Log.v("@@@", "mAgeDays: " + mAgeDays.getDays() + " days");

        // ref_time is parsed again from its text in UTC; it is the instant of the first forecast
        // step.
        DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        Log.v("@@@", "ref_time_utc: " + ref_time_utc.toString());

        // The step count comes from the first location: the largest array length found up to and
        // including its own parameters.
        int mForecastTimesCount = wxWeatherOutput.locations.location.get(0).paramForecastTimesCount;
        Log.v("@@@", "mForecastTimesCount: " + mForecastTimesCount);

        int mForecastInterval = wxWeatherOutput.interval.interval;
        Log.v("@@@", "mForecastInterval: " + mForecastInterval);

        // This is one interval past the final value. Example: interval 3 and 24 values put the
        // last value at ref+69 h and this time at ref+72 h.
        DateTime mLastForecastTime = ref_time_utc.plusHours(mForecastInterval * mForecastTimesCount);
        Log.v("@@@", "mLastForecastTime: " + mLastForecastTime.toString());

        // Default forecast "Day" is day 1 unless update time is same day as forecast time (e.g. weather update around midnight)
        selectedButton = 1;
        // While the forecast still reaches past now, the loop looks for i in 0..6 where today's
        // UTC date equals the last update date plus i days, and picks day i+1. Example: updated
        // late on one UTC day and opened shortly after the next UTC midnight gives i=1 and day 2.
        // No match within 6 days leaves day 1.
        if (mLastForecastTime.isAfter(mNowUtc)) {
          // Check if forecast day is the same as last update day (e.g. updating midnight)
          for (int i=0; i<7; i++) {
            if (mNowUtc.toDateMidnight().isEqual(
                mLastUpdateTimeUtc.plusDays(i).toDateMidnight())
                ) {
              selectedButton = i+1;
              Log.v("@@@", "selectedButton: " + selectedButton);
              break;
            }
          }

          // More than 24 whole hours since the last update brings up the prompt worded as a
          // question.
          if (mAgeHours.getHours() > 24) {
            WeatherOutOfDate(mAgeHours.getHours());
          }

        } else {
          // Passing 0 selects the wording that only asks the user to refresh.
          WeatherOutOfDate(0);
        }

        // ----------------------------------------
        // Set button default color to holo blue
        // ----------------------------------------
        button1 = (Button) findViewById(R.id.button1);
        // setDayButtonsBackgroundColor just below repaints every day button, so only the selected
        // day stays highlighted.
        button1.setBackgroundResource(android.R.color.holo_blue_bright);
        setDayButtonsBackgroundColor(selectedButton);

        // Update the screen
        fillWeatherScreen();
        // The circles are redrawn now that the location list and mSelectedLocation are known.
        bottomCirclesView.invalidate();

      }
    }

  }


  /**
   * Shows the out-of-date prompt; any positive hour count only changes the wording. Refresh
   * simulates a tap on the refresh button, so it runs the same location check before opening the
   * request screen.
   */
  private void WeatherOutOfDate(int mHours) {
    Log.v("@@@", "Weather out of date ");
    CharSequence text = "Your weather is out of date. Please Refresh";
    if (mHours > 0) {
      text = "Your weather is out of date. Would you like to Refresh?";
    }
    new AlertDialog.Builder(this).setTitle("Weather out of date").setMessage(text)
        .setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Log.v("@@@", "Refresh ");
            // buttonRefresh is set by initRefreshButton during onCreate, before any resume can
            // show this dialog.
            buttonRefresh.performClick();
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    }).show();

  }



  /**
   * Class to store the weather data
   */
  public class WxWeatherOutput {
    /**
     * After a parse, reftime is set even on failure; locations and interval are assigned only
     * after their sections succeed, so they can be null in a failed result.
     */
    public RefTime reftime;
    public Update update;
    public Locations locations;
    public Interval interval;
    /**
     * Taken from the file, or the stored preference value when the file has none or it cannot be
     * parsed as a number.
     */
    public double version ;
  }

  public class RefTime {
    /**
     * Raw ref_time text from the file, or the parsing-error sentinel. ref_time_utc is the same
     * instant parsed in UTC.
     */
    String ref_time;
    DateTime ref_time_utc;

  }

  public class Update {
    /**
     * One entry for each key of the optional "Update" object, kept even when its array was too
     * short to fill every field.
     */
    List<ParamDesc> paramDesc = new ArrayList<ParamDesc>();
  }

  public class ParamDesc {
    public String parameter;
    public String label;
    public String description;
    public String unit;
  }

  public class Interval {
    /**
     * Hours between two consecutive forecast values. The two day-of-year lists hold one entry per
     * step, in UTC and in the device zone, and the screen methods group steps into days by them.
     */
    int interval;
    List<Integer> dayOfYearUTC = new ArrayList<Integer>();
    List<Integer> dayOfYearLocal = new ArrayList<Integer>();

  }

  public class Locations {
    public List<Location> location = new ArrayList<Location>();
  }

  public class Location {
    /**
     * name is the top-level JSON key. sortOrder comes from the location database. paramForecast
     * keeps only parameters with at least one numeric value, and paramForecastTimesCount is a step
     * count used to lay out days.
     */
    public String name;
    public int sortOrder;
    public List<ParamForecast> paramForecast = new ArrayList<ParamForecast>();
    public int paramForecastTimesCount;
  }

  public class ParamForecast {
    /**
     * Parameter code from the JSON key, with its values in step order: index i is ref_time plus i
     * times the interval.
     */
    public String param;
    public List<Double> forecastValue = new ArrayList<Double>();
  }

  /**
   * Read the weather output file and return its content as String
   * @param outputFileName     the file name
   * @return string of JSON from weather output file
   */
  private String readWeatherOutput(String outputFileName) {

    // Lines are appended without their line breaks, which leaves JSON outside string values
    // unchanged because line breaks there are only whitespace.
    StringBuilder stringBuilder = new StringBuilder();
    Environment.getExternalStorageDirectory().getAbsolutePath();

    InputStream fIn = null;
    InputStreamReader isr = null;
    BufferedReader input = null;
    try {
      // The file is decoded as UTF-8. On an IOException the text read so far is returned, which is
      // empty when the file cannot be opened.
      fIn = new FileInputStream(outputFileName);
      isr = new InputStreamReader(fIn, "UTF-8");
      input = new BufferedReader(isr);

      String inputLine;
      while ((inputLine = input.readLine()) != null) {
        stringBuilder.append(inputLine);
      }

      input.close();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return stringBuilder.toString();

  }

  /*
   * Keys read from the weather output JSON:
   *   "ref_time": the time (UTC) when the data for each parameter was first valid
   *   "interval": the time (in hours) between two forecast values
   *   "version":  optional version number of the parameter list
   *   "Update":   optional object mapping each parameter code to an array [label, description, unit]
   *   <location>: any other key is a location name, mapping each parameter code to an array of values,
   *               one value every "interval" hours starting from "ref_time"
   */

  /**
   * read the JSON string and populate the weather output object
   * @param readWeatherOutput  the JSON content of the weather output file
   * @return weather output object
   */
  private WxWeatherOutput populateWxWeatherOutput(String readWeatherOutput) {

    // A local copy of the default preferences, the same store as the field of that name.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    WxWeatherOutput wxWeatherOutput = new WxWeatherOutput();

    JSONObject jsonObject;
    try {

      jsonObject = new JSONObject(readWeatherOutput);

      // Get the update version number
      double version = sharedPreferences.getFloat("version", 0);
      try {
        // getString turns a numeric JSON value into text, so both a number and a quoted number
        // parse here.
        version = Double.parseDouble(jsonObject.getString("version"));
        Log.d("@@@", "version: " + version);
      } catch (Exception e) {
        Log.e("@@@", "no version hash key in json output file");
      }
      wxWeatherOutput.version = version;

      // ------------------------------------
      // Get the reference timestamp [reftime]
      // ------------------------------------
      RefTime reftime = new RefTime();
      // A missing ref_time or an unparseable ISO text throws into the outer catch, which marks the
      // whole result with the parsing-error sentinel.
      reftime.ref_time =  jsonObject.getString("ref_time");
      DateTimeZone zoneUTC = DateTimeZone.UTC;
      DateTime ref_time_utc = new DateTime(reftime.ref_time, zoneUTC);
      reftime.ref_time_utc = ref_time_utc;
      wxWeatherOutput.reftime = reftime;
      Log.d("@@@","ref_time_utc: " +ref_time_utc.toString("MM/dd/yyyy HH:mm ZZ"));

      // ------------------------------------------------------------------
      // Get the update hash containing all forecasted parameter description
      // ------------------------------------------------------------------
      Update update = new Update();
      // The Update section is optional: any exception here, including a missing key, is caught and
      // only logged, and the insert into the parameter database after the loop is skipped, leaving
      // update empty or partly filled.
      try {
        JSONObject jsonUpdate = jsonObject.getJSONObject("Update");
        JSONArray updateKeys = jsonUpdate.names ();
        for (int i = 0; i < updateKeys.length(); i++) {
          ParamDesc paramDesc = new ParamDesc();
          // A failure on one parameter is logged and the ParamDesc is still added with whatever
          // fields were set. Example: an array of two strings fills label and description and
          // leaves unit null.
          try {
            String oneParam = updateKeys.getString(i);
            paramDesc.parameter = oneParam;
            JSONArray jArray = jsonUpdate.getJSONArray(paramDesc.parameter);
            paramDesc.label = jArray.getString(0);
            paramDesc.description = jArray.getString(1);
            paramDesc.unit = jArray.getString(2);
          } catch (JSONException e) {
            Log.e("@@@", e.toString());
          }
          update.paramDesc.add(paramDesc);

        }
        // The parameter descriptions are then inserted into the weather parameter database, so
        // labels and units can later be looked up by code.
        Log.d("@@@","update parameterCount: " + update.paramDesc.size());

        // Update weather parameter database with parameters received from server
        WxParameters.insertNewParametersIntoDatabase(update);


      } catch (Exception e) {
        Log.e("@@@", "no update hash key in json output file");
      }
      wxWeatherOutput.update = update;

      // -------------------------------------------------------------------------------------------
      // Get the location hash containing all forecasted parameter at all location every interval time
      // -------------------------------------------------------------------------------------------

      Locations locations = new Locations();

      // Add location to list of locations
      JSONArray objectKeys = jsonObject.names();
      // Every top-level key except the four reserved ones is taken as a location name, in the
      // order names() returns them; that order sets each location's index used by mLocationId.
      for (int i = 0; i < objectKeys.length(); i++) {
        String oneKey = objectKeys.getString(i);
        // Note: Skip the general keys "Update", "version", "interval", "ref_time" (not a location name)
        Boolean mInsertLocation = true;
        if (oneKey.equals("Update")) mInsertLocation = false;
        if (oneKey.equals("version")) mInsertLocation = false;
        if (oneKey.equals("interval")) mInsertLocation = false;
        if (oneKey.equals("ref_time")) mInsertLocation = false;

        if (mInsertLocation) {
          Location location = new Location();
          location.name = oneKey;
          // The sort order is looked up by name, so a key must match a stored location name to get
          // a database value.
          location.sortOrder = db.getActiveLocationSortOrder(location.name);
          locations.location.add(location);
          Log.d("@@@", "Added location "+ location.name + " with locationId of " + (locations.location.size()-1) + " and sorting order of "+ location.sortOrder);
        }
      }
      Log.d("@@@", "Locations Count: " + locations.location.size());

      // For each location, add forecasts values
      int paramForecastTimesCount = 0;
      // paramForecastTimesCount is declared outside this loop and never reset, so it is a running
      // maximum over all locations read so far. Example: arrays of 8 for the first location and 5
      // for the second give the second a count of 8.
      for (int l = 0; l < locations.location.size(); l++) {
        Location location = locations.location.get(l);
        // A location key whose value is not a JSON object throws into the outer catch, so the
        // whole parse is marked failed.
        JSONObject jsonLocation = jsonObject.getJSONObject(location.name);
        JSONArray locationKeys = jsonLocation.names ();
        for (int i = 0; i < locationKeys.length(); i++) {
          ParamForecast paramForecast = new ParamForecast();
          try {
            String oneParam = locationKeys.getString(i);
            paramForecast.param = oneParam;
            JSONArray jArray = jsonLocation.getJSONArray(paramForecast.param);
            // The maximum is raised before the values are read, so an array that fails part way
            // still counts at full length.
            if (jArray.length() > paramForecastTimesCount) paramForecastTimesCount = jArray.length();
            for (int j = 0; j < jArray.length(); j++) {
              // getDouble also accepts numeric strings. A failing element ends this parameter,
              // keeping the values read before it.
              paramForecast.forecastValue.add(jArray.getDouble(j));
            }


          } catch (JSONException e) {
          }
          // Parameters with no values are dropped and only logged; the location's count is set
          // only when a parameter is kept.
          if (paramForecast.forecastValue.size() > 0) {
            location.paramForecast.add(paramForecast);
            location.paramForecastTimesCount = paramForecastTimesCount;
          } else {
            Log.d("@@@", "Parameter " + locationKeys.getString(i) + " has no data");
          }

        }
      }

      wxWeatherOutput.locations = locations;

      // --------------------------------
      // Get the interval between 2 steps
      // --------------------------------
      Interval interval = new Interval();
      // interval is required: a missing or non-integer value marks the result failed, although
      // locations has already been assigned.
      interval.interval = jsonObject.getInt("interval");
      Log.d("@@@", "interval: "+interval.interval);

      DateTimeZone localZone = DateTimeZone.getDefault();
      Log.d("@@@", "localZone: " + localZone.toString());
      // One entry per step up to the largest count over all locations. Example: ref 22:00 UTC,
      // interval 3, zone UTC+2: step 0 falls at 00:00 local on the next day, so its local day of
      // year is one higher than its UTC one.
      for (int i=0; i < paramForecastTimesCount; i++) {
        interval.dayOfYearLocal.add(ref_time_utc.withZone(localZone).plusHours(interval.interval * i).getDayOfYear());
        interval.dayOfYearUTC.add(ref_time_utc.plusHours(interval.interval * i).getDayOfYear());
      }

      wxWeatherOutput.interval = interval;


    } catch (Exception e) {
      Log.d("@@@", "Unable to parse the JSON output file");
      // reftime is still null if the failure came before it was built, so one is created here to
      // carry the sentinel.
      if (wxWeatherOutput.reftime == null) {
        wxWeatherOutput.reftime = new RefTime();
      }
      wxWeatherOutput.reftime.ref_time = Config.JSON_FILE_PARSING_ERROR;
    }

    return wxWeatherOutput;
  }



  /**
   * Fill the weather data screen according to the selected day
   * and write to the ui object
   */
  private void fillWeatherScreen() {


    // =====================
    //     Check if data corrupt
    // =====================
    if (wxWeatherOutput.locations == null) {
      // Delete file
      String mOutputFileName = Config.WEATHER_INBOUND_DIR + "output.JSON";
      // Deleting the file makes the next onResume read an empty string and skip the fill entirely.
      File file = new File(mOutputFileName);
      file.delete();

      CharSequence text = "Weather file is probably corrupt.\nPlease get a new one.";
      new AlertDialog.Builder(this).setTitle("Weather file corrupt").setMessage(text)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          }).show();
    }

    // Builds the location header, shows and labels the day buttons, then fills two tables: fc
    // holds one label column and tl the hour and value cells, row for row. Any exception shows a
    // data-error dialog and leaves whatever views were already built.
    try {

      // ==================
      // Location
      // ==================
      TextView textViewMyLocation;
      TextView textViewMyLocationCoordinates;
      textViewMyLocation = (TextView) findViewById(R.id.textViewMyLocation);
      textViewMyLocationCoordinates = (TextView) findViewById(R.id.textViewMyLocationCoordinates);
      // mLocationId was chosen by onResume or by a swipe.
      textViewMyLocation.setText(wxWeatherOutput.locations.location.get(mLocationId).name);
      double mLat = db.getLocationLat(wxWeatherOutput.locations.location.get(mLocationId).name);
      double mLon = db.getLocationLon(wxWeatherOutput.locations.location.get(mLocationId).name);

      // ------------------------------
      // Note: Special case for current location
      // ------------------------------
      if (wxWeatherOutput.locations.location.get(mLocationId).name.equals(Config.CURRENT_LOCATION_NAME)) {
        // The current-location entry takes its coordinates from stored floats instead of the
        // database, with 0 when none was stored.
        mLat = sharedPreferences.getFloat("current_location_lat", 0);
        mLon = sharedPreferences.getFloat("current_location_lon", 0);
      }

      // Get coordiante unit preference
      SharedPreferences sharedPrefs =
          PreferenceManager.getDefaultSharedPreferences(mContext);

      // An unknown unit string matches no branch, leaving both texts empty so the line shows only
      // the separator.
      String mUnitCoordinates = sharedPrefs.getString("unit_coordinates", "degrees decimal minutes");

      String strLat = "";
      String strLon = "";
      if (mUnitCoordinates.equals("degrees decimal minutes")) {
        strLat = GeoMath.convertLatitudeDectoDegMin(mLat);
        strLon = GeoMath.convertLongitudeDectoDegMin(mLon);
      } else if (mUnitCoordinates.equals("degrees minutes seconds")) {
        strLat = GeoMath.convertLatitudeDectoDegMinSec(mLat);
        strLon = GeoMath.convertLongitudeDectoDegMinSec(mLon);
      } else if (mUnitCoordinates.equals("decimal degrees")) {
        strLat = GeoMath.convertLatitudeDectoDec(mLat);
        strLon = GeoMath.convertLongitudeDectoDec(mLon);
      }
      // Html.fromHtml reads the joined text as HTML and toString keeps only its characters, so
      // entities in the converter output show as their symbols.
      textViewMyLocationCoordinates.setText(Html.fromHtml(strLat + " , " + strLon).toString());

      // ==================
      // Forecast button days
      // ==================
      LinearLayout linearLayoutButtonsDay;
      // The same preference decides both which zone the day boundaries use and how hour labels are
      // printed.
      boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
      int forecastDayCount = 0;
      DateTimeZone localZone = DateTimeZone.getDefault();
      DateTimeZone zoneUTC = DateTimeZone.UTC;
      if (use_gmt) {
        DateTime time1 = ((wxWeatherOutput.reftime.ref_time_utc).toLocalDate()).toDateTimeAtStartOfDay(zoneUTC);
        DateTime ref_time_utc = wxWeatherOutput.reftime.ref_time_utc;
        int interval = wxWeatherOutput.interval.interval;
        DateTime ref_time_utc_plus_total_interval_gmt = ref_time_utc.plusHours(interval * (wxWeatherOutput.locations.location.get(mLocationId).paramForecastTimesCount - 1));
        DateTime time2 = ref_time_utc_plus_total_interval_gmt.toLocalDate().toDateTimeAtStartOfDay(zoneUTC);
        // This counts calendar days from the start of the reference day to the start of the day
        // holding the last value, ref_time + interval*(count-1), inclusive. Example: ref 18:00,
        // interval 3, 20 values gives the last at ref+57 h, 03:00 three days later, so 3+1 = 4 days.
        forecastDayCount = Days.daysBetween(time1, time2).getDays() + 1;
      } else {
        // The same day count in the device zone, which can differ from the UTC count. Example: ref
        // 20:00 UTC, interval 3 and 2 values end at 23:00 UTC, one UTC day; at UTC+2 they fall at
        // 22:00 and 01:00 local, two days.
        DateTime time1 = wxWeatherOutput.reftime.ref_time_utc.withZone(localZone).toLocalDate().toDateTimeAtStartOfDay(localZone);
        DateTime ref_time_utc = wxWeatherOutput.reftime.ref_time_utc.withZone(localZone);
        int interval = wxWeatherOutput.interval.interval;
        DateTime ref_time_utc_plus_total_interval_local = ref_time_utc.plusHours(interval * (wxWeatherOutput.locations.location.get(mLocationId).paramForecastTimesCount - 1));
        DateTime time2 = ref_time_utc_plus_total_interval_local.toLocalDate().toDateTimeAtStartOfDay(localZone);
        forecastDayCount = Days.daysBetween(time1, time2).getDays() + 1;
      }

      linearLayoutButtonsDay = (LinearLayout) findViewById(R.id.linearLayoutButtonsDay);

      // Set the visibility true for forecast days
      for (int i=0; i < Math.min(forecastDayCount, linearLayoutButtonsDay.getChildCount()); i++) {
        View nextChild = linearLayoutButtonsDay.getChildAt(i);
        nextChild.setVisibility(View.VISIBLE);
      }
      // Set the visibility false for non-forecast days
      for (int i=forecastDayCount; i < linearLayoutButtonsDay.getChildCount(); i++) {
        View nextChild = linearLayoutButtonsDay.getChildAt(i);
        nextChild.setVisibility(View.GONE);
      }

      // Get next days and fill button label
      DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
      if (use_gmt) {
        for (int i=0; i < forecastDayCount; i++) {
          // The short day name is the visible label and the full name plus " forecast" is the text
          // read by accessibility services.
          String mStrDay = jdt_ref_time_utc.plusDays(i).dayOfWeek().getAsShortText();
          String mStrDayTalkBack = jdt_ref_time_utc.plusDays(i).dayOfWeek().getAsText() + " forecast";
          Button nextButton = (Button) linearLayoutButtonsDay.getChildAt(i);
          nextButton.setText(mStrDay);
          nextButton.setContentDescription(mStrDayTalkBack);

          // ==================
          // Forecast day title
          // ==================
          if (i == (selectedButton - 1)) {
            textViewMyForecastDate = (TextView) findViewById(R.id.TextViewMyForecastDate);
            textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(i).toString("E dd MMM y"));
          }

        }
      } else {
        for (int i=0; i < forecastDayCount; i++) {
          // The same labels in the device zone, where the reference day can be a different
          // calendar day than in UTC.
          String mStrDay = (jdt_ref_time_utc.withZone(localZone)).plusDays(i).dayOfWeek().getAsShortText();
          String mStrDayTalkBack = (jdt_ref_time_utc.withZone(localZone)).plusDays(i).dayOfWeek().getAsText() + " forecast";
          Button nextButton = (Button) linearLayoutButtonsDay.getChildAt(i);
          nextButton.setText(mStrDay);
          nextButton.setContentDescription(mStrDayTalkBack);



          // ==================
          // Forecast day title
          // ==================
          if (i == (selectedButton - 1)) {
            textViewMyForecastDate = (TextView) findViewById(R.id.TextViewMyForecastDate);
            textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(i).toString("E dd MMM y"));
          }
        }
      }

      // ==================
      // Weather forecasts
      // ==================
      TableLayout tl = (TableLayout) findViewById(R.id.tableLayoutWeather);
      TableLayout fc = (TableLayout) findViewById(R.id.fixed_column);

      // -------------------------
      // Clean table layout
      // -------------------------
      tl.setBackgroundResource(android.R.color.transparent);
      fc.setBackgroundResource(android.R.color.transparent);
      // Both tables are emptied and rebuilt every time, which fixes the row layout that
      // updateWeatherScreen later rewrites by position.
      tl.removeAllViews();
      fc.removeAllViews();

      // Get the valid values and associated hour according to the selected day
      minForecastValueId = -1;
      // Steps are grouped into days by walking the day-of-year list: each change of value starts
      // the next one-based day. The starting 0 never equals a real day of year, so step 0 always
      // opens day 1. Example: days [150,150,151,151,151,152] with day 2 selected give min 2 and
      // max 4.
      maxForecastValueId = 0;
      if (use_gmt) {
        int oneDayOfYear0 = 0;
        int dayCount = 0;
        for (int i = 0; i < wxWeatherOutput.interval.dayOfYearUTC.size(); i++) {
          int oneDayOfYear = wxWeatherOutput.interval.dayOfYearUTC.get(i);
          if (oneDayOfYear != oneDayOfYear0) {
            dayCount++;
            oneDayOfYear0 = oneDayOfYear;
            // Set min value index
            if (dayCount == selectedButton) {
              minForecastValueId = i;
              maxForecastValueId = i;
            }
          } else {
            // Set max value index
            if (dayCount == selectedButton) {
              maxForecastValueId = i;
            }
          }
        }
      } else {
        // The same walk over the device-zone day numbers; a change of year from the last day to 1
        // still counts as a new day.
        int oneDayOfYear0 = 0;
        int dayCount = 0;
        for (int i = 0; i < wxWeatherOutput.interval.dayOfYearLocal.size(); i++) {
          int oneDayOfYear = wxWeatherOutput.interval.dayOfYearLocal.get(i);
          if (oneDayOfYear != oneDayOfYear0) {
            dayCount++;
            oneDayOfYear0 = oneDayOfYear;
            // Set min value index
            if (dayCount == selectedButton) {
              minForecastValueId = i;
              maxForecastValueId = i;
            }
          } else {
            // Set max value index
            if (dayCount == selectedButton) {
              maxForecastValueId = i;
            }
          }
        }
      }

      // Add each weather parameter
      List<String> parameterCodes = db.getWx_settingsParameterCodes();
      // Rows follow the order of parameter codes in the settings database; only codes that the
      // selected location has, matched ignoring case, produce rows.
      int wx_settingsParamCount = parameterCodes.size();
      for (int p=0; p < wx_settingsParamCount; p++) {
        String mWx_settingsParam = parameterCodes.get(p);
        // Note: Find parameter in cache
        int mParamIndex = -1;
        List<Double> wxForecastValue = new ArrayList<Double>();
        int paramCount = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.size();
        // The first matching series wins.
        for (int j=0; j < paramCount; j++) {
          String mParamDesc = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(j).param;
          if (mWx_settingsParam.equalsIgnoreCase(mParamDesc)) {
            mParamIndex = j;
            break;
          }
        }
        if (mParamIndex != -1) {

          // The code comes from the data, while the label and units shown come from the settings
          // database for that code.
          String mParamCode = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param;
          String mParamDesc = db.getWx_settingsLabel(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);
          String mParamUnits = db.getWx_settingsUnits(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);

          wxForecastValue = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).forecastValue;

          // Skip parameters without forecast values
          if (wxForecastValue.size() == 0) {
            continue;
          }

          // Plot weather icon using an image instead of the parameter value
          if (mParamCode.equals(Config.ICON_PARAMETER)) {

            // Add an empty row for the legend
            TableRow tr0 = new TableRow(this);
            // The icon parameter adds two rows to fc, an empty text and a blank image, to line up
            // with its two tl rows of hours and icons.
            TextView tv1 = new TextView(this);
            tv1.setText("");
            tv1.setGravity(Gravity.CENTER);
            tr0.addView(tv1);
            fc.addView(tr0, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            TableRow tr01 = new TableRow(this);
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.weather_empty);
            iv.setPadding(10, 0, 10, 0);
            tr01.addView(iv);
            fc.addView(tr01, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            // ---------------------------
            // Add 1st row : the legend of hours
            // ---------------------------
            TableRow tr = new TableRow(this);
            tr.setBackgroundColor(Color.LTGRAY);
            // Each hour label is the reference time plus interval times i, printed as "ha".
            // Example: ref 06:00, interval 3, i=4 gives 18:00, shown as "6PM".
            for (int i = minForecastValueId; i <= maxForecastValueId; i++) {
              TextView tv = new TextView(this);
              String strHour = "";
              if (use_gmt) {
                strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
              } else {
                strHour = (jdt_ref_time_utc.withZone(localZone)).plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
              }
              tv.setText(strHour);
              tv.setGravity(Gravity.CENTER);
              tr.addView(tv);
            }

            tl.addView(tr, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            // -----------------------------
            // Add 2nd row : the weather icon
            // -----------------------------
            TableRow tr2 = new TableRow(this);


            // Add each forecast value for each hourly interval
            for (int i = minForecastValueId; i <= maxForecastValueId; i++) {

              // Fractional codes are truncated toward zero, so 7.9 selects icon 07. A step past the
              // location's series takes code 0, which has no drawable.
              int paramValue = i < wxForecastValue.size() ? wxForecastValue.get(i).intValue() : 0;

              ImageView iv2 = new ImageView(this);

              // Validate the forecast weather value
              String mWeatherIcon = "weather_" + String.format("%02d", paramValue);
              // getIdentifier returns 0 when no drawable has that name, so unknown codes fall
              // through to the blank image.
              int resourceId = this.getResources().getIdentifier(mWeatherIcon, "drawable", this.getPackageName());
              if (resourceId != 0) {
                iv2.setImageResource(resourceId);
                // valueOf needs an enum constant with exactly the drawable's name; the enum below
                // defines weather_01 through weather_62.
                iv2.setContentDescription(WeatherIconEnum.valueOf(mWeatherIcon).getDescription());
              } else {
                iv2.setImageResource(R.drawable.weather_empty);
                iv2.setContentDescription("unknown weather icon");
              }

              iv2.setPadding(10, 0, 10, 0);
              tr2.addView(iv2);
            }

            tl.addView(tr2, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            // Note: Plot all other weather parameters using numerical values
          } else {

            // Add an empty row for the unit of the parameter
            TableRow tr0 = new TableRow(this);
            // A numeric parameter adds three rows to tl, an empty spacer, the hours and the
            // values, and three to fc, its label then two empty rows, keeping both tables the same
            // height.
            TextView tv1 = new TextView(this);
            tv1.setText("");
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv1.setGravity(Gravity.LEFT);
            tr0.addView(tv1);
            tl.addView(tr0, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            // ---------------------------
            // Add 1st row : the legend of hours
            // ---------------------------
            TableRow tr = new TableRow(this);
            tr.setBackgroundColor(Color.LTGRAY);
            for (int i = minForecastValueId; i <= maxForecastValueId; i++) {
              TextView tv = new TextView(this);
              String strHour = "";
              if (use_gmt) {
                strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
              } else {
                strHour = (jdt_ref_time_utc.withZone(localZone)).plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
              }
              tv.setText(strHour);
              tv.setGravity(Gravity.CENTER);
              tr.addView(tv);
            }

            tl.addView(tr, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            // -------------------------------------
            // Add 2nd row : the forecasts values
            // -------------------------------------
            TableRow tr1 = new TableRow(this);
            tr1.setBackgroundColor(Color.LTGRAY);

            // Add each forecast value for each hourly interval
            for (int i = minForecastValueId; i <= maxForecastValueId; i++) {

              // The location's series may be shorter than the step count taken from the largest
              // array, so missing steps show "No data", as in updateWeatherScreen.
              String tvText = i < wxForecastValue.size() ? Units.convert(mParamUnits, wxForecastValue.get(i)) : "No data";

              TextView tv = new TextView(this);
              tv.setText(tvText);

              tv.setPadding(10, 0, 10, 0);
              tv.setGravity(Gravity.CENTER);
              tr1.addView(tv);
            }

            tl.addView(tr1, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));


            // ---------------------------
            // Add this parameter entry
            // ---------------------------
            TableRow tr01 = new TableRow(this);
            // The label text comes from the settings database and is shown beside the spacer row
            // of tl.
            TextView tv01 = new TextView(this);
            tv01.setText(mParamDesc);
            tv01.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv01.setGravity(Gravity.LEFT);
            tr01.addView(tv01);
            fc.addView(tr01, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            // ---------------------------
            // Add an empty row 
            // ---------------------------
            TableRow tr02 = new TableRow(this);
            TextView tv02 = new TextView(this);
            tv02.setText("");
            tv02.setGravity(Gravity.CENTER);
            tr02.addView(tv02);
            fc.addView(tr02, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

            // ---------------------------
            // Add an empty row 2
            // ---------------------------
            TableRow tr03 = new TableRow(this);
            TextView tv03 = new TextView(this);
            tv03.setText("");
            tv03.setGravity(Gravity.CENTER);
            tr03.addView(tv03);
            fc.addView(tr03, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

          }

        }
      }


      // Update last update date/time
      String lastStoredUpdateTime = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");

      // The last-update fields are written again here, and a stored value of "No data" is shown
      // centred as two words instead of being parsed as a time.
      TextView textViewLastUpdatedDate;
      TextView textViewLastUpdatedTime;
      textViewLastUpdatedDate = (TextView) findViewById(R.id.textViewLastUpdatedDate);
      textViewLastUpdatedTime = (TextView) findViewById(R.id.textViewLastUpdatedTime);

      // Note: If "No data" found, center the text
      if (lastStoredUpdateTime.equals("No data")) {
        textViewLastUpdatedDate.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewLastUpdatedTime.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewLastUpdatedDate.setText(" No ");
        textViewLastUpdatedTime.setText("data");
      } else {
        // The stored text is parsed as ISO and converted to the zone chosen by use_gmt.
        DateTime lastStoredUpdateDateTime = new DateTime(lastStoredUpdateTime);
        if (use_gmt) {
          textViewLastUpdatedDate.setText(lastStoredUpdateDateTime.withZone(zoneUTC).toString("E dd MMM y"));
          textViewLastUpdatedTime.setText(lastStoredUpdateDateTime.withZone(zoneUTC).toString("KK:mm:ssa z"));
        } else {
          textViewLastUpdatedDate.setText(lastStoredUpdateDateTime.withZone(localZone).toString("E dd MMM y"));
          textViewLastUpdatedTime.setText(lastStoredUpdateDateTime.withZone(localZone).toString("KK:mm:ssa z"));
        }
      }

    } catch (Exception e) {
      // Every exception from the fill ends here, leaving the screen partly built with an error
      // dialog over it.
      e.printStackTrace();
      CharSequence text = "Error reading the weather data, please try to refresh them.";
      new AlertDialog.Builder(this).setTitle("Data error").setMessage(text)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          }).show();
    }

  }


  /**
   * Update the weather data screen according to the selected day
   */
  private void updateWeatherScreen() {

    // Rewrites the rows fillWeatherScreen built, finding them by position, so it needs those
    // tables to hold the same parameter rows for the current location. Cells are reused, added or
    // trimmed to match the new day's step count; nothing is rebuilt.
    try {

      // ==================
      // Weather forecasts
      // ==================
      TableLayout tl = (TableLayout) findViewById(R.id.tableLayoutWeather);
      TableLayout fc = (TableLayout) findViewById(R.id.fixed_column);

      // -------------------------
      // Clean table layout
      // -------------------------
      tl.setBackgroundResource(android.R.color.transparent);
      fc.setBackgroundResource(android.R.color.transparent);

      // Prepare formating UTC/Local
      DateTimeZone localZone = DateTimeZone.getDefault();
      DateTimeZone zoneUTC = DateTimeZone.UTC;
      // Hour labels use the same reference instant and zone choice as the full fill.
      DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);

      // Get the valid values and associated hour according to the selected day
      minForecastValueId = -1;
      // The day range is found by the same day-of-year walk as in fillWeatherScreen, for the newly
      // selected day.
      maxForecastValueId = 0;
      boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
      if (use_gmt) {
        int oneDayOfYear0 = 0;
        int dayCount = 0;
        for (int i = 0; i < wxWeatherOutput.interval.dayOfYearUTC.size(); i++) {
          int oneDayOfYear = wxWeatherOutput.interval.dayOfYearUTC.get(i);
          if (oneDayOfYear != oneDayOfYear0) {
            dayCount++;
            oneDayOfYear0 = oneDayOfYear;
            // Set min value index
            if (dayCount == selectedButton) {
              minForecastValueId = i;
              maxForecastValueId = i;
            }
          } else {
            // Set max value index
            if (dayCount == selectedButton) {
              maxForecastValueId = i;
            }
          }
        }
      } else {
        int oneDayOfYear0 = 0;
        int dayCount = 0;
        for (int i = 0; i < wxWeatherOutput.interval.dayOfYearLocal.size(); i++) {
          int oneDayOfYear = wxWeatherOutput.interval.dayOfYearLocal.get(i);
          if (oneDayOfYear != oneDayOfYear0) {
            dayCount++;
            oneDayOfYear0 = oneDayOfYear;
            // Set min value index
            if (dayCount == selectedButton) {
              minForecastValueId = i;
              maxForecastValueId = i;
            }
          } else {
            // Set max value index
            if (dayCount == selectedButton) {
              maxForecastValueId = i;
            }
          }
        }
      }

      // Add each weather parameter
      int mParamDisplayIndex = -1;
      // 1 once the icon parameter's 2 rows (one fewer than a numeric parameter's 3) lead the tables
      int mIconShift = 0;
      // mParamDisplayIndex counts matched parameters in settings order and chooses each
      // parameter's block of rows; mIconShift reduces that position once the icon rows come first.
      List<String> parameterCodes = db.getWx_settingsParameterCodes();
      int wx_settingsParamCount = parameterCodes.size();
      for (int p=0; p < wx_settingsParamCount; p++) {
        String mWx_settingsParam = parameterCodes.get(p);
        // Note: Find parameter in cache
        int mParamIndex = -1;
        List<Double> wxForecastValue = new ArrayList<Double>();
        int paramCount = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.size();
        for (int j=0; j < paramCount; j++) {
          String mParamDesc = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(j).param;
          if (mWx_settingsParam.equalsIgnoreCase(mParamDesc)) {
            mParamIndex = j;
            // The count rises for each matched code, including one later skipped for having no
            // values.
            mParamDisplayIndex++;
            break;
          }
        }
        if (mParamIndex != -1) {

          String mParamCode = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param;
          String mParamDesc = db.getWx_settingsLabel(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);
          String mParamUnits = db.getWx_settingsUnits(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).param);

          wxForecastValue = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(mParamIndex).forecastValue;

          // Skip parameters without forecast values
          if (wxForecastValue.size() == 0) {
            continue;
          }

          // Plot weather icon using an image instead of the parameter value
          if (mParamCode.equals(Config.ICON_PARAMETER)) {

            // ---------------------------
            // Update the legend hours row
            // ---------------------------
            TableRow tr = (TableRow) tl.getChildAt(0);
            TextView tv = (TextView) tr.getChildAt(0);

            // Update the legend hours
            int k = 0;
            for (int i = minForecastValueId; i <= maxForecastValueId; i++) {
              String strHour = "";
              if (use_gmt) {
                strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
              } else {
                strHour = (jdt_ref_time_utc.withZone(localZone)).plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
              }

              // Existing cells are reused, missing ones added, and surplus ones trimmed after the
              // loop. Example: 8 steps before and 5 now update cells 0 to 4 and remove 5 to 7.
              tv = (TextView) tr.getChildAt(k);
              if (tv != null) {
                tv.setText(strHour);
              } else {
                TextView tv2 = new TextView(this);
                tv2.setText(strHour);
                tv2.setGravity(Gravity.CENTER);
                tr.addView(tv2);
              }

              k++;
            }
            // Removing from the end keeps the remaining cell indexes valid during the loop.
            for (int i=tr.getChildCount()-1; i>k-1; i--) {
              tr.removeViewAt(i);
            }


            // -----------------------------
            // Update the weather icon
            // -----------------------------
            TableRow tr2 = (TableRow) tl.getChildAt(1);
            // Every numeric parameter after this point subtracts 1 from its row position.
            mIconShift = 1;

            // Update each forecast value for each hourly interval
            k = 0;
            for (int i = minForecastValueId; i <= maxForecastValueId; i++) {

              // A step past the location's series takes code 0, as in fillWeatherScreen.
              int paramValue = i < wxForecastValue.size() ? wxForecastValue.get(i).intValue() : 0;

              ImageView iv = (ImageView) tr2.getChildAt(k);
              if (iv != null) {
                String mWeatherIcon = "weather_" + String.format("%02d", paramValue);

                int resourceId = this.getResources().getIdentifier(mWeatherIcon, "drawable", this.getPackageName());
                // A code without a drawable shows the fallback image, as in fillWeatherScreen, so
                // valueOf is only reached for a known icon.
                iv.setImageResource(resourceId != 0 ? resourceId : R.drawable.weather_empty);
                iv.setContentDescription(resourceId != 0 ? WeatherIconEnum.valueOf(mWeatherIcon).getDescription() : "unknown weather icon");

              } else {
                ImageView iv2 = new ImageView(this);

                String mWeatherIcon = "weather_" + String.format("%02d", paramValue);

                int resourceId = this.getResources().getIdentifier(mWeatherIcon, "drawable", this.getPackageName());
                iv2.setImageResource(resourceId != 0 ? resourceId : R.drawable.weather_empty);
                iv2.setContentDescription(resourceId != 0 ? WeatherIconEnum.valueOf(mWeatherIcon).getDescription() : "unknown weather icon");
                iv2.setPadding(10, 0, 10, 0);
                tr2.addView(iv2);
              }
              k++;
            }
            for (int i=tr2.getChildCount()-1; i>k-1; i--) {
              tr2.removeViewAt(i);
            }

            // Note: Plot all other weather parameters using numerical values
          } else {

            // ---------------------------
            // Update the fixed column
            // ---------------------------

            if (mParamDisplayIndex >= 0) {

              // This indexing relies on the row layout built by fillWeatherScreen. The icon
              // parameter, sorted first, adds 2 rows to each table and every numeric parameter
              // adds 3, so a parameter starts 3 rows per parameter before it, less 1 when the icon
              // leads. For display index 2 after the icon the label is fc row 2*3-1 = 5; without
              // the icon, display index 0 starts at row 0.
              TableRow tr01 = (TableRow) fc.getChildAt(mParamDisplayIndex*3-mIconShift);
              TextView tv01 = (TextView) tr01.getChildAt(0);
              tv01.setText(mParamDesc);

              // ---------------------------
              // Update the legend hours row
              // ---------------------------
              TableRow tr = (TableRow) tl.getChildAt(mParamDisplayIndex*3-mIconShift+1);

              // Update the legend hours
              int k = 0;
              for (int i = minForecastValueId; i <= maxForecastValueId; i++) {

                String strHour = "";
                if (use_gmt) {
                  strHour = jdt_ref_time_utc.plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
                } else {
                  strHour = (jdt_ref_time_utc.withZone(localZone)).plusHours(wxWeatherOutput.interval.interval*i).toString("ha");
                }

                // Update first cell of the row - Hour label
                TextView textView = (TextView) tr.getChildAt(k);
                if (textView != null) {
                  textView.setText(strHour);
                } else {
                  TextView tv2 = new TextView(this);
                  tv2.setText(strHour);
                  tv2.setGravity(Gravity.CENTER);
                  tr.addView(tv2);
                }

                k++;
              }
              for (int i=tr.getChildCount()-1; i>k-1; i--) {
                tr.removeViewAt(i);
              }

              // -------------------------------------
              // Update the forecasts values row
              // -------------------------------------
              TableRow tr1 = (TableRow) tl.getChildAt(mParamDisplayIndex*3-mIconShift+2);

              // Update each forecast value for each hourly interval
              k = 0;
              for (int i = minForecastValueId; i <= maxForecastValueId; i++) {

                String tvText;
                // Steps beyond the location's series show "No data".
                if (i < wxForecastValue.size()) {
                  tvText = Units.convert(mParamUnits, wxForecastValue.get(i));
                } else {
                  tvText = "No data";
                }

                // Update the event child view in the row
                TextView tv3 = (TextView) tr1.getChildAt(k);
                if (tv3 != null) {
                  tv3.setText(tvText);
                } else {
                  TextView tv2 = new TextView(this);
                  tv2.setText(tvText);
                  tv2.setPadding(10, 0, 10, 0);
                  tv2.setGravity(Gravity.CENTER);
                  tr1.addView(tv2);
                }

                k++;
              }
              // Delete all extra columns
              for (int i=tr1.getChildCount()-1; i>k-1; i--) {
                tr1.removeViewAt(i);
              }

            }

          }
        }
      }
    } catch (IndexOutOfBoundsException e) {
      // Both handlers only print the trace, so the table keeps whatever was rewritten before the
      // failure.
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }


  }


  /**
   * Update current location name and long/lat
   */
  private void updateMyLocation() {
    // The same header logic as in fillWeatherScreen, called after a swipe, except that the
    // coordinate text is set as styled text rather than flattened.
    TextView textViewMyLocation;
    TextView textViewMyLocationCoordinates;
    textViewMyLocation = (TextView) findViewById(R.id.textViewMyLocation);
    textViewMyLocationCoordinates = (TextView) findViewById(R.id.textViewMyLocationCoordinates);
    textViewMyLocation.setText(wxWeatherOutput.locations.location.get(mLocationId).name);
    double mLat = db.getLocationLat(wxWeatherOutput.locations.location.get(mLocationId).name);
    double mLon = db.getLocationLon(wxWeatherOutput.locations.location.get(mLocationId).name);

    // Note: Special case for current location
    if (wxWeatherOutput.locations.location.get(mLocationId).name.equals(Config.CURRENT_LOCATION_NAME)) {
      // The current-location entry uses stored coordinates, 0 when none are stored.
      mLat = sharedPreferences.getFloat("current_location_lat", 0);
      mLon = sharedPreferences.getFloat("current_location_lon", 0);
    }

    // Get coordiante unit preference
    String mUnitCoordinates = sharedPreferences.getString("unit_coordinates", "degrees decimal minutes");

    String strLat = "";
    String strLon = "";
    if (mUnitCoordinates.equals("degrees decimal minutes")) {
      strLat = GeoMath.convertLatitudeDectoDegMin(mLat);
      strLon = GeoMath.convertLongitudeDectoDegMin(mLon);
    } else if (mUnitCoordinates.equals("degrees minutes seconds")) {
      strLat = GeoMath.convertLatitudeDectoDegMinSec(mLat);
      strLon = GeoMath.convertLongitudeDectoDegMinSec(mLon);
    } else if (mUnitCoordinates.equals("decimal degrees")) {
      strLat = GeoMath.convertLatitudeDectoDec(mLat);
      strLon = GeoMath.convertLongitudeDectoDec(mLon);
    }
    textViewMyLocationCoordinates.setText(Html.fromHtml(strLat + " , " + strLon));
  }

  /**
   Note: Weather icons for displaying forecast
   */
  enum WeatherIconEnum {
    /**
     * Constant names match the drawable names built as "weather_" plus a two-digit code; each
     * description becomes an icon's accessibility text, and some are empty.
     */
    weather_01("daytime and partly cloudy"),
    weather_02("mostly cloudy"),
    weather_03("daytime and partly cloudy with a chance of rain"),
    weather_04("mostly cloudy with a chance of rain"),
    weather_05("a chance of thunderstorms"),
    weather_06("a chance of thunderstorms with high winds"),
    weather_07("Mostly cloudy with high winds"),
    weather_08("daytime and partly cloudy with  high winds"),
    weather_09("Mostly cloudy with a chance of frozen precipitation"),
    weather_10("snowy"),
    weather_11("Mostly cloudy with high winds"),
    weather_12("snowing, mostly cloudy with high winds"),
    weather_13("daytime and windy"),
    weather_14("partly cloudy with a chance of snow"),
    weather_15("sunny"),
    weather_16("clear Night"),
    weather_17("clear Night with high winds"),
    weather_18("nighttime partly cloudy with chance of rain"),
    weather_19("nighttime partly cloudy"),
    weather_20("nightitme partly cloudy with high winds"),
    weather_21("nighttime partly cloudy with chance of snow"),
    weather_22("mostly cloudy with high winds and frozen precipitation"),
    weather_23("daytime , partly cloudy, with high winds and a chance of snow"),
    weather_24("daytime, partly cloudy, with high winds and a chance of rain"),
    weather_25("nighttime, partly cloudy, with high winds and a chance of rain"),
    weather_26("daytime, partly cloudy, with high winds and a chance of frozen precipitation"),
    weather_27("nighttime, partly cloudy, with high winds and a chance of frozen precipitation"),
    weather_28("mostly cloudy, A chance of thunderstorms with high winds and hail."),
    weather_29("partly cloudy"),
    weather_30("mostly cloudy"),
    weather_31("Partly cloudy with a chance of rain"),
    weather_32("mostly cloudy with a chance of rain"),
    weather_33("chance of thunderstorms"),
    weather_34("chance of thunderstorms with high winds"),
    weather_35("chance of rain with high winds"),
    weather_36("partly cloudy with high winds"),
    weather_37("Mostly cloudy with a chance of frozen precipitation"),
    weather_38("Mostly cloudy with a chance of snow"),
    weather_39("mostly cloudy with high winds"),
    weather_40("mostly cloudy with high winds and a chance of snow"),
    weather_41("clear sky with high winds"),
    weather_42(""),
    weather_43("clear sky"),
    weather_44(""),
    weather_45(""),
    weather_46(""),
    weather_47(""),
    weather_48(""),
    weather_49(""),
    weather_50("mostly cloudy with high winds and a chance of frozen precipitation"),
    weather_51("partly cloudy with high winds and a chance of snow"),
    weather_52("partly cloudy with a high winds and a chance of rain"),
    weather_53(""),
    weather_54("partly cloudy with high winds and a chance of frozen precipitation"),
    weather_55(""),
    weather_56("A chance of thunderstorms with high winds and hail"),
    weather_57("daytime, partly cloudy with scattered thunderstorms"),
    weather_58("daytime, partly cloudy with high winds and a chance of frozen precipitation"),
    weather_59("daytime, partly cloudy with high winds and a chance of thunderstorms with hail"),
    weather_60("nighttime, partly cloudy with high winds and a chance of thunderstorms"),
    weather_61("nighttime, partly cloudy with high winds and a chance of thunderstorms with hail"),
    weather_62("nighttime, partly cloudy with scattered thunderstorms");

    private String description;

    WeatherIconEnum(String description){
      this.description = description;
    }

    public String getDescription(){
      return this.description;
    }
  }



  /**
   * Initialize and setup listeners for day buttons
   */
  private void initDayButtons() {

    // The eight listeners differ only in their day number: each highlights its button, sets
    // selectedButton, shows the reference day plus (number - 1) days as the title, and rewrites
    // the table through updateWeatherScreen.
    View.OnClickListener mButton1Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button1 = (Button) findViewById(R.id.button1);

        // Set button1 color to holo blue
        setDayButtonsBackgroundColor(1);

        selectedButton = 1;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        // The title is the reference day moved forward by whole days in the chosen zone. Example:
        // a reference on a Monday and button 3 give a Wednesday title.
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button1 = (Button) findViewById(R.id.button1);
    button1.setOnClickListener(mButton1Listener);
    registerForContextMenu(button1);

    View.OnClickListener mButton2Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button2 = (Button) findViewById(R.id.button2);

        // Set button2 color to holo blue
        setDayButtonsBackgroundColor(2);

        selectedButton = 2;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button2 = (Button) findViewById(R.id.button2);
    button2.setOnClickListener(mButton2Listener);
    registerForContextMenu(button2);

    View.OnClickListener mButton3Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button3 = (Button) findViewById(R.id.button3);

        // Set button3 color to holo blue
        setDayButtonsBackgroundColor(3);

        selectedButton = 3;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button3 = (Button) findViewById(R.id.button3);
    button3.setOnClickListener(mButton3Listener);
    registerForContextMenu(button3);

    View.OnClickListener mButton4Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button4 = (Button) findViewById(R.id.button4);

        // Set button4 color to holo blue
        setDayButtonsBackgroundColor(4);

        selectedButton = 4;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button4 = (Button) findViewById(R.id.button4);
    button4.setOnClickListener(mButton4Listener);
    registerForContextMenu(button4);

    View.OnClickListener mButton5Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button5 = (Button) findViewById(R.id.button5);

        // Set button5 color to holo blue
        setDayButtonsBackgroundColor(5);

        selectedButton = 5;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button5 = (Button) findViewById(R.id.button5);
    button5.setOnClickListener(mButton5Listener);
    registerForContextMenu(button5);

    View.OnClickListener mButton6Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button6 = (Button) findViewById(R.id.button6);

        // Set button6 color to holo blue
        setDayButtonsBackgroundColor(6);

        selectedButton = 6;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button6 = (Button) findViewById(R.id.button6);
    button6.setOnClickListener(mButton6Listener);
    registerForContextMenu(button6);

    View.OnClickListener mButton7Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button7 = (Button) findViewById(R.id.button7);

        // Set button7 color to holo blue
        setDayButtonsBackgroundColor(7);

        selectedButton = 7;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button7 = (Button) findViewById(R.id.button7);
    button7.setOnClickListener(mButton7Listener);
    registerForContextMenu(button7);

    View.OnClickListener mButton8Listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        button8 = (Button) findViewById(R.id.button8);

        // Set button8 color to holo blue
        setDayButtonsBackgroundColor(8);

        selectedButton = 8;

        // Update the forecast date title
        boolean use_gmt = sharedPreferences.getBoolean("use_gmt", false);
        DateTimeZone localZone = DateTimeZone.getDefault();
        DateTimeZone zoneUTC = DateTimeZone.UTC;
        DateTime jdt_ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, zoneUTC);
        if (use_gmt) {
          textViewMyForecastDate.setText(jdt_ref_time_utc.plusDays(selectedButton-1).toString("E dd MMM y"));
        } else {
          textViewMyForecastDate.setText((jdt_ref_time_utc.withZone(localZone)).plusDays(selectedButton-1).toString("E dd MMM y"));
        }

        // ---------------------------
        // Update the weather screen
        // ---------------------------
        updateWeatherScreen();

      }
    };
    button8 = (Button) findViewById(R.id.button8);
    button8.setOnClickListener(mButton8Listener);
    registerForContextMenu(button8);


  }


  /**
   * Initialize and setup listeners so refresh button verifies location is configured and launches
   * the weather request activity
   */
  private void initRefreshButton() {
    // The refresh tap opens the weather request screen unless there is no location to request,
    // which also applies when the out-of-date dialog triggers it.
    View.OnClickListener mRefreshListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        buttonRefresh = (ImageButton) findViewById(R.id.buttonRefresh);

        // Check if location configured first
        boolean getCurrentLocation = sharedPreferences.getBoolean("get_current_location", true);
        // The request is blocked only when the database holds no active location and current
        // location is also switched off.
        if ((db.getActiveLocationsCount() <= 0) && !getCurrentLocation) {
          // alert location configuration
          CharSequence text = "Do you want to add a new weather location now?";
          new AlertDialog.Builder(mContext).setTitle("No weather location found").setMessage(text)
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Take user to the location menu
                  startActivity(new Intent(mContext, LocationsActivity.class));
                }
              }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Toast.makeText(mContext, "No weather request made", Toast.LENGTH_LONG).show();
            }
          }).show();
        } else {
          // Reset preference indicating the previous request went through correctly
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("weather_success", false);
          editor.commit();

          // Launch weather request screen
          Intent intent = new Intent(TopLevelWeatherActivity.this, WeatherRequestActivity.class);
          startActivity(intent);
        }
      }
    };
    buttonRefresh = (ImageButton) findViewById(R.id.buttonRefresh);
    buttonRefresh.setOnClickListener(mRefreshListener);
    registerForContextMenu(buttonRefresh);
  }


  /**
   * Initialize and setup the listener for setting button so that the settings screen is opened
   */
  private void initSettingsButton() {
    // Opens the settings screen, where changes are picked up by the rebuild in onResume on return.
    View.OnClickListener mSettingsListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        buttonSettings = (ImageButton) findViewById(R.id.buttonSettings);
        // Take user to the settings menu
        startActivity(new Intent(mContext, WeatherSettingsActivity.class));
      }
    };
    buttonSettings = (ImageButton) findViewById(R.id.buttonSettings);
    buttonSettings.setOnClickListener(mSettingsListener);
    registerForContextMenu(buttonSettings);
  }

  /**
   * Initialize and setup the listener for detecting swipe left/right gestures on TextView
   */
  private void initSwipeDetection() {
    // Swipes are detected only on this text view; left moves to the next location and right to the
    // previous one.
    TextView textViewSwype = (TextView) findViewById(R.id.textViewSwype);
    textViewSwype.setOnTouchListener(new OnSwipeTouchListener(TopLevelWeatherActivity.this) {
      public void onSwipeLeft() {
        // Nothing happens before a successful parse.
        if (wxWeatherOutput == null || wxWeatherOutput.locations == null) return;

        // Get number of active locations
        int mActiveLocationsCount = 0;
        // Each parsed location adds its count of database entries by name, and the
        // current-location entry adds one more while its preference is on.
        for (int i=0; i<wxWeatherOutput.locations.location.size(); i++) {
          String mName = wxWeatherOutput.locations.location.get(i).name;
          // Note: Handle the special case with My Location
          if (mName.equals(Config.CURRENT_LOCATION_NAME) && sharedPreferences.getBoolean("get_current_location", true)) {
            mActiveLocationsCount++;
          }
          mActiveLocationsCount += db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
        }
        // The rank goes up by one but never past the last location. Example: 3 active locations at
        // rank 2 stay at rank 2.
        Log.d("@@@", "onSwipeLeft mActiveLocationsCount: "+mActiveLocationsCount);

        // Get active location with next highest sorting order
        mSelectedLocation = Math.min(mSelectedLocation+1, mActiveLocationsCount-1);
        Log.d("@@@", "onSwipeLeft mSelectedLocation: "+mSelectedLocation);

        List<String> locations = new ArrayList<String>();

        // Ranks are given in database order to names that also appear in the parsed data, and the
        // name at the chosen rank is selected. Example: database [Home, A, B] with data [A, B]
        // gives A rank 0 and B rank 1. No match leaves the name empty.
        int mLocationRank = 0;
        String mSelectedLocationName = "";
        locations = db.getActiveLocationsNameWithMyLocation();
        locationsLoop:
        for (int i=0; i<locations.size(); i++) {
          for (int j=0; j<wxWeatherOutput.locations.location.size(); j++) {
            if (wxWeatherOutput.locations.location.get(j).name.equals(locations.get(i))) {
              if (mLocationRank == mSelectedLocation) {
                mSelectedLocationName = locations.get(i);
                break locationsLoop;
              }
              mLocationRank++;
            }
          }
        }
        Log.d("@@@", "onSwipeLeft mSelectedLocationName: "+mSelectedLocationName);

        // Update the locationId

        mLocationId = 0;
        // An empty or unmatched name falls back to the first location.
        for (int i=0; i<wxWeatherOutput.locations.location.size(); i++) {
          if (wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)) {
            mLocationId = i;
          }
        }
        Log.d("@@@", "onSwipeLeft mLocationId: "+mLocationId);

        // store selected the location name
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The saved name lets onResume restore this selection after the next parse.
        editor.putString("selected_location_name", mSelectedLocationName);
        editor.commit();

        // Announce the selected location when accessibility is enabled
        AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(ACCESSIBILITY_SERVICE);
        // When accessibility is on, a short toast names the newly selected location.
        if (am.isEnabled()) {
          Toast.makeText(mContext, "swipe left, "+ mSelectedLocationName + " selected", Toast.LENGTH_SHORT).show();
        }

        // Update location circles
        bottomCirclesView.invalidate();

        // Update My location name and lon/lat
        updateMyLocation();

        // Update weather table
        updateWeatherScreen();
      }

      // Mirrors onSwipeLeft, but the rank goes down by one and stops at 0, so swiping right on the
      // first location keeps it.
      public void onSwipeRight() {
        if (wxWeatherOutput == null || wxWeatherOutput.locations == null) return;

        // Get number of active locations
        int mActiveLocationsCount = 0;
        for (int i=0; i<wxWeatherOutput.locations.location.size(); i++) {
          String mName = wxWeatherOutput.locations.location.get(i).name;
          // Note: Handle the special case with My Location
          if (mName.equals(Config.CURRENT_LOCATION_NAME) && sharedPreferences.getBoolean("get_current_location", true)) {
            mActiveLocationsCount++;
          }
          mActiveLocationsCount += db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
        }

        // Get active location with previous gighest sorting order
        mSelectedLocation = Math.max(mSelectedLocation-1, 0);
        Log.d("@@@", "onSwipeRight mSelectedLocation: "+mSelectedLocation);

        List<String> locations = new ArrayList<String>();

        int mLocationRank = 0;
        String mSelectedLocationName = "";
        locations = db.getActiveLocationsNameWithMyLocation();
        locationsLoop:
        for (int i=0; i<locations.size(); i++) {
          for (int j=0; j<wxWeatherOutput.locations.location.size(); j++) {
            if (wxWeatherOutput.locations.location.get(j).name.equals(locations.get(i))) {
              if (mLocationRank == mSelectedLocation) {
                mSelectedLocationName = locations.get(i);
                break locationsLoop;
              }
              mLocationRank++;
            }
          }
        }
        Log.d("@@@", "onSwipeRight mSelectedLocationName: "+mSelectedLocationName);

        // Update the locationId
        mLocationId = 0;
        for (int i=0; i<wxWeatherOutput.locations.location.size(); i++) {
          if (wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)) {
            mLocationId = i;
          }
        }
        Log.d("@@@", "onSwipeRight mLocationId: "+mLocationId);

        // Store the selected location name
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("selected_location_name", mSelectedLocationName);
        editor.commit();

        // Announce the selected location when accessibility is enabled
        AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(ACCESSIBILITY_SERVICE);
        if (am.isEnabled()) {
          Toast.makeText(mContext, "swipe right, "+ mSelectedLocationName + " selected", Toast.LENGTH_SHORT).show();
        }

        // Update location circles
        bottomCirclesView.invalidate();

        // Update My location name and lon/lat
        updateMyLocation();

        // Update weather table
        updateWeatherScreen();

      }
    });
  }

  /**
   * Set the selected button background color to holo blue (except before api 11) and others to transparent
   * @param buttonNumber Id of 1 of 8 buttons
   */
  private void setDayButtonsBackgroundColor(int buttonNumber) {
    // buttonNumber is one-based; every child of the day-button row is repainted, so exactly one
    // button is highlighted when the number is in range and none otherwise.
    LinearLayout linearLayoutButtonsDay;
    linearLayoutButtonsDay = (LinearLayout) findViewById(R.id.linearLayoutButtonsDay);
    for (int j=0; j < linearLayoutButtonsDay.getChildCount(); j++) {
      Button nextButton = (Button) linearLayoutButtonsDay.getChildAt(j);
      if (j == (buttonNumber-1)) {
        // Releases before API 11 get darker_gray for the highlight instead of holo_blue_bright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          nextButton.setBackgroundResource(android.R.color.darker_gray);
        } else {
          nextButton.setBackgroundResource(android.R.color.holo_blue_bright);
        }
      } else {
        nextButton.setBackgroundResource(android.R.color.transparent);
      }
    }
  }


  /**
   * View so that configured locations are reflected by circles along bottom of screen
   */
  private class BottomCirclesView extends View {

    /**
     * One paint is shared by every circle, and its style is switched to outline or fill before
     * each one is drawn.
     */
    private Paint p = new Paint();
    private float density;

    public BottomCirclesView(Context context) {
      super(context);
      p.setTextSize(30);
      p.setStyle(Paint.Style.FILL);
      p.setStrokeWidth(2.0f);
      p.setAntiAlias(true);
      p.setColor(Color.rgb(26, 26, 26));

      // Density converts the dp sizes below into pixels.
      density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Measured size of the view, which spans the root layout, so circles are centred
      // horizontally and placed near its bottom edge.
      int cHeight = this.getMeasuredHeight();
      int cWidth = this.getMeasuredWidth();

      // draw circles at bottom
      int mActiveLocationsCount = 0;
      // wxWeatherOutput is null until the first onResume parse, and its locations stay null when
      // that parse failed; then nothing is drawn.
      if (wxWeatherOutput != null && wxWeatherOutput.locations != null) {
        for (int i=0; i<wxWeatherOutput.locations.location.size(); i++) {
          String mName = wxWeatherOutput.locations.location.get(i).name;
          // Note: Handle the special case with My Location
          if (mName.equals(Config.CURRENT_LOCATION_NAME) && sharedPreferences.getBoolean("get_current_location", true)) {
            mActiveLocationsCount++;
          }
          mActiveLocationsCount += db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
        }

        // Draw circles indicating how many locations there are and which one is selected
        int mBottomMargin = (int) (10 * density);
        // Circles are spaced 2 x (radius/2 + radius) pixels apart around the centre. Example:
        // density 2 gives radius 14 and spacing 42; 3 locations with centre 1 sit at -42, 0, +42,
        // while with 4 locations centre 2 gives -84 to +42, half a step right of centre.
        int centerLocation = mActiveLocationsCount / 2;
        int radius = (int) (7 * density); // 7 dp radius
        for (int i = 0; i < mActiveLocationsCount; i++) {
          int hOffset = (i - centerLocation) * 2 * (radius / 2 + radius);
          // The circle whose position equals the selected rank is drawn as an outline and the
          // others filled.
          if (i == mSelectedLocation) {
            p.setStyle(Paint.Style.STROKE);
          } else {
            p.setStyle(Paint.Style.FILL);
          }
          canvas.drawCircle((cWidth / 2) + hOffset, cHeight - radius - mBottomMargin, radius, p);
        }
      }
    }
  }
}
