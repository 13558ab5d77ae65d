/*
 * Holds process-wide settings as static state. A static initializer builds the app's private
 * storage directories under the package data folder and creates them. It also fills the three web
 * compression ports and loads server settings from a bundled properties asset. loadRouters reads
 * the ini file for the current app type into host, port, web host and router collections, copying
 * the bundled ini from the assets on first run. getCurrentRouter depends on loadRouters having
 * run, because it falls back to the router at NETWORK_CONNECTION_INDEX. Remote servers and the
 * current router are kept in default shared preferences as Gson JSON, and loadRemoteServers must
 * run before saveRemoteServer or deleteRemoteServer, which use REMOTE_SERVERS.
 */
package com.zalvania.xgate.util;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.RemoteServerWrapper;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.WebPort;
import com.zalvania.xgate.data.XGateRouter;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class Config {
	public final static boolean DEBUG_WEATHER = false;

	public static String TOP_MAIL_DIR;
	public static String OUTGOING_MAIL_QUEUE_DIR;
	public static String MAIL_OUTBOUND_BZ2_DIR;
	public static String MAIL_INBOUND_BZ2_DIR;
	public static String INI_FILE_DIR;
	public static String POP_MAIL_DIR;
	public static String BIGMAIL_IN_DIR ;
	public static String BIGMAIL_OUT_DIR;
	public static String TMP_STORAGE_DIR;
	public static String TOP_WEATHER_DIR;
	public static String WEATHER_OUTBOUND_DIR;
	public static String WEATHER_INBOUND_DIR;
	public static String WEATHER_OUTBOUND_BZ2_DIR;
	public static String WEATHER_INBOUND_BZ2_DIR;

	public static String ICON_PARAMETER = "ICON";
	public static String CURRENT_LOCATION_NAME = "My Location";
	public static String JSON_FILE_PARSING_ERROR = "Parsing error";   
	public static String SDCARD_OUTPUT_FILE_DIRECTORY = "/Download/";  // file will be stored in the folder under SDCARD
	public static String[] REMOTE_SERVER_ACCOUNT_TYPES = new String[] {"POP","IMAP","Secure POP","Secure IMAP","AOL","MSN","Hotmail","Yahoo!","AT&T","GMail"};
	public static String[] SIZE_LIMITS = new String[] {"10","25","35","50","75","100","150","200","300","500","1000"};
	public static String[] SMS_PHONE_TYPES = new String[] {"None","Iridium","Globalstar", "Isatphone Pro", "Thuraya", "Pivotel"};
	/**
	 * Both entries also appear in SMS_PHONE_TYPES, so this list and SMS_SATFI_TYPES each hold a
	 * subset of that list.
	 */
	public static String[] SMS_IRIDIUM_PHONE_TYPES = new String[] {"Iridium", "Pivotel"};
	public static String[] SMS_SATFI_TYPES = new String[] {"Globalstar"};
	// twitter section
	private final static String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private final static String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    // twitter credentials for the iridium app
    private final static String TWITTER_KEY_IRIDIUM = "YOUR_IRIDIUM_TWITTER_KEY";
    private final static String TWITTER_SECRET_IRIDIUM = "YOUR_IRIDIUM_TWITTER_SECRET";

	/**
	 * Keyed by the ISP name from the ini's ISPS section; a repeated name replaces the earlier
	 * router here, while ROUTERS_IN_ORDER keeps both.
	 */
	public static HashMap<String, XGateRouter> ROUTERS = new HashMap<String, XGateRouter>();
	/**
	 * Accepted routers in ini order; getCurrentRouter picks from this list by
	 * NETWORK_CONNECTION_INDEX.
	 */
	public static ArrayList<XGateRouter> ROUTERS_IN_ORDER = new ArrayList<XGateRouter>();

	/**
	 * Stays null until loadRemoteServers sets it from REMOTE_SERVER_WRAPPER.
	 */
	public static ArrayList<RemoteServer> REMOTE_SERVERS = null;
	public static RemoteServerWrapper REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();


	public static ArrayList<String> CONFIG_PORTS = new ArrayList<String>();
	public static ArrayList<ConfigServer> CONFIG_HOSTS = new ArrayList<ConfigServer>(); 
	public static ArrayList<ConfigServer> WEB_HOSTS = new ArrayList<ConfigServer>();
	public static ArrayList<WebPort> WEB_PORTS = new ArrayList<WebPort>();

	private static Properties properties = new Properties();
	/**
	 * Set by loadRouters to the index given to the ISP named "Network Connection"; if no such ISP
	 * exists it keeps its previous value, which is 0 at start.
	 */
	public static int NETWORK_CONNECTION_INDEX = 0;

	public static int IP_CONNECTION_TIMEOUT = 1000;

	static {
		// Runs once, on first use of Config, and needs XGateApplication.CONTEXT to be set already.
		// Any exception is only printed, and every directory field assigned after the failing step
		// stays null.
		try {
			// The web ports are filled before any context access, so they exist even if later
			// steps fail; loadRouters uses entry 0 as the default proxy port.
			WebPort wp = new WebPort();
			wp.setPort("3119");
			wp.setDescription("Maximum Compression");
			WEB_PORTS.add(wp);
			wp = new WebPort();
			wp.setPort("3120");
			wp.setDescription("Standard Compression");
			WEB_PORTS.add(wp);
			wp = new WebPort();
			wp.setPort("3121");
			wp.setDescription("Minimal Compression");
			WEB_PORTS.add(wp);
			TOP_MAIL_DIR = "/data/data/"+ XGateApplication.CONTEXT.getPackageName() + "/xmail/";
			INI_FILE_DIR = "/data/data/"+ XGateApplication.CONTEXT.getPackageName() + "/ini/";
			TMP_STORAGE_DIR = "/data/data/"+ XGateApplication.CONTEXT.getPackageName() + "/storage/";

			OUTGOING_MAIL_QUEUE_DIR = TOP_MAIL_DIR + "outqueue/";
			// mkdirs also creates missing parents such as TOP_MAIL_DIR, and it simply returns
			// false when the directory already exists.
			new File(OUTGOING_MAIL_QUEUE_DIR).mkdirs();
			MAIL_OUTBOUND_BZ2_DIR = TOP_MAIL_DIR + "outboundbz2/";
			new File(MAIL_OUTBOUND_BZ2_DIR).mkdirs();
			MAIL_INBOUND_BZ2_DIR = TOP_MAIL_DIR + "inboundbz2/";
			new File(MAIL_INBOUND_BZ2_DIR).mkdirs();
			new File(INI_FILE_DIR).mkdirs();
			new File(TMP_STORAGE_DIR).mkdirs();

			POP_MAIL_DIR = "/data/data/"+ XGateApplication.CONTEXT.getPackageName() + "/popmail/";
			new File(POP_MAIL_DIR).mkdirs();

			BIGMAIL_IN_DIR = "/data/data/"+ XGateApplication.CONTEXT.getPackageName() + "/bigmail/in/";
			new File(BIGMAIL_IN_DIR).mkdirs();
			BIGMAIL_OUT_DIR = "/data/data/"+ XGateApplication.CONTEXT.getPackageName() + "/bigmail/out/";
			new File(BIGMAIL_OUT_DIR).mkdirs();
			// server settings bundled in the assets
			InputStream prefsInput;
			// If this asset is missing, the weather directories below are never set, because the
			// exception jumps straight to the catch.
			prefsInput = XGateApplication.CONTEXT.getAssets().open("prefs.properties");
			properties.load(prefsInput);
			prefsInput.close();

			TOP_WEATHER_DIR = "/data/data/"+ XGateApplication.CONTEXT.getPackageName() + "/xweather/";
			WEATHER_OUTBOUND_DIR = TOP_WEATHER_DIR + "outbound/";
			new File(WEATHER_OUTBOUND_DIR).mkdirs();
			WEATHER_OUTBOUND_BZ2_DIR = TOP_WEATHER_DIR + "outboundbz2/";
			new File(WEATHER_OUTBOUND_BZ2_DIR).mkdirs();
			WEATHER_INBOUND_BZ2_DIR = TOP_WEATHER_DIR + "inboundbz2/";
			new File(WEATHER_INBOUND_BZ2_DIR).mkdirs();
			WEATHER_INBOUND_DIR = TOP_WEATHER_DIR + "inbound/";
			new File(WEATHER_INBOUND_DIR).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getServerIp(){
		// Returns null when the key is absent or the asset failed to load.
		return properties.getProperty("server.ipaddress");
	}

	public static String getServerName(){
		return properties.getProperty("server.name");
	}

	public static int getServerPort(){
		// Throws NumberFormatException when server.port is missing or is not a decimal number.
		return Integer.parseInt(properties.getProperty("server.port"));
	}

	public static String getTwitterKey() {
        // Chooses the credential pair by app type; every type other than IRIDIUM gets the general
        // pair.
        return XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM ? TWITTER_KEY_IRIDIUM : TWITTER_KEY;
	}

	public static String getTwitterSecret() {
        return XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM ? TWITTER_SECRET_IRIDIUM : TWITTER_SECRET;
	}

	public static String getIniFileName() {
		// Default name for any app type not matched below.
		String iniFileName = "xgate.ini";
        if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
	        iniFileName = "iridium.ini";
		} else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {
			iniFileName = "globalstar.ini";
		} else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.X5GATE) {
			iniFileName = "x5gate.ini";
		}
		return iniFileName;
	}

	public static String getIniFilePath() {
		// For example, a SATFI app gets INI_FILE_DIR followed by "/globalstar.ini".
		return INI_FILE_DIR + "/" + getIniFileName();
	}

	public static String getIniCompressedFilePath() {
		// Same path as getIniFilePath with ".bzip2" appended, for example ending in
		// "x5gate.ini.bzip2" for X5GATE.
		return INI_FILE_DIR + "/" + getIniFileName() + ".bzip2";
	}


	/**
	 * Loads the hosts, ports, web hosts and routers from the ini file,
	 * copying the bundled ini from the assets first if it is missing.
	 */
	public static void loadRouters() {

		try {
			final IniProperties prop;
			InputStream inputstream = null;
			// Cleared first so that repeated calls replace the collections rather than append to
			// them; WEB_PORTS is not cleared, because its entries come from the static
			// initializer.
			ROUTERS.clear();
			CONFIG_HOSTS.clear();
			CONFIG_PORTS.clear();
			WEB_HOSTS.clear();
			ROUTERS_IN_ORDER.clear();

			String iniFilePath = getIniFilePath();

			File myIniFile = new File(iniFilePath);

			// The copy happens only when no ini exists, so an ini already on disk is never
			// overwritten by the bundled one.
			if(!myIniFile.exists()) {
				// copy the bundled ini into the app's ini dir
				InputStream mInput = XGateApplication.CONTEXT.getAssets().open(getIniFileName());

				Log.d("DB", "@@@ INI FILE NOT EXISTS-->"+iniFilePath);
				OutputStream mOutput = new FileOutputStream(iniFilePath);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at end of stream, which ends the loop, and each pass writes only
				// the bytes actually read.
				while ((length = mInput.read(buffer))>0){
					mOutput.write(buffer, 0, length);
				}
				//Close the streams
				mOutput.flush();
				mOutput.close();
				mInput.close();

			} else {
				Log.d("DB", "@@@ INI FILE EXISTS-->"+iniFilePath);
			}

			inputstream = new FileInputStream(iniFilePath);

			prop = new IniProperties();
			prop.load(inputstream);
			inputstream.close();


			// Read in all the hosts, ports, routers from the ini file.
			ArrayList <String>items = null; 

			/**************************
			 * 
			 * Hosts
			 ***************************/

			items = prop.getOrderedListForSection("HOSTS");

			// The ordered list keeps the file's order, so CONFIG_HOSTS indexes follow the ini;
			// each key is the host name and its value is the address.
			for (String host : items) {
				String item =  prop.getProperty("HOSTS", host);
				ConfigServer cs = new ConfigServer();
				Log.d("@@", "HOSTS HOST -->" + host);
				Log.d("@@", "HOSTS ITEM -->" + item);
				cs.setServer_ip(item);
				cs.setServer_name(host);
				CONFIG_HOSTS.add(cs);
			}

			/*****************************
			 * 
			 * Ports
			 ****************************/

			Iterator<String> keys = prop.properties("PORTS");
			// Only the values are kept, in whatever order the iterator from properties yields
			// them.
			while(keys.hasNext()){
				String key = keys.next();
				String item =  prop.getProperty("PORTS", key);
				Log.d("@@", "PORTS ITEM -->" + item);
				CONFIG_PORTS.add(item);
			}
			/******************
			 * XWEB Hosts
			 * 
			 *****************/
			// These are for xweb
			items = prop.getOrderedListForSection("XWEB");

			for (String host : items) {
				String item =  prop.getProperty("XWEB", host);
				ConfigServer cs = new ConfigServer();
				Log.d("@@", "XWEB HOST -->" + host);
				Log.d("@@", "XWEB ITEM -->" + item);
				cs.setServer_ip(item);
				cs.setServer_name(host);
				WEB_HOSTS.add(cs);
			}

			// When no web proxy is stored yet, the first XWEB host and the first web port become
			// the defaults, both with index 0. An empty XWEB section makes get(0) throw, and the
			// outer catch then ends loading before any ISPS router is read.
			UserAccount ua = new UserAccount();
			if (ua.getWebProxyServer() == null) {
				ua.setWebProxyServer( WEB_HOSTS.get(0).getServer_ip());
				ua.setWebProxyIndex(0);
				ua.setWebProxyPort(WEB_PORTS.get(0).getPort());
				ua.setWebPortIndex(0);				
				ua.save();
			}



			/*******************************
			 * 
			 * ISP's
			 ***********************************/

			int i = 0;
			keys = prop.properties("ISPS");
			// i advances only for entries that are not skipped, so a router's index equals its
			// position in ROUTERS_IN_ORDER. For example, entries A (wxa), B (unsupported) and
			// "Network Connection" (network) give A index 0, skip B, and give Network Connection
			// index 1, which also becomes NETWORK_CONNECTION_INDEX.
			while(keys.hasNext()){
				String key = keys.next();
				String ispName =  prop.getProperty("ISPS", key);
				if (ispName.equals("Network Connection")){
					NETWORK_CONNECTION_INDEX = i;
				}
				Log.d("@@", "ISP -->" + key);
				Log.d("@@", "ISP ITEM -->" + ispName);
				if( ispName != null){
					XGateRouter aRouter = new XGateRouter();
					aRouter.setIndex(i);
					aRouter.setName(ispName);
					// The ISPS key must be an integer; a non-numeric key throws, and the catch
					// stops loading the remaining routers.
					aRouter.setRouterType(Integer.parseInt(key));
					String value = null;

					// The protocol is read from a section named after the ISP; only wxa, ccp, at,
					// network and maxwell are accepted.
					value = prop.getProperty(ispName, "ipproto");
					// unsupported protocols are skipped without advancing the index
					if (value == null || !(value.equals("wxa") || value.equals("ccp") || value.equals("at")|| value.equals("network")|| value.equals("maxwell"))){
						continue;
					}
					if (value != null) {
						aRouter.setIpproto(value);
					}

					value = prop.getProperty(ispName, "dialno");
					if (value != null) {
						aRouter.setDialno(value);
					}
					value = prop.getProperty(ispName, "ipdialchat");
					if (value != null) {
						aRouter.setIpdialchat(value);
					}
					value = prop.getProperty(ispName, "ipdischat");
					if (value != null) {
						aRouter.setIpdischat(value);
					}
					value = prop.getProperty(ispName, "ipdialno");
					if (value != null) {
						aRouter.setIpdialno(value);
					}
					value = prop.getProperty(ispName, "ipdialport");
					if (value != null) {
						// Numeric settings use parseInt, so a malformed value aborts the rest of
						// loadRouters through the outer catch.
						aRouter.setIpdialport(Integer.parseInt(value));
					}
					value = prop.getProperty(ispName, "ipconto");
					if (value != null) {
						aRouter.setIpconto(Integer.parseInt(value));
					}
					value = prop.getProperty(ispName, "ipxferto");
					if (value != null) {
						aRouter.setIpxferto(Integer.parseInt(value));
					}
					value = prop.getProperty(ispName, "ipbufsz");
					if (value != null) {
						aRouter.setIpbufsz(Integer.parseInt(value));
					}
					value = prop.getProperty(ispName, "override");
					if (value != null) {

						aRouter.setOverride(Boolean.parseBoolean(value));
					}        

					value = prop.getProperty(ispName, "network");
					if (value != null) {

						aRouter.setOverride(Boolean.parseBoolean(value));
					}        
					value = prop.getProperty(ispName, "username");
					if (value != null) {
						aRouter.setUsername(value);
					}        

					value = prop.getProperty(ispName, "password");
					if (value != null) {
						aRouter.setPassword(value);
					}   
					// Routers are recorded only after all optional settings are applied; keys that
					// are absent leave the XGateRouter defaults in place.
					ROUTERS.put(ispName, aRouter);
					ROUTERS_IN_ORDER.add(aRouter);
					Log.d("@@", "ROUTER -->" + aRouter);
				}
				i++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the list of remote servers from the shared preferences as a json file and converts it to object.
	 */
	public static void loadRemoteServers() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		// This key is shared with saveRemoteServers.
		String serversStr = preferences.getString("remote_server_wrapper", null);
		Gson gson = new Gson();
		if (serversStr == null){
			// With nothing stored yet, the current wrapper is written out so that the next load
			// finds it.
			saveRemoteServers();
		}else {
			REMOTE_SERVER_WRAPPER = gson.fromJson(serversStr, RemoteServerWrapper.class);
		}

		// saveRemoteServer and deleteRemoteServer edit this list, while saveRemoteServers
		// serializes REMOTE_SERVER_WRAPPER.
		REMOTE_SERVERS = REMOTE_SERVER_WRAPPER.getRemoteServers();
		Log.d("@@@","GOT REMOTE SERVERS -->" + REMOTE_SERVERS.getClass().getName());
	}

	/**
	 * Saves the passed in remote server as a json in the shared preferences.
	 */
	public static void saveRemoteServer(RemoteServer aRemoteServer) {

		// update local store
		if (REMOTE_SERVERS.contains(aRemoteServer)) {
			// contains and remove use RemoteServer.equals, and remove drops only the first match,
			// so re-adding moves an updated server to the end of the list.
			REMOTE_SERVERS.remove(aRemoteServer);
		}
		REMOTE_SERVERS.add(aRemoteServer);

		saveRemoteServers();

	}

	public static long roundUp(long num, long divisor) {
		// Ceiling division for positive values: num 10 with divisor 3 gives (10+2)/3 = 4, while
		// num 9 gives 11/3 = 3. A zero divisor throws ArithmeticException.
		return (num + divisor - 1) / divisor; // rounds up
	}

	/**
	 * Deletes the passed in remote server as a json in the shared preferences.
	 */
	public static void deleteRemoteServer(RemoteServer aRemoteServer) {
		// update local store
		if (REMOTE_SERVERS.contains(aRemoteServer)) {
			REMOTE_SERVERS.remove(aRemoteServer);
		}

		// Persists the data even when the server was not in the list.
		saveRemoteServers();
	}


	/**
	 * Saves the list of remote servers to shared preferences.
	 */
	private static void saveRemoteServers() {
		// save to persistent storage
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		Gson gson = new Gson();
		String serversStr = gson.toJson(REMOTE_SERVER_WRAPPER);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("remote_server_wrapper", serversStr);
		// commit writes synchronously before returning, so a load that follows sees the new JSON.
		editor.commit();
	}

	/**
	 * Stores the current router in the shared preferences.
	 */
	public static void setCurrentRouter(XGateRouter aRouter){

		// save to persistent storage
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		Gson gson = new Gson();
		// Stored as a standalone JSON copy, so later changes to the router object are not saved
		// unless this is called again.
		String routerStr = gson.toJson(aRouter);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("router", routerStr);
		editor.commit();
	}

	/**
	 * Gets the current router from shared preferences.
	 * @return the current router
	 */
	public static XGateRouter getCurrentRouter(){

		XGateRouter router; 
		// get from persistent storage
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		String routerStr = preferences.getString("router", null);
		Gson gson = new Gson();
		if (routerStr == null){

			// Requires loadRouters to have filled ROUTERS_IN_ORDER, otherwise get throws; the
			// chosen default is persisted, so later calls return it.
			router =  Config.ROUTERS_IN_ORDER.get(NETWORK_CONNECTION_INDEX);
			routerStr = gson.toJson(router);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("router", routerStr);
			editor.commit();
		}else {

			// Gson builds a new object, so the result is not the same instance that is held in
			// ROUTERS.
			router = gson.fromJson(routerStr, XGateRouter.class);
		}
		return router;

	}

	/**
	 * Check the network connection to Google.
	 * @return True if we have an internet connection, false otherwise.
	 */
	public static boolean isReachable() {

	    // Add a check to ensure that there is some sort of network connection.
	    ConnectivityManager connMgr = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, which gives false without
	    // any HTTP attempt.
	    if ((netInfo != null) && netInfo.isConnected()) {

			// Attempt to connect to Google.
			try {
				URL url = new URL("http://www.google.com");
				HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
				urlc.setRequestProperty("User-Agent", "Android Application");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1000 * 10);
				urlc.connect();
				// Only HTTP 200 counts as reachable; any other response code falls through to
				// false.
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return true;
				}
			} catch (IOException e) {
				// Failures are logged and reported as false; the connect timeout is ten seconds.
				Log.e("Reachability", e.getMessage());
			}
		}

		return false;
	}

}
