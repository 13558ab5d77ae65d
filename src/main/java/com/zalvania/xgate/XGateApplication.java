package com.zalvania.xgate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.File;

import mireka.pop.PopServer;

/**
 * The application object. It holds the app-wide statics, is reachable through CONTEXT from any
 * thread, and loads the routers and remote servers before any screen starts.
 */
public class XGateApplication extends Application {

	public enum XGateAppType { XGATE, IRIDIUM, SATFI, X5GATE }

	/**
	 * Null until onCreate runs. UserAccount reads it in its constructor, so no UserAccount may be
	 * made before the application is created.
	 */
	public static Context CONTEXT;
	public static XGateAppType APP_TYPE = XGateAppType.XGATE;
	public static String VERSION = "1.0";
	public static String APP_DOMAIN = "xgate.example";
	/**
	 * Built once, when the class initializes, from the APP_DOMAIN value at that moment. A later
	 * assignment to APP_DOMAIN does not change it.
	 */
	public static String XWEB_HOMEPAGE = "http://" + APP_DOMAIN + "/";
	public static boolean SHOWED_SPLASH = false;
	public static boolean firewallIsSet = false;
	public static int IridiumWiFiReconnectMode = 0;
	public static boolean IridiumWiFiRequireLogin = false;

	// the companion phone app is launched by this package name
	public static final String PHONE_PACKAGE = "com.zalvania.xgate.phone";
	private static final String PREDICTWIND_PACKAGE = "com.predictwind.offshore";
	private static final String XWEB_PACKAGE = "org.mozilla.fennec_xweb";

	@Override
	public void onCreate() {
		super.onCreate();
		// Config's static initializer reads CONTEXT, so it is set before Config is touched
		CONTEXT = this;
		// Both loads run in Application.onCreate, before any activity of the app is created.
		Config.loadRouters();
		Config.loadRemoteServers();
	}

	public static Context getAppContext() {
		return CONTEXT;
	}

	/**
	 * Starts the local POP3 service over the maildrops that a send/receive fills; a second call
	 * leaves the running service as it is.
	 */
	public void startPopService() {
		UserAccount account = new UserAccount();
		// The login is read from the saved preferences at this moment. Because a second call
		// leaves the running service as it is, a later change to the account does not reach a
		// service that has already started.
		PopServer.startOnce(new File(Config.POP_MAIL_DIR), PopServer.DEFAULT_PORT, account.getUsername(), account.getPassword());
	}

	/**
	 * Flag 0 asks only for the basic package info. NameNotFoundException is the only result taken
	 * to mean the package is absent.
	 */
	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The dialog is already showing when it is returned. A null listener on OK just dismisses it.
	 */
	private static AlertDialog showNotInstalled(Activity activity, String title, String message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	public static boolean checkPhoneInstalled(Context context) {
		return isInstalled(context, PHONE_PACKAGE);
	}

	public static void startPhone(Activity activity) {
		// The intent is null when the package is absent or has no launcher activity. In that case
		// nothing is started and the caller is not told.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(PHONE_PACKAGE);
		if (intent != null) {
			activity.startActivity(intent);
		}
	}

	public boolean checkPredictWindConfig(Activity activity) {
		return isInstalled(activity, PREDICTWIND_PACKAGE);
	}

	public AlertDialog getPredictWindDialog(Activity activity) {
		return showNotInstalled(activity, "PredictWind", "PredictWind Offshore is not installed on this device.");
	}

	public boolean checkXWebConfig(Activity activity) {
		return isInstalled(activity, XWEB_PACKAGE);
	}

	public AlertDialog getXWebDialog(Activity activity) {
		return showNotInstalled(activity, "XWeb", "The XWeb browser is not installed on this device.");
	}

	/**
	 * XWeb gets the proxy host and port as extras each time ConnectionActivity starts it, read
	 * from UserAccount then, so a change takes effect on the next start.
	 */
	public void updateXWebConfig(Activity activity) {
		UserAccount userAccount = new UserAccount();
		// Only logs the values. XWeb reads them itself on its next start from ConnectionActivity.
		Log.d("@@@", "XWEB proxy now " + userAccount.getWebProxyServer() + ":" + userAccount.getWebProxyPort());
	}
}
