/*
 * Exercises the weather feature under Robolectric. The request screen writes input.JSON to the
 * outbound folder, a ConnectionActivity session fetches through a local XGateServer, and
 * TopLevelWeatherActivity shows output.JSON from the inbound folder as a table in the user's
 * units. Most tests skip the server and write output.JSON themselves with writeOutput, so the
 * days, rows and conversions shown can be checked against known numbers. Locations live in
 * WeatherDatabase and settings in the default shared preferences; freshWeatherState resets the
 * static holders of both before each test, and gpsFix or noGps sets what the location manager
 * reports.
 */
package com.zalvania.xgate.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import mailserver.XGateServer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class WeatherJobsTest extends XGateTestCase {
	/**
	 * This test's application context and its default preferences, both set before each test.
	 */
	private Context app;
	private SharedPreferences prefs;

	/**
	 * WeatherDatabase keeps its open helper and Units its preferences in statics, which would
	 * still point at the previous test's application: both are pointed at this test's.
	 */
	@Before
	public void freshWeatherState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The field is private, so reflection clears it; the next WeatherDatabase then creates a
		// new helper.
		Field helper = WeatherDatabase.OpenHelper.class.getDeclaredField("mInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		Units.mContext = app;
		Units.mSharedPreferences = prefs;
	}

	@Test
	public void refreshRequestsAndFetchesTheForecastThroughTheServer() throws Exception {
		// A server of this test's own, given the bundled ini, so only the account's port has to
		// point at it.
		File dir = Files.createTempDirectory("xgate-server").toFile();
		File settings = new File(dir, "server.properties");
		Files.write(settings.toPath(), ("user." + USER + "=" + PASSWORD + "\nini=src/main/assets/xgate.ini\n").getBytes("UTF-8"));
		XGateServer server = new XGateServer(0, settings, dir);
		server.start();
		try {
			UserAccount account = configureAccount();
			// Only the port of the configured account changes, and it is saved so the session
			// reads it.
			account.setPort(server.getPort());
			account.save();
			addLocation("Lisbon - Portugal", 38.7813, -9.1359, 100);
			addLocation("Cape Town - South Africa", -33.9648, 18.6017, 200);
			// weather_success starts true so the refresh can be seen clearing it; use_gmt and the
			// units decide how the answer is shown.
			prefs.edit().putBoolean("first_run", false).putBoolean("use_gmt", true).putBoolean("weather_success", true)
					.putString("unit_temperature", "Celsius").putString("unit_windspeed", "kilometers per hour").commit();
			// The fix becomes the My Location station, listed first in the request.
			gpsFix(38.5, -9.25);
			ActivityController<TopLevelWeatherActivity> weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup();
			weather.get().findViewById(R.id.buttonRefresh).performClick();
			// Refresh clears weather_success before any fetch, so a fetch that fails leaves it
			// false.
			assertFalse(prefs.getBoolean("weather_success", true));
			Activity request = Robolectric.buildActivity(WeatherRequestActivity.class, shadowOf(weather.get()).getNextStartedActivity()).setup().get();
			// Update 1, 3 days every 3 hours and these five parameter codes come from the default
			// settings, since nothing here changes them; My Location is first, then Cape Town
			// (timestamp 200) before Lisbon (timestamp 100).
			assertEquals("{\"Update\":1,\"Days\":3,\"Hourly\":3,\"STATIONS\":["
					+ "{\"NAME\":\"My Location\",\"LATITUDE\":38.5,\"LONGITUDE\":-9.25},"
					+ "{\"NAME\":\"Cape Town - South Africa\",\"LATITUDE\":-33.9648,\"LONGITUDE\":18.6017},"
					+ "{\"NAME\":\"Lisbon - Portugal\",\"LATITUDE\":38.7813,\"LONGITUDE\":-9.1359}],"
					+ "\"Parameters\":[\"TMP\",\"PTMP\",\"PRMSL\",\"WNDSPD\",\"WNDDIR\"]}", inputFile());
			Intent fetchIntent = shadowOf(request).getNextStartedActivity();
			// The request screen starts the session with MODE 4, and that session's button reads
			// Fetch Weather.
			assertEquals(4, fetchIntent.getIntExtra("MODE", 0));
			Activity fetch = Robolectric.buildActivity(ConnectionActivity.class, fetchIntent).setup().get();
			Button fetchButton = (Button) fetch.findViewById(R.id.send_receive_button);
			assertEquals("Fetch Weather", fetchButton.getText().toString());
			fetchButton.performClick();
			TextView log = (TextView) fetch.findViewById(R.id.log_text);
			// Up to 300 polls at 100 ms, about 30 s, idling the looper so the session's log
			// updates land.
			for (int i = 0; i < 300 && !log.getText().toString().contains("weather download"); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(log.getText().toString(), log.getText().toString().contains("Successful weather download"));
			assertTrue(prefs.getBoolean("weather_success", false));
			// A second press after success only logs that the weather is already there.
			fetchButton.performClick();
			assertTrue(log.getText().toString().contains("Weather already downloaded. Please hit the Back button to view it"));

			// Resuming the weather screen makes it read the new output.JSON.
			weather.pause().resume();
			// Expected cells are computed from the server's actual answer, as its values are not
			// fixed here.
			JSONObject answer = new JSONObject(new String(Files.readAllBytes(Paths.get(Config.WEATHER_INBOUND_DIR + "output.JSON")), "UTF-8"));
			assertEquals("My Location", text(weather.get(), R.id.textViewMyLocation));
			// shown() applies value * factor + offset: for TMP, factor 1 and offset -273.15 give
			// Celsius, and for WNDSPD, factor 3.6 gives km/h.
			assertEquals(shown(answer, "My Location", "TMP", "%3d \u00b0C", 1, -273.15), row(weather.get(), "Surface Temperature", 2));
			assertEquals(shown(answer, "My Location", "WNDSPD", "%3d km/h", 3.6, 0), row(weather.get(), "Wind Speed", 2));
			// A left swipe moves to the next station, Cape Town.
			swipe(weather.get(), -1);
			assertEquals("Cape Town - South Africa", text(weather.get(), R.id.textViewMyLocation));
			assertEquals(shown(answer, "Cape Town - South Africa", "TMP", "%3d \u00b0C", 1, -273.15), row(weather.get(), "Surface Temperature", 2));
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void forecastShowsChosenLocationAndDayInUserUnits() throws Exception {
		addLocation("Lisbon - Portugal", 38.7813, -9.1359, 100);
		// The saved position and the chosen units decide the coordinate text and the row formats
		// checked below; an update time of now means the forecast counts as current.
		prefs.edit().putBoolean("first_run", false).putBoolean("use_gmt", true)
				.putFloat("current_location_lat", 38.5f).putFloat("current_location_lon", -9.25f)
				.putString("unit_temperature", "Celsius").putString("unit_pressure", "inch of mercury")
				.putString("unit_windspeed", "knots").putString("unit_coordinates", "decimal degrees")
				.putString("last_update_time_utc", new DateTime(DateTimeZone.UTC).toString()).commit();
		gpsFix(38.5, -9.25);
		// Values start at today's UTC midnight every 6 hours, so the eight values make two days of
		// four steps each.
		DateTime midnight = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay();
		writeOutput(midnight, 6, "{\"My Location\":{\"ICON\":[15,15,15,15,29,29,29,29],"
				+ "\"TMP\":[283.15,285.15,290.15,288.15,280.15,281.15,282.15,283.15],"
				+ "\"PRMSL\":[101325,101325,101325,101325,100000,100000,100000,100000],"
				+ "\"WNDSPD\":[5.144,5.144,10.288,10.288,0,0,0,0]},"
				+ "\"Lisbon - Portugal\":{\"ICON\":[29,29,29,29,15,15,15,15],"
				+ "\"TMP\":[273.15,274.15,275.15,276.15,277.15,278.15,279.15,280.15],"
				+ "\"PRMSL\":[102000,102000,102000,102000,102000,102000,102000,102000],"
				+ "\"WNDSPD\":[1,1,1,1,1,1,1,1]}}");

		// No dialog is expected, since the forecast is current and parses.
		Activity weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("My Location", text(weather, R.id.textViewMyLocation));
		// Decimal degrees are shown with three decimals and N or W instead of a sign.
		assertEquals("38.500°N , 9.250°W", text(weather, R.id.textViewMyLocationCoordinates));
		assertEquals("12AM|6AM|12PM|6PM", row(weather, "Surface Temperature", 1));
		// 283.15 K minus 273.15 is 10 °C, and 290.15 K is 17 °C, right-aligned in three
		// characters.
		assertEquals(" 10 °C| 12 °C| 17 °C| 15 °C", row(weather, "Surface Temperature", 2));
		// 101325 Pa is 29.92 inHg.
		assertEquals("29.92 inHg|29.92 inHg|29.92 inHg|29.92 inHg", row(weather, "Mean\u00a0Sea\u00a0Level\u00a0Pressure", 2));
		// 5.144 m/s is 10 knots, and 10.288 m/s is 20.
		assertEquals(" 10 kts| 10 kts| 20 kts| 20 kts", row(weather, "Wind Speed", 2));

		// The second day shows values 5 to 8: 280.15 K as 7 °C and 100000 Pa as 29.53 inHg.
		weather.findViewById(R.id.button2).performClick();
		assertEquals("  7 °C|  8 °C|  9 °C| 10 °C", row(weather, "Surface Temperature", 2));
		assertEquals("29.53 inHg|29.53 inHg|29.53 inHg|29.53 inHg", row(weather, "Mean\u00a0Sea\u00a0Level\u00a0Pressure", 2));

		// A left swipe moves to Lisbon and keeps the second day: its values 5 to 8, 277.15 to
		// 280.15 K, show as 4 to 7 °C, and the choice is saved as the selected location.
		swipe(weather, -1);
		assertEquals("Lisbon - Portugal", text(weather, R.id.textViewMyLocation));
		assertEquals("38.781°N , 9.136°W", text(weather, R.id.textViewMyLocationCoordinates));
		assertEquals("  4 °C|  5 °C|  6 °C|  7 °C", row(weather, "Surface Temperature", 2));
		assertEquals("Lisbon - Portugal", prefs.getString("selected_location_name", ""));
		// Swiping right goes back to My Location.
		swipe(weather, 1);
		assertEquals("My Location", text(weather, R.id.textViewMyLocation));
	}

	@Test
	public void dayButtonsEndAtTheLastDayWithValues() throws Exception {
		prefs.edit().putBoolean("first_run", false).putString("last_update_time_utc", new DateTime(DateTimeZone.UTC).toString()).commit();
		gpsFix(38.5, -9.25);
		// 3-hourly from local midnight: the last of 16 values is the last step before the second midnight
		DateTime midnight = new DateTime().withTimeAtStartOfDay();
		// The reference time is local midnight expressed in UTC and use_gmt is not set, so days
		// follow local time; 16 values 3 hours apart end at 21:00 of the second day.
		writeOutput(midnight.withZone(DateTimeZone.UTC), 3, "{\"My Location\":{\"TMP\":[" + String.join(",", Collections.nCopies(8, "283.15"))
				+ "," + String.join(",", Collections.nCopies(8, "293.15")) + "]}}");
		Activity weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
		// Two days of data leave no third day button.
		assertEquals(View.GONE, weather.findViewById(R.id.button3).getVisibility());
		assertEquals(midnight.plusDays(1).dayOfWeek().getAsShortText(), text(weather, R.id.button2));
		// The second day holds the eight 293.15 K values, which show as 68 °F because no
		// temperature unit is set.
		weather.findViewById(R.id.button2).performClick();
		assertEquals(midnight.plusDays(1).toString("E dd MMM y"), text(weather, R.id.TextViewMyForecastDate));
		// without the icon series the first parameter's rows lead the table, and are the ones switched
		assertEquals(String.join("|", Collections.nCopies(8, " 68 \u00b0F")), row(weather, "Surface Temperature", 2));
	}

	@Test
	public void shorterSeriesOfTheChosenLocationShowsNoDataOnItsLastDay() throws Exception {
		// Yesterday's UTC midnight with 3-hour steps: 16 values span yesterday and today, and 8
		// values only yesterday.
		DateTime yesterday = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(1);
		addLocation("Lisbon - Portugal", 38.7813, -9.1359, 100);
		prefs.edit().putBoolean("first_run", false).putBoolean("use_gmt", true).putString("unit_temperature", "Celsius")
				.putString("selected_location_name", "Lisbon - Portugal").putString("last_update_time_utc", yesterday.toString()).commit();
		gpsFix(38.5, -9.25);
		// the longest series (My Location's) gives two days; Lisbon's ends with the first
		writeOutput(yesterday, 3, "{\"My Location\":{\"ICON\":[" + String.join(",", Collections.nCopies(16, "15")) + "],\"TMP\":["
				+ String.join(",", Collections.nCopies(16, "283.15")) + "]},\"Lisbon - Portugal\":{\"ICON\":["
				+ String.join(",", Collections.nCopies(8, "29")) + "],\"TMP\":[" + String.join(",", Collections.nCopies(8, "273.15")) + "]}}");
		String noData = String.join("|", Collections.nCopies(8, "No data"));
		// updated yesterday, so today, the second day, opens
		Activity weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
		// Lisbon is the saved selection, so it opens instead of My Location.
		assertEquals("Lisbon - Portugal", text(weather, R.id.textViewMyLocation));
		// Lisbon's series stops after the first day, so every cell for today reads No data.
		assertEquals(noData, row(weather, "Surface Temperature", 2));
		weather.findViewById(R.id.button1).performClick();
		// On the first day, 273.15 K is 0 °C.
		assertEquals(String.join("|", Collections.nCopies(8, "  0 \u00b0C")), row(weather, "Surface Temperature", 2));
		weather.findViewById(R.id.button2).performClick();
		assertEquals(noData, row(weather, "Surface Temperature", 2));
	}

	@Test
	public void missingOrCorruptForecastLeavesTheScreenUsable() throws Exception {
		prefs.edit().putBoolean("first_run", false).commit();
		gpsFix(38.5, -9.25);
		// No output.JSON exists yet; swiping still works and no day button is offered.
		Activity weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
		swipe(weather, -1);
		assertEquals(View.GONE, weather.findViewById(R.id.button1).getVisibility());

		FileWriter out = new FileWriter(Config.WEATHER_INBOUND_DIR + "output.JSON");
		// A truncated file that does not parse must bring up the Parsing error dialog.
		out.write("{\"interval\":3,\"My Location\":{\"TMP\":[283.1");
		out.close();
		weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
		assertEquals("Parsing error", title());
		View screen = weather.findViewById(R.id.ml);
		// Drawing the screen into a bitmap checks that layout and drawing do not throw when
		// nothing was parsed.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		swipe(weather, 1);

		// a forecast shown, then a new file that does not parse: its day buttons no longer offer it
		byte[] corrupt = Files.readAllBytes(Paths.get(Config.WEATHER_INBOUND_DIR + "output.JSON"));
		// The corrupt bytes are kept aside, then replaced by a valid one-value forecast that the
		// next screen shows.
		writeOutput(new DateTime(DateTimeZone.UTC), 3, "{\"My Location\":{\"TMP\":[283.15]}}");
		ActivityController<TopLevelWeatherActivity> shown = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup();
		assertEquals(View.VISIBLE, shown.get().findViewById(R.id.button1).getVisibility());
		// Putting the corrupt file back and resuming makes the screen already showing a forecast
		// read it again and drop its day button.
		Files.write(Paths.get(Config.WEATHER_INBOUND_DIR + "output.JSON"), corrupt);
		shown.pause().resume();
		assertEquals(View.GONE, shown.get().findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void outOfDateForecastOffersRefresh() throws Exception {
		prefs.edit().putBoolean("first_run", false)
				.putString("last_update_time_utc", new DateTime(DateTimeZone.UTC).minusDays(3).toString()).commit();
		gpsFix(38.5, -9.25);
		// The update time and the reference time are both three days back.
		writeOutput(new DateTime(DateTimeZone.UTC).minusDays(3), 6, "{\"My Location\":{\"ICON\":[15,15],\"TMP\":[283.15,285.15]}}");

		Activity weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
		// A forecast three days old brings up the out-of-date dialog.
		assertEquals("Weather out of date", title());
		// Accepting the refresh offer opens the request screen.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(WeatherRequestActivity.class.getName(), shadowOf(weather).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void requestWithoutLocationOrParameterIsRefused() throws Exception {
		// With both providers disabled no fix can come, so the request screen first asks about the
		// current location.
		noGps();
		Activity request = Robolectric.buildActivity(WeatherRequestActivity.class).setup().get();
		assertEquals("Current Location not available", title());
		// Declining turns get_current_location off, and with no stored location either the request
		// is refused.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("get_current_location", true));
		assertEquals("No location", title());

		addLocation("Lisbon - Portugal", 38.7813, -9.1359, 100);
		WeatherDatabase db = new WeatherDatabase(app);
		// Every active parameter is switched off, so the request has a station but nothing to ask
		// for.
		for (String code : db.getWx_settingsActiveParameterCodes()) {
			db.updateWeatherParameterIsActive(code, false);
		}
		request = Robolectric.buildActivity(WeatherRequestActivity.class).setup().get();
		assertEquals("No parameter selected", title());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(request.isFinishing());
		assertNull(shadowOf(request).getNextStartedActivity());
		// A refused request writes no input.JSON.
		assertFalse(new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON").exists());
	}

	@Test
	public void locationsAddedByHandInEachCoordinateFormat() {
		// Each format's screen stores the position as signed decimal degrees, with S and W
		// negative; the values are compared exactly (delta 0).
		Activity dd = openManualAdd("decimal degrees", SetLocationActivity_dd.class);
		type(dd, "Cape Town", R.id.numberPickerLatDeg, 33, R.id.numberPickerLatDec, 965, R.id.radioLatS, 0,
				R.id.numberPickerLonDeg, 18, R.id.numberPickerLonDec, 602, R.id.radioLonE, 0);
		Activity ddm = openManualAdd("degrees decimal minutes", SetLocationActivity_ddm.class);
		type(ddm, "Ponta Delgada", R.id.numberPickerLatDeg, 37, R.id.numberPickerLatMin, 44, R.id.numberPickerLatMinDec, 472,
				R.id.radioLatN, 0, R.id.numberPickerLonDeg, 25, R.id.numberPickerLonMin, 41, R.id.numberPickerLonMinDec, 874, R.id.radioLonW, 0);
		Activity dms = openManualAdd("degrees minutes seconds", SetLocationActivity_dms.class);
		type(dms, "Buenos Aires", R.id.numberPickerLatDeg, 34, R.id.numberPickerLatMin, 49, R.id.numberPickerLatSec, 20,
				R.id.radioLatS, 0, R.id.numberPickerLonDeg, 58, R.id.numberPickerLonMin, 32, R.id.numberPickerLonSec, 9, R.id.radioLonW, 0);

		WeatherDatabase db = new WeatherDatabase(app);
		// The decimal picker holds thousandths, so 33 and 965 with S is -33.965.
		assertEquals(-33.965, db.getLocationLat("Cape Town"), 0);
		assertEquals(18.602, db.getLocationLon("Cape Town"), 0);
		// 37° 44.472' is 37 + 44.472 / 60 = 37.7412, and 25° 41.874' W is -25.6979.
		assertEquals(37.7412, db.getLocationLat("Ponta Delgada"), 0);
		assertEquals(-25.6979, db.getLocationLon("Ponta Delgada"), 0);
		// 34° 49' 20" is 34 + 49 / 60 + 20 / 3600 = 34.822222, and 58° 32' 9" W is -58.535833.
		assertEquals(-34.822222, db.getLocationLat("Buenos Aires"), 0);
		assertEquals(-58.535833, db.getLocationLon("Buenos Aires"), 0);
		assertEquals("Location Buenos Aires saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationEditedDeletedAndMyLocationSwitchedOff() {
		addLocation("Lisbon", 38.7813, -9.1359, 100);
		addLocation("Porto", 41.2481, -8.6814, 200);
		LocationsActivity list = Robolectric.buildActivity(LocationsActivity.class).setup().get();
		// Row 1 opens Lisbon's stored values.
		Activity edit = openRow(list, 1, SetLocationActivity_ddm.class);
		assertEquals("Lisbon", ((EditText) edit.findViewById(R.id.editTextLocationName)).getText().toString());
		((EditText) edit.findViewById(R.id.editTextLocationName)).setText("Lisbon - Portugal");
		edit.findViewById(R.id.buttonAddLocation).performClick();
		// Saving an existing location asks for confirmation; accepting renames it and keeps its
		// position.
		click(DialogInterface.BUTTON_POSITIVE);

		WeatherDatabase db = new WeatherDatabase(app);
		assertEquals("[Lisbon - Portugal, Porto]", db.getActiveLocationsName().toString());
		assertEquals(38.7813, db.getLocationLat("Lisbon - Portugal"), 0);

		list = Robolectric.buildActivity(LocationsActivity.class).setup().get();
		// Row 1 now holds Porto, which is deleted once the dialog is confirmed.
		Activity delete = openRow(list, 1, SetLocationActivity_ddm.class);
		delete.findViewById(R.id.buttonDeleteLocation).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Lisbon - Portugal]", db.getActiveLocationsName().toString());

		// The current-location switch on the list screen starts on, and tapping it writes
		// get_current_location.
		CheckBox myLocation = (CheckBox) list.findViewById(R.id.switchCurrentLocation);
		assertTrue(myLocation.isChecked());
		myLocation.performClick();
		assertFalse(prefs.getBoolean("get_current_location", true));
	}

	@Test
	public void emptyNameZeroPositionDuplicateAndReservedNameAreRefused() {
		addLocation("Lisbon", 38.7813, -9.1359, 100);
		// Opened directly with mAction 2; with every picker at zero the position counts as none
		// and is refused before the name is looked at.
		Activity dd = Robolectric.buildActivity(SetLocationActivity_dd.class,
				new Intent(app, SetLocationActivity_dd.class).putExtra("mAction", 2)).setup().get();
		EditText name = (EditText) dd.findViewById(R.id.editTextLocationName);
		name.setText("Home");
		dd.findViewById(R.id.buttonAddLocation).performClick();
		assertEquals("Please enter valid coordinates for the location", message());

		((NumberPicker) dd.findViewById(R.id.numberPickerLatDeg)).setValue(10);
		// With latitude 10 the position is valid, so each name rule can be reached in turn: empty,
		// a duplicate of Lisbon, then the reserved My Location.
		name.setText("");
		dd.findViewById(R.id.buttonAddLocation).performClick();
		assertEquals("Please enter a name for the location", message());
		name.setText("Lisbon");
		dd.findViewById(R.id.buttonAddLocation).performClick();
		assertEquals("Duplicate location", title());
		name.setText("My Location");
		dd.findViewById(R.id.buttonAddLocation).performClick();
		assertEquals("The name of the location cannot be 'My Location'\nPlease enter a valid name for the location", message());
		// None of the refusals stored anything, so only Lisbon remains.
		assertEquals(1, new WeatherDatabase(app).getActiveLocationsCount());
	}

	@Test
	public void locationsTypedInEachFormatOpenForEditingAsTyped() {
		// Each array alternates a view id with a value; radio button entries carry 0, which pick
		// and shows ignore.
		int[] nuuk = { R.id.numberPickerLatDeg, 64, R.id.numberPickerLatMin, 10, R.id.numberPickerLatMinDec, 500, R.id.radioLatN, 0,
				R.id.numberPickerLonDeg, 51, R.id.numberPickerLonMin, 43, R.id.numberPickerLonMinDec, 200, R.id.radioLonW, 0 };
		int[] puntaArenas = { R.id.numberPickerLatDeg, 53, R.id.numberPickerLatMin, 9, R.id.numberPickerLatSec, 45, R.id.radioLatS, 0,
				R.id.numberPickerLonDeg, 70, R.id.numberPickerLonMin, 55, R.id.numberPickerLonSec, 20, R.id.radioLonW, 0 };
		int[] kapisillit = { R.id.numberPickerLatDeg, 64, R.id.numberPickerLatDec, 26, R.id.radioLatN, 0,
				R.id.numberPickerLonDeg, 50, R.id.numberPickerLonDec, 725, R.id.radioLonW, 0 };
		type(openManualAdd("decimal degrees", SetLocationActivity_dd.class), "Kapisillit", kapisillit);
		type(openManualAdd("degrees decimal minutes", SetLocationActivity_ddm.class), "Nuuk", nuuk);
		type(openManualAdd("degrees minutes seconds", SetLocationActivity_dms.class), "Punta Arenas", puntaArenas);
		// Each stored location reopens in the format it was typed in, with unit_coordinates
		// switched to match first, and must show the same picker values.
		shows(openStored("Punta Arenas", SetLocationActivity_dms.class), puntaArenas);
		prefs.edit().putString("unit_coordinates", "degrees decimal minutes").commit();
		shows(openStored("Nuuk", SetLocationActivity_ddm.class), nuuk);
		prefs.edit().putString("unit_coordinates", "decimal degrees").commit();
		shows(openStored("Kapisillit", SetLocationActivity_dd.class), kapisillit);
	}

	@Test
	public void southernAndWesternDecimalDegreesKeptWhenEdited() {
		// Stored with four decimals, but the decimal-degrees screen keeps three: 0.8222 shows as
		// 822, and 0.5358 rounds to 536.
		addLocation("Buenos Aires", -34.8222, -58.5358, 100);
		prefs.edit().putString("unit_coordinates", "decimal degrees").commit();
		LocationsActivity list = Robolectric.buildActivity(LocationsActivity.class).setup().get();
		Activity dd = openRow(list, 0, SetLocationActivity_dd.class);
		assertEquals(822, ((NumberPicker) dd.findViewById(R.id.numberPickerLatDec)).getValue());
		assertEquals(536, ((NumberPicker) dd.findViewById(R.id.numberPickerLonDec)).getValue());
		// Negative values show as unsigned digits with S and W checked.
		assertTrue(((RadioButton) dd.findViewById(R.id.radioLatS)).isChecked());
		assertTrue(((RadioButton) dd.findViewById(R.id.radioLonW)).isChecked());
		dd.findViewById(R.id.buttonAddLocation).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		WeatherDatabase db = new WeatherDatabase(app);
		// Saving without changes writes back the three-decimal values, -34.822 and -58.536, and
		// keeps the signs.
		assertEquals(-34.822, db.getLocationLat("Buenos Aires"), 0);
		assertEquals(-58.536, db.getLocationLon("Buenos Aires"), 0);
	}

	@Test
	public void airportSearchFiltersAndFillsTheLocationScreen() {
		prefs.edit().putString("unit_coordinates", "decimal degrees").commit();
		Activity add = Robolectric.buildActivity(AddLocationActivity.class).setup().get();
		add.findViewById(R.id.buttonByAirportCode).performClick();
		Activity search = Robolectric.buildActivity(SearchLocationActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		EditText text = (EditText) search.findViewById(R.id.EditText01);
		ListView list = (ListView) search.findViewById(R.id.ListView01);
		// The unfiltered list holds 49 airports; the filter matches codes and words in the entry
		// text, ignoring case.
		assertEquals(49, list.getAdapter().getCount());
		text.setText("kef");
		assertEquals("BIKF, KEF\nKeflavik International\nReykjavik, Iceland", list.getAdapter().getItem(0));
		text.setText("LPPT");
		assertEquals(1, list.getAdapter().getCount());
		text.setText("heathrow");
		assertEquals(1, list.getAdapter().getCount());
		text.setText("Sydney");
		assertEquals(1, list.getAdapter().getCount());
		text.setText("portugal");
		assertEquals(2, list.getAdapter().getCount());

		// populateItems lays out the rows so getChildAt returns a view for the click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(search).getNextStartedActivity();
		// The chosen airport opens the decimal-degrees screen with mAction 4 and its name and
		// position filled in.
		assertEquals(4, open.getIntExtra("mAction", 0));
		Activity dd = Robolectric.buildActivity(SetLocationActivity_dd.class, open).setup().get();
		assertEquals("Ponta Delgada - Portugal", ((EditText) dd.findViewById(R.id.editTextLocationName)).getText().toString());
		dd.findViewById(R.id.buttonAddLocation).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		WeatherDatabase db = new WeatherDatabase(app);
		// The airport's position is stored to three decimals.
		assertEquals(37.741, db.getLocationLat("Ponta Delgada - Portugal"), 0);
		assertEquals(-25.698, db.getLocationLon("Ponta Delgada - Portugal"), 0);
	}

	@Test
	public void positionTypedByHandWithoutFixGoesIntoTheRequest() throws Exception {
		noGps();
		addLocation("Lisbon - Portugal", 38.7813, -9.1359, 100);
		Activity request = Robolectric.buildActivity(WeatherRequestActivity.class).setup().get();
		// With no fix, accepting the dialog opens a screen for result where the position is typed
		// in.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent typeIt = shadowOf(request).getNextStartedActivityForResult().intent;
		assertEquals(1, typeIt.getIntExtra("mAction", 0));
		Activity ddm = Robolectric.buildActivity(SetLocationActivity_ddm.class, typeIt).setup().get();
		assertEquals("My Location", ((EditText) ddm.findViewById(R.id.editTextLocationName)).getText().toString());
		// a position on the equator is a position: only 0,0 means none
		pick(ddm, R.id.numberPickerLatDeg, 0, R.id.numberPickerLatMin, 0, R.id.numberPickerLatMinDec, 0, R.id.radioLatN, 0,
				R.id.numberPickerLonDeg, 29, R.id.numberPickerLonMin, 30, R.id.numberPickerLonMinDec, 0, R.id.radioLonW, 0);
		ddm.findViewById(R.id.buttonAddLocation).performClick();
		assertTrue(ddm.isFinishing());
		// receiveResult hands the finished screen's result intent to the request screen, as a
		// returning result would.
		shadowOf(request).receiveResult(typeIt, Activity.RESULT_OK, shadowOf(ddm).getResultIntent());

		// 29° 30' W is -29.5, saved as the current longitude, while the latitude stays 0.
		assertEquals(-29.5f, prefs.getFloat("current_location_lon", 0), 0);
		assertEquals(ConnectionActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
		// The typed position goes into the request as My Location with latitude 0.
		assertTrue(inputFile().contains("\"STATIONS\":[{\"NAME\":\"My Location\",\"LATITUDE\":0,\"LONGITUDE\":-29.5},{\"NAME\":\"Lisbon - Portugal\""));
	}

	@Test
	public void settingsDecideWhatTheNextRequestAsksFor() throws Exception {
		addLocation("Lisbon - Portugal", 38.7813, -9.1359, 100);
		// With the current location off, only Lisbon is requested.
		prefs.edit().putBoolean("get_current_location", false).commit();
		PreferenceActivity settings = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("display_frequency")).setValue("6");
		((ListPreference) settings.findPreference("duration")).setValue("2");
		((ListPreference) settings.findPreference("unit_temperature")).setValue("Fahrenheit");
		((CheckBoxPreference) settings.findPreference("use_gmt")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("tmp")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("htsgw")).setChecked(true);
		assertEquals("Duration: 2 days", settings.findPreference("duration").getTitle());
		assertEquals("Temperature: Fahrenheit", settings.findPreference("unit_temperature").getTitle());
		assertTrue(prefs.getBoolean("use_gmt", false));
		// 300 K is 26.85 °C, or 80.33 °F, shown rounded as 80 in a three-character field.
		assertEquals(" 80 \u00b0F", Units.convert("K", 300));

		Robolectric.buildActivity(WeatherRequestActivity.class).setup();
		// Days and Hourly follow the chosen duration and display_frequency; turning tmp off drops
		// TMP, and turning htsgw on appends HTSGW.
		assertEquals("{\"Update\":1,\"Days\":2,\"Hourly\":6,\"STATIONS\":["
				+ "{\"NAME\":\"Lisbon - Portugal\",\"LATITUDE\":38.7813,\"LONGITUDE\":-9.1359}],"
				+ "\"Parameters\":[\"PTMP\",\"PRMSL\",\"WNDSPD\",\"WNDDIR\",\"HTSGW\"]}", inputFile());
	}

	@Test
	public void disclaimerShownUntilAcceptedWithDoNotShowAgain() {
		XGateApplication.APP_TYPE = XGateApplication.XGateAppType.IRIDIUM;
		prefs.edit().putBoolean("first_run", false).commit();
		gpsFix(38.5, -9.25);
		// Each pass starts the disclaimer from the weather screen; Back does not finish it, and
		// only Accept does.
		for (boolean tick : new boolean[] { false, true }) {
			Activity weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
			Intent shown = shadowOf(weather).getNextStartedActivity();
			Activity disclaimer = Robolectric.buildActivity(WeatherDisclaimerActivity.class, shown).setup().get();
			disclaimer.onBackPressed();
			assertFalse(disclaimer.isFinishing());
			((CheckBox) disclaimer.findViewById(R.id.checkBoxDoNotShowAgain)).setChecked(tick);
			disclaimer.findViewById(R.id.buttonAccept).performClick();
			assertTrue(disclaimer.isFinishing());
			// show_disclaimer stays true after the unticked accept and turns false after the
			// ticked one, so the final weather screen starts nothing.
			assertEquals(!tick, prefs.getBoolean("show_disclaimer", true));
		}
		Activity weather = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup().get();
		assertNull(shadowOf(weather).getNextStartedActivity());
	}

	@Test
	public void valuesConvertedToTheChosenUnits() {
		WeatherDatabase db = new WeatherDatabase(app);
		prefs.edit().putString("unit_pressure", "inch of mercury").putString("unit_winddirection", "compass")
				.putString("unit_windspeed", "Beaufort").commit();
		// 101300 Pa is 29.91 inHg.
		assertEquals("29.91 inHg", Units.convert("Pa", 101300));
		// Each parameter's unit comes from the parameter settings table; 8.2 s rounds to 8.
		assertEquals("  8 s", Units.convert(db.getWx_settingsUnits("PERPW"), 8.2));
		// A height of 0.5 shows as 50 cm.
		assertEquals(" 50 cm", Units.convert(db.getWx_settingsUnits("HTSGW"), 0.5));
		assertEquals("  5 mm", Units.convert(db.getWx_settingsUnits("PRATE"), 5));
		// 250 degrees falls in the WSW sector of a 16-point compass.
		assertEquals("WSW", Units.convert(db.getWx_settingsUnits("WNDDIR"), 250));
		// A speed of 10 shows as Beaufort force 5.
		assertEquals("  5 Bft", Units.convert(db.getWx_settingsUnits("WNDSPD"), 10));
		prefs.edit().putString("unit_height", "feet").commit();
		// 3048 m is 10000 ft, which in miles is about 1.89 and rounds to 2.
		assertEquals("  2 mi", Units.convert("M", 3048));
	}

	@Test
	public void currentAddedToTheBoatKeepsSpeedAndCourseInRange() {
		// a 3 kn current square across a 2 kn course: no heading holds it, so no speed over ground
		assertEquals(0, GeoMath.calc_sog_ctw(0, 2, 90, 3)[0], 0);
		// heading 005 at 5 kn with a 1 kn current setting west: course over ground 353.5, not -6.5
		assertEquals(353.5, GeoMath.calc_sog_cog(5, 5, 270, 1)[1], 0.1);
	}

	// ---------------------------------------------------------------------------------------------

	/** The first UTC day of a series from the server's answer, converted as (value * factor + offset). */
	private static String shown(JSONObject answer, String location, String code, String format, double factor, double offset) throws Exception {
		// The first UTC day runs from ref_time until a step's day of year changes; with interval 6
		// from midnight that gives 4 cells.
		DateTime ref = new DateTime(answer.getString("ref_time"), DateTimeZone.UTC);
		JSONArray series = answer.getJSONObject(location).getJSONArray(code);
		StringBuilder cells = new StringBuilder();
		for (int i = 0; ref.plusHours(answer.getInt("interval") * i).getDayOfYear() == ref.getDayOfYear(); i++) {
			double value = series.getDouble(i) * factor + offset;
			// Values are rounded with Math.round before formatting, so 26.85 becomes 27.
			cells.append(i == 0 ? "" : "|").append(String.format(format, (int) Math.round(value)));
		}
		return cells.toString();
	}

	private void addLocation(String name, double lat, double lon, int timestamp) {
		WeatherDatabase db = new WeatherDatabase(app);
		// The insert runs between the database's own transaction calls and is committed before
		// returning.
		db.mBeginTransaction();
		db.insertLocationsTransac(new LocationsRec(name, lat, lon, 1, 1, timestamp));
		db.mCommitTransaction();
	}

	private void gpsFix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The shadow location manager reports this fix to the app as a GPS update.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Writes output.JSON as the server's answer lands: the locations plus ref_time and interval. */
	private void writeOutput(DateTime refTime, int interval, String locations) throws Exception {
		JSONObject json = new JSONObject(locations);
		// ref_time and interval sit beside the locations under the same keys that shown() reads
		// from a real answer.
		json.put("ref_time", refTime.toString());
		json.put("interval", interval);
		FileWriter out = new FileWriter(Config.WEATHER_INBOUND_DIR + "output.JSON");
		out.write(json.toString());
		out.close();
	}

	private void noGps() {
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Both providers are disabled, so no fix can come from either.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	private static String inputFile() throws Exception {
		return new String(Files.readAllBytes(Paths.get(Config.WEATHER_OUTBOUND_DIR + "input.JSON")), "UTF-8");
	}

	/** Locations → Add → Enter manually, with the coordinates format set as given. */
	private Activity openManualAdd(String format, Class<? extends Activity> screen) {
		prefs.edit().putString("unit_coordinates", format).commit();
		Activity list = Robolectric.buildActivity(LocationsActivity.class).setup().get();
		list.findViewById(R.id.buttonAddLocation).performClick();
		Activity add = Robolectric.buildActivity(AddLocationActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		add.findViewById(R.id.buttonEnterLocationManually).performClick();
		Intent open = shadowOf(add).getNextStartedActivity();
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(screen, open).setup().get();
	}

	/** Taps a row of the locations list and builds the screen it opens. */
	private static Activity openRow(LocationsActivity list, int position, Class<? extends Activity> screen) {
		ListView rows = (ListView) list.findViewById(R.id.listViewLocations);
		shadowOf(rows).populateItems();
		// Rows are laid out first so getChildAt(position) returns a view; the click starts the
		// screen whose intent is then built.
		rows.performItemClick(rows.getChildAt(position), position, position);
		return Robolectric.buildActivity(screen, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** Taps the stored location's row of the locations list and builds the screen it opens. */
	private Activity openStored(String name, Class<? extends Activity> screen) {
		// The row position is taken as the name's index in the database's active list, so the list
		// screen must show rows in that order.
		return openRow(Robolectric.buildActivity(LocationsActivity.class).setup().get(), new WeatherDatabase(app).getActiveLocationsName().indexOf(name), screen);
	}

	/** Asserts each given picker's value, or that each given radio button is checked. */
	private static void shows(Activity screen, int... idValue) {
		for (int i = 0; i < idValue.length; i += 2) {
			View view = screen.findViewById(idValue[i]);
			if (view instanceof NumberPicker) {
				assertEquals(idValue[i + 1], ((NumberPicker) view).getValue());
			} else {
				assertTrue(((RadioButton) view).isChecked());
			}
		}
	}

	/** Sets each given picker to its value, or checks each given radio button (value ignored). */
	private static void pick(Activity screen, int... idValue) {
		for (int i = 0; i < idValue.length; i += 2) {
			View view = screen.findViewById(idValue[i]);
			if (view instanceof NumberPicker) {
				((NumberPicker) view).setValue(idValue[i + 1]);
			} else {
				((RadioButton) view).setChecked(true);
			}
		}
	}

	/** Types a name and position on a SetLocation screen and saves it, confirming. */
	private static void type(Activity screen, String name, int... idValue) {
		((EditText) screen.findViewById(R.id.editTextLocationName)).setText(name);
		pick(screen, idValue);
		screen.findViewById(R.id.buttonAddLocation).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		// A save that succeeds returns to the locations list.
		assertEquals(LocationsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The cells of the forecast table row that is offset rows below the parameter's label. */
	private static String row(Activity activity, String label, int offset) {
		TableLayout fixed = (TableLayout) activity.findViewById(R.id.fixed_column);
		TableLayout table = (TableLayout) activity.findViewById(R.id.tableLayoutWeather);
		// The label column and the value table are separate layouts whose rows stay in step, so
		// the label's index plus offset finds the value row; offset 1 is the time row and 2 the
		// first value row in these tests.
		for (int i = 0; i < fixed.getChildCount(); i++) {
			View cell = ((TableRow) fixed.getChildAt(i)).getChildAt(0);
			if (cell instanceof TextView && label.equals(((TextView) cell).getText().toString())) {
				TableRow row = (TableRow) table.getChildAt(i + offset);
				StringBuilder cells = new StringBuilder();
				for (int c = 0; c < row.getChildCount(); c++) {
					cells.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
				}
				return cells.toString();
			}
		}
		// A missing label returns this text instead of failing, so the assertion message shows
		// which row was absent.
		return "no row " + label;
	}

	/** A horizontal fling on the swipe area: direction -1 is to the left, 1 to the right. */
	private static void swipe(Activity activity, int direction) {
		View area = activity.findViewById(R.id.textViewSwype);
		long t = SystemClock.uptimeMillis();
		// A 500-pixel horizontal move at y 20 over 40 ms, with a move event halfway.
		float from = direction < 0 ? 600 : 100;
		float to = direction < 0 ? 100 : 600;
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 20, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 20, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 20, 0));
	}

	private static void click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Idled so work posted by the button's handler, such as starting the next screen, has run
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
