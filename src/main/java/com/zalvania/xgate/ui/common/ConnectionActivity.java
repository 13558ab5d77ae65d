/*
 * Runs one connection screen in a mode taken from the MODE intent extra. Control mode checks,
 * connects or disconnects the network link; mail and weather modes send or receive over a link
 * they take as already up; web mode brings the link up and hands off to the external XWeb browser.
 * onResume rebuilds views and listeners, picks or keeps a NetworkManager and, for a router whose
 * ipproto is "maxwell", starts a thread that polls the router status. Each button press runs a
 * ConnectionTask that calls the manager in the background. The manager answers through the task's
 * callbacks, which set the shared state and errorConnect fields that resetButton reads afterwards
 * to redraw the status row.
 */
package com.zalvania.xgate.ui.common;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.NetworkManager;
import com.zalvania.xgate.network.NetworkManagerCallbacks;
import com.zalvania.xgate.network.SocketCommander;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellException;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellStatus;
import com.zalvania.xgate.ui.mail.BigMailOutgoing;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.File;

public class ConnectionActivity extends XGateActivity {

	/**
	 * Sleep between successful status polls; after a MaxwellException the loop retries at once
	 * without sleeping.
	 */
	private static final int STATUS_BAR_REFRESH_RATE = 1500; // every 1.5 seconds
	private static final String TAG  = ConnectionActivity.class.getSimpleName();

	private TextView progress_name;
	private TextView log_text = null;
	/**
	 * Values of the MODE extra; the mode field holds 0 until onCreate reads the extra, which
	 * defaults to CONTROL_MODE.
	 */
	public static final int	 CONTROL_MODE =	 1;
	public static final int	 MAIL_MODE =	 2;
	public static final int	 WEB_MODE =	 3;
	public static final int	 WEATHER_MODE =	 4;
	private int mode = 0;
	/**
	 * Set by errorConnectToNetwork and cleared by the connect, disconnect and status callbacks;
	 * while true, resetButton shows the failure icon instead of the state row.
	 */
	private boolean errorConnect = false;
	/**
	 * Link state as last reported by the manager callbacks; onResume resets it to NONE_STATE, mail
	 * and weather modes set CONNECT_STATE, and doInBackground reads it to choose between check,
	 * connect and disconnect.
	 */
	private static final int	 NONE_STATE =		 0;
	private static final int	 CONNECT_STATE =	 1;
	private static final int	 DISCONNECT_STATE =	 2;
	private int					 state = 			 NONE_STATE;
	/**
	 * True once resetButton has launched XWeb; the next UP redraw clears it instead of launching
	 * again, and while it is set a task shows a blocking dialog and web mode ends XWeb rather than
	 * starting it.
	 */
	private boolean goneToXWeb = false;
	/**
	 * Set by the cancel button and cleared by each status-button or Go to XWeb press; while set,
	 * web mode neither auto-clicks the status button nor launches XWeb.
	 */
	private boolean didCancel = false;
	/**
	 * The latest ConnectionTask; each press replaces it, so cancel, back-press and destroy act
	 * only on the newest one.
	 */
	private ConnectionTask task = null;
	/**
	 * Shared with each task through setTask, which routes the manager's callbacks to that task.
	 */
	private NetworkManager networkManager = null;
	private ProgressBar progressbar = null;
	private Button connect_cancel_button = null;
	private TextView status_button = null;
	private ProgressBar mailprogress = null;
	private RelativeLayout status_container = null;
	private Button send_receive_button = null;
	/**
	 * Configuration orientation measured in onCreate; onConfigurationChanged locks the screen back
	 * to it.
	 */
	private int correctOrientation = 0;
	/**
	 * Written through the task's setLogin callback and reset to true on each resume; resetButton
	 * reads it before launching XWeb.
	 */
	private boolean login = true;
	/**
	 * Shown only from doInBackground while goneToXWeb is set, and dismissed in onPostExecute.
	 */
	protected ProgressDialog progressDialog = null;
	private RelativeLayout mail_container = null;

