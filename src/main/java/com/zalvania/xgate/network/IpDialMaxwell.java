/*
 * Drives a Maxwell-type router over SOAP at the router's IP dial number plus SOAP_URL. logon asks
 * the device to bring the internet connection up, then polls routerStatus until the device leaves
 * the connecting state, and on success hands off to spawnProcess after a one-second pause.
 * getStatus makes a single poll and reports the result, while HangUp asks the device to drop the
 * link and reports connectionState -1. routerStatus and HangUp call each other: a cancel seen
 * while polling triggers HangUp, and the isDisconnecting flag that HangUp sets first keeps later
 * polls from calling HangUp again. Device calls use the device password when one is set and the
 * account password otherwise.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.maxwell.sdk.Configuration;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellException;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_PortType;
import com.zalvania.xgate.util.Config;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Maxwell specific implementation.
 */
public class IpDialMaxwell extends IpDialBase {
    /**
     * Never set to true in this class, which resets it to false on logon and getStatus, so a
     * HangUp here that reaches the device always takes the notificationOfHangUp branch.
     */
    boolean isConnected = false;
    /**
     * Status code passed to commander.setStatus: 2 once connected, 0 when not connected or when
     * connecting failed, and -1 after a hang-up.
     */
    int connectionState;
    public static final String SOAP_URL = "/sdk/sdk.php";

    /**
     * Device states as produced by routerStatus and routerAvailableStatus; unknown is never
     * returned by either.
     */
    private enum MaxwellStatus {unknown, connecting, disconnected, connected}
    
    public IpDialMaxwell(NetworkManager commander, XGateRouter router) {
        super(commander, router);
    }

