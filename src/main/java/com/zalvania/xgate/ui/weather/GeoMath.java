/*
 * Computes spherical-earth navigation values and formats coordinates for display and entry, all as
 * static methods with no shared state. The great-circle methods and the rhumb-line bearing take
 * degrees, convert them to radians, and turn arcs into nautical miles by counting one nautical
 * mile as one arcminute, through distancetoRadians and distancetoNM. The string converters and the
 * getCoord helpers move positions between decimal degrees and degree-minute or
 * degree-minute-second text. The int-part converters rebuild a decimal value from those parts. The
 * current-triangle methods combine the boat's vector with the current's, and the nested filter
 * bounds integers typed into a text field.
 */
package com.zalvania.xgate.ui.weather;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

public class GeoMath {
	public static final double EARTH_MEAN_RADIUS_M = 6371000.79;
	public static final double EARTH_MEAN_RADIUS_NM = 3440.064837473002;

	/**
	 * Haversine formula: d is the central angle in radians, then scaled to nautical miles.
	 * Example: (0,0) to (0,1) gives d of one degree, 0.017453 rad, times 3437.75, so 60 NM.
	 */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		// returns distance in Nautical Miles
		lat1 = toRadians(lat1);
		lat2 = toRadians(lat2);
		lng1 = toRadians(lng1);
		lng2 = toRadians(lng2);
		double d = 2 * asin(sqrt(pow(sin((lat1 - lat2) / 2), 2)
						+ cos(lat1) * cos(lat2) * pow(sin((lng1 - lng2) / 2), 2)));
		return distancetoNM(d);
	}

	/**
	 * Initial great-circle course in degrees, found from the arc d by the spherical law of
	 * cosines. The sign of sin(lng2 - lng1) picks east (acos) or west (360 minus acos). Example:
	 * (0,0) to (0,1) gives acos(0) = 90, and to (0,-1) gives 270. A target due north has a sine of
	 * 0, takes the west branch and returns 360 rather than 0.
	 */
	public static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double tc1 = 0.0;
		lat1 = toRadians(lat1);
		lat2 = toRadians(lat2);
		lng1 = toRadians(lng1);
		lng2 = toRadians(lng2);
		double d = 2 * asin(sqrt(pow(sin((lat1 - lat2) / 2), 2)
						+ cos(lat1) * cos(lat2) * pow(sin((lng2 - lng1) / 2), 2)));
		if (sin(lng2 - lng1) > 0) {
			// Math.min caps a quotient that rounding pushes just past 1, where acos would give
			// NaN.
			tc1 = acos(Math.min(1, (sin(lat2) - sin(lat1)*cos(d)) / (sin(d)*cos(lat1))));
		} else {
			tc1 = (2*PI) - acos(Math.min(1,(sin(lat2) - sin(lat1)*cos(d)) / (sin(d)*cos(lat1))));
		}
		return toDegrees(tc1);
	}

	/**
	 * Returns {latitude, longitude} in degrees for a start point, a course in degrees and a
	 * distance in nautical miles, which distancetoRadians turns into an arc. Example: (0,0),
	 * course 90, 60 NM gives an arc of one degree, lat2 = asin(0) = 0 and atan2(sin 1°, cos 1°) =
	 * 1°, so {0, 1}. Longitude comes out in [-180, 180).
	 */
	public static double[] destination(double lat1, double lng1, double bearing, double distance) {
		double[] mDestination = {0, 0};
		lat1 = toRadians(lat1);
		lng1 = toRadians(lng1);
		bearing = toRadians(bearing);
		distance = distancetoRadians(distance);
		double lat2 = Math.asin(sin(lat1) * cos(distance) + cos(lat1) * sin(distance) * cos(bearing));
		// 3*PI keeps the remainder's operand positive, so a westward crossing of the 180 meridian
		// wraps too.
		double lng2 = (lng1 + Math.atan2(sin(bearing) * sin(distance) * cos(lat1),
			cos(distance) - sin(lat1) * sin(lat2)) + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
		mDestination[0] = toDegrees(lat2);
		mDestination[1] = toDegrees(lng2);
		return mDestination;
	}

	/**
	 * Finds the point a fraction f of the way along the great circle by weighting the two
	 * endpoints' unit vectors with A and B, then reading the sum back as latitude and longitude.
	 * latlng "lat" or "lng" picks which one is returned, and any other string gives 0.0, so a full
	 * point needs two calls. Example: (0,0) to (0,2) with f = 0.5 gives A = B and y/x = tan 1°, so
	 * "lng" returns 1.
	 */
	public static double intermediate(double lat1, double lng1, double lat2, double lng2, double f, String latlng) {
		double lat3 = 0.0;
		double lng3 = 0.0;
		lat1 = toRadians(lat1);
		lng1 = toRadians(lng1);
		lat2 = toRadians(lat2);
		lng2 = toRadians(lng2);
		double d = 2 * asin(sqrt(pow(sin((lat1 - lat2) / 2), 2)
						+ cos(lat1) * cos(lat2) * pow(sin(( -lng1 + lng2) / 2), 2)));
		double A = sin((1 - f) * d) / sin(d);
		double B = sin(f * d) / sin(d);
		double x = A * cos(lat1) * cos(lng1) + B * cos(lat2) * cos(lng2);
		double y = A * cos(lat1) * sin(lng1) + B * cos(lat2) * sin(lng2);
		double z = A * sin(lat1) + B * sin(lat2);
		lat3 = atan2(z, sqrt(pow(x, 2) + pow(y, 2)));
		lng3 = atan2(y, x);
		if (latlng.equals("lat")) {
			return toDegrees(lat3);
 		} else if (latlng.equals("lng")) {
			return toDegrees(lng3);
 		} else {
			return 0.0;
		}
	}

	/**
	 * Rhumb-line course in degrees. dLonE and dLonW are the eastward and westward longitude gaps
	 * in [0, 2π), and the smaller one sets the direction, with a tie at exactly 180° going west.
	 * dPhi is the gap in Mercator latitude, ln tan(lat/2 + π/4). Example: (0,0) to (0,10) gives
	 * dLonE 10°, dLonW 350° and dPhi 0, so atan2 gives 90°.
	 */
	public static double loxo_bearing(double lat1, double lng1, double lat2, double lng2) {
		double tc = 0.0;
		lat1 = toRadians(lat1);
		lat2 = toRadians(lat2);
		lng1 = toRadians(lng1);
		lng2 = toRadians(lng2);
		double dLonE = (lng2 - lng1 + (2 * PI)) % (2 * PI); // going east
		double dLonW = (lng1 - lng2 + (2 * PI)) % (2 * PI); // going west
		double dPhi = log(tan(lat2/2 + PI/4)/tan(lat1/2 + PI/4));
		if (dLonW > dLonE) {
			tc = atan2(dLonE, dPhi);
		} else {
			tc = atan2(-dLonW, dPhi);
		}
		// atan2 returns values in (-π, π]; adding 2π before the remainder maps a westward course
		// such as -π/2 to 3π/2, which is 270°.
		tc = (tc + 2*PI) % (2*PI);
		return toDegrees(tc);
	}

	public static double toRadians(double angle_degrees) {
		return angle_degrees * (Math.PI / 180.0);
	}

	public static double toDegrees(double angle_radians) {
		return angle_radians * (180.0 / Math.PI);
	}

	/**
	 * One nautical mile is taken as one arcminute, π/10800 radians.
	 */
	public static double distancetoRadians(double distance_nm) {
		return distance_nm * (Math.PI / (180.0 * 60.0));
	}

	/**
	 * The factor is 10800/π, the inverse of distancetoRadians, so an arc of 0.017453 rad (one
	 * degree) gives 60.
	 */
	public static double distancetoNM(double distance_radians) {
		return distance_radians * 3437.7467707849396;
	}

	/**
	 * Parses text of the form DD°MM.mmm'N or S, with degrees 00 to 90. An empty string returns
	 * 0.00001 and text that fails the pattern returns 0.0001, two separate sentinels in place of
	 * exceptions. Example: "45°30.500'S" splits on ° and ' into 45, 30.500 and S, giving -(45 +
	 * 30.5/60) = -45.508333.
	 */
	public static double convertLatitudeDegMinToDecimal(String degree) {
		double value = 0.0;
		if (degree.length() == 0) {
			value = 0.00001;
		} else {
			Pattern patt = Pattern.compile("([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]");
			Matcher matcher = patt.matcher(degree);
			if (matcher.matches()) {
				String[] strArray = degree.split("[°']");
				if (strArray[2].equals("N")) {
					value = Double.parseDouble(strArray[0]) + (Double.parseDouble(strArray[1]) / 60);
				} else {
					value = (Double.parseDouble(strArray[0]) + (Double.parseDouble(strArray[1]) / 60)) * -1;
				}
			} else {
				value = 0.00010;
			}
		}
		return value;
	}

	/**
	 * Works like the latitude parser for DDD°MM.mmm'E or W, with three-digit degrees 000 to 180
	 * and minutes 00 to 59. "122°15.000'W" gives -122.25, and the same two sentinels mark empty
	 * and unmatched input.
	 */
	public static double convertLongitudeDegMinToDecimal(String degree) {
		double value = 0.0;
		if (degree.length() == 0) {
			value = 0.00001;
		} else {
			Pattern patt = Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]");
			Matcher matcher = patt.matcher(degree);
			if (matcher.matches()) {
				String[] strArray = degree.split("[°']");
				if (strArray[2].equals("E")) {
					value = Double.parseDouble(strArray[0]) + (Double.parseDouble(strArray[1]) / 60);
				} else {
					value = (Double.parseDouble(strArray[0]) + (Double.parseDouble(strArray[1]) / 60)) * -1;
				}
			} else {
				value = 0.00010;
			}
		}
		return value;
	}

	/**
	 * Takes a latitude scaled by 1,000,000 as an int. Degrees come from integer division, which
	 * truncates toward zero. Minutes come from the leftover millionths times 60, zero-padded to
	 * two digits, suffixed with 000 and cut to six characters, so they are truncated, not rounded.
	 * Example: 45508333 gives 45, then 508333 * 60 / 1e6 = 30.49998, cut to "30.499", so
	 * "45°30.499'N".
	 */
	public static String convertLatitudeE6toDegMin(int mLatitudeE6) {
		String degree;
		if (Math.abs(mLatitudeE6 / 1000000) < 10) {
			degree = "0" + String.valueOf(Math.abs(mLatitudeE6 / 1000000));
		} else {
			degree = String.valueOf(Math.abs(mLatitudeE6 / 1000000));
		}
		String minute;
		if ((Math.abs(mLatitudeE6) - (Math.abs(mLatitudeE6) / 1000000) * 1000000) * 60.0 / 1000000 < 10) {
			minute = "0" + String.valueOf((Math.abs(mLatitudeE6) - (Math.abs(mLatitudeE6) / 1000000) * 1000000) * 60.0 / 1000000) + "000";
			minute = minute.substring(0, 6);
		} else {
			minute = String.valueOf((Math.abs(mLatitudeE6) - (Math.abs(mLatitudeE6) / 1000000) * 1000000) * 60.0 / 1000000) + "000";
			minute = minute.substring(0, 6);
		}
		String mdeg;
		if (mLatitudeE6 >= 0) {
			mdeg = degree + "°" + minute + "'N";
		} else {
			mdeg = degree + "°" + minute + "'S";
		}
		// The pattern check is the only range check here: degrees over 90, as from 95000000, fail
		// it and give the fixed fallback.
		Pattern patt = Pattern.compile("([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]");
		Matcher matcher = patt.matcher(mdeg);
		if (!matcher.matches()) {
			mdeg = "00°00.001'N";
		}
		return mdeg;
	}

	/**
	 * A value outside ±180,000,000 is moved back by one turn of 360,000,000, only once. It is then
	 * formatted like convertLatitudeE6toDegMin, with E or W.
	 */
	public static String convertLongitudeE6toDegMin(int mLongitudeE6) {
		// number out of range
		if (mLongitudeE6 > 180000000) {
			mLongitudeE6 = mLongitudeE6 - 360000000;
		}
		if (mLongitudeE6 < -180000000) {
			mLongitudeE6 = mLongitudeE6 + 360000000;
		}
		String degree;
		// Prefixing "00" and keeping the last three characters pads degrees to three digits: 5
		// becomes "005" and 122 stays "122".
		int lendeg = ("00" + String.valueOf(Math.abs(mLongitudeE6 / 1000000))).length();
		degree = ("00" + String.valueOf(Math.abs(mLongitudeE6 / 1000000))).substring(lendeg - 3, lendeg);
		String minute;
		if ((Math.abs(mLongitudeE6) - (Math.abs(mLongitudeE6) / 1000000) * 1000000) * 60.0 / 1000000 < 10) {
			minute = "0" + String.valueOf((Math.abs(mLongitudeE6) - (Math.abs(mLongitudeE6)/1000000)*1000000) * 60.0 / 1000000) + "000";
			minute = minute.substring(0, 6);
		} else {
			minute = String.valueOf((Math.abs(mLongitudeE6) - (Math.abs(mLongitudeE6) / 1000000) * 1000000) * 60.0 / 1000000) + "000";
			minute = minute.substring(0, 6);
		}
		String mdeg;
		if (mLongitudeE6 >= 0) {
			mdeg = degree + "°" + minute + "'E";
		} else {
			mdeg = degree + "°" + minute + "'W";
		}
		Pattern patt = Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]");
		Matcher matcher = patt.matcher(mdeg);
		if (!matcher.matches()) {
			mdeg = "000°00.001'E";
		}
		return mdeg;
	}

	/**
	 * Unlike the E6 form, minutes are rounded to thousandths before formatting. Example: 45.508333
	 * gives round(30.49998 * 1000) / 1000 = 30.5, then "30.5000" cut to "30.500", so
	 * "45°30.500'N"; a negative input gives the same text with S.
	 */
	public static String convertLatitudeDectoDegMin(double mLatitude) {
		Double mDeg = Math.floor(Math.abs(mLatitude));
		String degree;
		if (Math.abs(mLatitude) < 10) {
			degree = "0" + String.valueOf((int)Math.floor(Math.abs(mLatitude)));
		} else {
			degree = String.valueOf((int)Math.floor(Math.abs(mLatitude)));
		}
		Double mMin = (double)Math.round((Math.abs(mLatitude) - mDeg) * 60 * 1000)/1000;
		String minute;
		if ((Math.abs(mLatitude) - Math.floor(Math.abs(mLatitude))) * 60 < 10) {
			minute = "0" + mMin;
			minute = minute + "000";
			minute = minute.substring(0, 6);
		} else {
			minute = mMin+"000";
			minute = minute.substring(0, 6);
		}
		String mdeg;
		if (mLatitude >= 0) {
			mdeg = degree + "°" + minute + "'N";
		} else {
			mdeg = degree + "°" + minute + "'S";
		}
		Pattern patt = Pattern.compile("([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]");
		Matcher matcher = patt.matcher(mdeg);
		if (!matcher.matches()) {
			mdeg = "00°00.001'N";
		}
		return mdeg;
	}

	/**
	 * Wraps once into [-180, 180], then formats like the latitude version with three-digit
	 * degrees; -122.25 gives "122°15.000'W".
	 */
	public static String convertLongitudeDectoDegMin(double mLongitude) {
		// number out of range
		if (mLongitude > 180) {
			mLongitude = mLongitude - 360;
		}
		if (mLongitude < -180) {
			mLongitude = mLongitude + 360;
		}
		String degree;
		int lendeg = ("00" + (int)Math.floor(Math.abs(mLongitude))).length();
		Double mDeg = Math.floor(Math.abs(mLongitude));
		degree = ("00" + (int)Math.floor(Math.abs(mLongitude))).substring(lendeg - 3, lendeg);
		Double mMin = (double)Math.round((Math.abs(mLongitude) - mDeg) * 60 * 1000)/1000;
		String minute;
		if ((Math.abs(mLongitude) - Math.floor(Math.abs(mLongitude))) * 60 < 10) {
			minute = "0" + mMin;
			minute = minute + "000";
			minute = minute.substring(0, 6);
		} else {
			minute = mMin + "000";
			minute = minute.substring(0, 6);
		}
		String mdeg;
		if (mLongitude >= 0) {
			mdeg = degree + "°" + minute + "'E";
		} else {
			mdeg = degree + "°" + minute + "'W";
		}
		Pattern patt = Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]");
		Matcher matcher = patt.matcher(mdeg);
		if (!matcher.matches()) {
			mdeg = "000°00.001'E";
		}
		return mdeg;
	}

	/**
	 * Degrees and minutes are floored. Seconds are floored after adding 0.0051, so a value a hair
	 * under a whole second from floating-point error still counts as that second. Each part is
	 * zero-padded and cut to two characters, which drops the ".0" of the double. Example: 10.25
	 * gives 10, 15 and floor(0.0051) = 0, so "10°15'00\"N".
	 */
	public static String convertLatitudeDectoDegMinSec(double mLatitude) {
		Double mDeg = Math.floor(Math.abs(mLatitude));
		String degree;
		if (mDeg < 10) {
			degree = "0" + String.valueOf((int) Math.floor(Math.abs(mLatitude)));
		} else {
			degree = String.valueOf((int)Math.floor(Math.abs(mLatitude)));
		}
		Double mMin = Math.floor((Math.abs(mLatitude) - mDeg) * 60);
		String minute;
		if (mMin < 10) {
			minute = "0" + mMin;
			minute = minute.substring(0, 2);
		} else {
			minute = String.valueOf(mMin);
			minute = minute.substring(0, 2);
		}
		Double mSec = Math.floor(((Math.abs(mLatitude) - mDeg) * 60 - mMin) * 60 + 0.0051);
		String seconde;
		if (mSec < 10) {
			seconde = "0" + mSec;
			seconde = seconde.substring(0, 2);
		} else {
			seconde = String.valueOf(mSec);
			seconde = seconde.substring(0, 2);
		}
		// Carries a rounded-up 60 seconds into the minutes, and then 60 minutes into the degrees.
		// Example: 10.999999 gives 59 minutes and 59.9964 + 0.0051 seconds, floored to 60, so the
		// result is "11°00'00\"N".
		if (mSec == 60) {
			seconde = "00";
			mMin = mMin + 1;
			if (mMin < 10) {
				minute = "0" + mMin;
				minute = minute.substring(0, 2);
			} else {
				minute = String.valueOf(mMin);
				minute = minute.substring(0, 2);
			}
		}
		if (mMin == 60) {
			minute = "00";
			if (Double.valueOf(mDeg + 1) < 10 ) {
				degree = "0" + String.valueOf((int) (mDeg + 1));
			} else {
				degree = String.valueOf((int) (mDeg + 1));
			}
		}
		String mdeg;
		if (mLatitude >= 0) {
			mdeg = degree + "°" + minute + "'" + seconde + '"' + "N";
		} else {
			mdeg = degree + "°" + minute + "'" + seconde + '"' + "S";
		}
		Pattern patt = Pattern.compile("([0-8][0-9]|[9][0])°[0-5][0-9]'[0-5][0-9]\"[NS]");
		Matcher matcher = patt.matcher(mdeg);
		if (!matcher.matches()) {
			mdeg = "00°00'01\"N";
		}
		return mdeg;
	}

	/**
	 * Wraps once into [-180, 180] and builds degrees, minutes and seconds like the latitude
	 * version, with degrees padded to three digits as in convertLongitudeE6toDegMin.
	 */
	public static String convertLongitudeDectoDegMinSec(double mLongitude) {
		// number out of range
		if (mLongitude > 180) {
				mLongitude = mLongitude - 360;
		}
		if (mLongitude < -180) {
			mLongitude = mLongitude + 360;
		}
		Double mDeg = Math.floor(Math.abs(mLongitude));
		String degree;
		int lendeg = ("00" + (int)Math.floor(Math.abs(mLongitude))).length();
		degree = ("00" + (int)Math.floor(Math.abs(mLongitude))).substring(lendeg - 3, lendeg);
		Double mMin = Math.floor((Math.abs(mLongitude) - mDeg) * 60);
		String minute;
		if ((Math.abs(mLongitude) - Math.floor(Math.abs(mLongitude))) * 60 < 10) {
			minute = "0" + mMin;
			minute = minute.substring(0, 2);
		} else {
			minute = String.valueOf(mMin);
			minute = minute.substring(0, 2);
		}
		Double mSec = Math.floor(((Math.abs(mLongitude) - mDeg) * 60 - mMin) * 60 + 0.0051);
		String seconde;
		if (mSec < 10) {
			seconde = "0" + mSec;
			seconde = seconde.substring(0, 2);
		} else {
			seconde = String.valueOf(mSec);
			seconde = seconde.substring(0, 2);
		}
		String mdeg;
		if (mLongitude >= 0) {
			mdeg = degree + "°" + minute + "'" + seconde + '"' + "E";
		} else {
			mdeg = degree + "°" + minute + "'" + seconde + '"' + "W";
		}
		Pattern patt = Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]'[0-5][0-9]\"[EW]");
		Matcher matcher = patt.matcher(mdeg);
		if (!matcher.matches()) {
			mdeg = "000°00'01\"E";
		}
		return mdeg;
	}

	/**
	 * Formats to three decimals with the grouping flag under the default locale, so the decimal
	 * mark follows that locale; -33.8688 gives "33.869°S" where the mark is a point.
	 */
	public static String convertLatitudeDectoDec(double mLat) {
		String mdeg;
		if (mLat >= 0) {
			mdeg = String.format("%1$,.3f", Math.abs(mLat)) + "°N";
		} else {
			mdeg = String.format("%1$,.3f", Math.abs(mLat)) + "°S";
		}
		return mdeg;
	}

	public static String convertLongitudeDectoDec(double mLon) {
		String mdeg;
		if (mLon >= 0) {
			mdeg = String.format("%1$,.3f", Math.abs(mLon)) + "°E";
		} else {
			mdeg = String.format("%1$,.3f", Math.abs(mLon)) + "°W";
		}
		return mdeg;
	}

	/**
	 * Whole degrees of the magnitude, so -1.25 and 1.25 both give 1; the int-part converters below
	 * take the sign as a hemisphere letter.
	 */
	public static int getCoordDecDeg(double coord) {
		int degree = (int)Math.floor(Math.abs(coord));
		return degree;
	}

	// The minute and its thousandths or seconds, and the degree's thousandths (getCoordDecDec), are
	// rounded to the nearest, as the display converters round, so a stored position gives back what
	// was typed; the callers round the coordinate to their screen's unit first, so a carry reaches
	// the minutes and degrees.
	public static int getCoordDecMin(double coord) {
		// Math.round runs on thousandths of a minute first, so a fraction that rounds up carries
		// into the minute. Example: 45.508333 gives 30499.98, rounded to 30500, divided by 1000 to
		// give 30.
		int minute = (int)(Math.round((Math.abs(coord) - Math.floor(Math.abs(coord))) * 60000) / 1000);
		return minute;
	}

	public static int getCoordDecMinDec(double coord) {
		double minuteDec = ((Math.abs(coord)-Math.floor(Math.abs(coord))) * 60);
		// Rounded thousandths of the minute: 30.49998 gives 30500, and % 1000 leaves 500, which
		// pairs with getCoordDecMin's 30.
		int dec = (int)(Math.round(minuteDec * 1000) % 1000);
		return dec;
	}

	/**
	 * Unlike getCoordDecMinDec, the thousandths are floored, not rounded, then returned as three
	 * zero-padded digits. Example: 45.508333 gives 30.49998, minute 30, floor(499.98) = 499, so
	 * "499", where getCoordDecMinDec gives 500.
	 */
	public static String getStrCoordDecMinDec(double coord) {
		double val = Math.abs(coord);
		double minuteDec = ((Math.abs(val)-Math.floor(Math.abs(val))) * 60);
		int minute = (int)((Math.abs(val)-Math.floor(Math.abs(val))) * 60);
		int otemp = (int)Math.floor((minuteDec-minute) * 1000);
		String out;
		if (otemp < 10) {
			out = "00" + String.valueOf(otemp);
		} else if (otemp < 100) {
			out = "0" + String.valueOf(otemp);
		} else {
			out = String.valueOf(otemp);
		}
		return out;
	}

	public static int getCoordDecSec(double coord) {
		double minuteDec = ((Math.abs(coord)-Math.floor(Math.abs(coord))) * 60);
		// Total seconds in the fraction of a degree, rounded, then taken modulo 60: 45.508333
		// gives 1829.9988, rounded to 1830, which leaves 30.
		int sec = (int)(Math.round(minuteDec * 60) % 60);
		return sec;
	}

	public static int getCoordDecDec(double coord) {
		// Thousandths of the magnitude, like getCoordDecDeg: -1.25 gives 250.
		int dec = (int)(Math.round(Math.abs(coord) * 1000) % 1000);
		return dec;
	}

	/**
	 * Rounded thousandths of a degree as three zero-padded digits: 7.005 gives 4.99999…, rounded
	 * to 5, so "005".
	 */
	public static String getStrCoordDecDec(double coord) {
		double val = Math.abs(coord);
		double minuteDec = Math.round(((Math.abs(val)-(int)(val)) * 1000));
		String out;
		if (minuteDec < 10) {
			out = "00" + String.valueOf((int)minuteDec);
		} else if (minuteDec < 100) {
			out = "0" + String.valueOf((int)minuteDec);
		} else {
			out = String.valueOf((int)minuteDec);
		}
		return out;
	}

	/**
	 * Rebuilds a signed latitude from a magnitude split into degrees, minutes and thousandths of a
	 * minute. "S" in either case negates it, and any other string leaves it positive. Example: 45,
	 * 30, 500, "s" gives -(45 + 0.5 + 0.0083333) = -45.508333.
	 */
	public static double convertLatitudeDegMinToDecimal(int degree, int minute, int decMinute, String ns) {
		double latitude = degree + (minute / 60.0) + (decMinute / 60000.0);
		if (ns.equalsIgnoreCase("S")) {
			latitude = latitude * -1.0;
		}
		return latitude;
	}

	/**
	 * Same as the latitude form, with "W" negating; 122, 15, 0, "W" gives -122.25.
	 */
	public static double convertLongitudeDegMinToDecimal(int degree, int minute, int decMinute, String ew) {
		double longitude = degree + (minute / 60.0) + (decMinute / 60000.0);
		if (ew.equalsIgnoreCase("W")) {
			longitude = longitude * -1.0;
		}
		return longitude;
	}

	/**
	 * Each second counts as 1/3600 of a degree: 10, 15, 0 gives 10.25, negated for "S".
	 */
	public static double convertLatitudeDegMinSecToDecimal(int degree, int minute, int second, String ns) {
		double latitude = degree + (minute / 60.0) + (second / 3600.0);
		if (ns.equalsIgnoreCase("S")) {
			latitude = latitude * -1.0;
		}
		return latitude;
	}

	public static double convertLongitudeDegMinSecToDecimal(int degree, int minute, int second, String ew) {
		double longitude = degree + (minute / 60.0) + (second / 3600.0);
		if (ew.equalsIgnoreCase("W")) {
			longitude = longitude * -1.0;
		}
		return longitude;
	}

	/**
	 * decimal holds thousandths of a degree: 33, 869, "S" gives -33.869.
	 */
	public static double convertLatitudeDegDecimalToDecimal(int degree, int decimal, String ns) {
		double latitude = degree + (decimal / 1000.0);
		if (ns.equalsIgnoreCase("S")) {
			latitude = latitude * -1.0;
		}
		return latitude;
	}

	public static double convertLongitudeDegDecimalToDecimal(int degree, int decimal, String ew) {
		double longitude = degree + (decimal / 1000.0);
		if (ew.equalsIgnoreCase("W")) {
			longitude = longitude * -1.0;
		}
		return longitude;
	}

	/**
	 * Magnitude of the sum of two vectors, each given as a speed and a direction in degrees, with
	 * sin giving the east part and cos the north part. Example: 3 at 0° plus 4 at 90° gives u = 4,
	 * v = 3 and a speed of 5.
	 */
	public static double addSpeeds(double mS1, double mC1, double mS2, double mC2) {
		// calculate s=s1+s2 and c=c1+c2 in (0...360)
		double mS1u = mS1 * Math.sin(GeoMath.toRadians(mC1));
		double mS2u = mS2 * Math.sin(GeoMath.toRadians(mC2));
		double mS1v = mS1 * Math.cos(GeoMath.toRadians(mC1));
		double mS2v = mS2 * Math.cos(GeoMath.toRadians(mC2));
		double mSu = mS1u + mS2u;
		double mSv = mS1v + mS2v;	
		double mS = Math.sqrt((mSu * mSu) + (mSv * mSv));
		return mS;
	}

	/**
	 * Direction in degrees of the same vector sum, from atan(u/v) plus an offset chosen by
	 * quadrant. Example: u = 4, v = 3 gives atan(4/3) = 53.13°, and u = -1, v = 1 gives -45 + 360
	 * = 315°.
	 */
	public static double addDirections(double mS1, double mC1, double mS2, double mC2) {
		// calculate s=s1+s2 and c=c1+c2 in (0...360)
		double mS1u = mS1 * Math.sin(toRadians(mC1));
		double mS2u = mS2 * Math.sin(toRadians(mC2));
		double mS1v = mS1 * Math.cos(toRadians(mC1));
		double mS2v = mS2 * Math.cos(toRadians(mC2));
		double mSu = mS1u + mS2u;
		double mSv = mS1v + mS2v;	
		double mC = 0.0;
		if (mSu >= 0 && mSv >= 0) {
			mC = Math.atan(mSu / mSv) * 180 / Math.PI;
		} else if (mSu >= 0 && mSv < 0) {
			mC = Math.atan(mSu / mSv) * 180 / Math.PI + 180;
		} else if (mSu <= 0 && mSv < 0) {
			mC = Math.atan(mSu / mSv) * 180 / Math.PI + 180;
		} else if (mSu <= 0 && mSv > 0) {
			mC = Math.atan(mSu / mSv) * 180 / Math.PI + 360;
		}
		return mC;
	}

	/**
	 * Wraps with a single subtraction, so the result stays in [0, 360) only for sums in [0, 720):
	 * 350 + 20 gives 10, while a negative sum comes back unchanged.
	 */
	public static double addDegrees(double mAngle, double mAddDegrees) {
		// returns Modulo(mAngle+mAddDegrees,360)
		double mAddAngle = mAngle + mAddDegrees;
		if (mAddAngle >= 360) {
			mAddAngle = mAddAngle - 360;
		}
		return mAddAngle;
	}

	/**
	 * Finds the heading to steer through the water (ctw) that keeps the track over ground on
	 * cog_deg, and the speed over ground that results. Inputs are the speed through water stw and
	 * a current of speed cs in direction cd_deg. swc is the sine of the correction angle, from the
	 * sine rule of the current triangle. Example: cog 0, stw 10, cd 90, cs 5 turns cd to 270°, so
	 * swc = 0.5 * sin 270° = -0.5 and ctw = -30°, wrapped to 330. Then sog = 10 * sqrt(0.75) - 5 *
	 * cos 270° = 8.66. Returns {sog, ctw}.
	 */
	public static double[] calc_sog_ctw(double cog_deg, double stw, double cd_deg, double cs) {
		double[] sog_ctw = {0.0, 0.0};
		double ctw = 0.0;
		// calculate required SOG
		cd_deg = (180 + cd_deg) % 360; // to reverse current dir
		cd_deg = GeoMath.toRadians(cd_deg);
		double cog = GeoMath.toRadians(cog_deg);
		double swc = cs / stw * sin(cd_deg - cog);
		if (Math.abs(swc) > 1.0) {
			ctw = 0.0;
		} else {
			// asin returns values in [-90°, 90°], so for a cog in [0, 360) the sum can fall below
			// 0 or pass 360; one turn is added or taken off.
			ctw = cog + asin(swc);
			if (ctw < 0.0) {
				ctw += 2 * Math.PI;
			}
			if (ctw > 2 * Math.PI) {
				ctw -= 2 * Math.PI;
			}
			ctw = GeoMath.toDegrees(ctw);
		}
		double sog = Math.sqrt(1 - pow(swc, 2)) * stw - cos(cd_deg - cog) * cs;
		// A current stronger than the boat along the track gives no forward progress, and one
		// stronger across it (no heading holds the course) leaves the root negative: both results
		// are zeroed.
		if (sog < 0.0 || Math.abs(swc) > 1.0) {
			sog = 0.0;
			ctw = 0.0;
		}
		sog_ctw[0] = sog;
		sog_ctw[1] = ctw;
		return sog_ctw;
	}

	/**
	 * Works the other way from calc_sog_ctw: from the heading through water ctw_deg it finds speed
	 * over ground by the law of cosines and the drift angle wca by atan2, then returns {sog, cog}.
	 * Example: ctw 0, stw 10, cd 90, cs 5 gives sog = sqrt(125) = 11.18 and wca = atan2(5, 10) =
	 * 26.57°, so cog is 26.57. Steering 330, as calc_sog_ctw gave, brings the track back to 0.
	 */
	public static double[] calc_sog_cog(double ctw_deg, double stw, double cd_deg, double cs) {
		double[] sog_cog = {0.0, 0.0};
		cd_deg = (180 + cd_deg) % 360; // to reverse current dir
		cd_deg = GeoMath.toRadians(cd_deg);
		double ctw = GeoMath.toRadians(ctw_deg);
		double sog = Math.sqrt(pow(cs, 2) + pow(stw, 2) - 2 * cs * stw * cos(ctw - cd_deg));
		double wca = atan2(sin(ctw - cd_deg) * cs, stw - cos(ctw - cd_deg) * cs);
		// Adding 2*PI before the remainder wraps a negative sum of heading and drift angle to
		// 360, as Java's % keeps the sign.
		double cog = GeoMath.toDegrees((ctw + wca + 2 * Math.PI) % (2 * Math.PI));
		sog_cog[0] = sog;
		sog_cog[1] = cog;
		return sog_cog;
	}

	// InputFilterMinMax filter to use with EditText widget (restrict range of input)
	public static class InputFilterMinMax implements InputFilter {
		/**
		 * Bounds are kept as given; isInRange accepts them in either order.
		 */
		private int min, max;
		public InputFilterMinMax(int min, int max) {
			this.min = min;
			this.max = max;
		}

		/**
		 * Integer.parseInt throws NumberFormatException for text that is not an integer, so this
		 * constructor fails on such bounds.
		 */
		public InputFilterMinMax(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		/**
		 * Builds the text the field would hold after the edit, dest with the range dstart to dend
		 * replaced by source, and parses it. Returning null keeps the edit as typed; returning ""
		 * replaces the inserted text with nothing. A parse failure, such as a lone minus sign or a
		 * value too large for an int, is rejected the same way. A deletion has an empty source, so
		 * "" still lets it through. Example: with bounds 0 and 59, typing 7 after 5 gives 57 and
		 * is kept, while 9 after 6 gives 69 and is dropped.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
				int input = Integer.parseInt(newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length()));
				if (isInRange(min, max, input)) {
					return null;				}
			} catch (NumberFormatException nfe) { }
			return "";
		}

		/**
		 * Inclusive at both ends: bounds 10 and 5 accept 5 through 10.
		 */
		private boolean isInRange(int min, int max, int value) {
			return  max > min ? value >= min && value <= max : value >= max && value <= min;
		}
	}
}
