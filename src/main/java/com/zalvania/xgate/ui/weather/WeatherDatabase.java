/*
 * Stores saved weather locations and a table of forecast parameter settings in an SQLite file, and
 * answers the weather screens' queries about them. One OpenHelper and the open database are held
 * in static fields, so every WeatherDatabase instance uses the same connection, and close() or
 * mOpenDb() affects all of them. The constructor opens the database and seeds wx_settings on first
 * use. The location list queries return active rows (status=1) with the newest timestamp first.
 * The name list can carry a current-location entry at position 0, which getActiveLocationSortOrder
 * and getSelectedLocationName translate back and forth.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;
import java.util.List;

public class WeatherDatabase {

    private static final String DATABASE_NAME = "weather_iridium.db";
    /**
     * Raising this number makes OpenHelper.onUpgrade drop and recreate both tables on the next
     * open, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    private static OpenHelper openHelper = null;
    /**
     * Shared by all instances; it is reassigned by each constructor call and by mOpenDb.
     */
    private static SQLiteDatabase db;

    /**
     * Compiled once per instance against db and reused by insertLocationsTransac, which binds new
     * values on each call.
     */
    private SQLiteStatement insertLocations;
    private SQLiteStatement insertWx_settings;

    private static final String LOCATIONS_TABLE_CREATE = "CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, latitude DOUBLE, longitude DOUBLE, sortindex INTEGER, status INTEGER, timestamp INTEGER);";
    /**
     * The column order matches the placeholder indexes 1 to 7 bound in insertLocationsTransac; id
     * is bound NULL there so AUTOINCREMENT assigns it.
     */
    private static final String INSERT_LOCATIONS = "insert into locations (id, name, latitude,longitude,sortindex,status,timestamp) values (?,?,?,?,?,?,?);";

    /**
     * code is the primary key, so each parameter code can appear only once; indexOfSetting sets
     * the order used by the settings list queries.
     */
    private static final String WX_SETTINGS_TABLE_CREATE = "CREATE TABLE wx_settings (code TEXT PRIMARY KEY, label TEXT, description TEXT, units TEXT, isActive INTEGER, indexOfSetting INTEGER);";
    private static final String INSERT_WX_SETTINGS = "insert into wx_settings (code, label, description, units, isActive, indexOfSetting) values (?,?,?,?,?,?);";

    Context mContext;

    /**
     * Process-wide singleton: getInstance keeps the application context rather than the caller's,
     * so an Activity passed in is not held by the static instance.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        private static OpenHelper mInstance = null;

        public static OpenHelper getInstance(Context ctx) {

            if (mInstance == null) {
                mInstance = new OpenHelper(ctx.getApplicationContext());
            }
            return mInstance;
        }

        private OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet; both tables start empty, and
            // the WeatherDatabase constructor fills wx_settings afterwards.
            db.execSQL(LOCATIONS_TABLE_CREATE);
            db.execSQL(WX_SETTINGS_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: any version change drops saved locations and settings, and
            // onCreate rebuilds empty tables.
            db.execSQL("DROP TABLE IF EXISTS locations;");
            db.execSQL("DROP TABLE IF EXISTS wx_settings;");
            onCreate(db);
        }
    }

    public WeatherDatabase(Context context) {

        mContext = context;

        boolean doPopulate = false;

        openHelper = OpenHelper.getInstance(mContext);

        // Opening or creating the file here is when onCreate or onUpgrade run; the helper returns
        // its already-open handle on later calls.
        db = openHelper.getWritableDatabase();

        insertLocations = db.compileStatement(INSERT_LOCATIONS);
        insertLocations.clearBindings();

        insertWx_settings = db.compileStatement(INSERT_WX_SETTINGS);
        insertWx_settings.clearBindings();

        // The table is seeded only when it holds no rows, so a table whose isActive flags the user
        // has changed keeps them across later constructions.
        if (doPopulate) {
            // For debug only.  Deletes all records and reloads the static list into db
            db.execSQL("delete from wx_settings");
            populateWx_settings();

        } else if (getWx_settingsCount() == 0) {
            // load statics - only if no records in wx_settings
            populateWx_settings();

        }
    }

    /**
     * Returns the name and coordinates of each active location, newest timestamp first. An empty
     * result gives an empty list, because a cursor with no rows already reports isAfterLast.
     */
    public List<LocationsShort>  getActiveLocations() {
        List<LocationsShort> locationsShort = new ArrayList<LocationsShort>();

        String mString = "SELECT name, latitude, longitude FROM locations WHERE status=1 ORDER BY timestamp DESC";

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        LocationsShort loc;
        while (c.isAfterLast() == false) {
            loc = new LocationsShort();
            loc.setName(c.getString(0));
            loc.setLatitude(c.getDouble(1));
            loc.setLongitude(c.getDouble(2));
            locationsShort.add(loc);
            c.moveToNext();
        }

        c.close();

        return locationsShort;
    }

    // Returns the ids of the active locations, newest first
    public List<Integer> getActiveLocationsId() {
        List<Integer> locationsId = new ArrayList<Integer>();

        String mString = "SELECT id FROM locations WHERE status=1 ORDER BY timestamp DESC";

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        while (c.isAfterLast() == false) {
            int mId = c.getInt(0);
            locationsId.add(mId);
            c.moveToNext();
        }

        c.close();

        return locationsId;
    }



    /**
     * Counts only active rows; the count query always yields one row, so mCount is the result even
     * when it is zero.
     */
    public int getActiveLocationsCount() {
        int mCount = 0;

        String mString = "SELECT count(id) as mcount FROM locations WHERE status=1";

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        if ( c.moveToFirst() ) {
            mCount = c.getInt(c.getColumnIndex("mcount"));
        }

        c.close();
        return mCount;
    }

    /**
     * Same order as getActiveLocations, names only. It lacks the current-location entry, so its
     * positions are not the ones getSelectedLocationName expects.
     */
    public List<String> getActiveLocationsName() {
        List<String> locationsName = new ArrayList<String>();

        String mString = "SELECT name FROM locations WHERE status=1 ORDER BY timestamp DESC";

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        String mName = "";

        while (c.isAfterLast() == false) {
            mName = c.getString(0);
            locationsName.add(mName);
            c.moveToNext();
        }

        c.close();

        return locationsName;
    }

    /**
     * Same list as getActiveLocationsName, but when the get_current_location preference is on
     * (default true), Config.CURRENT_LOCATION_NAME is placed first and each saved name moves down
     * one position. getActiveLocationSortOrder and getSelectedLocationName use this same layout.
     */
    public List<String> getActiveLocationsNameWithMyLocation() {

        Context mContext = XGateApplication.getAppContext();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        List<String> locationsName = new ArrayList<String>();

        if (mSharedPreferences.getBoolean("get_current_location", true)) {
            locationsName.add(Config.CURRENT_LOCATION_NAME);
        }


        String mString = "SELECT name FROM locations WHERE status=1 ORDER BY timestamp DESC";

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        String mName = "";

        while (c.isAfterLast() == false) {
            mName = c.getString(0);
            locationsName.add(mName);
            c.moveToNext();
        }

        c.close();

        return locationsName;
    }

    /**
     * Returns -1 when no active location has this name; with several active matches, the newest
     * timestamp wins because of the ORDER BY.
     */
    public int getActiveLocationId(String mName) {
        int id = -1;

        String mString = "SELECT id FROM locations WHERE status=1 AND name=? ORDER BY timestamp DESC";

        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mName) });

        if (c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex("id"));
        }

        c.close();
        return id;
    }

    /**
     * Finds the position of mName in the list built by getActiveLocationsNameWithMyLocation.
     * Example with active names [A, B, C] and the preference on: A is skipped (mSortOrder 1), B
     * matches at i=1, and ++i returns 2. With the preference off, the same walk returns mSortOrder
     * 1.
     */
    public int getActiveLocationSortOrder(String mName) {

        int mSortOrder = 0;

        Context mContext = XGateApplication.getAppContext();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // While the preference is on, the current-location entry is position 0.
        if (mName.equals(Config.CURRENT_LOCATION_NAME) && mSharedPreferences.getBoolean("get_current_location", true) ) {
            mSortOrder = 0;

        } else {

            List<String> locationsName = new ArrayList<String>();

            String mString = "SELECT name FROM locations WHERE status=1  ORDER BY timestamp DESC";

            Cursor c = db.rawQuery(mString, null);
            c.moveToFirst();

            String mLocationName = "";

            while (c.isAfterLast() == false) {
                mLocationName = c.getString(c.getColumnIndex("name"));
                locationsName.add(mLocationName);
                c.moveToNext();
            }

            c.close();

            for (int i = 0; i < locationsName.size(); i++) {
                if (locationsName.get(i).equals(mName)) {
                    // With the current-location entry shown, positions shift by one, so the result
                    // is i+1; otherwise mSortOrder already equals i from the names skipped so far.
                    if (mSharedPreferences.getBoolean("get_current_location", true)) {
                        mSortOrder = ++i;
                    }
                    return mSortOrder;
                } else {
                    ++mSortOrder;
                }
                // Reached only when the last name did not match, so a name that is not an active
                // location yields -1.
                if (i == locationsName.size() - 1) {
                    mSortOrder = -1;
                }
            }
        }

        return mSortOrder;
    }

    /**
     * Inverse of getActiveLocationSortOrder: turns a position in the
     * getActiveLocationsNameWithMyLocation list back into a name.
     */
    public String getSelectedLocationName(int mSelectedLocation) {

        String mSelectedLocationName;

        Context mContext = XGateApplication.getAppContext();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean mGetCurrentLocation = mSharedPreferences.getBoolean("get_current_location", true);

        if ((mSelectedLocation == 0) && (mGetCurrentLocation == true)) {
            mSelectedLocationName = Config.CURRENT_LOCATION_NAME;
        } else { // check if mSelectedLocation is less than locations.count (position is zero-based)

            List<String> locationsName = new ArrayList<String>();

            String mString = "SELECT name FROM locations WHERE status=1  ORDER BY timestamp DESC";

            Cursor c = db.rawQuery(mString, null);
            c.moveToFirst();

            // With the current-location entry shown, list position n is cursor row n-1: for names
            // [A, B], position 2 reads row 1, which is B. With it off, position n is row n. A
            // position beyond the row count leaves the cursor on the first row set by moveToFirst,
            // so that row's name is returned.
            if (mGetCurrentLocation) {
                if (mSelectedLocation <= c.getCount()) {
                    if (mSelectedLocation > 0) {
                        c.moveToPosition(mSelectedLocation - 1);    // zero-based position
                    } else {
                        c.moveToPosition(mSelectedLocation);
                    }
                }
            } else {
                if ( (mSelectedLocation < c.getCount()) && (mSelectedLocation > 0) ) {
                    c.moveToPosition(mSelectedLocation);
                }
            }
            mSelectedLocationName = c.getString(c.getColumnIndex("name"));
            c.close();
        }

        return mSelectedLocationName;
    }

    /**
     * Counts rows of any status with this name, unlike the active-only lookups, so inactive
     * entries with the same name are included.
     */
    public int getLocationCountName(String mName) {
        int mCount = 0;

        String mString = "SELECT count(name) as mCount FROM locations WHERE name =?";
        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mName) });

        if (c.moveToFirst()) {
            mCount = c.getInt(c.getColumnIndex("mCount"));
        }

        c.close();
        return mCount;
    }

    /**
     * Returns an empty string when no active row has this id.
     */
    public String getLocationName(int mId) {
        String mName = "";

        String mString = "SELECT name FROM locations WHERE status=1 AND id=" + mId;

        Cursor c = db.rawQuery(mString, null);

        if (c.moveToFirst()) {
            mName = c.getString(c.getColumnIndex("name"));
        }

        c.close();
        return mName;
    }

    /**
     * Returns 0 when no active row has this id; the String overload matches by name instead.
     */
    public double getLocationLat(int mId) {
        double mLat = 0;

        String mString = "SELECT latitude FROM locations WHERE status=1 AND id=" + mId;

        Cursor c = db.rawQuery(mString, null);

        if (c.moveToFirst()) {
            mLat = c.getDouble(c.getColumnIndex("latitude"));
        }

        c.close();
        return mLat;
    }

    /**
     * If several active rows share the name, the first row the query returns is used.
     */
    public double getLocationLat(String mName) {
        double mLat = 0.0;

        String mString = "SELECT latitude FROM locations WHERE status=1 AND name=?";

        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mName) });

        if (c.moveToFirst()) {
            mLat = c.getDouble(c.getColumnIndex("latitude"));
        }

        c.close();
        return mLat;
    }

    /**
     * As with getLocationLat(int), 0 comes back when no active row matches.
     */
    public double getLocationLon(int mId) {
        double mLon = 0;

        String mString = "SELECT longitude FROM locations WHERE status=1 AND id=" + mId;

        Cursor c = db.rawQuery(mString, null);

        if (c.moveToFirst()) {
            mLon = c.getDouble(c.getColumnIndex("longitude"));
        }

        c.close();
        return mLon;
    }

    public double getLocationLon(String mName) {
        double mLon = 0.0;

        String mString = "SELECT longitude FROM locations WHERE status=1 AND name=?";

        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mName) });

        if (c.moveToFirst()) {
            mLon = c.getDouble(c.getColumnIndex("longitude"));
        }

        c.close();
        return mLon;
    }

    /**
     * Counts rows of every kind; the constructor seeds the table only when this is 0.
     */
    public int getWx_settingsCount() {
        int mCount = 0;

        String mString = "SELECT count(*) as mCount FROM wx_settings";

        Cursor c = db.rawQuery(mString, null);

        if (c.moveToFirst()) {
            mCount = c.getInt(c.getColumnIndex("mCount"));
        }

        c.close();
        return mCount;
    }

    /**
     * Ordered by indexOfSetting, so in the seeded table the icon parameter (index -1) comes first,
     * followed by TMP at 0.
     */
    public List<String> getWx_settingsParameterCodes() {
        List<String> parameterCodes = new ArrayList<String>();

        String mString = "SELECT code FROM wx_settings ORDER BY indexOfSetting";

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        String mCode = "";

        while (c.isAfterLast() == false) {
            mCode = c.getString(0);
            parameterCodes.add(mCode);
            c.moveToNext();
        }

        c.close();

        return parameterCodes;
    }

    public List<String> getWx_settingsParameterLabels() {
        List<String> parameterLabels = new ArrayList<String>();

        String mString = "SELECT label FROM wx_settings ORDER BY indexOfSetting";

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        String mLabel = "";

        while (c.isAfterLast() == false) {
            mLabel = c.getString(0);
            parameterLabels.add(mLabel);
            c.moveToNext();
        }

        c.close();

        return parameterLabels;
    }

    /**
     * Returns an empty string for an unknown code; getWx_settingsUnits works the same way.
     */
    public String getWx_settingsLabel(String mCode) {
        String mLabel = "";

        String mString = "SELECT label FROM wx_settings WHERE code = ?";

        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mCode) });

        if (c.moveToFirst()) {
            mLabel = c.getString(c.getColumnIndex("label"));
        }

        c.close();
        return mLabel;
    }

    public String getWx_settingsUnits(String mCode) {
        String mUnits = "";

        String mString = "SELECT units FROM wx_settings WHERE code = ?";

        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mCode) });

        if (c.moveToFirst()) {
            mUnits = c.getString(c.getColumnIndex("units"));
        }

        c.close();
        return mUnits;
    }

    /**
     * Returns 0 both for an inactive parameter and for an unknown code.
     */
    public int getWx_settingsIsActive(String mCode) {
        int isActive = 0;

        String mString = "SELECT isActive FROM wx_settings WHERE code = ?";

        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mCode) });

        if (c.moveToFirst()) {
            isActive = c.getInt(c.getColumnIndex("isActive"));
        }

        c.close();
        return isActive;
    }

    /**
     * Returns only rows with isActive 1 and skips Config.ICON_PARAMETER; on a freshly seeded table
     * this gives TMP, PTMP, PRMSL, WNDSPD and WNDDIR.
     */
    public List<String>  getWx_settingsActiveParameterCodes() {
        List<String> activeParameterCodes = new ArrayList<String>();

        String mString = "SELECT code FROM wx_settings WHERE isActive = 1 AND code <> '" + Config.ICON_PARAMETER + "'" +
                "ORDER BY indexOfSetting"; // Get active parameter codes and skip the ICON parameter

        Cursor c = db.rawQuery(mString, null);
        c.moveToFirst();

        String mCode = "";

        while (c.isAfterLast() == false) {
            mCode = c.getString(0);
            activeParameterCodes.add(mCode);
            c.moveToNext();
        }

        c.close();

        return activeParameterCodes;
    }

    /**
     * code is the primary key, so the count is 0 or 1.
     */
    public boolean hasWx_settingsParameterCode(String mParam) {
        int mCount = 0;

        String mString = "SELECT count(code) as mCount FROM wx_settings WHERE code = ?";

        Cursor c = db.rawQuery(mString, new String[] { String.valueOf(mParam) });

        if (c.moveToFirst()) {
            mCount = c.getInt(c.getColumnIndex("mCount"));
        }

        c.close();

        return mCount != 0;

    }

    /**
     * Rows with an index of 1000 or more are left out of the maximum; on the seeded table the
     * result is 18, from THP.
     */
    public int getWx_settingsMaxIndex() {
        int mMaxIndex = 0;

        String mString = "SELECT max(indexOfSetting) as mMaxIndex FROM wx_settings WHERE indexOfSetting<1000";

        Cursor c = db.rawQuery(mString, null);

        if (c.moveToFirst()) {
            mMaxIndex = c.getInt(c.getColumnIndex("mMaxIndex"));
        }

        c.close();
        return mMaxIndex;
    }

    /**
     * The switch is stored as the integer 1 or 0, which is the value the active-codes query
     * matches on.
     */
    public void updateWeatherParameterIsActive(String mCode, boolean mSwitch) {
        int isActive = 0;

        if (mSwitch) {
            isActive = 1;
        }

        String mString = "UPDATE wx_settings SET isActive = " +  isActive +
                " WHERE code =?";

        db.execSQL(mString, new Object[] { String.valueOf(mCode) });
    }

    /**
     * Values go in table column order: code, label, description, units, then isActive 0 and the
     * given indexOfSetting, so a new parameter starts switched off. A code already present
     * violates the primary key, and execSQL throws.
     */
    public void insertWx_settingsParameter(TopLevelWeatherActivity.ParamDesc paramDesc, int sortingIndex) {

        String mString =
                "INSERT INTO wx_settings VALUES(?,?,?,?," +
                        0 + "," +
                        sortingIndex + ");";

        db.execSQL(mString, new Object[] { paramDesc.parameter, paramDesc.label,
                paramDesc.description, paramDesc.unit });
    }

    /**
     * Rewrites only the text columns for the matching code; isActive and indexOfSetting are kept,
     * and an unknown code updates no row.
     */
    public void updateWx_settingsParameter(TopLevelWeatherActivity.ParamDesc paramDesc) {

        String mString = "UPDATE wx_settings SET label = ?" +
                         ",description = ?" +
                         ",units = ?" +
                         " WHERE code = ?";
        db.execSQL(mString, new Object[] { paramDesc.label, paramDesc.description,
                paramDesc.unit, paramDesc.parameter });
    }

    /**
     * Changes the name, coordinates and timestamp of the row with this id; sortindex and status
     * stay as they are. A newer timestamp moves the location toward the front of every
     * newest-first list.
     */
    public void editLocation(LocationsRec rec) {
        String mString = "UPDATE locations SET name = ?, latitude = " + rec.getLatitude() +
                ", longitude = " + rec.getLongitude() +
                ", timestamp = " + rec.getTimestamp() +
                " WHERE id=" + rec.getId();
        db.execSQL(mString, new Object[] { rec.getName() });
    }

    /**
     * Deletes regardless of status, so an inactive row with this id is removed too.
     */
    public void deleteLocation(int mId) {
        String mString = "DELETE FROM locations WHERE id=" + mId;
        db.execSQL(mString);
    }

    /**
     * Closing the shared helper also closes the static db used by every instance; mOpenDb reopens
     * it.
     */
    public void close() {
        if (openHelper != null) {
            openHelper.close();
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    /**
     * Pair this with mCommitTransaction; statements between the two calls, such as repeated
     * insertLocationsTransac calls, are committed together.
     */
    public void mBeginTransaction() {
        db.beginTransaction();
    }

    public void mCommitTransaction() {
        // The transaction is marked successful before it ends; without this step, endTransaction
        // would roll the changes back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int mIsOpen() {
        return db.isOpen() ? 1 : 0;
    }

    /**
     * Reassigns the shared static handle, so every instance uses the reopened database.
     */
    public void mOpenDb() {
        db = openHelper.getWritableDatabase();
    }

    /**
     * Uses the statement compiled in the constructor and is meant to run between mBeginTransaction
     * and mCommitTransaction for bulk loads. The id is bound NULL so SQLite assigns the next
     * AUTOINCREMENT value.
     */
    public void insertLocationsTransac(LocationsRec rec) {

        insertLocations.bindNull(1);
        insertLocations.bindString(2, rec.getName());
        insertLocations.bindDouble(3, rec.getLatitude());
        insertLocations.bindDouble(4, rec.getLongitude());
        insertLocations.bindLong(5, rec.getSortindex());
        insertLocations.bindLong(6, rec.getStatus());
        insertLocations.bindLong(7, rec.getTimestamp());
        insertLocations.executeInsert();
        // Leaves the shared statement with no values bound, the same state the constructor sets
        // up.
        insertLocations.clearBindings();

    }

    /**
     * Inserts 20 default parameters in one transaction. The icon row gets indexOfSetting -1 so it
     * sorts ahead of the rest, and indexes 0 to 18 follow in display order. Only the icon and the
     * next five weather parameters start active.
     */
    private void populateWx_settings() {

        this.mBeginTransaction();

        // Config.ICON_PARAMETER is the code the active-codes query excludes, so this row never
        // appears in that list even though it is active.
        String mString = "INSERT INTO wx_settings VALUES('" + Config.ICON_PARAMETER + "','Weather Icon','the weather icon','iconid',1,-1);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('TMP','Surface Temperature','The temperature at the surface','K',1,0);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('PTMP','Perceived Temperature','the temperature felt when considering the effect of humidity','K',1,1);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('PRMSL','Mean\u00a0Sea\u00a0Level\u00a0Pressure','pressure\u00a0extrapolated\u00a0to\u00a0sea\u00a0level(most\u00a0commonly\u00a0reported\u00a0forecast\u00a0pressure)','Pa',1,2);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('WNDSPD','Wind Speed','The speed of the wind','M/Sec',1,3);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('WNDDIR','Wind Direction(True)','the direction of the wind in degrees from true north','DegT',1,4);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('TCLC','Total Cloud Cover','percentage\u00a0of\u00a0total\u00a0cloud\u00a0for\u00a0all\u00a0cloud\u00a0types','%',0,5);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('CRAIN','Raining? (Y/N)','Is it raining','Y/N',0,6);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('PRATE','Total Precipitation','the total precipitation over the forecast forecast interval','mm',0,7);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('CICEP','Ice Pellets? (Y/N)','Is it hailing?(Y/N)','Y/N',0,8);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('CFRZR','Freezing Rain? (Y/N)','Is there freezing rain?(Y/N)','Y/N',0,9);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('CSNOW','Snowing? (Y/N)','Is it snowing?(Y/N)]','Y/N',0,10);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('HTSGW','Wave Height','average height of the highest third of waves','M',0,11);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('DIRPW','Wave Direction(True)','direction the wave is coming from measured from true north','DegT',0,12);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('PERPW','Wave Period','the average time between significant wave crests','Sec',0,13);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('VIS','Visibility','largest distance you can see','M',0,14);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('UVI','UV Index ','a measure of the intensity of UV radiation(low:0-2,medium:3-5,high:6-7,very high:8-10,extreme:11+','number',0,15);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('DEWP','Dew Point','temperature at which water condenses given the current humidity','K',0,16);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('4LFTX','Atmospheric Instablity','negative number means higher atmospheric instability','number',0,17);";
        db.execSQL(mString);
        mString = "INSERT INTO wx_settings VALUES('THP','Thunderstorm Probability','an estimate of the thunderstorm probability','%_chance',0,18);";
        db.execSQL(mString);

        this.mCommitTransaction();
    }
}
