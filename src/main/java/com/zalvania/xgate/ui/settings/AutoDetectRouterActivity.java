/*
 * Tries each configured router in order on a background task, opening a TCP connection to its dial
 * address and port. It logs each outcome to a scrolling text view and advances a progress bar.
 * Names of routers that answered are collected and handed back to the calling activity in the
 * "routers" extra. A finished scan returns RESULT_OK, and a cancelled one returns RESULT_CANCELED
 * with whatever names were found so far. When diagnostics are on, the screen stays open after the
 * scan so the log can be read, and Back then returns the result; otherwise it finishes as soon as
 * the scan ends.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public class AutoDetectRouterActivity extends XGateActivity {

	private TextView log_text = null;
	private ProgressBar progressbar = null;
	private ProgressBar autodetectprogress = null;
	private Button autodetect_cancel_button = null;
	/**
	 * Read once in onCreate, and it decides in onPostExecute whether the screen lingers or closes
	 * at once.
	 */
	private boolean showDiagnostics;
	private boolean didCancel = false;
	/**
	 * Written by the background thread for each router tried. The UI thread instead looks routers
	 * up by index into routerToDisplay, so the two threads do not share one field for display.
	 */
	private XGateRouter selectedRouter = null;
	private XGateRouter routerToDisplay = null;
	private ArrayAdapter<String> routeradapter = null;
	private Context mContext;
	private int mCounter = 0;
	/**
	 * Null until doInBackground starts, then filled on the background thread and read on the UI
	 * thread once the task has finished or been cancelled.
	 */
	private ArrayList<String> detectedRouterNames;

	private UserAccount userAccount = null;
	/**
	 * Starts at 0. Only a cancelled scan, also one left with Back before it ends, sets -1.
	 */
	private int mDetectedRouters = 0;
	private AutoDetectRouter detectTask = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_detect_router);
		setTitle("Autodetect Router");

		mContext = this;

		log_text = (TextView)findViewById(R.id.log_text);
		log_text.setMovementMethod(new ScrollingMovementMethod());
		progressbar = (ProgressBar)findViewById(R.id.progressbar);
		progressbar.setVisibility(View.VISIBLE);
		autodetectprogress = (ProgressBar)findViewById(R.id.progress);
		autodetectprogress.setMax(100);

		userAccount = new UserAccount();
		showDiagnostics = userAccount.isShowDiagnosticMessages();

		detectTask = new AutoDetectRouter();
		// The string argument is never read by doInBackground.
		detectTask.execute("");


	}

	/**
	 * Back while the scan runs cancels it as the Cancel button does; after the scan the list may
	 * be empty if nothing answered.
	 */
	@Override
	public void onBackPressed() {
		// The status becomes FINISHED only after onPostExecute or onCancelled has run, so this
		// branch sees the final mDetectedRouters value.
		if (detectTask.getStatus() != AsyncTask.Status.FINISHED) {
			detectTask.cancel(true); // onCancelled finishes once the current probe ends
			return;
		}
		Intent resultIntent = new Intent();
		resultIntent.putStringArrayListExtra("routers", detectedRouterNames);
		if (mDetectedRouters >= 0 ) 
			setResult(Activity.RESULT_OK, resultIntent);
		else setResult(Activity.RESULT_CANCELED, resultIntent);
		finish();
	}


	/**
	 * Progress is reported as pairs {router index, kind}, where kind 0 means a probe is starting,
	 * 1 means reachable, -1 means unreachable, and 2 is the single start-up hint.
	 */
	private class AutoDetectRouter extends AsyncTask<String,Integer,Integer> {

		// This function runs on the UI thread
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("@@@", "<-- AUTO DETTECTING ROUTER -->");
			log_text.append(Util.log("auto detecting routers"));
			autodetect_cancel_button = (Button)findViewById(R.id.connect_cancel_button);
			autodetect_cancel_button.setEnabled(true);
			autodetect_cancel_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AutoDetectRouter.this.cancel(true);
				}
			});
		}

		// This function runs in its own thread
		@Override
		protected Integer doInBackground(String... params) {

			// The index 0 is ignored for kind 2, which only triggers the accessibility hint.
			publishProgress(new Integer[]{0,2});

			detectedRouterNames = new ArrayList<String>();
			
			for (int index = 0 ; index < Config.ROUTERS_IN_ORDER.size() ; index++ ) {
				String ipaddr;
				int port;
				selectedRouter = Config.ROUTERS_IN_ORDER.get(index);
				Config.setCurrentRouter(selectedRouter);
				ipaddr = selectedRouter.getIpdialno();
				port = selectedRouter.getIpdialport();

				publishProgress(new Integer[]{index,0});

				Log.d("@@@", "TRYING ROUTER -->" + selectedRouter.getName());
				if (isReachableByTcp(ipaddr,port,Config.IP_CONNECTION_TIMEOUT)) {
					publishProgress(new Integer[]{index,1});
					Log.d("@@@", "ROUTER "+selectedRouter.getName()+" at ip "+ipaddr+" IS REACHABLE ON PORT "+port);
					detectedRouterNames.add(selectedRouter.getName());
				}
				else { // if failed to reach
					publishProgress(new Integer[]{index,-1});	
					Log.d("@@@", "CANNOT REACH ROUTER "+selectedRouter.getName()+" at ip "+ipaddr+" ON PORT "+port);
				}

				// Cancellation is checked only after the router's result is recorded, so a name
				// found in the same round stays in the list.
				if(isCancelled()) break;

			}

			Log.d("@@@", "<-- POTENTIALLY DETECTED "+detectedRouterNames.size()+" ROUTER(S)");
			// A cancelled task goes to onCancelled rather than onPostExecute and receives this -1,
			// which becomes RESULT_CANCELED. A finished scan returns the count, which may be 0.
			return !isCancelled() ? Integer.valueOf(detectedRouterNames.size()) : Integer.valueOf(-1);
		}

		// This function runs on the UI thread
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			switch (progress[1]) {
			case 1: {
				routerToDisplay = Config.ROUTERS_IN_ORDER.get(progress[0]);
				log_text.append(Util.log("We may have found "+routerToDisplay.getName()));
				break;
			}
			case -1: {
				routerToDisplay = Config.ROUTERS_IN_ORDER.get(progress[0]);
				log_text.append(Util.log("Did not find "+routerToDisplay.getName()));
				break;
			}
			case 0:
				// The percentage reflects the router about to be tried, so index 2 of 5 routers
				// shows 40; the bar reaches 100 only in the diagnostics branch of onPostExecute.
				autodetectprogress.setProgress((int)(progress[0]*100.0/Config.ROUTERS_IN_ORDER.size()));

				break;
			case 2: 
				// The toast appears only when an accessibility service is on, where a single tap
				// may not reach the button.
				AccessibilityManager accessibilityManager = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
				if (accessibilityManager.isEnabled()) {
					Toast.makeText(mContext, "in-Progress. Double tap Cancel button below to stop.", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

		// This function runs on the UI thread
		@Override
		protected void onPostExecute(Integer result) {
			mDetectedRouters = result;

			log_text.append(Util.log("Done with Autodetect Router,  "+mDetectedRouters+" potential routers found"));
			// With diagnostics on, the activity does not finish here and waits for onBackPressed
			// to set the result.
			if(showDiagnostics){
				autodetectprogress.setProgress(100);
				progressbar.setVisibility(View.GONE);
			}
			else{
				Intent resultIntent = new Intent();
				resultIntent.putStringArrayListExtra("routers", detectedRouterNames);
				if (mDetectedRouters >= 0 ) setResult(Activity.RESULT_OK, resultIntent);
				else setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}					
		}
		
		// This function runs on the UI thread
		@Override
		protected void onCancelled(Integer result) {
			
			mDetectedRouters = result == null ? -1 : result; // null: cancelled before it started

			Intent resultIntent = new Intent();
			resultIntent.putStringArrayListExtra("routers", detectedRouterNames);
			if (mDetectedRouters >= 0 ) setResult(Activity.RESULT_OK, resultIntent);
			else setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
			
		}
	} 

	/**
	 * Returns true only when the connect completes within timeout milliseconds; any IOException,
	 * such as a refusal, a timeout or an unknown host, yields false. A null host is replaced by
	 * the fixed fallback host and port.
	 */
	private static boolean isReachableByTcp(String host, int port, int timeout) {
		final String googlehost = "8.8.8.8";
		final int googleport = 53;
		if (host == null) { 
			host = googlehost; 
			port = googleport; 
		}
		Socket socket = null;
		boolean isConnected = false;
		try {
			socket = new Socket();
			SocketAddress socketAddress = new InetSocketAddress(host,port);
			socket.connect(socketAddress, timeout);
			socket.close();
			isConnected = true;
		} catch (IOException e) {
			isConnected = false;
		}
		return isConnected;    
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cxnManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = cxnManager.getActiveNetworkInfo();
		return (networkinfo != null && networkinfo.isConnected()); 
	}

}
