/*
 * Runs a connection attempt for the configured router and reports every outcome to a task that
 * implements NetworkManagerCallbacks. Each public entry point sets the mail or weather flags and
 * calls doConnect. doConnect starts a MonitorThread that watches for cancellation, then either
 * checks plain network reachability or creates a protocol-specific dialer and asks it for status
 * or a logon. The dialer and SocketCommander report back through the synchronized notification
 * methods, and didConnect dispatches on the flags to a mail or weather transfer. The task must be
 * set before any connect call, because delegate is used on every path.
 */
package com.zalvania.xgate.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NetworkManager {

	/**
	 * Selects what doConnect asks of the dialer: STATUS_MODE calls getStatus and CONNECT_MODE
	 * calls logon.
	 */
	private static int STATUS_MODE    = 1;
	private static int CONNECT_MODE   = 2;
	
	/**
	 * Values passed to didGetStatusFromNetwork; setStatus maps the dialer's raw states onto them.
	 */
	public final static int CONNECTED_STATUS    = 1;
	public final static int DISCONNECTED_STATUS = 2;
	
	/**
	 * The same object serves as the cancellation source and, cast, as delegate, so the two always
	 * change together.
	 */
	private AsyncTask                task      = null;
	private NetworkManagerCallbacks  delegate  = null;
	private XGateRouter              router    = null;
	
	/**
	 * Looked up once per instance, so XGateApplication.CONTEXT must already be set when a
	 * NetworkManager is built.
	 */
	private ConnectivityManager      cm        = (ConnectivityManager)XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);

	
	//threads
	private MonitorThread            monitorThread        = null;
	private XwebHeartbeatThread      xwebHeartbeatThread  = null;
	
	/**
	 * Created on the first logon or status request in doConnect and reused by later calls on this
	 * instance.
	 */
	private IpDialBase               dialer               = null;
	private SocketCommander          commander            = null;
	
	//send-receive mail mode
	private boolean sendReceiveMailMode    = false;
	
	//send-receive weather mode
	private boolean sendReceiveWeatherMode = false;
	
	//this is true when in XWeb mode
	private boolean webMode = false;
	
	/**
	 * Leaves task and delegate null, so setTask must be called before any connect or status call.
	 * Modified settings, when present, replace the configured router.
	 */
	public NetworkManager(boolean webMode) {
		this.router = Config.getCurrentRouter();
		this.webMode = webMode;
		if (this.router.getModifiedSettings() != null)
			this.router = this.router.getModifiedSettings();
 		
	}
	
	public NetworkManager() {
		this(false);
	}
	
	/**
	 * The cast throws ClassCastException if the task does not implement NetworkManagerCallbacks.
	 */
	public NetworkManager(AsyncTask task) {
		this.task = task;
		this.delegate = ((NetworkManagerCallbacks)this.task);
		this.router = Config.getCurrentRouter();
		if (this.router.getModifiedSettings() != null)
			this.router = this.router.getModifiedSettings();
		
	}

	public XGateRouter getRouter() {
		return router;
	}
	
	public boolean isWebMode() {
		return this.webMode;
	}

	public boolean isSendReceiveMailMode() {
		return sendReceiveMailMode;
	}

	public boolean isSendReceiveWeatherMode() {
		return sendReceiveWeatherMode;
	}

	public void setWebMode(boolean webMode) {
		this.webMode = webMode;
	}

	public void setTask(AsyncTask task) {
		this.task = task;
		this.delegate = ((NetworkManagerCallbacks)this.task);
	}
	
	
	/**
	 * Clearing both flags makes didConnect take its plain branch and only report the connection.
	 */
	public void checkStatus() {
		this.sendReceiveMailMode = false;
		this.sendReceiveWeatherMode = false;
		doConnect(NetworkManager.STATUS_MODE);
		Log.d("@@@", "DONE checkStatus !!!");
	}
	
	public void connectToNetwork() {
		this.sendReceiveMailMode = false;
		this.sendReceiveWeatherMode = false;
		doConnect(NetworkManager.CONNECT_MODE);
		Log.d("@@@", "DONE connectToNetwork !!!");
	}

	/**
	 * The weather flag is left as it was; didConnect checks mail first, so mail wins when both
	 * flags are set.
	 */
	public void sendReceiveMail() {
		
		this.sendReceiveMailMode = true;
		doConnect(NetworkManager.CONNECT_MODE);
	}
	
	public void sendReceiveWeather() {
		Log.d("@@@", "sendReceiveWeather");
		this.sendReceiveWeatherMode = true;
		doConnect(NetworkManager.CONNECT_MODE);
	}
	
	/**
	 * The heartbeat thread starts after doConnect returns and sends nothing until a commander
	 * exists and reports itself connected.
	 */
	public void startXweb() {
		Log.d("@@@", "START XWEB !!!");
		this.sendReceiveMailMode = true;
		doConnect(NetworkManager.CONNECT_MODE);
		
		xwebHeartbeatThread = new XwebHeartbeatThread();
		xwebHeartbeatThread.start();
		
		Log.d("@@@", "STARTING HEARTBEAT THREAD");
	}
	
	public void endXweb() {
		Log.d("@@@", "END XWEB !!! -->"+this.xwebHeartbeatThread);
		this.sendReceiveMailMode = false;
		// Setting shutdownConnection before doConnect makes the following connect run as a
		// shutdown.
		if (dialer != null)
			dialer.shutdownConnection = true;
		doConnect(NetworkManager.CONNECT_MODE);
	
		if (xwebHeartbeatThread != null) { 
			// The thread sees the flag on its next one-second tick, then sends goodBye if the
			// commander is still connected.
			xwebHeartbeatThread.setShouldStop(true);
			xwebHeartbeatThread=null;
		}
	}

	
	/** 
	 * 
	 * either from a callback
	 * or from the user
	 */
	public void disconnectFromNetwork() {
		Log.d("@@@", "DIALER -->"+dialer);
		if (dialer != null) {
			Log.d("@@@", "DIALER SHOULD DISCONNECT");
			// A non-Maxwell dialer without a socket cannot disconnect directly, so it logs on with
			// shutdownConnection raised and lowers the flag afterwards. Exceptions are only
			// printed; if logon throws, the flag stays true.
			if (!(dialer instanceof IpDialMaxwell) && dialer.socketChannel == null) {
				Log.d("@@@", "DIALER NO SOCKET, so reconnect first");
				try {
					dialer.shutdownConnection = true;
					dialer.logon();
					dialer.shutdownConnection = false;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				};
			}
			else {
				dialer.doDisconnect();
			}
		}
		else {
			// With no dialer (the "network" protocol path), "disconnected" is logged only for
			// router index 0, but the hang-up is always reported.
			if (router.getIndex() == 0)
				delegate.appendLog(Util.log("disconnected"));
			notificationOfHangUp();
		}
	}
	
	private void doHandleSendReceiveMail() {
		// Prints the current call stack to standard error for tracing.
		Thread.dumpStack();
		delegate.appendLog(Util.log("sending/receiving mail"));
		// A new commander replaces any earlier one, so getConnectionStatus, resetServer and the
		// other pass-through methods act on the latest transfer.
		commander = new SocketCommander(this, router, this.webMode);
		commander.doHandleSendReceiveMail();
	}
	
	/**
	 * The result is not used here. In web mode the link stays up and is reported as connected;
	 * otherwise the connection is closed.
	 */
	public void didCompleteSendReceiveMail(boolean result) {
		if (webMode) {
			delegate.didGetStatusFromNetwork(NetworkManager.CONNECTED_STATUS);
			this.monitorThread.interrupt();
		}
		else
			this.disconnectFromNetwork();
	}
	
	private void doHandleSendReceiveWeather() {
		Thread.dumpStack();
		delegate.appendLog(Util.log("starting weather request"));
		commander = new SocketCommander(this, router, this.webMode);
		commander.doHandleSendReceiveWeather();
	}
	
	public SocketCommander.ConnectionStatus getConnectionStatus() {
		// Before the first transfer there is no commander, so noStatus is returned.
		if (commander == null)
			return SocketCommander.ConnectionStatus.noStatus;
		else
			return commander.status;
	}
	
	public void resetServer() {
		if (commander != null)
			commander.resetServer();
	}
	
	public void undoBigMailTransfer() {
		if (commander != null)
			commander.undoBigMailTransfer();
	}
	
	public void resetOutboundQueue() {
		if (commander != null)
			commander.resetOutboundQueue();
	}
	
	public void didCompleteSendReceiveWeather(boolean result) {
		if (webMode) {
			delegate.didGetStatusFromNetwork(NetworkManager.CONNECTED_STATUS);
			this.monitorThread.interrupt();
		}
		else
			this.disconnectFromNetwork();
		
		// The "weather_success" preference records the outcome of the last weather transfer.
		// commit writes synchronously.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
		
		if (result) {
			delegate.appendLog(Util.log("Successful weather download"));
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("weather_success", true);
			editor.commit();
		}
		else {
			delegate.appendLog(Util.log("Failed weather download"));
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("weather_success", false);
			editor.commit();
		}
		
		
		delegate.appendLog(Util.log("Done"));
	}
	
	public void doConnect(int connectMode)
	{
		//start the thread that monitors for immediate cancellation of the current process
		monitorThread = new MonitorThread();
		monitorThread.start();
		
		
		delegate.appendLog(Util.log("connecting to the internet"));
	    delegate.appendLog(Util.log("connection type is: " + router.getName()));
	    delegate.appendLog(Util.log("connection protocol is: " + router.getIpproto()));
	    Log.d("@@@", "CONNECT TO ROUTER -->"+router);
	    
		// With the "network" protocol only the device's own connectivity is checked. For example,
		// checkStatus with an active network reports didConnectToNetwork from networkReachable,
		// and again from didConnect's plain branch.
		if (router.getIpproto().equals("network")) {
			Log.d("@@@", "SERVER -->"+Config.getServerIp());
			if (networkReachable(true))
				didConnect();
			else
				errorConnect();
		} else {
		
			Log.d("@@@", "ZZZ ROUTER -->"+router);
	    // Address of the device to dial. Without it the attempt ends with an error before any
	    // dialer is made.
	    String wifiIP = router.getIpdialno();
			if (wifiIP == null) {
		    delegate.errorConnectToNetwork("nil wifiIP in configuration: " + router.getName());
			} else {
			// Passing false only checks connectivity. The failure is reported afterwards by
			// errorConnect.
			if (networkReachable(false)) {
				Log.d("@@@", "mode -->" + connectMode);
			    delegate.appendLog(Util.log("logging on to the device"));
			    // The dialer is created once and reused; an ipproto other than at, wxa, maxwell or
			    // ccp leaves it null and the calls below throw, which the catch blocks report as a
			    // failed connect.
			    if (dialer == null) {
					if (router.getIpproto().equals("at"))
						dialer = new IpDialHayes(this, router);
					else if (router.getIpproto().equals("wxa"))
						dialer = new IpDialWxa(this, router);
					else if (router.getIpproto().equals("maxwell"))
						dialer = new IpDialMaxwell(this, router);
					else if (router.getIpproto().equals("ccp")) {
						// CCP shares one dialer instance through a singleton accessor instead of
						// constructing a new one.
						dialer = IpDialCCP.getIpDialCCPSingleton(this, router);
					}
				}
			    
			    if (connectMode == NetworkManager.STATUS_MODE) {
				    try {
				    	dialer.getStatus();
				    } catch (Exception e) {
				    	e.printStackTrace();
				    	errorConnect();
				    }
			    } else if (connectMode == NetworkManager.CONNECT_MODE){
			    	try {
				    	dialer.logon();
				    	Log.d("@@@", "DONE dialer.logon !!!");
				    	
				    	// For CCP: disconnect immediately after logon
				    	if (router.getIpproto().equals("ccp")) {
				    		((IpDialCCP) dialer).disconnect();
				    	}
				    	
				    } catch (Exception e) {
				    	e.printStackTrace();
				    	errorConnect();
				    }
			    }
			} else
				errorConnect();
			}
		}
		Log.d("@@@", "DONE doConnect !!!");
	}
	
	private boolean networkReachable(boolean notifyDelegate) {
		boolean connected = false;
		
		// Reachable only when an active network exists and reports itself connected. No active
		// network, as in airplane mode, counts as unreachable.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			if (notifyDelegate)
				delegate.didConnectToNetwork();
			connected = true;
		} else {
			if (notifyDelegate) {
				delegate.errorConnectToNetwork(Util.log("could not connect to network"));
				delegate.setLogin(false);
			}
		}
 		
		return connected;
	}

    /**
     * Dialer and commander threads call these methods; synchronizing on this instance serializes
     * their calls into the delegate.
     */
    public synchronized void setMailProgress(float value) {
   		delegate.setMailProgress(value);
    }
    
    public synchronized void appendLog(String str ) {
    	delegate.appendLog(Util.log(str));
        Log.d("@@@", "COMMANDER CONSOLE -->"+str);
    }
    
    public synchronized void notificationOfHangUp() {
		delegate.didDisconnectFromNetwork();
    }
    
    public synchronized void notificationOfCompletedTransfer() {
		delegate.setLogin(false);
    }
    
    public synchronized void notificationOfLogoff() {
		delegate.setLogin(true);
    }	
    
    public synchronized void setStatus(int connStatus, int deviceStatus) {
		Log.d("@@@", "COMMANDER connectionState="+connStatus+" deviceState="+deviceStatus);

		// Raw state 2 becomes CONNECTED_STATUS and 0 becomes DISCONNECTED_STATUS. Any other value
		// passes through unchanged, so 3 is reported as 3.
		if (connStatus == 2) { //set to connected status
			delegate.didGetStatusFromNetwork(NetworkManager.CONNECTED_STATUS);
		} else if (connStatus == 0) { //set to disconnected status
			delegate.didGetStatusFromNetwork(NetworkManager.DISCONNECTED_STATUS);
		} else {
			delegate.didGetStatusFromNetwork(connStatus);
		}
		
		//this will stop monitoring of cancellation
		monitorThread.interrupt();
    }
    
	public synchronized void errorConnect() {
		Log.d("@@@", "DO errorConnect");
		Thread.dumpStack();
	    	// Reports the failure, marks the user as logged out, and ends cancellation monitoring,
	    	// just as success does in didConnect.
	    	delegate.errorConnectToNetwork(Util.log("could not connect to network"));
	    	delegate.setLogin(false);
	    	
	    	//this will stop monitoring of cancellation
	    	monitorThread.interrupt();
	} 
	
	 public synchronized void didConnect() {
		 	Log.d("@@@", "IN DID CONNECT");
		 
		 	// Mail is checked before weather. In each transfer branch, the finish callback runs
		 	// only after the commander's handler returns.
		 	if (sendReceiveMailMode) {
		 		doHandleSendReceiveMail();
		 		
		 		//this will stop monitoring of cancellation
		 		monitorThread.interrupt();
		 		
		 		delegate.didFinishSendReceiveMail();
		 	}
		 	else if (sendReceiveWeatherMode) {
		 		doHandleSendReceiveWeather();
		 		
		 		//this will stop monitoring of cancellation
		 		monitorThread.interrupt();
		 		
		 		delegate.didFinishSendReceiveWeather();
		 	}
			else {				
				//this will stop monitoring of cancellation
				monitorThread.interrupt();
				
				delegate.didConnectToNetwork();
			}
		}
	 
	 public synchronized boolean isCancelled() {
		 return task.isCancelled();
	 }
	 
	 
	 
    /**
     * This is a thread that monitors that if the current AsyncTask
     * gets cancelled, that will stop all threads asap
     */
	 private class MonitorThread extends Thread {
		 
		 @Override
		 public void run() {
			 try {
				 while (true) {
					 // Polls once a second. An interrupt from a reporting path makes sleep throw
					 // and ends the loop. On cancellation it cancels the dialer and commander,
					 // then exits.
					 Thread.sleep(1000);

					 if (task.isCancelled()) {
						 Log.d("@@@", "TASK CANCELED!!!");
						 if (dialer != null)
							 dialer.cancel();
						 if (commander != null)
							 commander.cancel();
						 break;
					 }
				 }
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 }
	 }
	 
	 /*
	  * Need to support the heartbeat function
	  */
	 private class XwebHeartbeatThread extends Thread {
		 private boolean shouldStop = false;
		 
		 /**
		  * Zero means no heartbeat has been attempted yet, so the first attempt happens on the
		  * first tick.
		  */
		 private long last_heartbeat = 0;
		 
		 public boolean isShouldStop() {
			return shouldStop;
		}

		public void setShouldStop(boolean shouldStop) {
			this.shouldStop = shouldStop;
		}

		@Override
		 public void run() {
			 try {
				 while (true) {
					 Thread.sleep(1000); //at least every second
					 
					if (shouldStop || task.isCancelled())
						break;
					 
					// Example: an attempt at t=0 makes the ticks at 1 through 29 seconds skip, and
					// the next attempt comes at 30 seconds or later. The timestamp is updated even
					// when the commander is not connected, so the next try also waits 30 seconds.
					if (last_heartbeat != 0) { //heartbeat already started
						if (System.currentTimeMillis() - last_heartbeat < 30000) //less than 30 seconds
							continue;
					}
					
					Log.d("@@@", "XwebHeartbeatThread SHOULD DO HEARTBEAT");
					 
					//update the last heartbeat time
					last_heartbeat = System.currentTimeMillis();
					
					//do the heartbeat
					try {
						if (commander != null && commander.isConnected())
							commander.heartbeat();
					} catch (Exception e) {
						e.printStackTrace();
					}
				 }
				 
				Log.d("@@@", "XwebHeartbeatThread FINISHED!!!");
				 
				//shutdown
				try {
					// Reached on shouldStop or cancellation; an interrupt during sleep skips
					// goodBye.
					if (commander != null && commander.isConnected())
						commander.goodBye();
				} catch (Exception e) {
					e.printStackTrace();
				}
					
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 } //end run
		 
	 }

	
}
