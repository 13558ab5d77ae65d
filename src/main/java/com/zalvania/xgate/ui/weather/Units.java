/*
 * Turns raw weather values into display strings, picking the target unit from the app's default
 * shared preferences. The numeric convert dispatches on a source-unit label, converts the value,
 * rounds it and adds a suffix; distances and wind directions are handed to ConvertDistanceHeight
 * and ConvertWindDirection. The string convert reformats ISO 8601 datetimes into UTC or the device
 * zone, depending on "use_gmt". Preferences are read again on every call, so a changed setting
 * shows on the next format.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Units {
    /**
     * Both fields are set once when the class loads and are shared by every method, so the
     * application context has to be available before any Units method is first called.
     */
    static Context mContext = XGateApplication.getAppContext();
    static SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    /**
     * mUnit is the label of the source unit; a null label throws at equals. "number" and unknown
     * labels fall back to Double.toString. A preference value that matches no branch leaves the
     * empty string.
     */
    public static String convert(String mUnit, double mValue) {
        double mConvertedValue = 0;
        String mTmpUnit;
        String mConvertedString = "";

        if (mUnit.equals("M/Sec")) {
            mTmpUnit = mSharedPreferences.getString("unit_windspeed", "knots");
            if (mTmpUnit.equals("knots")) {
                // There are 1852 m in a nautical mile, so 10 m/s gives 36000/1852 = 19.44, which
                // prints as " 19 kts"; %3d pads the number to three characters.
                mConvertedValue = 3600.0d*mValue/(1852.0);
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " kts";
            } else if (mTmpUnit.equals("miles per hour")) {
                mConvertedValue = 3600.0d*mValue/(1609.344);
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " mph";
            } else if (mTmpUnit.equals("kilometers per hour")) {
                mConvertedValue = 3600.0d*mValue/(1000.0);
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " km/h";
            } else if (mTmpUnit.equals("meters per second")) {
                mConvertedValue = mValue;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " m/s";
            }  else if (mTmpUnit.equals("Beaufort")) {
                // V = 0.836*n^(3/2)
                mConvertedValue = (int) Math.min(12L, Math.round(Math.pow(mValue/0.836, 0.6666)));
                // The line above inverts V = 0.836·B^1.5 with the exponent 0.6666 and caps the
                // result at 12. For example, 10 m/s gives (10/0.836)^0.6666 = 11.96^0.6666 ≈ 5.23,
                // which rounds to 5 Bft.
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " Bft";
            }
        } else if (mUnit.equals("Kg")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "Kg";
        } else if (mUnit.equals("K")) {
            mTmpUnit = mSharedPreferences.getString("unit_temperature", "Fahrenheit");
            if (mTmpUnit.equals("Fahrenheit")){
                // Kelvin goes to Celsius and then to Fahrenheit, so 300 K gives 26.85 °C, then
                // 80.33, which prints as " 80 °F".
                mConvertedValue = (mValue - 273.15d) * 1.8 + 32;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " \u00b0F";
            } else if (mTmpUnit.equals("Celsius")) {
                mConvertedValue = (mValue - 273.15);
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " \u00b0C";
            }
        } else if (mUnit.equals("Sec")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + " s";
        } else if (mUnit.equals("Hz")) {
            mConvertedValue = mValue;
            mConvertedString = String.format("%.3f", mConvertedValue) + " Hz";
        } else if (mUnit.equals("Pa")) {
            mTmpUnit = mSharedPreferences.getString("unit_pressure", "millibar");
            if (mTmpUnit.equals("millibar")) {
                // Dividing Pa by 100 gives hPa. Millibar and hectopascal are the same number and
                // only the suffix differs, so 101325 Pa prints as 1013.
                mConvertedValue = mValue / 100.0d;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " mb";
            } else if (mTmpUnit.equals("hectopascal")) {
                mConvertedValue = mValue / 100.0d;
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " hPa";
            } else if (mTmpUnit.equals("inch of mercury")) {
                // One inHg equals 33.86375 hPa, so 101325 Pa gives 1013.25 / 33.86375 = 29.92
                // inHg, shown to two decimals.
                mConvertedValue = mValue / 100.0d / 33.86375d;
                mConvertedString = String.format("%.2f", mConvertedValue) + " inHg";
            }
        } else if (mUnit.equals("M")) {
            mConvertedValue = mValue;
            mConvertedString = ConvertDistanceHeight(mConvertedValue);
        } else if (mUnit.equals("KM")) {
            mConvertedString = ConvertDistanceHeight(mValue / 1000.0d);
        } else if (mUnit.equals("Watts/M^2")) {
            mConvertedString = String.format("%.2f", mValue) + " W/m\u00b2";
        } else if (mUnit.equals("Deg") || mUnit.equals("DegT") || mUnit.equals("DegM")) {
            // All three degree labels share this branch. Any preference other than "degree" gives
            // the 16-point compass name in place of a number.
            mTmpUnit = mSharedPreferences.getString("unit_winddirection", "degree");
            if (mTmpUnit.equals("degree")) {
                mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "\u00b0";
            } else {
                mConvertedString = ConvertWindDirection(mValue);
            }
        } else if (mUnit.equals("M^2/Sec^2")) {
            mConvertedString = String.format("%.2f", mValue) + " m\u00b2/s\u00b2";
        } else if (mUnit.equals("%_chance")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "%";
        } else if (mUnit.equals("%")) {
            mConvertedString = String.format("%3d", (int) Math.round(mValue)) + "%";
        } else if (mUnit.equals("Y/N")) {
            // Only an exact 1 or 0 produces text; any other value returns the empty string.
            if (mValue == 1) mConvertedString = "Yes";
            else if (mValue == 0) mConvertedString = "No";
        } else if (mUnit.equals("Pa/Sec")) {
            mConvertedString = String.format("%.2f", mValue) + " Pa/s";
        } else if (mUnit.equals("J/Kg")) {
            mConvertedString = String.format("%.2f", mValue) + " J/kg";
        } else if (mUnit.equals("M^2/Sec")) {
            mConvertedString = String.format("%.2f", mValue) + " m\u00b2/s";
        } else if (mUnit.equals("mm/hour")) {
            // Rain rate follows the height preference. "meter" keeps mm/h, and any other setting
            // divides by 25.4 mm per inch, so 5 mm/h becomes 0.20 in/h.
            mTmpUnit = mSharedPreferences.getString("unit_height", "meter");
            mConvertedValue = mValue;
            if (mTmpUnit.equals("meter")) {
                mConvertedString = String.format("%3d", (int) Math.round(mConvertedValue)) + " mm/h";
            } else {
                mConvertedValue = mValue / 25.4d;
                mConvertedString = String.format("%.2f", mConvertedValue) + " in/h";
            }
        } else if (mUnit.equals("mm")) {
            // Millimetres are scaled to metres, because ConvertDistanceHeight expects metres and
            // then picks mm, cm, m or km by size.
            mConvertedString = ConvertDistanceHeight(mValue / 1000.0d);
        } else if (mUnit.equals("number")) {
            // Shares the default branch's output: the full double text with no rounding or suffix.
            mConvertedString = Double.toString(mValue);
        } else {
            mConvertedString = Double.toString(mValue);
        }
        return mConvertedString;
    }

    /**
     * Only the "datetime" label is reformatted; any other label returns mString unchanged. Joda's
     * DateTime(String) parses ISO 8601 and throws on text it cannot parse.
     */
    public static String convert(String mUnit, String mString) {
        boolean use_gmt = mSharedPreferences.getBoolean("use_gmt", false);
        String mConvertedString;

        if (mUnit.equals("datetime")) {
            DateTimeZone localZone = DateTimeZone.getDefault();
            DateTimeZone zoneUTC = DateTimeZone.UTC;
            DateTime mDateTime = new DateTime(mString);
            if (use_gmt) {
                // KK is the hour from 0 to 11, and a adds the AM/PM marker, so 13:05 UTC prints as
                // 01:05:00PM.
                mConvertedString = mDateTime.withZone(zoneUTC).toString("yyyy/MM/dd KK:mm:ssa zz");
            } else {
                mConvertedString = mDateTime.withZone(localZone).toString("YYYY/MM/dd KK:mm:ssa zz");
            }
        } else {
            mConvertedString = mString;
        }
        return mConvertedString;
    }

    /**
     * Takes metres. For "meter", up to 0.1 m prints as mm, up to 1 m as cm, up to 10000 m as m,
     * and anything beyond as km; for example 0.05 gives " 50 mm", 0.5 gives " 50 cm" and 12000
     * gives " 12 km". A preference that is neither "meter" nor "feet" returns the empty string.
     */
    public static String ConvertDistanceHeight(double mDistance) {
        String mTmpUnit;
        String mConvertedString="";

        mTmpUnit = mSharedPreferences.getString("unit_height", "meter");
        if (mTmpUnit.equals("meter")) {
            if (mDistance <= 0.1) {
                mConvertedString = String.format("%3d", (int) Math.round(mDistance * 1000.0d)) + " mm";
            } else if (mDistance <= 1) {
                mConvertedString = String.format("%3d", (int) Math.round(mDistance * 100.0d)) + " cm";
            } else if (mDistance <= 10000) {

                mConvertedString = String.format("%3d", (int) Math.round(mDistance)) + " m";
            } else {
                mConvertedString = String.format("%3d", (int) Math.round(mDistance / 1000.0d)) + " km";
            }
        } else if (mTmpUnit.equals("feet")) {
            // One metre is 3.2808399 ft. Under 1 ft the result is shown in inches at 12 per foot,
            // so 0.2 m gives 0.656 ft, then 7.87, which prints as "  8 in".
            double d = mDistance * 3.2808399;
            if (d < 1) {
                mConvertedString = String.format("%3d", (int) Math.round(d * 12.0d)) + " in";
            } else if (d <= 5280.0d) {
                mConvertedString = String.format("%3d", (int) Math.round(d)) + " ft";
            } else {
                // 0.00018939 is about 1/5280, so 10000 m gives 32808 ft, then 6.21, which prints
                // as "  6 mi".
                mConvertedString = String.format("%3d", (int) Math.round(d * 0.00018939)) + " mi";
            }
        }
        return mConvertedString;
    }

    /**
     * Each sector is half-open (lower, upper]. Values above 348.75, including those over 360, and
     * any value up to 11.25, including negatives, give "N", so every number gets a name except
     * NaN, which fails every comparison and returns "". For example, 200 degrees falls in (191.25,
     * 213.75] and gives "SSW".
     */
    public static String ConvertWindDirection(double mWindDirection){
        String mWindCompassDirection = "";
        // 16-point compass, each sector 22.5 degrees wide
        if (mWindDirection > 348.75d || mWindDirection <= 11.25d) mWindCompassDirection = "N";
        else if (mWindDirection > 11.25d && mWindDirection <= 33.75d) mWindCompassDirection = "NNE";
        else if (mWindDirection > 33.75d && mWindDirection <= 56.25d) mWindCompassDirection = "NE";
        else if (mWindDirection > 56.25d && mWindDirection <= 78.75d) mWindCompassDirection = "ENE";
        else if (mWindDirection > 78.75d && mWindDirection <= 101.25d) mWindCompassDirection = "E";
        else if (mWindDirection > 101.25d && mWindDirection <= 123.75d) mWindCompassDirection = "ESE";
        else if (mWindDirection > 123.75d && mWindDirection <= 146.25d) mWindCompassDirection = "SE";
        else if (mWindDirection > 146.25d && mWindDirection <= 168.75d) mWindCompassDirection = "SSE";
        else if (mWindDirection > 168.75d && mWindDirection <= 191.25d) mWindCompassDirection = "S";
        else if (mWindDirection > 191.25d && mWindDirection <= 213.75d) mWindCompassDirection = "SSW";
        else if (mWindDirection > 213.75d && mWindDirection <= 236.25d) mWindCompassDirection = "SW";
        else if (mWindDirection > 236.25d && mWindDirection <= 258.75d) mWindCompassDirection = "WSW";
        else if (mWindDirection > 258.75d && mWindDirection <= 281.25d) mWindCompassDirection = "W";
        else if (mWindDirection > 281.25d && mWindDirection <= 303.75d) mWindCompassDirection = "WNW";
        else if (mWindDirection > 303.75d && mWindDirection <= 326.25d) mWindCompassDirection = "NW";
        else if (mWindDirection > 326.25d && mWindDirection <= 348.75d) mWindCompassDirection = "NNW";
        return mWindCompassDirection;
    }
}