    @Override
    public void logon() throws IOException, SAXException, ParserConfigurationException {
    	
    	// Prints the current call stack to standard error each time logon runs.
    	Thread.dumpStack();
    	
        // Marks this run as a real connect, neither a status query nor a hang-up, so routerStatus
        // may still hang up on a cancel.
        isConnected = false;
        getConnectionStatus = false;
        isDisconnecting = false;

        try {
            String hostname = router.getIpdialno();

            // set status to connecting
            int response = bringUpDownConnection(true);

            if (showDiagnostics) {
                commander.appendLog(String.format("response code: %d", response));
            }

            MaxwellStatus prevstat = null;
            MaxwellStatus status;
            // Polls with no delay between requests until the state is no longer connecting. A
            // cancel makes routerStatus hang up and return disconnected, which ends the loop, and
            // a failed poll leaves through the catch below.
            do {
                status = routerStatus();
                // display on screen
                if (showDiagnostics || prevstat != status) {
                    commander.appendLog(String.format("status: %s", status));
                    prevstat = status;
                } // if
            } while (status == MaxwellStatus.connecting);

            // display connection status
            if (status == MaxwellStatus.connected) {
                commander.appendLog(String.format("connected to %s", hostname));
                connectionState = 2;
            } else {
                commander.appendLog("Failed to connect to network");
                commander.appendLog("Done");
                connectionState = 0;
            }

        } catch (Exception e) {
            // Any failure during bring-up or polling, including the IOException that routerStatus
            // wraps around errors, reports a connect error and skips the status update below.
            e.printStackTrace();
            commander.errorConnect();
            return;
        }
        
        // Only a connected result hands off to spawnProcess; any other result reports state 0
        // straight to the commander.
        if (connectionState == 2) {
            // Worry: do we need this sleep?
            try {
                Thread.sleep(1000);
                spawnProcess();
        
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // display status anyway
            commander.setStatus(connectionState, deviceState);
        }
        
    }
    
    /**
     * Maps the router's firewall setting to a DNS flag, a firewall flag and a semicolon-separated
     * exception list, then pushes all three in one SOAP call. A cancel skips the device and only
     * reports the hang-up.
     */
    private void setFirewall() throws IOException, MaxwellException {
        if (commander.isCancelled()) {
            Log.d("@@@", "canceling in setFilters");
            commander.notificationOfHangUp();
        } else {

            int firewallSetting = router.getFirewallSetting();
            Log.d("@@@@@@", "firewallSetting=" +  firewallSetting);
            boolean firewallOn = false;
            boolean dnsOn = true;
            String exceptionString = null;
            String defaultexceptions = "all-20-all;all-21-all;all-25-all;all-53-all;all-80-all;all-110-all;all-143-all;all-443-all;all-465-all;all-993-all;all-995-all;all-3000-all;all-7000-all";

            switch (firewallSetting) {
                case FIREWALL_DEFAULT:  // open
                    firewallOn = true;
                    dnsOn = true;
                    exceptionString = defaultexceptions;
                    break;
                case FIREWALL_BLOCKALL:  // lockdown
                    firewallOn = true;
                    dnsOn = false;
                    UserAccount userAccount = new UserAccount();
                    String hostname = Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip();
                    Log.d("@@@@@@", "userAccount=" + userAccount);
                    exceptionString = hostname + "-" + userAccount.getPort() + "-all;all-3119-all;all-3120-all;all-3121-all";
                    Log.d("@@@@@@", "firewallException->" + exceptionString);

                    break;
                case FIREWALL_ALLOWALL:  // off
                    firewallOn = false;
                    dnsOn = true;
                    exceptionString = null;
                    break;
                // Any other value leaves the firewall off, DNS on and no exceptions; the check
                // below then skips the device call only for FIREWALL_NA.
                default:
                    break;
            } // switch

            if (firewallSetting != FIREWALL_NA) {
                String hostname = router.getIpdialno();
                MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient("http://" + hostname + SOAP_URL);
                // The call returns three codes, logged in order as the general setting, firewall
                // and exceptions results; they are only logged, never acted on.
                int[] errors = maxwellSoapClient.setFirewall( router.getUsername(), router.getDevicePassword() == null ? router.getPassword() : router.getDevicePassword(), dnsOn, firewallOn, exceptionString);
                Log.d("@@@@@@", "setting error=" + errors[0]);
                Log.d("@@@@@@", "firewall setting error=" + errors[1]);
                Log.d("@@@@@@", "firewall exceptions error=" + errors[2]);
            } else {
                Log.d("@@@@@@", "skipping firewall");
            }
        }
    }

    protected void spawnProcess() {
        super.spawnProcess();
    }

    public void getStatus() throws IOException, SAXException, ParserConfigurationException {
        Log.d("@@@@@@@@@@@@", "@@@@@@@@@@@ IN getStatus");

        // A status query treats the link as not connected and sets getConnectionStatus so the run
        // counts as a query, not a connect.
        isConnected = false;

        String hostname = router.getIpdialno();
        router.getIpdialport();

        if (showDiagnostics) {
            commander.appendLog(String.format("getting status for Maxwell type device at %s", hostname));
        }

        getConnectionStatus = true;
        isDisconnecting = false;

        try {
            // A single poll; a connecting reply counts as not connected and gives state 0.
            MaxwellStatus status = routerStatus();
            if (status == MaxwellStatus.connected) {
                commander.appendLog(String.format("connected to %s", hostname));
                connectionState = 2;
            } else {
                connectionState = 0;
            }
        } catch (Exception e) {
            // A failed poll reports a connect error and returns before both setStatus and
            // disconnect.
            commander.errorConnect();
            return;
        }
        
        // update status display
        commander.setStatus(connectionState, deviceState);

        // can't close the channel right away or we kill the update status
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    public void HangUp() throws IOException {

        // Set first so that routerStatus, if it is reached during the hang-up, does not call
        // HangUp again on a cancel.
        isDisconnecting = true;

        if (showDiagnostics) {
            commander.appendLog(String.format("hanging up now"));
        }

        try {

            // set status to disconnected
            // stop phone
            int response = bringUpDownConnection(false);

            if (showDiagnostics) {
                commander.appendLog(String.format("response code: %d", response));
            }

        } catch (Exception e) {
            // If the SOAP toggle fails, the commander gets a connect error, and neither the
            // hang-up notice nor the -1 status below is sent.
            e.printStackTrace();
            // the link stays as it was
            commander.errorConnect();
            return;
        }

        Log.d("@@@@", "isConnected -->" + isConnected + "<--");

        if (isConnected) {
            disconnect();
        } else {
            // send cancel message to master thread
            commander.notificationOfHangUp();
        }

        Log.d("@@@", "DONE HANGUP !!!");
        connectionState = -1;  // disconnecting

        // send to network status
        commander.setStatus(connectionState, deviceState);
    }

    /**
     * Wraps HangUp for callers that cannot throw IOException; such an exception is printed and
     * dropped, while SOAP failures have already become errorConnect inside HangUp.
     */
    public void doDisconnect() {
        try {
            Log.d("@@@", "###### DO HANGUP MAXWELL");
            HangUp();
        } catch (IOException e) {
            e.printStackTrace();
        } // try
    } // doDisconnect

    /**
     * Closes the socket channel and the selector when they are present and then nulls both, so a
     * second call does nothing. The call stack is printed first.
     */
    public void disconnect() throws IOException {
    	
    	Thread.dumpStack();
    	
        if (socketChannel != null) {
            socketChannel.close();
        }
        if (selector != null) {
            selector.close();
        }
        socketChannel = null;
        selector = null;
    }

    // checks if router is available on an IP basis, and what its status is
    private MaxwellStatus routerAvailableStatus() throws IOException {

        try {
            String hostname = router.getIpdialno();

            // The endpoint is stored in the shared Configuration before Sdk_PortType is created.
            // Any non-null version string counts as connected, null counts as disconnected, and
            // every exception is rethrown as IOException.
            Configuration.setConfiguration("http://" + hostname + SOAP_URL);
            Log.d("@@@", "SOAP URL-->" + Configuration.getWsUrl());

            Sdk_PortType portType = new Sdk_PortType();
            Log.d("@@@", "BEFORE SOAP");

            // check for SOAP communications
            String response = portType.getVersion();
            Log.d("@@@", "SOAP RESPONSE STATUS-->" + response);

            return response != null ? MaxwellStatus.connected : MaxwellStatus.disconnected;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        } // try
    } // routerAvailableStatus

    private MaxwellStatus routerStatus() throws IOException {

        try {
            MaxwellStatus stat;

            // A cancel during a connect hangs up and reports disconnected, which stops the polling
            // loop in logon. While a hang-up is in progress the device is polled as usual.
            if (commander.isCancelled() && !isDisconnecting) {
                HangUp();
                stat = MaxwellStatus.disconnected;
            } else {

                String hostname = router.getIpdialno();
                MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient("http://" + hostname + SOAP_URL);

                // check for SOAP communications to test device status
                int response = maxwellSoapClient.getStatus(router.getUsername(), router.getDevicePassword() == null ? router.getPassword() : router.getDevicePassword());
                Log.d("@@@", "SOAP RESPONSE STATUS-->" + response);

                // 4 means the data connection is up; 1, 2, 3 and 5 are treated as still connecting
                stat = response == 4 ? MaxwellStatus.connected :
                              response == 1 ? MaxwellStatus.connecting :
                              response == 2 ? MaxwellStatus.connecting :
                              response == 3 ? MaxwellStatus.connecting :
                              response == 5 ? MaxwellStatus.connecting :
                              MaxwellStatus.disconnected;

            }

            return stat;
        } catch (Exception e) {
            // Every failure, including one from HangUp, reaches the caller wrapped in an
            // IOException.
            e.printStackTrace();
            throw new IOException(e);
        } // try

    } // routerStatus

    /**
     * Sends the up or down toggle and returns the device's response code. When bringing the link
     * up with the dial number override on, the phone number is set first; a MaxwellException from
     * that step is printed and the toggle is still sent.
     */
    private int bringUpDownConnection(boolean bringUp) throws Exception {


        String hostname = router.getIpdialno();
        
        // set status to connecting
        MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient("http://" + hostname + SOAP_URL);

        if (bringUp) {
            // check phone override
            // set phone
            boolean override = router.isDialNumberOverride();

            if (override) {
                Log.d("@@@@@@", "SHOULD OVERRIDE PHONE");
                try {
                    maxwellSoapClient.setPhone(router.getUsername(),
                            router.getDevicePassword() == null ? router.getPassword() : router.getDevicePassword(),
                            router.getDialno());
                } catch (MaxwellException e) {
                    e.printStackTrace();
                }  // try
            } // if
        } // if

        return maxwellSoapClient.toggleInternetConnection(router.getUsername(),
                router.getDevicePassword() == null ? router.getPassword() : router.getDevicePassword(), bringUp);
    } // bringUpDownConnection

} // IpDialMaxwell
