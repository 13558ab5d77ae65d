/*
 * Drives a WXA-type device with AT-style text commands over the socket channel and selector
 * inherited from IpDialHayes. After logon, or after a post-connect status request, it logs in with
 * at+login. Each command then sets state_index, writes its line and calls handleServerResponse,
 * which reads up to the OK and sends the next command chosen by state_index, so the whole sequence
 * runs as a chain of nested calls. On a connect, a matching checksum leads to the optional at+dp
 * override and then the dial; a differing one leads to at+firewall, a second at+sum whose reply is
 * stored, and then the dial. lastResponse and md5SumFromServer carry the text read before OK from
 * one step to the next.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;

public class IpDialWxa extends IpDialHayes {

    /**
     * Text of the current reply read before its OK, or the checksum when checksum and OK arrive in
     * one read. It is reset to null at the start of every handleServerResponse call.
     */
    private String lastResponse = null;
    private String md5SumFromServer = null;
	/**
	 * Values for state_index, the step whose reply handleServerResponse is waiting for; each
	 * command method sets it before writing, so the OK is sent on to the right next step.
	 */
	private static final int authenticated = 101;
	private static final int get_checksum = 102;
	private static final int save_checksum = 103;
	private static final int set_firewall = 104;
	private static final int check_dialnumber = 105;
	private static final int get_status = 106;
	private static final int is_connecting = 107;
	private static final int is_disconnecting = 108;

	public IpDialWxa(NetworkManager commander, XGateRouter router) {
		super(commander, router);
	}
	

	
	@Override
	protected void doAfterLogon() throws IOException {
		authenticateWithDevice();
	}



	private void authenticateWithDevice() throws IOException {
		// A fixed default is used when the router has no device password; the diagnostic log never
		// shows the password itself.
		String password = "webxaccess";
		if (router.getDevicePassword() != null) {
			password =router.getDevicePassword();
		}
		
		state_index = authenticated;
		String cmd = "at+login=" + password + "\r\n";
		if (showDiagnostics) {
			commander.appendLog("sent at+login=DEVICE PASSWORD");
		}
		
		// The channel is registered for reads before the write, so the select in
		// handleServerResponse sees the reply.
		socketChannel.register(selector, SelectionKey.OP_READ);
		socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
		handleServerResponse();
		
	}
	
	
	
	/**
	 * Reads replies until OK or ERROR.; a reply can arrive split across several reads. Exits on
	 * ERROR., on OK after dispatching the next step, on end of stream, on a timeout, or on cancel.
	 */
	private void handleServerResponse() throws IOException {

		// used as a local declaration for buffers
		ByteBuffer tmpbuf;
		// ISO-8859-1 maps every byte to one char, so decoding cannot fail whatever bytes the
		// device sends.
		Charset charset = Charset.forName("ISO-8859-1");
		CharsetDecoder decoder = charset.newDecoder();

		// True once an earlier read held neither OK nor ERROR.; the next read is then added to
		// response instead of replacing it.
		boolean needMore = false;
		
		String response = null;
		lastResponse = null;
		
		// Runs until a step returns. When no hang-up is in progress, a cancel ends the loop;
		// during a hang-up, cancels are ignored so the hang-up reply can still be read.
		while (!commander.isCancelled() || isDisconnecting) {
			
			Log.d("@@@","1 BEFORE SELECT");
			// Waits up to connect_timeout; if no key is ready after that, the wait counts as a
			// timeout and the device is hung up.
			selector.select(connect_timeout);
			Log.d("@@@","1 AFTER SELECT cancelled -->" + commander.isCancelled());
			if (commander.isCancelled() && ! isDisconnecting) {
				HangUp();
				return;
			}
			
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			if (!it.hasNext()) {
				// no response within the timeout
				commander.appendLog("connection timed out");
				HangUp();
				return;
			}
			SelectionKey selKey = it.next();
			// Removing the key from the selected set lets the next select report it again once new
			// data arrives.
			it.remove();

			// Is a payload ready for us on the channel?
			// ONLY FOR READ
			// these are internal buffers used to decode
			// the channel values into a buffer!!!
			String line = null;
			try {
				if (selKey.isValid() && selKey.isReadable()) {
					// Each read gets a fresh 2048-byte buffer; a longer reply is collected over
					// several passes through needMore.
					tmpbuf = ByteBuffer.allocateDirect(2048);
					// -1 means the device closed the stream: our side is closed, the step is
					// logged, and the device is hung up unless a hang-up is already under way.
					if (socketChannel.read(tmpbuf) == -1) {
						socketChannel.close();
						commander
								.appendLog(String
										.format("\n1 Failed to read data from the device at step %d?",
												state_index));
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
				// A failed read cancels the key and leaves line null, so the loop goes round
				// again.
				selKey.cancel();
			}

			// we only continue after got a line
			if (line == null) {
				continue;
			} else {
				line = line.replace("\\s+$", "");
				line = Util.removeFormattingCharacters(line);
				Log.d("@@@", "ZZ response -->" + response + "<--");
				Log.d("@@@", "ZZ line -->" + line + "<--");
				
				// For example, reads of "abc" and then "123OK" build the response "abc123OK".
				if (needMore) {
					response += line;
				} else {
					response = line;
				}
				
				
				if (showDiagnostics) {
					commander.appendLog(String.format(
							"got a response of -->%s<--", line));
				}


				Log.d("@@@", "2 incoming response is -->" + line + "<--");

				
				// we have an error at this stage
				if (response.contains("ERROR.")) {
					Log.d("@@@","MATCH ERROR");
					
					// "Session in progress" means the phone is already up, so the link is treated
					// as connected and goes straight to spawnProcess.
					if (response.contains("Session in progress")) {
						// still working maybe
						commander.appendLog("The phone already is active.");
						connectionState = 2;
						isConnected  = true;
						spawnProcess();
					} else {
						
						commander.appendLog("Recieved an error from the device");
						// Once the link is up, an error hangs up the device; before that, it
						// reports state 6 and a finished hang-up.
						if (isConnected) {
							HangUp();
						} else {
							connectionState = 6;
							sendStatusToCommander();
							commander.notificationOfHangUp();
						}
						
					}
					return;
				}
				
				// keep collecting data until we find an OK or ERROR
				if (!response.contains("OK")) {
					// stay in while loop until we get something
					needMore = true;
					// lastResponse keeps everything read so far without an OK; during get_checksum
					// that text is the checksum.
					lastResponse = response;

					if (state_index == get_checksum) {
						md5SumFromServer = lastResponse;
					}
					continue;
				}
						
				Log.d("@@@","MATCH OK");
				boolean didGetOk = true;
				Log.d("@@@","state_index -->" + state_index + "<--");
				Log.d("@@@","lastResponse -->" + lastResponse + "<--");
				
				Log.d("@@@","state_index == get_checksum -->" + (state_index == get_checksum) + "<--");
				
				// checksum and OK arrived on one line: strip the trailing OK to get the checksum
				if ((state_index == get_checksum || state_index == save_checksum) && lastResponse==null){
					Log.d("@@@","GOT CHECKSUM AND OK ON ONE LINE -->" + response + "<--");
					lastResponse = response;
					// remove the ending OK
					lastResponse = lastResponse.substring(0, lastResponse.length()-2);
					md5SumFromServer = lastResponse;
					Log.d("@@@","NEW CHECKSUM -->" + md5SumFromServer + "<--");
				}
				
				// an OK was received; pick the next state to take
				if (didGetOk) {
					// first remove the OK
					response = response.replaceAll("OK$", "");
					
					switch (state_index) {
					// After login, a shutdown request sends the hang-up chat, a status query sends
					// at+status, and otherwise at+sum starts the connect sequence.
					case authenticated:
						// hack in here to do a shutdown from the client side
						if (shutdownConnection) {
							commander
							.appendLog("attempting to shut down the phone; this can take up to a minute or more.");
							doChat(DialChatDirection.IPDIAL_HANGUP);
						} else if (getConnectionStatus) {
							getConnectionStatus();
						} else {
							getChecksumAndSave(false);
						}
						break;
					case get_checksum:
						// verifyChecksum returns true when the stored checksum is missing or
						// differs, which leads to the firewall and save-checksum steps; a match
						// goes to the dial-number step.
						if (verifyChecksum()) {
							this.setFirewall();
						} else {
							this.checkDialNumber();
						}
						break;
					case set_firewall:
						getChecksumAndSave(true);
						break;
					case check_dialnumber:
						doChat(DialChatDirection.IPDIAL_DIAL);
						break;
					case save_checksum:
						this.saveChecksum();
						break;
					case get_status:
						// response has lost its trailing OK, so "connectedOK" becomes "connected"
						// and gives state 2; any other text leaves connectionState unchanged.
						if (response.toLowerCase().equals("disconnected")) {
							connectionState = 0;
						} else if (response.toLowerCase().equals("connected")) {
							connectionState = 2;
						}
						
						Log.d("@@@","GET STATUS -->" + response + "<--");
						// set network status on
						deviceState = 1;
						sendStatusToCommander();
						break;
					case is_connecting:
						commander.appendLog("connected to the device");
						isConnected = true;
						// A status query keeps the link alive with a heartbeat instead of spawning
						// the process.
						if (getConnectionStatus) {
							sendHeartbeat();
						} else {
							spawnProcess();
						}
						break;
					case is_disconnecting:
						commander
						.appendLog("disconnecting from the device, this may take up to a minute to complete.");
						commander.notificationOfHangUp();
						break;
					}
					
					return;
				}
				
			} // this is a response
		} // while
		
		
		// client side cancel from user
		// drop the connection and tell the user
		HangUp();
		
	} // handleServerResponse
	
	
	@Override
	protected void doPostConnectGetStatus() throws IOException {
		authenticateWithDevice();
	} 
	
private void getConnectionStatus() throws IOException {

    	
    	state_index = get_status;
        String cmd = "at+status\r\n";
        if (showDiagnostics) {
            commander.appendLog("getting connection status, command is at+status");
        }
        
        // set our selector for doing a read
        socketChannel.register(selector, SelectionKey.OP_READ);
		socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
        
        handleServerResponse();
    }

/**
 * Sends at+dp with the override number followed by three commas only when the override is on;
 * otherwise it dials at once.
 */
private void checkDialNumber() throws IOException {
	boolean override = router.isDialNumberOverride(); 
	
	if (override) {
		state_index = check_dialnumber;
		
		String cmd = "at+dp=" + router.getDialno() + ",,,\r\n";
		if (showDiagnostics) {
			commander
					.appendLog(String
							.format("sent dial override command at+dp=%s,,,",
									router.getDialno()));
		}
		socketChannel.register(selector, SelectionKey.OP_READ);
		socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
		handleServerResponse();
	} else {
		doChat(DialChatDirection.IPDIAL_DIAL);
	}
}

/**
 * Maps the firewall setting to an at+firewall argument; for example, lockdown sends
 * "at+firewall=disable,disable,disable", and FIREWALL_DEFAULT and FIREWALL_ALLOWALL send the same
 * value. Any other setting sends nothing and dials directly, and a cancel only reports the
 * hang-up.
 */
private void setFirewall() throws IOException {
	if (commander.isCancelled()) {
		Log.d("@@@", "canceling in setFilters");
		commander.notificationOfHangUp();
	} else {
		state_index = set_firewall;

		int firewallSetting = router.getFirewallSetting();
		String firewallSettings= null;
		switch (firewallSetting) {
		case FIREWALL_DEFAULT:  // open
			firewallSettings = "enable,enable,enable";
			break;
		case FIREWALL_BLOCKALL:  // lockdown
			firewallSettings = "disable,disable,disable";
			break;
		case FIREWALL_ALLOWALL:  //off
			firewallSettings = "enable,enable,enable";
			break;
		}
		
		if (firewallSettings != null) {
			String cmd =  "at+firewall=" + firewallSettings + "\r\n";
			
			if (showDiagnostics) {
				commander
						.appendLog(String
								.format("setting the firewall, command is at+firewall=%s",
										firewallSetting));
			}
			socketChannel.register(selector, SelectionKey.OP_READ);
			socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
			handleServerResponse();
		} else {
			Log.d("@@@","don't touch firewall");
			doChat(DialChatDirection.IPDIAL_DIAL);
		}
	}
}

/**
 * Returns true when an upload is needed, that is, when the stored checksum is null or differs from
 * lastResponse, which at this point holds the same text as md5SumFromServer.
 */
private boolean verifyChecksum() {

	boolean doUpload = false;
	if (showDiagnostics) {
		commander.appendLog("verifying checksum");
	}
	
	UserAccount userAccount = new UserAccount();
	String md5checksum = userAccount.getMd5checksum();
	
	if (md5checksum == null || !md5checksum.equals(lastResponse)) {
		if (showDiagnostics) {
			commander.appendLog("checksum does not match");
		}
		doUpload = true;
	} else {
		if (showDiagnostics) {
			commander.appendLog("checksum does match");
		}
		doUpload = false;
	}
	
	return doUpload;
}

private void getChecksumAndSave(boolean saveChecksum) throws IOException {
	// Both steps send the same at+sum command; only state_index decides whether its reply is
	// compared with the stored checksum or stored.
	state_index = saveChecksum ? save_checksum : get_checksum;
	String cmd = "at+sum\r\n";
	if (showDiagnostics) {
		commander.appendLog("getting checksum, command is at+sum");
	}
	socketChannel.register(selector, SelectionKey.OP_READ);
	socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
	handleServerResponse();
	
}

private void saveChecksum() throws IOException {
	if (showDiagnostics) {
		commander.appendLog("saving new checksum");
	}
	
	// save checksum
	UserAccount userAccount = new UserAccount();
	// lastResponse here is the checksum just read in the save_checksum step; it is saved on the
	// account before dialing.
	userAccount.setMd5checksum(lastResponse);
	userAccount.save();
	
	doChat(DialChatDirection.IPDIAL_DIAL);
}

}
