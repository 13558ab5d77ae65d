/*
 * Stands in for the XGate server's weather forecasts (wx -> wx_data). No real forecast model can be
 * had here, so this is a plain stand-in: for each requested station and parameter, plus the ICON
 * series the weather screen's day switching relies on, it computes a series over the requested days
 * and step from the station's position and the step's time (a smooth day/night and latitude
 * pattern), in the units the app's Units class converts. Reads input.JSON as WeatherRequestActivity
 * writes it and answers output.JSON as TopLevelWeatherActivity reads it.
 */
package mailserver;

import java.time.Instant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Weather {
	/** code, label, description, unit (the parameters the app seeds in wx_settings) */
	private static final String[][] PARAMETERS = {
		{ "TMP", "Surface Temperature", "The temperature at the surface", "K" },
		{ "PTMP", "Perceived Temperature", "the temperature felt when considering the effect of humidity", "K" },
		{ "PRMSL", "Mean Sea Level Pressure", "pressure extrapolated to sea level", "Pa" },
		{ "WNDSPD", "Wind Speed", "The speed of the wind", "M/Sec" },
		{ "WNDDIR", "Wind Direction(True)", "the direction of the wind in degrees from true north", "DegT" },
		{ "TCLC", "Total Cloud Cover", "percentage of total cloud for all cloud types", "%" },
		{ "CRAIN", "Raining? (Y/N)", "Is it raining", "Y/N" },
		{ "PRATE", "Total Precipitation", "the total precipitation over the forecast interval", "mm" },
		{ "CICEP", "Ice Pellets? (Y/N)", "Is it hailing?(Y/N)", "Y/N" },
		{ "CFRZR", "Freezing Rain? (Y/N)", "Is there freezing rain?(Y/N)", "Y/N" },
		{ "CSNOW", "Snowing? (Y/N)", "Is it snowing?(Y/N)", "Y/N" },
		{ "HTSGW", "Wave Height", "average height of the highest third of waves", "M" },
		{ "DIRPW", "Wave Direction(True)", "direction the wave is coming from measured from true north", "DegT" },
		{ "PERPW", "Wave Period", "the average time between significant wave crests", "Sec" },
		{ "VIS", "Visibility", "largest distance you can see", "M" },
		{ "UVI", "UV Index", "a measure of the intensity of UV radiation", "number" },
		{ "DEWP", "Dew Point", "temperature at which water condenses given the current humidity", "K" },
		{ "4LFTX", "Atmospheric Instablity", "negative number means higher atmospheric instability", "number" },
		{ "THP", "Thunderstorm Probability", "an estimate of the thunderstorm probability", "%_chance" },
	};

	/** {"Update":1?,"Days":n,"Hourly":h,"STATIONS":[{"NAME","LATITUDE","LONGITUDE"}],"Parameters":[codes]} -> output.JSON */
	static String answer(String input) {
		JsonObject req = JsonParser.parseString(input).getAsJsonObject();
		int days = req.has("Days") ? Math.max(1, req.get("Days").getAsInt()) : 3;
		int interval = req.has("Hourly") ? req.get("Hourly").getAsInt() : 3;
		if (interval < 1) {
			interval = 3;
		}
		long nowHour = System.currentTimeMillis() / 3600000L;
		long refHour = nowHour - nowHour % interval;
		int steps = days * 24 / interval + 1;

		JsonObject out = new JsonObject();
		out.addProperty("ref_time", Instant.ofEpochSecond(refHour * 3600).toString());
		out.addProperty("interval", interval);
		out.addProperty("version", 1);
		if (req.has("Update") && req.get("Update").getAsInt() == 1) {
			JsonObject update = new JsonObject();
			for (String[] p : PARAMETERS) {
				JsonArray d = new JsonArray();
				d.add(p[1]);
				d.add(p[2]);
				d.add(p[3]);
				update.add(p[0], d);
			}
			out.add("Update", update);
		}
		JsonArray codes = new JsonArray();
		codes.add("ICON");
		if (req.has("Parameters")) {
			codes.addAll(req.getAsJsonArray("Parameters"));
		}
		for (JsonElement s : req.getAsJsonArray("STATIONS")) {
			JsonObject station = s.getAsJsonObject();
			double lat = station.get("LATITUDE").getAsDouble();
			double lon = station.get("LONGITUDE").getAsDouble();
			JsonObject location = new JsonObject();
			for (JsonElement c : codes) {
				String code = c.getAsString();
				if (location.has(code) || value(code, lat, lon, refHour, 0, interval) == null) {
					continue;
				}
				JsonArray series = new JsonArray();
				for (int i = 0; i < steps; i++) {
					series.add(value(code, lat, lon, refHour + (long) i * interval, i * interval, interval));
				}
				location.add(code, series);
			}
			out.add(station.get("NAME").getAsString(), location);
		}
		return out.toString();
	}

	/** The value of one parameter at a station, at hour (since the epoch, UTC) which is h hours after ref_time; null for unknown codes. */
	private static Double value(String code, double lat, double lon, long hour, int h, int interval) {
		double la = Math.toRadians(lat);
		double solar = ((hour % 24 + lon / 15.0) % 24 + 24) % 24;
		double daylight = Math.cos(Math.PI * (solar - 14) / 12);
		boolean day = solar >= 6 && solar < 18;
		double cloud = clamp(50 + 50 * Math.sin(2 * Math.PI * h / 60.0 + lon / 20 + lat / 15), 0, 100);
		double tmp = 273.15 + 30 * Math.cos(la) - 7 + 5 * daylight * (1 - cloud / 200) + 2 * Math.sin(2 * Math.PI * h / 120.0 + la);
		double wind = 2 + 6 * Math.abs(Math.sin(la)) + 3 * (1 + Math.sin(2 * Math.PI * h / 36.0 + lon)) / 2;
		double dir = ((250 + lat + 40 * Math.sin(2 * Math.PI * h / 48.0 + lon / 30)) % 360 + 360) % 360;
		double rate = cloud > 80 ? (cloud - 80) * 0.1 : 0;
		boolean snow = rate > 0 && tmp < 273.15;
		boolean freezing = rate > 0 && !snow && tmp < 275.15;
		double thunder = rate > 0 && !snow && !freezing ? clamp((tmp - 283.15) * 3 + rate * 10, 0, 100) : 0;
		double wave = 0.3 + wind * 0.25;
		switch (code) {
		case "ICON":
			return (double) icon(day, cloud, rate, snow, freezing, thunder, wind > 10);
		case "TMP":
			return round(tmp);
		case "PTMP":
			return round(tmp - 0.7 * Math.max(0, wind - 2) + (tmp > 298.15 ? 3 : 0));
		case "DEWP":
			return round(tmp - 2 - 10 * (1 - cloud / 100));
		case "PRMSL":
			return round(101325 - 1500 * Math.sin(2 * Math.PI * h / 96.0 + lon / 10) - 10 * rate);
		case "WNDSPD":
			return round(wind);
		case "WNDDIR":
		case "DIRPW":
			return round(dir);
		case "TCLC":
			return round(cloud);
		case "CRAIN":
			return rate > 0 && !snow && !freezing ? 1.0 : 0.0;
		case "CSNOW":
			return snow ? 1.0 : 0.0;
		case "CFRZR":
			return freezing ? 1.0 : 0.0;
		case "CICEP":
			return freezing && rate > 1.5 ? 1.0 : 0.0;
		case "PRATE":
			return round(rate * interval);
		case "HTSGW":
			return round(wave);
		case "PERPW":
			return round(4 + wave * 1.5);
		case "VIS":
			return round(24000 - cloud * 100 - rate * 3000);
		case "UVI":
			return round(day ? Math.max(0, 11 * Math.cos(la) * daylight * (1 - cloud / 150)) : 0);
		case "4LFTX":
			return round(6 - thunder / 8);
		case "THP":
			return round(thunder);
		default:
			return null;
		}
	}

	/** A weather_NN drawable code (WeatherIconEnum) for the step. */
	private static int icon(boolean day, double cloud, double rate, boolean snow, boolean freezing, double thunder, boolean windy) {
		if (snow) {
			return 10;
		}
		if (freezing) {
			return 9;
		}
		if (thunder > 40) {
			return windy ? 6 : 5;
		}
		if (rate > 0) {
			return day ? 3 : 18;
		}
		if (cloud > 70) {
			return windy ? 7 : 2;
		}
		if (cloud > 30) {
			return day ? (windy ? 36 : 1) : (windy ? 20 : 19);
		}
		return day ? (windy ? 41 : 15) : (windy ? 17 : 16);
	}

	private static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}
}
