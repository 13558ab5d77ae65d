/*
 * Drives an AT-command modem reached over TCP. logon opens a non-blocking SocketChannel to the
 * router's host and port and waits up to connect_timeout for the connect; doAfterLogon then runs
 * doChat, which sends the dial or hang-up chat token by token and moves on each time the device
 * replies OK. getStatus makes the same connect but only reports connectionState and deviceState
 * through sendStatusToCommander, which also closes the channel and selector. With the status flag
 * set, a finished connect or dial chat starts HeartbeatThread, which probes the mail server with a
 * plain socket and reports again. HangUp chooses between the hang-up chat, a bare close and a
 * direct notice, depending on whether the socket and the modem link are up.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class IpDialHayes extends IpDialBase {
    /**
     * Status code passed to commander.setStatus: 1 before the mail-server probe, 2 when connected
     * or when a session is already active, 0 when the mail server is unreachable, and 6 when the
     * device answers ERROR before any connection.
     */
    int connectionState;
    /**
     * Index of the chat token waiting for its OK; state_count is the number of tokens.
     */
    int state_index;
    int state_count;
    /**
     * Set when the dial chat completes, when the device reports a session in progress, or when the
     * mail server is reached; cleared once the hang-up chat completes. HangUp sends the hang-up
     * chat only while this is true.
     */
    boolean isConnected;

    String connectionName = null;
    ArrayList<String> currentChatSequence = new ArrayList<String>();
    Socket heartbeatSocket = null;
    /**
     * Set on the first sendHeartbeat and never cleared here, so each instance starts at most one
     * HeartbeatThread.
     */
    HeartbeatThread heartbeatThread = null;

    public IpDialHayes(NetworkManager commander, XGateRouter router) {
        super(commander, router);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Any IOException from HangUp is printed and dropped, so callers get no failure signal.
     */
    @Override
    public void doDisconnect() {
        try {
            HangUp();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logon() throws IOException {
        String hostname = router.getIpdialno();
        int port = router.getIpdialport(); // dialport is actually socketport
        if (showDiagnostics) {
            commander.appendLog(String.format("logging into %s, port %d", hostname,
                    port));
        }
        getConnectionStatus = false;
        isDisconnecting = false;
        selector = Selector.open();
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        // Registering for every valid operation includes OP_CONNECT, which is what the select
        // below waits on; doChat later narrows the interest set to OP_READ.
        socketChannel.register(selector, socketChannel.validOps());
        socketChannel.connect(new InetSocketAddress(hostname, port));

        long startTime = (new Date()).getTime();
        try {
            // A select error is only printed. With no selected keys, the loop below leaves
            // didConnect false and errorConnect is reported; a timeout ends the same way.
            selector.select(connect_timeout);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("@@@", "TIME TO CONNECT -->" + (new Date().getTime() - startTime));
        boolean didConnect = false;
        for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext(); ) {
            SelectionKey selKey = i.next();
            // Selected keys stay in the set until removed, so each one is taken out to keep it
            // from showing up again in the next select in doChat.
            i.remove();
            try {
                if (selKey.isValid() && selKey.isConnectable()) {
                    SocketChannel sChannel = (SocketChannel) selKey.channel();
                    // On a non-blocking channel this returns false while the connect is still
                    // pending and throws if the connect was refused.
                    boolean success = sChannel.finishConnect();
                    if (!success) {
                        commander.appendLog("can't connect to host " + hostname);
                        selKey.cancel();
                    } else {
                        // success
                        didConnect = true;
                        deviceState = 1;
                        commander.appendLog(String.format("connected to %s", hostname));
                        // Runs the whole chat inside this key loop, before logon returns.
                        doAfterLogon();
                    }
                }
            } catch (IOException e) {
                // the chat failed after the connect: reported below
                didConnect = false;
                selKey.cancel();
            }
        }
        if (!didConnect) {
            commander.errorConnect();
        }
    }

    /**
     * With getConnectionStatus set, control goes straight to the heartbeat; otherwise
     * shutdownConnection picks the hang-up chat over the dial chat.
     */
    protected void doAfterLogon() throws IOException {
        if (getConnectionStatus) {
            sendHeartbeat();
        } else {
            if (shutdownConnection) {
                doChat(DialChatDirection.IPDIAL_HANGUP);
            } else {
                doChat(DialChatDirection.IPDIAL_DIAL);
            }
        }
    }

    /**
     * Makes the same connect as logon, but with getConnectionStatus set and no chat. The status is
     * reported whether or not the connect succeeded, so deviceState holds whatever an earlier
     * logon left, or 0 if there was none.
     */
    @Override
    public void getStatus() throws IOException {
        String hostname = router.getIpdialno();
        int port = router.getIpdialport();
        Log.d("@@@", "getting status for AT device");
        if (showDiagnostics) {
            commander.appendLog(String.format("getting status for AT type device at %s", hostname));
        }
        getConnectionStatus = true;
        isDisconnecting = false;
        selector = Selector.open();
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        socketChannel.register(selector, socketChannel.validOps());
        socketChannel.connect(new InetSocketAddress(hostname, port));

        try {
            Log.d("@@@", "BEFORE SELECT");
            long startTime = (new Date()).getTime();
            selector.select(connect_timeout);
            Log.d("@@@", "TIME TO CONNECT -->" + (new Date().getTime() - startTime));
            Log.d("@@@", "2 AFTER SELECT cancelled -->" + commander.isCancelled());
        } catch (IOException e) {
            Log.d("@@@", "ERROR SELECT");
            e.printStackTrace();
        }

        // A select woken by cancel() lands here. isDisconnecting was cleared just above, so any
        // cancellation hangs up instead of reporting.
        if (commander.isCancelled() && !isDisconnecting) {
            HangUp();
            return;
        }

        for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext(); ) {
            SelectionKey selKey = i.next();
            Log.d("@@@", "GOT SELECT KEY -->" + selKey);
            i.remove();
            try {
                if (selKey.isValid() && selKey.isConnectable()) {
                    SocketChannel sChannel = (SocketChannel) selKey.channel();
                    boolean success = sChannel.finishConnect();
                    if (!success) {
                        Log.d("@@@", "NO CONNECT");
                        if (showDiagnostics) {
                            commander.appendLog(String.format("can't connect to device at %s", hostname));
                        }
                        selKey.cancel();
                    } else {
                        commander.appendLog(String.format("connected to %s", hostname));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                selKey.cancel();
            }
        }

        // Errors from the report are printed and logged, not thrown to the caller.
        try {
            doPostConnectGetStatus();
        } catch (Exception e) {
            e.printStackTrace();
            if (showDiagnostics) {
                commander.appendLog(String.format(
                        "can't connect to device at %s", hostname));
            }
        }
    }

    protected void doPostConnectGetStatus() throws IOException {
        sendStatusToCommander();
    }

    /**
     * Returns at once; the probe and the reports run on the thread.
     */
    protected void sendHeartbeat() throws IOException {
        if (heartbeatThread == null) {
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.start();
        }
    }

    @Override
    public void HangUp() throws IOException {
        // Set before the chat so that the cancel checks in doChat, which require isDisconnecting
        // to be false, do not re-enter HangUp during the hang-up chat.
        isDisconnecting = true;
        if (showDiagnostics) {
            commander.appendLog(String.format("hanging up now"));
        }
        final String debugTag = "@@@@";
        // null after a status report or a completed hang-up chat
        boolean socketOpen = socketChannel != null && socketChannel.isConnected();
        Log.d(debugTag, "socketChannel.isConnected -->" + socketOpen + "<--");
        // Sends the hang-up chat only when the modem link is up. With only the socket open it just
        // closes it, and with no socket it reports the hang-up at once.
        if (socketOpen && isConnected) {
            doChat(DialChatDirection.IPDIAL_HANGUP);
        } else if (socketOpen) {
            disconnect();
        } else {
            commander.notificationOfHangUp();
        }
        Log.d("@@@", "DONE HANGUP !!!");
    }

    /**
     * Example: the chat "ATZ ATDT$dialno" with dialno 123 becomes the tokens ATZ and ATDT123. ATZ
     * goes out with CR LF, and replies are read and joined until they contain OK. ATDT123 is then
     * sent with a waiting notice, and its OK ends the chat. Each wait lasts up to connect_timeout,
     * and ERROR, end of stream, a timeout or a cancellation end the chat early.
     */
    public void doChat(DialChatDirection direction) throws IOException {
        Charset charset = Charset.forName("ISO-8859-1");
        CharsetDecoder decoder = charset.newDecoder();

        if (showDiagnostics) {
            commander.appendLog("starting chat (this may take a while)");
        }

        String chat;
        // Any direction other than IPDIAL_DIAL, IPDIAL_NONE included, takes the hang-up chat and
        // marks the object as disconnecting.
        if (direction == DialChatDirection.IPDIAL_DIAL) {
            chat = router.getIpdialchat();
        } else {
            chat = router.getIpdischat();
            isDisconnecting = true;
        }

        if (chat.contains("$dialno")) {
            // replace dialno with real dialnumber
            if (showDiagnostics) {
                commander.appendLog(String.format("replaced $dialno with %s", dialno));
            }
            // String.replace swaps every occurrence; with dialno null the token stays in the chat
            // and is sent as written.
            if (dialno != null) {
                chat = chat.replace("$dialno", dialno);
            }
        }

        if (chat.contains("$localip")) {
            String localIp = getIPAddress();
            if (showDiagnostics) {
                commander.appendLog(String.format("replaced $localip with %s", localIp));
            }
            if (localIp != null) {
                chat = chat.replace("$localip", localIp);
            }
        }

        Log.d("@@@@", "CHAR STR -->" + chat + "<--");

        // Splitting on single spaces turns a double space into an empty token, which is sent as a
        // bare CR LF; an empty chat yields one empty token.
        String components[] = chat.split(" ");
        currentChatSequence = new ArrayList<String>();
        for (String component : components) {
            currentChatSequence.add(component);
        }

        state_count = currentChatSequence.size();
        state_index = 0;
        String cmd = currentChatSequence.get(state_index) + "\r\n";
        if (showDiagnostics) {
            commander.appendLog(String.format("sent %s", currentChatSequence.get(state_index)));
        }
        // Narrows the interest set from logon's validOps to reads, so select wakes for device
        // replies rather than at once for writability.
        socketChannel.register(selector, SelectionKey.OP_READ);
        socketChannel.write(enc.encode(CharBuffer.wrap((cmd))));

        // needMore records that the previous reply lacked OK, so the next read is appended to
        // response instead of replacing it.
        boolean needMore = false;
        String response = null;

        while (true) {
            if (commander.isCancelled() && !isDisconnecting) {
                // cancelled
                HangUp();
                return;
            }
            Log.d("@@@", "BEFORE SELECT");
            // The timeout applies to each wait, not to the whole chat.
            selector.select(connect_timeout);
            Log.d("@@@", "3 AFTER SELECT cancelled -->" + commander.isCancelled());

            if (commander.isCancelled() && !isDisconnecting) {
                // cancelled
                HangUp();
                return;
            }

            Iterator<SelectionKey> i = selector.selectedKeys().iterator();
            // No key means the timeout ran out or a wakeup came without cancellation; both cases
            // take the timeout branch.
            if (i.hasNext()) {
                SelectionKey selKey = i.next();
                i.remove();

                String line = null;
                try {
                    if (selKey.isValid() && selKey.isReadable()) {
                        // read
                        ByteBuffer tmpbuf = ByteBuffer.allocateDirect(2048);
                        int numBytesRead = socketChannel.read(tmpbuf);
                        if (numBytesRead == -1) {
                            // the device closed the connection
                            socketChannel.close();
                            commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", state_index));
                            Log.d("@@@", "at read timeout!");
                            if (!isDisconnecting) {
                                HangUp();
                            }
                            return;
                        }
                        tmpbuf.flip();
                        line = decoder.decode(tmpbuf).toString();
                    }
                } catch (Exception e) {
                    // On a read error the key is cancelled and line stays null, so the loop
                    // returns to select.
                    selKey.cancel();
                }
                if (line == null) {
                    continue;
                }

                line = line.replace("\\s+$", "");
                line = Util.removeFormattingCharacters(line);

                if (needMore) {
                    response = response + line;
                } else {
                    response = line;
                }

                needMore = false;
                if (showDiagnostics) {
                    commander.appendLog(String.format("got a response of -->%s<--", line));
                }

                Log.d("@@@", "incoming response is " + response);
                // ERROR is checked before OK, so a reply that holds both counts as an error.
                if (response.contains("ERROR")) {
                    if (response.contains("Session in progress")) {
                        commander.appendLog("The phone already is active.");
                        // An active session counts as connected: state 2, a hand-off through
                        // spawnProcess, and the remaining tokens are not sent.
                        connectionState = 2;
                        isConnected = true;
                        spawnProcess();
                        return;
                    }
                    commander.appendLog("Recieved an error from the device");
                    // Once the link is up, a device error hangs up. Before that, it reports state
                    // 6, which also closes the channel, and then announces the hang-up.
                    if (isConnected) {
                        HangUp();
                    } else {
                        connectionState = 6;
                        sendStatusToCommander();
                        commander.notificationOfHangUp();
                    }
                    return;
                }

                // Matching runs on the joined text, so a reply spread over several reads still
                // finds its OK.
                if (!response.contains("OK")) {
                    needMore = true;
                    continue;
                }

                state_index++;
                if (state_index < state_count) {
                    // send the next step
                    cmd = currentChatSequence.get(state_index) + "\r\n";
                    if (showDiagnostics) {
                        commander.appendLog(String.format("sending %s", currentChatSequence.get(state_index)));
                    }
                    socketChannel.register(selector, SelectionKey.OP_READ);
                    socketChannel.write(enc.encode(CharBuffer.wrap((cmd))));
                    // With two tokens this fires after the first OK, when index 1 is sent.
                    if (state_index == state_count - 1) {
                        commander.appendLog("waiting for the connection to go live");
                    }
                } else {
                    // done.
                    if (isDisconnecting) {
                        if (showDiagnostics) {
                            commander.appendLog("disconnected");
                        }
                        socketChannel.close();
                        // Nulled after the close; a later HangUp on this object only reports the
                        // hang-up.
                        socketChannel = null;
                        isConnected = false;
                        commander.notificationOfHangUp();
                        // done disconnecting
                    } else {
                        commander.appendLog("connected to the device");
                        // A caller in status mode goes on to the mail-server probe; otherwise
                        // spawnProcess hands over to commander.didConnect.
                        isConnected = true;
                        // done connecting
                        if (getConnectionStatus) {
                            // continue getting status
                            sendHeartbeat();
                        } else {
                            spawnProcess();
                        }
                    }
                    // The loop is left only after the last token's OK.
                    break;
                }
            } else {
                // no response within the timeout
                commander.appendLog("connection timed out");
                // With the link up this runs the hang-up chat; otherwise it closes the socket.
                HangUp();
                return;
            }
        }
        Log.d("@@@@", "DONE DO CHAT");
    }

    /**
     * Reports first, then closes the channel and selector. Afterwards socketChannel is null, so
     * HangUp only sends the hang-up notice.
     */
    protected void sendStatusToCommander() throws IOException {
        commander.setStatus(connectionState, deviceState);
        disconnect();
    }

    /**
     * Sets both fields to null; safe to call again, or after doChat has already nulled
     * socketChannel.
     */
    private void disconnect() throws IOException {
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

    /**
     * Runs once per instance: it reports state 1, tries a plain socket to the mail server named in
     * UserAccount, then reports 0 on failure or 2 on success.
     */
    protected class HeartbeatThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                if (showDiagnostics) {
                    commander.appendLog("creating socket to mail server");
                }

                // A new UserAccount supplies the mail server's host and port.
                UserAccount userAccount = new UserAccount();
                String hostname = userAccount.getServerName();
                int port = userAccount.getPort();
                if (showDiagnostics) {
                    commander.appendLog(String.format("socketCommander logging onto server %s", hostname));
                }
                connectionState = 1;
                // This is the first status report, and it closes the modem channel; later reports
                // find it closed.
                sendStatusToCommander();

                if (heartbeatSocket == null) {
                    heartbeatSocket = new Socket();
                } else {
                    Log.d("@@@", "heartbeat socket exists?");
                }

                // Throws on failure or timeout; the socket is then left unconnected and the
                // failure reported below.
                try {
                    heartbeatSocket.connect(new InetSocketAddress(hostname, port), connect_timeout);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!heartbeatSocket.isConnected()) {
                    commander.appendLog("can't connect to the mail server");
                    connectionState = 0;
                    sendStatusToCommander();
                } else {
                    connectionState = 2;
                    isConnected = true;
                    sendStatusToCommander();
                    // The socket only proves that the server is reachable; it is closed at once
                    // and nulled so that it is not reused.
                    heartbeatSocket.close();
                    heartbeatSocket = null;
                }
            } catch (IOException e) {
                // An IOException from a report is printed and ends the thread.
                e.printStackTrace();
            }
        }
    }
}