	/* new maxwell status update */
	private RelativeLayout maxwell_status_container = null;
	private ImageView maxwell_signal_strength;
	private ImageView maxwell_registration_status;
	private TextView maxwell_registration_status_text;
	/**
	 * Keeps the poll loop running; onResume sets it for a maxwell router and onPause clears it.
	 */
	private boolean bGetMaxwellStatus = false;
	private Thread threadStatus = null; // the poll thread of the latest resume
	/**
	 * Written by the poll thread and read by the UI runnables it posts.
	 */
	private MaxwellStatus maxwellStatus;
	/**
	 * UI copies of the last poll result, written only on the UI thread and read by
	 * updateMaxwellStatusBar; wifiStatus starts false, so the registered icon stays off until a
	 * poll reports wifi or a task is active.
	 */
	private int signalStrength=0;
	private String registration="";
	private int internetConnectionStatus=0;
	private String callStatus="idle";
	private String callType="None";
	boolean wifiStatus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// View lookups and listeners wait until onResume; onCreate only sets the layout,
		// orientation and mode.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection);
		// When onConfigurationChanged runs, it replaces this sensor request with a fixed lock.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// Measured right after setContentView; for example a 480x800 display gives
		// ORIENTATION_PORTRAIT.
		correctOrientation = getScreenOrientation();
		Log.d("@@@", "START CONNECTION LOCK ORIENTATION -->" + correctOrientation);
		// onRestoreInstanceState may later overwrite this with the saved mode.
		mode = getIntent().getIntExtra("MODE", CONTROL_MODE);
	}

	/**
	 * Compares the default display's width and height instead of reading the configuration: equal
	 * sides give SQUARE, narrower than tall gives PORTRAIT, anything else LANDSCAPE, so 800x480
	 * returns LANDSCAPE.
	 */
	public int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation=0;
        if(display.getWidth()==display.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(display.getWidth() < display.getHeight()){
            orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
       }
       return orientation;
	}

	/**
	 * Any configuration change re-locks the screen to the orientation seen in onCreate; a SQUARE
	 * value falls to the portrait lock because only LANDSCAPE maps to the landscape one.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// correctOrientation is a Configuration value; the lock takes the ActivityInfo one
		setRequestedOrientation(correctOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.d("@@@", "CHANGED CONFIG, but do nothing -->" + correctOrientation);

	}
	
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Rebuilds every view reference and listener on each resume. The order matters: the maxwell
	 * check needs networkManager to exist, and the mode branch at the end needs the containers
	 * found above.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("@@@", "RESUMING ZZINSTANCE  goneToXWeb-->" + goneToXWeb);
		Log.d("@@@", "RESUME CONNECTION LOCK ORIENTATION -->" + getScreenOrientation());

		progress_name = (TextView) findViewById(R.id.progress_name);

		// Each resume starts from an unknown link state and assumes login succeeded until a task
		// reports otherwise.
		state = NONE_STATE;
		login = true;
		

		/* mail log text view */
		log_text = (TextView)findViewById(R.id.log_text);
		// Lets the log scroll, so onProgressUpdate can bring the newest line into view.
		log_text.setMovementMethod(new ScrollingMovementMethod());

		/* mail progress bar view */
		mailprogress = (ProgressBar)findViewById(R.id.progress);
		// Mail progress arrives as a fraction; onProgressUpdate multiplies it by 100 to fit this
		// maximum, so 0.42 becomes 42.
		mailprogress.setMax(100);//Using a percentage

		/* connection progressbar */
		progressbar = (ProgressBar)findViewById(R.id.progressbar);
		Log.d("@@@" ,"progressbar=" + progressbar);
		// Hidden until doInBackground shows it; handleCompleted hides it again.
		progressbar.setVisibility(View.GONE);

		/* control status button */
		status_button = (TextView)findViewById(R.id.status_button);
		send_receive_button = (Button)findViewById(R.id.send_receive_button);
		

		/* connect/cancel button */
		connect_cancel_button = (Button)findViewById(R.id.connect_cancel_button);
		// Disabled and hidden until a task runs, since cancelling needs a running task.
		connect_cancel_button.setEnabled(false);

		connect_cancel_button.setOnClickListener(new View.OnClickListener() {
			
			// Needs a non-null task, which holds because only a running task shows this button.
			// Cancelling with interrupt leads AsyncTask to call onCancelled and so
			// handleCompleted(true); isActive is cleared here so the maxwell bar stops counting
			// the task at once.
			private void do_disconnect() {
				didCancel = true;
				task.cancel(true);
				task.isActive = false;
			}
			
			@Override
			public void onClick(View v) {
				// Outside mail mode, or in mail mode with no manager, a press cancels at once;
				// during a mail fetch or post a popup offers transfer-specific choices first, and
				// any other connection status cancels at once.
				if (mode != MAIL_MODE) {
					do_disconnect();
				}
				else {
					if (networkManager == null) {
						do_disconnect();
					}
					else {
						PopupMenu popup = new PopupMenu(ConnectionActivity.this, v);
						// The popup depends on direction: receiving uses the receive-cancel menu
						// and posting uses the send-cancel menu.
						if (networkManager.getConnectionStatus() == SocketCommander.ConnectionStatus.fetchingFromServer) {
							popup.getMenuInflater().inflate(R.menu.xfer_recv_cancel_popup, popup.getMenu());
						}
						else if (networkManager.getConnectionStatus() == SocketCommander.ConnectionStatus.postingToServer) {
							popup.getMenuInflater().inflate(R.menu.xfer_send_cancel_popup, popup.getMenu());
						}
						else {
							do_disconnect();
							return;
						}
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// continueNow only closes the menu and leaves the task running;
								// every other item runs its manager action, if it has one, and
								// then cancels.
								switch (item.getItemId()) {
									case R.id.continueNow:
										return true;
									case R.id.undoBigMail:
										networkManager.undoBigMailTransfer();
										break;
									case R.id.resetServer:
										networkManager.resetServer();
										break;
									case R.id.resetOutboundQueue:
										networkManager.resetOutboundQueue();
										break;
								}
								do_disconnect();
								return true;
							}
						});
						popup.show();
					}
				}
			}
		});
		connect_cancel_button.setVisibility(View.GONE);

		status_container = (RelativeLayout)findViewById(R.id.status_container);
		mail_container = (RelativeLayout)findViewById(R.id.mail_container);
		
		RelativeLayout progress_container = (RelativeLayout)findViewById(R.id.progress_container);

		// In web mode the existing manager is kept across resumes; other modes build a new one on
		// every resume unless a task still runs on the old one.
		if (mode == WEB_MODE) {
			if (networkManager == null) {
				networkManager = new NetworkManager(true);
			}
		}
		else if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			networkManager = new NetworkManager(false);
		}

		// maxwell status update
		maxwell_status_container = (RelativeLayout)findViewById(R.id.maxwell_status_container);
		maxwell_status_container.setVisibility(View.GONE);
		maxwell_signal_strength = (ImageView)findViewById(R.id.maxwell_signal_strength);
		maxwell_registration_status = (ImageView)findViewById(R.id.maxwell_registration_status);
		maxwell_registration_status_text = (TextView)findViewById(R.id.maxwell_registration_status_text);
		// Only a router whose ipproto is exactly "maxwell" shows the status row and starts
		// polling.
		if (networkManager.getRouter().getIpproto().equals("maxwell")) {
			maxwell_status_container.setVisibility(View.VISIBLE);

			bGetMaxwellStatus = true;

			final XGateRouter router = networkManager.getRouter();
			final String hostname = router.getIpdialno();
			final MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient("http://" + hostname + "/sdk/sdk.php");

			 // Shows "Querying status" until the first poll answers, because
			 // updateMaxwellStatusBar checks that callStatus before anything else.
			 ConnectionActivity.this.runOnUiThread(new Runnable() {
				 public void run() {
					 callStatus = "querying status";
					 updateMaxwellStatusBar();
				 }
			});

			// get status updates as long as activity is running
			// a thread of an earlier resume still asleep stops when it wakes, as a newer one runs
			threadStatus = new Thread(new Runnable() {
				public void run() {
					// The flag is checked only at the top of each loop, so after onPause a call or
					// sleep already under way still finishes and may post one more update.
					while (bGetMaxwellStatus && threadStatus == Thread.currentThread()) {
						try {
							Log.d(TAG, "------- new status call made -------");
							// Authenticates with the router's device password when one is set,
							// otherwise with its account password.
							maxwellStatus = maxwellSoapClient.getAllStatus(router.getUsername(), router.getDevicePassword() == null ? router.getPassword() : router.getDevicePassword());
							Log.d(TAG, "Registration: " + maxwellStatus.getRegistration());
							Log.d(TAG, "WifiStatus: " + maxwellStatus.isWifiStatus());
							Log.d(TAG, "Signal strength: " + maxwellStatus.getSignalStrength());
							Log.d(TAG, "Call status: " + maxwellStatus.getCallStatus());
							Log.d(TAG, "Call type: " + maxwellStatus.getCallType());
							Log.d(TAG, "Internet connection status: " + maxwellStatus.getInternetConnectionStatus());
							Log.d(TAG, "Active connection task: " + ((task == null) ? false : task.isActive));
							// Copies the result into the UI fields on the UI thread, since
							// updateMaxwellStatusBar touches views.
							ConnectionActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									signalStrength = maxwellStatus.getSignalStrength();
									wifiStatus = maxwellStatus.isWifiStatus();
									callType = maxwellStatus.getCallType();
									callStatus = maxwellStatus.getCallStatus();
									registration = maxwellStatus.getRegistration();
									internetConnectionStatus = maxwellStatus.getInternetConnectionStatus();
									updateMaxwellStatusBar();
								}
							});
							Thread.sleep(STATUS_BAR_REFRESH_RATE);
						} catch (MaxwellException e) {
							// A failed call replaces the status with a fresh object marked wifi
							// off, which keeps the registered icon off unless a task is active.
							maxwellStatus = new MaxwellStatus(); // clear out old status
							maxwellStatus.setWifiStatus(false);
							ConnectionActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									signalStrength = maxwellStatus.getSignalStrength();
									wifiStatus = maxwellStatus.isWifiStatus();
									callType = maxwellStatus.getCallType();
									callStatus = maxwellStatus.getCallStatus();
									registration = maxwellStatus.getRegistration();
									internetConnectionStatus = maxwellStatus.getInternetConnectionStatus();
									updateMaxwellStatusBar();
								}
							});
							Log.e(TAG, "" + e.getMessage());
							e.printStackTrace();
						} catch (InterruptedException e) {
							Log.e(TAG, "" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			});
			threadStatus.start();
		}

		if (mode == MAIL_MODE) { // mail connection mail always already be up and connected
			setTitle("Mail Server Connection");
			status_container.setVisibility(View.GONE);
			mail_container.setVisibility(View.VISIBLE);
			progress_name.setContentDescription("Progress displayed below after Send/Receive Email button pressed");
			// Mail mode takes the link as up, so no status check is needed before send/receive.
			state = CONNECT_STATE;
			send_receive_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any file waiting in the big-mail outgoing folder sends the user to
					// BigMailOutgoing first; onActivityResult starts the send/receive only when
					// that screen returns 1.
					File folder = new File(Config.BIGMAIL_OUT_DIR);
					String[] listOfFiles = folder.list();

					if (listOfFiles.length == 0) {
						// mailMode true makes doInBackground call sendReceiveMail; isActive marks
						// the task for the maxwell registered icon.
						task = new ConnectionTask(true);
						task.execute();
						task.isActive = true;
					}
					else {
						Intent intent = new Intent(ConnectionActivity.this, BigMailOutgoing.class);
						startActivityForResult(intent, 1);  // Where 1 is the request code
					}
				}
			});
		}
		else if (mode == WEATHER_MODE) { // mail connection mail always already be up and connected
			
			setTitle("Weather Server Connection");
			send_receive_button.setText("Fetch Weather");
			progress_name.setContentDescription("Progress displayed below after Fetch Weather button pressed");
			status_container.setVisibility(View.GONE);
			mail_container.setVisibility(View.VISIBLE);
			state = CONNECT_STATE;
			send_receive_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
					
					// A stored weather_success flag means a download has already finished, so the
					// press only logs a hint and starts no task.
					if (sharedPrefs.getBoolean("weather_success", false)) {
						log_text.append(Util.log("Weather already downloaded. Please hit the Back button to view it"));
						log_text.append(Util.log("Done"));
						return;
					} else 
					{	
						// mailMode true together with WEATHER_MODE makes doInBackground call
						// sendReceiveWeather.
						task = new ConnectionTask(true);
						task.execute();
						task.isActive = true;
					}
				}
			});
		}
		else { // connection activity with the mode set to control or web
		
			if (mode == WEB_MODE) {
				status_container.setVisibility(View.GONE);
				setTitle("XWeb Connection");
				progress_name.setContentDescription("Progress displayed below after button pressed");
			}
			else {
				setTitle("Connection");
				status_container.setVisibility(View.VISIBLE);
				progress_name.setContentDescription("Progress displayed below after button pressed");
			}

			mail_container.setVisibility(View.GONE);
			progress_container.setVisibility(View.GONE);
			// With state NONE_STATE this shows the query prompt; in web mode, unless the user
			// cancelled, it also clicks the prompt at once, so a task starts without any input.
			resetButton(true, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 starts the send/receive; any other result, including a plain
		// back-out, just shows a toast.
		Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			task = new ConnectionTask(true);
			task.execute();
		}
		else {
			Toast.makeText(ConnectionActivity.this, "Send/Receive Canceled", Toast.LENGTH_LONG).show();			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only a running task is cancelled; a pending or finished one needs nothing.
		if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
			task.cancel(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("@@@", "PAUSING ZZINSTANCE  goneToXWeb-->" + goneToXWeb);
		// Stops the poll loop; the next onResume sets the flag again and starts a fresh thread.
		bGetMaxwellStatus = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only these flags and the mode; state, task and manager are rebuilt, and onResume
		// resets state to NONE_STATE.
		outState.putBoolean("goneToXWeb", goneToXWeb);
		outState.putBoolean("didCancel", didCancel);
		outState.putInt("mode", mode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		goneToXWeb = savedInstanceState.getBoolean("goneToXWeb");
		didCancel = savedInstanceState.getBoolean("didCancel");
		mode = savedInstanceState.getInt("mode");
		Log.d("@@@", "RESTORE INSTANCE  goneToXWeb-->" + goneToXWeb);
	}

	/**
	 * Rewires the status button and redraws the status row from state and errorConnect; it runs on
	 * resume and after every non-mail task. The text shown tells what the next press will do,
	 * because doInBackground picks check, connect or disconnect from the same state.
	 */
	private void resetButton(boolean initial, boolean didConnect) {
		
		final ImageView status_icon = (ImageView)findViewById(R.id.status_icon);
		
		Log.d("@@@" ,"resetButton -->" + state);
		Log.d("@@@" ,"status_button=" + status_button);
		status_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("@@@" ,"#################### CLICK");
				if (Util.isOnline()) {
					didCancel = false;
			    	// Each press needs a fresh task, since an AsyncTask instance can execute only
			    	// once.
			    	task = new ConnectionTask(false);
			    	task.execute();
				}
				else {
		        	runOnUiThread(new Runnable() {
		        		@Override
		        		public void run() {
							log_text.append(Util.log("Not connected to the network"));
							Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();
		        		}
		        	});
				}	
			}
		});

		if (errorConnect == false) {
			if (state == NONE_STATE) {
				status_button.setText("Press here for connection state");
				status_icon.setImageResource(R.drawable.questionmark);
				if (mode == WEB_MODE) {
					if (didCancel == false) {
						Log.d("@@@" ,"AUTOCLICK BUTTON 1");
						// In web mode an unknown state starts a task at once; doInBackground maps
						// NONE_STATE to startXweb while goneToXWeb is false.
						status_button.performClick();
					}
				}
			}
			else if (state == DISCONNECT_STATE){
				Log.d("@@@" ,"SHOULD SET DISCONNECT");
				status_button.setText("Connection is DOWN. Tap to connect.");
				status_icon.setImageResource(R.drawable.reddot);
				if (mode == WEB_MODE) {
				}
			}
			else if (state == CONNECT_STATE) {
				Log.d("@@@" ,"SHOULD SET CONNECT");
	        	// Posted to the UI thread; when resetButton already runs there, the runnable runs
	        	// immediately.
	        	runOnUiThread(new Runnable() {
	        		@Override
	        		public void run() {
						status_button.setText("Connection is UP. Tap to disconnect.");
						status_icon.setImageResource(R.drawable.greendot);
						if (mode == WEB_MODE) {
							status_container.setVisibility(View.VISIBLE);
							// goneToXWeb works as a one-shot: the first UP redraw after a web task
							// launches XWeb and sets it, and the next UP redraw clears it instead
							// of launching again.
							if (goneToXWeb == false) {
								Log.d("@@@" ,"IS LOGIN -->" + isLogin());
								// A failed login reported through setLogin blocks the launch and
								// only shows a toast.
								if (isLogin() == false) {
									Toast.makeText(ConnectionActivity.this, "Sorry, could not login to the server", Toast.LENGTH_SHORT).show();
									Log.d("@@@" ,"AUTOCLICK BUTTON 2");
								}
								else if (didCancel == false) {
									Log.d("@@@" ,"START XWEB");
									// connection UP, start XWeb
									UserAccount userAccount = new UserAccount();
									Log.d("@@@" ,"XWEB getWebProxyServer -->" + userAccount.getWebProxyServer());
									Log.d("@@@" ,"XWEB getWebProxyPort -->" + userAccount.getWebProxyPort());
									Intent intent = new Intent();
									// Launches the external XWeb browser by explicit component,
									// passing the proxy host and port from UserAccount and a
									// homepage type chosen by app type; the action joins homepage
									// and type with '|'.
									intent.setComponent(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalStartActivity"));
									intent.putExtra("homepage", XGateApplication.XWEB_HOMEPAGE);
									intent.putExtra("hostname", userAccount.getWebProxyServer());
									intent.putExtra("port", userAccount.getWebProxyPort());
									String homepage_type = "";
									if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
										homepage_type = "ap_init";
									}
									else {
										homepage_type = "xg_init";
									}
									intent.putExtra("homepage_type", homepage_type);
									Log.d("@@@" ,"XWEB homepage_type -->" + homepage_type);
									intent.setAction(XGateApplication.XWEB_HOMEPAGE + "|" + homepage_type);
									// Set before startActivity so the resume that follows the
									// browser's return already sees it.
									goneToXWeb = true;
									startActivity(intent); 
								}
							}
							else {
								goneToXWeb = false;
							}
						}
				}
	        	});
			}
		}
		else {
			// A failed connect skips the state row and shows the no-control icon with a log line
			// and a toast; errorConnect stays true until a later callback clears it.
			if (mode == WEB_MODE) {
				status_container.setVisibility(View.VISIBLE);
			}
			log_text.append(Util.log("Sorry, could not connect to network"));
			log_text.append(Util.log("Done"));
			status_icon.setImageResource(R.drawable.nocontrol);
			Toast.makeText(ConnectionActivity.this, "Sorry, could not connect to network", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Maps signal 0 to 5 onto bar images; any value outside that range, such as 7 or -1, shows no
	 * signal.
	 */
	private void updateMaxwellStatusBar() {
		switch (signalStrength) {
			case 0: {
				maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_no_signal);
				break;
			}
			case 1: {
				maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_1_bar);
				break;
			}
			case 2: {
				maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_2_bar);
				break;
			}
			case 3: {
				maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_3_bar);
				break;
			}
			case 4: {
				maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_4_bar);
				break;
			}
			case 5: {
				maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_5_bar);
				break;
			}
			default: {
				maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_no_signal);
				break;
			}
		}

		// The registered icon is lit when wifi is up, registered and idle, or whenever a
		// ConnectionTask is active, so a running task keeps it lit even during a call.
		if ((wifiStatus == true && registration.equals("registered") && callStatus.equals("idle")) || (task != null && task.isActive == true)) {
			maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_registered);
		} else {
			maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_not_registered);
		}

		// Text precedence runs top to bottom: querying, no wifi, call type, an open internet
		// connection also shown as a data call, searching, other registration values, idle. For
		// example wifi up, callType "none", internetConnectionStatus 0, "registered" and
		// callStatus "busy" gives "---".
		if (callStatus.equals("querying status")) {
			maxwell_registration_status_text.setText("Querying status");
		}
		else if (!wifiStatus) {
			maxwell_registration_status_text.setText("No Wifi");
		}
		else if (callType.equals("voice")) {
			maxwell_registration_status_text.setText("Voice call");
		}
		else if (callType.equals("data")) {
			maxwell_registration_status_text.setText("Data call");
		}
		else if (internetConnectionStatus > 0) {
			maxwell_registration_status_text.setText("Data call");
		}
		else if (registration.equals("not-registered-searching")) {
			maxwell_registration_status_text.setText("Registering");
		}
		else if (!registration.equals("registered")) {
			maxwell_registration_status_text.setText("Registration issue");
		}
		else if (callStatus.equals("idle")) {
			maxwell_registration_status_text.setText("Idle");
		}
		else {
			maxwell_registration_status_text.setText("---");
		}
	}

	/**
	 * Runs one manager operation off the UI thread and receives the manager's callbacks. Callbacks
	 * on the background thread set the activity's fields directly and send text to the UI through
	 * publishProgress.
	 */
	class ConnectionTask extends AsyncTask<Void, String, Void> implements NetworkManagerCallbacks {
		
		private boolean didConnect = false;
		private String error = null;
		private boolean mailMode = false;
		/**
		 * Marks the task as in flight for the maxwell bar; handleCompleted and the cancel button
		 * clear it.
		 */
		private boolean isActive = false;
		
		ConnectionTask(boolean mailMode) {
			this.mailMode = mailMode;
		}
	
		protected Void doInBackground(Void... unused) {

			
			// Registers this task for the manager's callbacks before any operation runs, so log
			// and state updates reach this instance.
			networkManager.setTask(this);
			
			Log.d("@@@" ,"#################### MODE=" + mode + " STATE=" + state);
			// UI changes are posted because doInBackground runs off the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressbar.setIndeterminate(true);
					progressbar.setVisibility(View.VISIBLE);
					// While XWeb is out, a non-cancellable indeterminate dialog takes the place of
					// the cancel button, so ending or restarting XWeb cannot be cancelled from
					// here.
					if (goneToXWeb == false) {
						connect_cancel_button.setEnabled(true);
						connect_cancel_button.setVisibility(View.VISIBLE);
					}
					else {
						if (progressDialog == null) {
					        progressDialog = ProgressDialog.show(ConnectionActivity.this, "Checking modem status", "Please Wait...", true, false);
						}
					}
					status_button.setEnabled(false);
					send_receive_button.setEnabled(false);
				}
			});

			// Mail and weather tasks use their own calls; otherwise web mode disconnects when up
			// or ends or starts XWeb, and control mode picks by state, so control mode in
			// DISCONNECT_STATE calls connectToNetwork.
			if (mailMode == true && mode != WEATHER_MODE) {
				networkManager.sendReceiveMail();
	
			}
			else if (mailMode == true && mode == WEATHER_MODE) {
				networkManager.sendReceiveWeather();
	
			}
			else if (mode == WEB_MODE) {
				// In web mode CONNECT_STATE arrives here only from the status button, because the
				// Go to XWeb button resets state to NONE_STATE first.
				if (state == CONNECT_STATE) {
					networkManager.disconnectFromNetwork();
				}
				else if (state == DISCONNECT_STATE || state == NONE_STATE) {

					if (goneToXWeb == true) {
						networkManager.endXweb();
					}
					else {
						networkManager.startXweb();
					}
				}
		
			}
			else {
					if (state == NONE_STATE) {
					networkManager.checkStatus();
				}
					else if (state == DISCONNECT_STATE) {
					networkManager.connectToNetwork();
				}
				else if (state == CONNECT_STATE) {
					networkManager.disconnectFromNetwork();
				}
			}
			
			Log.d("@@@" ,"DONE doInBackground !!!");
			return (null);
		}
	
		/**
		 * Progress strings are either "MAILPROGRESS:<fraction>" from setMailProgress, drawn on the
		 * mail bar, or log text appended to the log; "MAILPROGRESS:0.5" sets the bar to 50.
		 */
		protected void onProgressUpdate(String... item) {
			if (item[0].startsWith("MAILPROGRESS")) {
				String tokens[] = item[0].split(":");
				float progress = Float.parseFloat(tokens[1]);
				Log.d("@@@" ,"PROGRESSBAR -->" + (int)(100*progress));
				mailprogress.setProgress((int)(100*progress));

			}
			else {
				Log.d("@@@" ,"PROGRESS UPDATE--> " + item[0]);
				log_text.append(item[0]);
				
				// keep the newest log line in view
				final Layout layout = log_text.getLayout();
				if(layout != null){
					// Distance from the visible bottom to the last line's bottom; scrolls only
					// when positive, so a line bottom of 900, scrollY 300 and height 500 scrolls
					// by 100.
					int scrollDelta = layout.getLineBottom(log_text.getLineCount() - 1)
					    - log_text.getScrollY() - log_text.getHeight();
					if(scrollDelta > 0)
						log_text.scrollBy(0, scrollDelta);
				}
			}
		}
	
		/**
		 * AsyncTask calls this only for a task that was not cancelled; a cancelled one goes to
		 * onCancelled instead.
		 */
		protected void onPostExecute(Void unused) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			handleCompleted(false);
		}
		
		/**
		 * Shared ending for finish and cancel: hides the progress UI, re-enables both buttons and,
		 * unless in mail mode, redraws the status row.
		 */
		private void handleCompleted(boolean canceled) {
			Log.d("@@@", "DONE ASYNC canceled=" + canceled);
			task.isActive = false;
			progressbar.setVisibility(View.GONE);
			connect_cancel_button.setEnabled(false);
			connect_cancel_button.setVisibility(View.GONE);
			// After a web task, the mail container becomes a Go to XWeb button that runs a fresh
			// NONE_STATE task, which leads to startXweb or endXweb.
			if (mode == WEB_MODE) {
				mail_container.setVisibility(View.VISIBLE);
				send_receive_button.setVisibility(View.VISIBLE);
				send_receive_button.setText("Go to XWeb");
				send_receive_button.setEnabled(true);
				send_receive_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Util.isOnline()) {
							didCancel = false;
							state = NONE_STATE; // a new XWeb session, not the status button's disconnect
					    	task = new ConnectionTask(false);
					    	task.execute();
					    	task.isActive = true;
						}
						else {
				        	runOnUiThread(new Runnable() {
				        		@Override
				        		public void run() {
									log_text.append(Util.log("Not connected to the network"));
									Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();
				        		}
				        	});
						}	
					}
				});
			}
			status_button.setEnabled(true);
			send_receive_button.setEnabled(true);
			if (canceled == true) {
				log_text.append(Util.log("Canceled operation"));
				log_text.append(Util.log("Done"));
				Toast.makeText(ConnectionActivity.this, "Canceled operation", Toast.LENGTH_SHORT).show();
			}
			// Mail mode keeps its own layout; every other mode redraws the status row from the
			// state the callbacks just set.
			if (mode != MAIL_MODE) {
				if (mode == WEB_MODE) { 
					resetButton(false, didConnect);
				}
				else {
					resetButton(false, didConnect);
				}
			}
		}
		
		@Override
		public void setLogin(boolean login) {
			ConnectionActivity.this.setLogin(login);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			handleCompleted(true);
		}
		
		/**
		 * Callable from the background thread; publishProgress delivers the text to
		 * onProgressUpdate on the UI thread.
		 */
		@Override
		public void appendLog(String text) {
			Log.d("@@@", "publishProgress");
			publishProgress(text);
		}
		
		@Override
		public void setMailProgress(float progress) {
			// Encodes the fraction behind the MAILPROGRESS prefix that onProgressUpdate looks for.
			publishProgress("MAILPROGRESS:" + progress);
		}

		@Override
		public void didConnectToNetwork() {
			didConnect = true;
			
			errorConnect = false;
			state = CONNECT_STATE;
		}

		@Override
		public void didFinishSendReceiveMail() {
			Log.d("@@@", "didFinishSendReceiveMail");
		}

		@Override
		public void didFinishSendReceiveWeather() {
			Log.d("@@@", "didFinishSendReceiveWeather");	
		}

		@Override
		public void errorConnectToNetwork(String error) {
			didConnect = false;
			errorConnect = true;
			this.error = error;
			publishProgress(error);
		}

		@Override
		public void didDisconnectFromNetwork() {
			Log.d("@@@" ,"DID DISCONNECT");
			state = DISCONNECT_STATE;
			errorConnect = false;
		}

		@Override
		public void didGetStatusFromNetwork(int status) {
			Log.d("@@@", "DID GET STATUS -->" + status);
			didConnect = true;
			
			errorConnect = false;
			if (status == NetworkManager.CONNECTED_STATUS) {
				state = CONNECT_STATE;
			}
			else if (status == NetworkManager.DISCONNECTED_STATUS) {
				state = DISCONNECT_STATE;
			}
			else {
				state = NONE_STATE;
			}
		}
	}
	
	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	/**
	 * Back is ignored while a task runs and has not been cancelled, so the cancel button must be
	 * used first; with no task, or a cancelled or finished one, back works as usual.
	 */
	@Override
	public void onBackPressed() {
		if (task == null || task.isCancelled() || task.getStatus() != AsyncTask.Status.RUNNING) {
			super.onBackPressed();
		}
	}
}
