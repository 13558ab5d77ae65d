/*
 * Shared base for the IP dialers: the constructor stores the NetworkManager and router and runs
 * init, which copies the router's chat strings, host, port and dial number into fields and turns
 * the seconds timeout into milliseconds. The public operations here do nothing, and isConnected
 * answers false. IpDialHayes overrides them and uses the selector, socketChannel, encoder and
 * state flags declared here. cancel wakes a thread blocked in select so that it can check for
 * cancellation.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Enumeration;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class IpDialBase {

    protected static final int FIREWALL_NA = 0;
    protected static final int FIREWALL_DEFAULT = 1;
    protected static final int FIREWALL_BLOCKALL = 2;
    protected static final int FIREWALL_ALLOWALL = 3;

    protected enum CarrierStatus {
        DIALUP_CARRIER_UP,
        DIALUP_CARRIER_DOWN
    }

    protected NetworkManager commander;

    protected int ipdialport;
    protected int connect_timeout;
    protected int logon_timeout;

    protected boolean getConnectionStatus;
    protected boolean isDisconnecting;
    protected CarrierStatus carrier;
    protected boolean dialNumberOverridden;

    protected boolean showDiagnostics;
    protected boolean shutdownConnection;

    protected Selector selector = null;
    protected SocketChannel socketChannel = null;
    /**
     * Encodes outgoing chat commands as single bytes; a character outside ISO-8859-1 makes encode
     * throw rather than send a substitute.
     */
    protected CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();

    protected String ipdialchat = null;
    protected String ipdischat = null;
    protected String ipdialno = null;
    protected String dialno = null;
    /**
     * Stays 0 until IpDialHayes.logon finishes a connect and sets it to 1; it is sent with
     * connectionState in each status report.
     */
    protected int deviceState = 0;
    protected XGateRouter router = null;

    protected enum DialChatDirection {
        IPDIAL_NONE,
        IPDIAL_DIAL,
        IPDIAL_HANGUP
    }

    public IpDialBase(NetworkManager commander, XGateRouter router) {
        this.commander = commander;
        this.router = router;
        init();
    }

    /**
     * Runs from the constructor, so an override would execute before the subclass's field
     * initializers. logon_timeout is fixed at 5000 ms whatever the router holds, and a new
     * UserAccount is built only to read the diagnostics flag.
     */
    protected void init() {
        ipdialchat = router.getIpdialchat();
        ipdischat = router.getIpdischat();
        ipdialno = router.getIpdialno();
        dialno = router.getDialno();
        dialNumberOverridden = router.isDialNumberOverride();
        ipdialport = router.getIpdialport();
        // With ipconto 20 this gives 20000, the millisecond unit that Selector.select and
        // Socket.connect take.
        connect_timeout = router.getIpconto() * 1000;
        logon_timeout = 1000 * 5;
        Log.d("@@@", String.format("connect_timeout is %d, logon_timeout is %d",
                connect_timeout, logon_timeout));
        UserAccount userAccount = new UserAccount();
        showDiagnostics = userAccount.isShowDiagnosticMessages();
        if (showDiagnostics) {
            commander.appendLog(String.format("ipconto is %d", connect_timeout));
        }
    }

    public void logon() throws IOException, SAXException, ParserConfigurationException {
    }

    public void getStatus() throws IOException, SAXException, ParserConfigurationException {
    }

    public void HangUp() throws IOException {
    }

    public boolean isConnected() {
        return false;
    }

    /**
     * wakeup makes a select in progress, or the next one, return at once; the dialer then checks
     * commander.isCancelled() to decide whether to hang up.
     */
    public void cancel() {
        try {
            if (selector != null) {
                selector.wakeup();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doDisconnect() {
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6, or null when there is none or the listing fails; doChat puts it in place of $localip.
     */
    protected String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("@@@", e.toString());
        }
        return null;
    }

    protected void spawnProcess() {
        commander.didConnect();
    }

}
