/*
 * Drives a network gateway device through a login, configuration, firewall, dial and hang-up
 * dialog over one TCP connection. Each message is a frame of five big-endian ints followed by an
 * XML body. logon and getStatus open a non-blocking channel, connect, and send the first Info
 * request. sendRequest writes each frame and at once calls handleServerResponse, which reads the
 * reply and switches on socketState (the dial state saved by sendRequest) to parse it and send the
 * next request, so the whole dialog runs as one chain of nested calls on the caller's thread.
 * Fields such as connectionState, deviceState, signal and nextSelectorToFire carry values from one
 * parsed reply to the step after it, and getConnectionStatus selects a status-only run instead of
 * a full dial.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance is kept in CCP_DIALER and handed out by getIpDialCCPSingleton, so the fields below
 * live on between dial attempts unless logon, getStatus or the reply handlers reset them.
 */
public class IpDialCCP extends IpDialBase {
	/** 
	 * CCP protocol-specific code
	 */
	// protocol-specific constants
	private static final int CCP_CURVERSION = 2;
	/**
	 * Values of the ConnState element in status replies, held in connectionState.
	 * waitForConnection treats anything above GW_WAN_STATE_CONNECTED (3 to 8) as a failed connect,
	 * and waitForDisconnect treats anything above GW_WAN_STATE_DISCONNECTING (4 to 8) as a failed
	 * hang-up. GW_WAN_STATE_INVALID_CREDENTIALS is set locally when the credentials reply is not
	 * ok.
	 */
	private static final int GW_WAN_STATE_ERROR = -1;
	private static final int GW_WAN_STATE_INVALID_CREDENTIALS = -2;
	private static final int GW_WAN_STATE_IDLE = 0;
	private static final int GW_WAN_STATE_CONNECTING = 1;
	private static final int GW_WAN_STATE_CONNECTED = 2;
	private static final int GW_WAN_STATE_DISCONNECTING = 3;
	private static final int GW_WAN_STATE_CONNECTING_ERROR = 4;
	private static final int GW_WAN_STATE_CONNECTING_ERROR_UNAUTHORIZED = 5;
	private static final int GW_WAN_STATE_UNRECOVERABLE_ERROR = 6;
	private static final int GW_WAN_STATE_REESTABLISHING = 7;
	private static final int GW_WAN_STATE_UNKNOWN = 8;

	/**
	 * Values returned by router.getFirewallSetting(). setFilters sends the non-blocking rule set
	 * for DEFAULT and ALLOWALL and the blocking set for BLOCKALL. For NA, or any other value, it
	 * sends no rules.
	 */
	private static final int IRIWIFI_FIREWALL_NA = 0;
	private static final int IRIWIFI_FIREWALL_DEFAULT = 1;
	private static final int IRIWIFI_FIREWALL_BLOCKALL = 2;
	private static final int IRIWIFI_FIREWALL_ALLOWALL = 3;

	// dial states
	private static final int authStart = 0;
	/**
	 * sendRequest stores one of these in socketState before writing a request, and the switch in
	 * handleServerResponse uses it to decide how the reply to that request is parsed and what is
	 * sent next.
	 */
	private static final int authCredentials = 1;
	private static final int killOtherConnections = 2;
	private static final int getConnectionState = 3;
	private static final int getDiagnostics = 4;
	private static final int doDialScript = 5;
	private static final int getFirewallRules = 6;
	private static final int setFirewallRules = 7;
	private static final int initFireWall = 8;
	private static final int doReboot = 9;
	private static final int didSendRebootCommand = 10;
	private static final int connectToNet = 11;
	private static final int startDisconnecting = 12;

	// CCP request constants
	private static final int req_none  = 0;
	/**
	 * Request kind, written as the first int of every frame header.
	 */
	private static final int req_auth  = 1;
	private static final int req_get   = 2;
	private static final int req_set   = 3;
	private static final int req_start = 4;
	private static final int req_end   = 5;
	private static final int req_genresp = 6;

	// CCP operation constants
	private static final int op_none       = 0;
	/**
	 * Operation code, written as the second int of every frame header.
	 */
	private static final int op_config     = 1;
	private static final int op_status     = 2;
	private static final int op_info       = 3;
	private static final int op_connect    = 4;
	private static final int op_reboot     = 5;
	private static final int op_KillFirst  = 6;
	private static final int op_diag       = 7;
	private static final int op_filterinit = 8;


	// CCP response result codes
	private static final int ok = 0;
	/**
	 * Result code, the fourth header int of a reply. Only ok (0) is tested, and any other value
	 * ends the dialog with HangUp unless a hang-up is already under way.
	 */
	private static final int fail_noauth = 1;
	private static final int fail_notfirst = 2;
	private static final int fail_nowan = 3;
	private static final int fail_noconnect = 4;
	private static final int fail_mode = 5;
	private static final int fail_invalid = 6;
	private static final int fail_syntax = 7;
	private static final int fail_memory = 8;
	private static final int fail_reqdxml = 9;

	private static final int result_num = 10;


	// connection states
	private static final int unknownState = -1;
	
	// misc values
	private static final int LOW_SIGNAL_CUTOFF_VALUE = 50;
	/**
	 * Stored in signal by dialStateA when the link is already up and no diagnostics were read.
	 * Being above LOW_SIGNAL_CUTOFF_VALUE, it lets dialStateB pass its signal check.
	 */
	private static final int WAITING_FOR_DISCONNECT = 100;


	/**
	 * Shared instance returned by getIpDialCCPSingleton; null until the first call.
	 */
	private static IpDialCCP CCP_DIALER = null;
	/**
	 * Dial state of the most recent request, assigned in sendRequest and read after the reply
	 * arrives.
	 */
	int socketState;
	/**
	 * Reset to 0 when the connect command succeeds and increased by one per delayed status poll in
	 * waitForConnection; once it exceeds 9 the connect is abandoned.
	 */
	int connectionAttempts;    // number of attempts to see if net is up
	/**
	 * Signal strength parsed from the SS diagnostics variable, or WAITING_FOR_DISCONNECT when
	 * diagnostics were skipped.
	 */
	int signal;
	/**
	 * Last WAN state parsed by parseConnectionState, which sets it to GW_WAN_STATE_UNKNOWN before
	 * parsing so a failed parse leaves it unknown.
	 */
	int connectionState;
	/**
	 * 0 when the CS diagnostics variable reads UP, 1 for any other text.
	 */
	int carrier_status;
	/**
	 * Counts status polls that found the WAN idle while connecting, and polls made while waiting
	 * for a disconnect; both waits give up once it grows past their limit.
	 */
	int idleCount;
	/**
	 * Continuation that performSelector runs after a status reply parses successfully. A null
	 * value at that point is treated as a bad state and ends with a hang-up notification.
	 */
	SelectorToFire nextSelectorToFire = SelectorToFire.none;
	/**
	 * Filled from the HWAddr element of the Info reply; its last six characters are the default
	 * device password.
	 */
	String macAddr = null;  // modem mac addr
	/**
	 * True when the first number of the First element is above zero; decides whether the device
	 * must be taken over with op_KillFirst.
	 */
	boolean isFirst = false;
	/**
	 * Set from RebootNeeded in each status reply; when true, checkForReboot sends a reboot instead
	 * of the connect command.
	 */
	boolean needsReboot = false;

	boolean hasDevice = false;
	/**
	 * Set when the connect command is sent or the device reports it is connecting.
	 * waitForConnection uses it so that idle polls count against the limit only after connecting
	 * began.
	 */
	boolean bConnecting = false; // we have sent the connecting command to the device
	boolean isConnected = false; // set once the network connection is live

	/**
	 * Continuations dispatched by performSelector after a status reply. The value none has no
	 * branch there, so firing it does nothing.
	 */
	private enum	SelectorToFire
	{
		none,
		sendStatusToCommander,
		dialStateA,
		checkForReboot,
		waitForConnection,
		waitForDisconnect
	}

	public IpDialCCP(final NetworkManager commander, final XGateRouter router) {
		super(commander, router);

		// US-ASCII encoder kept in the base-class field enc.
		enc = Charset.forName("US-ASCII").newEncoder();
	}

	/**
	 * @return the initialized singleton instance of this class
	 */
	public static IpDialCCP getIpDialCCPSingleton(final NetworkManager commander, final XGateRouter router) {
		if (CCP_DIALER == null) {
			CCP_DIALER = new IpDialCCP(commander, router);
		} else {
			CCP_DIALER.commander = commander;
			CCP_DIALER.router = router;
			CCP_DIALER.init();
		}
		return CCP_DIALER;
	}

	/**
	 * so this is called externally
	 */
	@Override
	public void logon() throws IOException, SAXException, ParserConfigurationException 
	{
		String hostname = router.getIpdialno();
		int port = router.getIpdialport();

		// Clear flags left by an earlier run; with nextSelectorToFire null, a status reply
		// arriving before dial() sets a continuation ends in a hang-up notification.
		isConnected = false;
		getConnectionStatus = false;
		isDisconnecting = false;
		nextSelectorToFire = null;

		selector = Selector.open();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		// Registering for every valid operation lets the select below report the connect event of
		// the non-blocking connect.
		socketChannel.register(selector, socketChannel.validOps());
		socketChannel.connect(new InetSocketAddress(hostname, port));

		try {
			// Waits at most connect_timeout for the connect. On a timeout no key is selected,
			// didConnect stays false, and errorConnect is reported below.
			selector.select(connect_timeout);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Iterate over the set of keys for which events are available
		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		boolean didConnect=false;
		while (it.hasNext()) 
		{
			SelectionKey selKey = it.next();

			//          Remove key from set so we don't process it twice
			it.remove();
			try
			{
				if (selKey.isValid() && selKey.isConnectable()) 
				{
					// Get channel with connection request
					SocketChannel sChannel = (SocketChannel)selKey.channel();
					// Completes the non-blocking connect; a false result means it is still
					// pending, and the key is dropped.
					boolean success = sChannel.finishConnect();
					if (!success) 
					{
						commander.appendLog("can't connect to host " + hostname);
						selKey.cancel();
					}
					else
					{
						didConnect=true;
						deviceState=1;
						commander.appendLog(String.format("connected to %s", hostname));

						// ask the device for information
						final String xml = "<Info><Router/><Interface name=\"all\" refresh=\"1\"/></Info>";
						final ReqRespHeader header = new ReqRespHeader(req_get, op_info);
						// The Info reply is handled in state authStart, which reads the salt,
						// hardware address and First values for the login.
						sendRequest(xml, header, authStart);
					}
				}
			}
			catch(Exception ex)
			{
				// the dial failed after the connect: reported below
				didConnect=false;
				selKey.cancel();
				disconnect();
			}
		}

		if (!didConnect)
		{
			commander.errorConnect();
		}
	}

	/**
	 * Checks the connection status of the device.
	 */
	@Override
	public void getStatus() throws IOException, SAXException, ParserConfigurationException
	{
		Log.d("@@@@@@@@@@@@","@@@@@@@@@@@ IN getStatus");    	
		
		isConnected=false;
		String hostname = router.getIpdialno();
		int port = router.getIpdialport();
		
		if (showDiagnostics)
		{
			commander.appendLog(String.format("created socket for connection status check at %s", hostname));
		}
		
		getConnectionStatus = true;	// because logon calls set to false
		isDisconnecting = false;

		selector = Selector.open();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		// Disables Nagle's algorithm so the small request frames are sent without delay.
		socketChannel.socket().setTcpNoDelay(true);
		socketChannel.register(selector, socketChannel.validOps());
		Log.d("@@@@@@@@@@@@","@@@@@@@@@@@ BEFORE CONNECT");    	
		this.socketState = authStart;
		socketChannel.connect(new InetSocketAddress(hostname, port));
		Log.d("@@@@@@@@@@@@","@@@@@@@@@@@ AFTER CONNECT");    		
		try
		{
			selector.select(logon_timeout);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// A cancel seen after the connect wait hangs up at once, unless a hang-up is already in
		// progress.
		if( commander.isCancelled() && !isDisconnecting )
		{
			HangUp();
			return;
		}
		else
		{
			// Iterate over the set of keys for which events are available
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			boolean didConnect=false;
			while (it.hasNext()) 
			{
				SelectionKey selKey = it.next();
				Log.d("@@@","GOT SELECT KEY -->" + selKey);    			

				//          Remove key from set so we don't process it twice
				it.remove();

				try
				{
					if (selKey.isValid() && selKey.isConnectable()) 
					{
						// Get channel with connection request
						SocketChannel sChannel = (SocketChannel)selKey.channel();
						boolean success = sChannel.finishConnect();
						if (!success) 
						{
							Log.d("@@@","NO CONNECT");    			
							if (showDiagnostics)
							{
								commander.appendLog(String.format("can't connect to device at %s", hostname));
							}
							selKey.cancel();
						}
						else
						{
							didConnect=true;
							commander.appendLog(String.format("connected to %s", hostname));

							// ask the device for information
							final String xml = "<Info><Router/><Interface name=\"all\" refresh=\"1\"/></Info>";
							final ReqRespHeader header = new ReqRespHeader(req_get, op_info);
							sendRequest(xml, header, authStart);
						}
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					didConnect=false;
					selKey.cancel();
				}
			}

			if (!didConnect)
			{
				commander.errorConnect();
			}
		}
	}  

	@Override
	public boolean isConnected() 
	{
		return isConnected;
	}

	/**
	 * so external call to hang up properly
	 */
	@Override
	public void doDisconnect()
	{
		try
		{
			Log.d("@@@","###### DO HANGUP");    						
			hangUpThePhone();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * isDisconnecting guards against a second hang-up while the first is still running, and it
	 * stays set until the next logon or getStatus. When the WAN is idle nothing is sent; otherwise
	 * the end-connect request starts the startDisconnecting dialog.
	 */
	private void hangUpThePhone() throws IOException, SAXException, ParserConfigurationException
	{
		if (this.isDisconnecting)
		{
			Log.d("@@@","calling HangUpThePhone when we are already trying, probably from multiple threads");
		}
		else
		{
			this.isDisconnecting = true;
			Log.d("@@@","in hangUpThePhone");
			if (showDiagnostics)
			{
				commander.appendLog("Hanging up the phone now");
			}
			if (this.connectionState == GW_WAN_STATE_IDLE)
			{
				Log.d("@@@","phone is not active?");
				if (showDiagnostics)
				{
					commander.appendLog("in hang up but the phone is not active?");
				}
				commander.notificationOfHangUp();
			}
			else
			{
				// ask the device to end the connection
				final String xml = "<Interface name=\"USB1\"/>";
				final ReqRespHeader header = new ReqRespHeader(req_end, op_connect);
				sendRequest(xml, header, startDisconnecting);
			}	
		}
	}

	/**
	 * Splits a string into 4000-character pieces for the log, recursing on the rest; a
	 * 9000-character string logs as 4000, 4000 and 1000 characters.
	 */
	public static void logLongString(final String str)
	{
		if (str.length() > 4000)
		{
			Log.d("@@@",str.substring(0, 4000));
			logLongString(str.substring(4000));
		} else
		{
			Log.d("@@@",str);
		}
	}
	/**
	 * Frames and writes one request, then reads and handles its reply before returning. The state
	 * given here decides how that reply is handled.
	 */
	private void sendRequest(final String request, final ReqRespHeader header, final int state) throws IOException, SAXException, ParserConfigurationException
	{
		this.socketState = state;
		
		// Outgoing frames always carry result code ok and the current protocol version; datalength
		// counts the characters of the body.
		header.resultcode = ok;
		header.version = CCP_CURVERSION;
		header.datalength = request.length();
		
		Log.d("@@@",String.format("sending request (%d %d %d %d %d)", header.req, header.opcode, header.version, header.resultcode, header.datalength));
		logLongString("@@@ request -->" + request + "<--");
		
		// five 4-byte header fields followed by the request
		ByteBuffer byteBuffer = ByteBuffer.allocate(request.length() + 20);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);

		byteBuffer.putInt(header.req);
		byteBuffer.putInt(header.opcode);
		byteBuffer.putInt(header.version);
		byteBuffer.putInt(header.resultcode);
		byteBuffer.putInt(header.datalength);

		try
		{
			// Every request waits one second before it is written, so a long dialog adds one
			// second per step.
			Thread.sleep(1000);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		// now append the rest of the request
		byteBuffer.put(request.getBytes());
		Util.dumpBytes(byteBuffer.array());
		
		// flip sets the limit to the bytes written and rewinds so write sends the whole frame from
		// the start.
		byteBuffer.flip();
		
		// Only readability is of interest from here on, so the reply wait in handleServerResponse
		// wakes on incoming data.
		socketChannel.register(selector, SelectionKey.OP_READ);
		
		int didwrite=socketChannel.write(byteBuffer);
		Log.d("@@@","WROTE -->" + didwrite + "<--");

		// immediately read the response
		handleServerResponse();
	}

	/**
	 * Reads one reply frame into commandHolder and then acts on it by socketState. The 20-byte
	 * header gives datalength, and the body is complete when the decoded character count equals
	 * it; firewall replies instead end when the text contains the closing Config tag. The loop
	 * leaves through a break when the reply is complete, or returns after hanging up on a cancel,
	 * a timeout or a closed socket.
	 */
	private void handleServerResponse() throws IOException, SAXException, ParserConfigurationException
	{
		final Charset charset = Charset.forName("US-ASCII");
		final CharsetDecoder decoder = charset.newDecoder();
		// Bytes that are not valid US-ASCII are dropped during decoding instead of raising an
		// error.
		decoder.onMalformedInput(CodingErrorAction.IGNORE);

		int numBytesRead, total_read=0;
		boolean readHeader=false;
		// Reads go into a 2048-byte buffer; a new one is allocated after each processed chunk,
		// while a short header keeps accumulating in the same buffer.
		ByteBuffer tmpbuf = ByteBuffer.allocate(2048);
		StringBuilder commandHolder = new StringBuilder();
		String tline;
		tmpbuf.order(ByteOrder.BIG_ENDIAN);
		ReqRespHeader responseheader = new ReqRespHeader(req_none,op_none);
		int commandBytesRead=0;
		SelectionKey selKey;
		// When set, the next pass reads at once without waiting in select, used while more of a
		// firewall reply is expected.
		boolean skipSelect=false;
		while (true)
		{
			Log.d("@@@","START LOOP");    			

			if( commander.isCancelled() && !isDisconnecting )
			{
				HangUp();
				return;
			}

			selKey=null;

			if (!skipSelect)
			{
				Log.d("@@@","1 BEFORE SELECT");    			
				// Waits up to connect_timeout for data; an empty key set after this means the
				// device stopped answering.
				selector.select(connect_timeout);
				Log.d("@@@","1 AFTER SELECT cancelled -->" + commander.isCancelled());    			
			}

			if( commander.isCancelled() && !isDisconnecting )
			{
				HangUp();
				return;
			}

			// Iterate over the set of keys for which events are available
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();


			// when more data is expected, read again without waiting for a key
			if (!skipSelect)
			{
				if (!it.hasNext())
				{
					// no response within the timeout
					commander.appendLog("connection timed out");
					HangUp();
					return;
				}
				selKey = it.next();
				//          Remove key from set so we don't process it twice
				it.remove();
			}


			try
			{
				if (selKey != null)
				{
					if (!selKey.isValid() || !selKey.isReadable())
					{
						continue;
					}
				}

				numBytesRead = socketChannel.read(tmpbuf);
				Log.d("@@@","1 READ BYTES -->" + numBytesRead);    			

				// A read of -1 means the peer closed the channel; the socket is closed and, unless
				// a hang-up is running, HangUp is called.
				if(numBytesRead == -1)
				{
					// connection was closed or data underrun
					socketChannel.close();
					commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", connectionState ) );
					Log.d("@@@","at read timeout!");

					if( !isDisconnecting )
						HangUp();
					return;
				}

				Log.d("@@@","HERE 1");    			
				total_read+=numBytesRead;
				if (!readHeader)
				{
					Log.d("@@@","HERE 2");    			
					// Until 20 bytes have arrived the header is incomplete; the buffer keeps its
					// position so the next read appends to it.
					if (total_read < 20)
					{
						Log.d("@@@","HERE 8");    			
						socketChannel.register(selector, SelectionKey.OP_READ); 
						continue;
					}
					// flip so the 20-byte header can be read from the start
					Log.d("@@@","HERE 3");    			
					tmpbuf.flip();
					// The five big-endian ints come in the order req, opcode, version, resultcode,
					// datalength, matching what sendRequest writes.
					for (int i=0;i<5;i++)
					{
						int code=tmpbuf.getInt();
						switch(i)
						{
						case 0:
							responseheader.req=code;
							break;
						case 1:
							responseheader.opcode=code;
							break;
						case 2:
							responseheader.version=code;
							break;
						case 3:
							responseheader.resultcode=code;
							break;
						case 4:
							responseheader.datalength=code;
							break;
						}
						Log.d("@@@","GOT CODE (" + i + ") ="+ code);    			
					}

					readHeader=true;
					int left=numBytesRead-20;
					Log.d("@@@","ZZZ BYTES left ="+ left);    			
					tline=null;
					try 
					{
						// Whatever follows the header in this first chunk is decoded as the start
						// of the body.
						tline = (decoder.decode(tmpbuf)).toString();
						System.out.println("@@@ 1 GOT LINE -->" + tline + "<--");
						commandHolder.append(tline);
						commandBytesRead+=tline.length();
					} catch (Throwable e) 
					{
						e.printStackTrace();
					}

					Log.d("@@@","1 commandBytesRead =" + commandBytesRead);    			
					Log.d("@@@","1 total needed =" +responseheader.datalength );    			

					// Firewall replies are not measured against datalength; they are complete once
					// this chunk contains the closing Config tag, and otherwise reading continues
					// at once after a one-second pause.
					if (this.socketState==getFirewallRules || this.socketState==setFirewallRules)
					{
						Log.d("@@@","HERE 4");    			
						if (tline.contains("</Config>"))
						{
							Log.d("@@@","HERE 5");    			
							break;
						}
						else
						{
							Log.d("@@@","SHOULD READ MORE FOR STATE=" + this.socketState);    									
							tmpbuf = ByteBuffer.allocate(2048);
							skipSelect=true;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
					else
					{
						Log.d("@@@","HERE 6");    			
						// Example: datalength 300 and a first read of 200 bytes give 180 body
						// characters, so reading goes on; a later 120-byte chunk brings the count
						// to 300 and ends the loop.
						if (commandBytesRead==responseheader.datalength)
						{
							Log.d("@@@","HERE 7");    			
							break;	
						}
						tmpbuf = ByteBuffer.allocate(2048);
					}	

				}
				else
				{
					Log.d("@@@","HERE 9");    			
					tline="";
					if (numBytesRead > 0)
					{
						tmpbuf.flip();
						int code;
						// fewer than 20 bytes hold no header, only text
						boolean overflow=numBytesRead < 20;
						// skip a leading header unless its fields look out of range
						for (int i=0;i<5 && numBytesRead >= 20;i++)
						{
							code = tmpbuf.getInt();
							Log.d("@@@","2 GOT CODE (" + i + ") ="+ code);
							if (code > 10000) 
							{
								overflow=true;
							}
						}
						if (overflow)
						{
							Log.d("@@@","OVERFLOW CONDITION");    			
							// Rewinding to position 0 with the limit at the bytes read makes the
							// decoder take the whole chunk, including the 20 bytes just read as
							// ints.
							tmpbuf.clear();
							tmpbuf.limit(numBytesRead);
						}
						try 
						{
							tline = (decoder.decode(tmpbuf)).toString();
							System.out.println("@@@ 2 GOT LINE -->" + tline + "<--");
							commandHolder.append(tline);
							commandBytesRead+=tline.length();
						} catch (Throwable e) 
						{
							e.printStackTrace();
						}
					}
					Log.d("@@@","2 commandBytesRead =" + commandBytesRead);    			
					Log.d("@@@","2 total needed =" +responseheader.datalength );    			

					if (this.socketState==getFirewallRules || this.socketState==setFirewallRules)
					{
						Log.d("@@@","HERE 10");    			
						// the closing tag may have come in two pieces
						if (commandHolder.toString().contains("</Config>"))
						{
							Log.d("@@@","HERE 11");    			
							break;
						}
						else
						{
							Log.d("@@@","2 SHOULD READ MORE FOR STATE=" + this.socketState);    									
							tmpbuf = ByteBuffer.allocate(2048);
							// nothing read: wait for more data, or the timeout, in select
							skipSelect=numBytesRead>0;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
					else
					{
						if (commandBytesRead==responseheader.datalength)
						{
							break;	
						}
						tmpbuf = ByteBuffer.allocate(2048);
					} 
					Log.d("@@@","HERE 12");    									

				}
				Log.d("@@@","HERE 13");    									
			}
			catch(Exception ex)
			{
				if (selKey != null)
				{
					selKey.cancel();
				}
				throw ex;
			}
		}

		String response = commandHolder.toString();
		logLongString("@@@ GOT COMMAND FROM SERVER -->" + response);    			

		// A non-ok result hangs up unless a hang-up is already running.
		if (responseheader.resultcode != ok && !isDisconnecting)
		{
			Log.d("@@@","response resultcode is " + responseheader.resultcode);
			commander.appendLog("invalid response, closing down the phone");
			HangUp();
		}
		else
		{
			if( commander.isCancelled() && !isDisconnecting )
			{
				HangUp();
				return;
			}

			// act on the response in the original command
			Log.d("@@@","PROCESS SOCKET STATE -->" + this.socketState);    			
			// The switch is reached only with result code ok or while isDisconnecting is set, so
			// the non-ok branches below run only during a hang-up.
			switch(socketState)
			{ // handle the dial states here
			case authStart:
				// The Info reply holds the salt, hardware address and First values that the login
				// needs.
				if (responseheader.resultcode==ok){	// because we got our credentials
					try 
					{
						processAuthResponse(response);
					} catch (Exception e) 
					{
						e.printStackTrace();
						Log.d("@@@","did not get valid authorization response");
						commander.appendLog("failed to authorize with the AxcessPoint Wi-Fi");
						commander.notificationOfHangUp();
					}
				}
				else
				{
					Log.d("@@@","did not get valid authorization response");
					commander.appendLog("failed to authorize with the AxcessPoint Wi-Fi");
					commander.notificationOfHangUp();
				}
				break;

			// After the credentials are accepted, a device that says this client is first goes
			// straight to the status poll; otherwise op_KillFirst is sent to take control first.
			case authCredentials:
				if (responseheader.resultcode==ok){	
					// we're good to continue; send a request for connectivity status
					if (isFirst){
						Log.d("@@@","did authenticate");
						commander.appendLog("We have connected to the AxcessPoint Wi-Fi.");

						doChat(this.ipdialchat, 
								this.shutdownConnection?
										DialChatDirection.IPDIAL_HANGUP:
											DialChatDirection.IPDIAL_DIAL);
					}
					else
					{
						Log.d("@@@","did not authenticate? Result code is " + responseheader.resultcode);
						commander.appendLog("We have to take control of the AxcessPoint Wi-Fi");	
						// ask the device to take over
						ReqRespHeader header = new ReqRespHeader(req_set, op_KillFirst);	
						sendRequest("",header, killOtherConnections);
					}			    			
				}
				else
				{
					Log.d("@@@","did not get valid credentials response");
					commander.appendLog("failed to authorize with the AxcessPoint Wi-Fi, invalid credentials?");	
					// A non-ok credentials reply is reported as invalid credentials with no
					// device, and sendStatusToCommander also closes the channel.
					connectionState=GW_WAN_STATE_INVALID_CREDENTIALS;
					deviceState=0;	// there is no device, because asked for an invalid password
					sendStatusToCommander();
				}
				break;

			case killOtherConnections:
				if (responseheader.resultcode==ok){	
					Log.d("@@@","did kill other connections");
					commander.appendLog("We have connected to the AxcessPoint Wi-Fi, after terminating other connections.");	
					// already logged in, so we can get our status
					doChat(this.ipdialchat, 
							this.shutdownConnection?
									DialChatDirection.IPDIAL_HANGUP:
										DialChatDirection.IPDIAL_DIAL);
				}
				else
				{
					Log.d("@@@","unable to kill other connections");
					commander.appendLog("unable to take control of the AxcessPoint Wi-Fi");	
					this.commander.notificationOfHangUp();
				}
				break;

			case getConnectionState:
				// command is parsed in parseConnectionState
				if (responseheader.resultcode==ok && responseheader.req == req_get){
					if (parseConnectionState(response))
					{
						// The continuation chosen before the status request decides what runs
						// next: a dial step, a status report, a reboot check, or a wait for
						// connect or disconnect.
						if (nextSelectorToFire != null)
						{
							performSelector(nextSelectorToFire);
						}
						else
						{
							Log.d("@@@","!!! no selector to fire for connection state?");
							this.commander.appendLog("--> We're in a bad state and I don't know what to do!");
							this.commander.notificationOfHangUp();
						}						
					}
					else
					{
						Log.d("@@@","can't get connection status");    					
						if (showDiagnostics)
						{
							commander.appendLog("can't get connection state information");    					
						}
						
						if (!getConnectionStatus)
						{
							Log.d("@@@","conn state unknown"); 
						} 
						else
						{
							sendStatusToCommander();
						}
					}
				}
				else
				{
					Log.d("@@@","did not get valid connection state response");
					commander.appendLog("failed to get the connection state");
					this.commander.notificationOfHangUp();
				}
				break;

			case getDiagnostics:
				if (responseheader.resultcode==ok){
					// command is parsed in parseDiagnostics
					if (parseDiagnostics(response))
					{
						// With signal and carrier read, dialStateB checks them and sends the dial
						// configuration.
						this.dialStateB();
					}
					else
					{
						Log.d("@@@","failed to get diagnostics");
						commander.appendLog("an error occurred when getting diagnostic information; try power cycling the phone to get it to response to us again.");
						this.commander.notificationOfHangUp();
					}
				}
				break;

			case doDialScript:
				if (responseheader.resultcode==ok){
					// command is parsed in parseDialScript
					if (parseDialScript(response)) 
					{
						this.setFilters();
					}
				}
				else
				{
					Log.d("@@@","failed to complete the dial script");
					commander.appendLog("an error occurred when setting the AxcessPoint Wi-Fi parameters");
					this.commander.notificationOfHangUp();

				}
				break;
			case getFirewallRules:
				if (responseheader.resultcode==ok){
					Log.d("@@@","firewall config is " + response);

					// verifyFirewallRules accepts any reply, so this always goes on to the status
					// poll that leads to checkForReboot.
					if (this.verifyFirewallRules(response))
					{
						// we need to be checking if we need to reboot
						this.nextSelectorToFire = SelectorToFire.checkForReboot;	
						final String xml = "<Status><Router/><Interface name=\"USB1\"/></Status>";
						final ReqRespHeader header = new ReqRespHeader(req_get, op_status);
						sendRequest(xml, header, getConnectionState);
					}
					else
					{
						this.setFilters();
					}
				}
				else
				{
					Log.d("@@@","invalid response");
					this.setFilters();
				}
				break;	
			case setFirewallRules:
				if (responseheader.resultcode==ok){
					// req_set, op_filterinit
					Log.d("@@@","initing firewall");
					commander.appendLog("initializing the firewall");
					final ReqRespHeader header = new ReqRespHeader(req_set, op_filterinit);
					sendRequest("", header, initFireWall);
				}
				else
				{
					Log.d("@@@","firewall error code " + responseheader.resultcode);
					commander.appendLog("an error occurred while setting firewall parameters.");
					this.commander.notificationOfHangUp();
				}
				break;
			case initFireWall:
				if (responseheader.resultcode==ok){
					Log.d("@@@","firewall running with new settings");
					if (showDiagnostics)
					{
						commander.appendLog("firewall running with new settings");
					}
					// Setting this application-wide flag makes later setFilters calls skip sending
					// the rules again in the same process.
					XGateApplication.firewallIsSet = true; 
					// we need to be checking if we need to reboot
					this.nextSelectorToFire = SelectorToFire.checkForReboot;		    			
					final String xml = "<Status><Router/><Interface name=\"USB1\"/></Status>";
					final ReqRespHeader header = new ReqRespHeader(req_get, op_status);
					sendRequest(xml, header, getConnectionState);
				}
				else
				{
					Log.d("@@@","firewall init error " + responseheader.resultcode);
					commander.appendLog("An error occurred while initializing the firewall.");
					this.commander.notificationOfHangUp();
				}
				break;    			
			case doReboot:
				// The reboot reply is not inspected; the dialog ends with a hang-up notification
				// and the user must dial again.
				Log.d("@@@","doing reboot");
				commander.appendLog("Reboot command sent, closing the connection; please try again in a minute");
				this.commander.notificationOfHangUp();	
				break;

			case didSendRebootCommand:
				{
					Log.d("@@@","Configuring the AxcessPoint Wi-Fi after reboot...");
					commander.appendLog("Configuring the AxcessPoint Wi-Fi, after reboot");
					this.bConnecting = true;
					final String xml = "<Interface name=\"USB1\"/>";
					final ReqRespHeader header = new ReqRespHeader(req_start, op_connect);
					sendRequest(xml, header, connectToNet);
				}
				break;

			// A successful connect command starts the status polling that ends in
			// waitForConnection, with both counters cleared first.
			case connectToNet:
				if (responseheader.resultcode==ok){
					if (parseConnectingCommand(response))
					{
						// count the number of times we've been idle; only applicable sometimes
						this.idleCount = 0;


						// we're good, ask for status if we need to
						this.nextSelectorToFire = SelectorToFire.waitForConnection;

						// and clear the connection attempts counter
						this.connectionAttempts=0;

						commander.appendLog("Attempting to connect to the network...");	        			     
						final String xml = "<Status><Router/><Interface name=\"USB1\"/></Status>";
						final ReqRespHeader header = new ReqRespHeader(req_get, op_status);
						sendRequest(xml, header, getConnectionState);
					}
				}
				else
				{
					Log.d("@@@","error during connection: " + responseheader.resultcode);
					commander.appendLog("An error occurred while trying to connect to the network");	        			     
					this.commander.notificationOfHangUp();
				}
				break;

			case startDisconnecting:
				// When the device accepts the end-connect request, status polls run until the WAN
				// leaves the connected and disconnecting states.
				if (responseheader.resultcode==ok){
					commander.appendLog("Shutting down the satellite phone, stand by...");
					this.nextSelectorToFire = SelectorToFire.waitForDisconnect;
					this.waitForDisconnect();
				}
				else
				{
					Log.d("@@@","error during disconnecting: " + responseheader.resultcode);
					commander.appendLog("An error occurred while trying to hang up the phone; you should do this manually!");
					// A failed hang-up closes the channel before notifying, so the next request
					// cannot use it.
					this.disconnect();
					this.commander.notificationOfHangUp();
				}
				break;

			default:
				Log.d("@@@",String.format("ccp tag %d not handled", socketState));
				commander.appendLog("an unknown error has occurred, cancelling connection...");
				this.commander.notificationOfHangUp();
				break;
			}
		}		
	}

	/**
	 * Runs once after the end-connect reply and again after each status poll, since
	 * nextSelectorToFire stays waitForDisconnect. Each pass waits one second, gives up on a state
	 * above GW_WAN_STATE_DISCONNECTING or once idleCount exceeds 10, polls again while the WAN is
	 * still disconnecting or connected, and otherwise treats the phone as disconnected.
	 */
	private void waitForDisconnect() throws IOException, SAXException, ParserConfigurationException
	{
		Log.d("@@@","waitfordisconnect, status is " + this.connectionState);

		try 
		{
			Thread.sleep(1000);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		if (this.showDiagnostics)
		{	    			
			this.commander.appendLog("waiting for disconnect to occur");
		}
		if( this.connectionState > GW_WAN_STATE_DISCONNECTING || this.idleCount > 10)
		{		    		
			Log.d("@@@","can't complete the disconnect?");
			this.commander.appendLog("--> Error during disconnect; turn off the phone manually!");
			this.commander.notificationOfCompletedTransfer();
		}
		else 
		{
			if (this.connectionState == GW_WAN_STATE_DISCONNECTING ||
					this.connectionState==GW_WAN_STATE_CONNECTED)
			{
				// Each poll here counts toward the idleCount limit of 10 checked above.
				idleCount++;
				Log.d("@@@","waiting for disconnect");
				final String xml = "<Status><Router/><Interface name=\"USB1\"/></Status>";
				final ReqRespHeader header = new ReqRespHeader(req_get, op_status);
				sendRequest(xml, header, getConnectionState);   				
			}
			else
			{
				// apparently we're disconnected
				if( this.connectionState == GW_WAN_STATE_IDLE )
				{
					Log.d("@@@","wan state is idle");
				}
				Log.d("@@@","disconnected");
				commander.appendLog("satellite phone is disconnected");
				isConnected = false;
				// The channel is closed only if it is still open.
				if (socketChannel.isConnected())
				{
					disconnect();
				}
				commander.notificationOfHangUp();
			}
		}	
	}

	// the rules are not checked; they are always accepted
	boolean verifyFirewallRules(final String xml)
	{
		return true;
	}

	/**
	 * Chooses which firewall rules to send, or none, before the reboot check. When rules are sent,
	 * their reply chain (setFirewallRules, initFireWall) ends with the same status poll that the
	 * default branch sends directly.
	 */
	private void setFilters() throws IOException, SAXException, ParserConfigurationException
	{
		if (commander.isCancelled())
		{
			Log.d("@@@","canceling in setFilters");    						
			commander.notificationOfHangUp();
		}
		else
		{
			if (showDiagnostics)
			{
				commander.appendLog("setting filters");					
			}
			int firewallsetting = router.getFirewallSetting();

			// avoid adding the rules twice when logging back in
			boolean firewallWasSetAlready = XGateApplication.firewallIsSet;
			if (firewallWasSetAlready)
			{
				// don't set the firewall
				firewallsetting = IRIWIFI_FIREWALL_NA;
				if (showDiagnostics)
				{
					commander.appendLog("firewall was already set");					
				}
			}

			switch(firewallsetting)
			{
			case IRIWIFI_FIREWALL_DEFAULT:
			case IRIWIFI_FIREWALL_ALLOWALL:
				if (showDiagnostics)
				{
					commander.appendLog("set firewall to default");
				}
				setFirewallRulesBlocking(false);
				break;
			case IRIWIFI_FIREWALL_BLOCKALL:
				if (showDiagnostics)
				{
					commander.appendLog("set firewall to block all");					
				}
				setFirewallRulesBlocking(true);
				break;
			default:
				if (showDiagnostics)
				{
					commander.appendLog("firewall not applicable");
				}

				// we need to be checking if we need to reboot
				this.nextSelectorToFire = SelectorToFire.checkForReboot;	
				final String xml = "<Status><Router/><Interface name=\"USB1\"/></Status>";
				final ReqRespHeader header = new ReqRespHeader(req_get, op_status);
				sendRequest(xml, header, getConnectionState);
			}
		}
	}

	/**
	 * Loads the rule template from the firewall_default_config.txt asset and sends it as one
	 * config request handled in state setFirewallRules. With block set, every enabled True value
	 * becomes False first; rules 11 and 22 are then turned on again. The order matters: rule 11
	 * stays active for mail even in block-all mode.
	 */
	private void setFirewallRulesBlocking(boolean block)throws IOException, SAXException, ParserConfigurationException
	{
		if (commander.isCancelled())
		{
			Log.d("@@@","canceling in setFirewallRules");    						
			commander.notificationOfHangUp();
		}
		else
		{
			final InputStream inputStream = XGateApplication.CONTEXT.getAssets().open("firewall_default_config.txt");
			String firewallRules = Util.convertStreamToString(inputStream);
			if (block)
			{
				// In this regex the leading dot matches any character, so each text ending in
				// enabled">True is switched to False.
				firewallRules = firewallRules.replaceAll(".enabled\">True", ".enabled\">False");
			}
			int mailPort = new UserAccount().getPort();
			Log.d("@@@","setting firewall rules mailPort="+mailPort);

			firewallRules = firewallRules.replaceAll("filterRule\\[11\\].enabled\">False", "filterRule[11].enabled\">True");
			// The start and end port of rule 11 are set from 9999 to the mail account port; for
			// port 587 the text becomes dest_port_start">587.
			firewallRules = firewallRules.replaceAll("filterRule\\[11\\].dest_port_start\">9999", 
					String.format("filterRule[11].dest_port_start\">%d", mailPort));
			firewallRules = firewallRules.replaceAll("filterRule\\[11\\].dest_port_end\">9999", 
					String.format("filterRule[11].dest_port_end\">%d", mailPort));				
			firewallRules = firewallRules.replaceAll("filterRule\\[22\\].enabled\">False", "filterRule[22].enabled\">True");
			// strip line breaks
			firewallRules = firewallRules.replaceAll("\r", "").replaceAll("\n", "");
			final ReqRespHeader header = new ReqRespHeader(req_set, op_config);
			sendRequest(firewallRules, header, setFirewallRules);
		}
	}

	/**
	 * Runs the continuation named by the enum value; none matches no branch and does nothing.
	 */
	private void performSelector(SelectorToFire selector) throws IOException, SAXException, ParserConfigurationException
	{
		if( selector == SelectorToFire.sendStatusToCommander )
		{
			this.sendStatusToCommander();
		}
		else if( selector == SelectorToFire.dialStateA )
		{
			this.dialStateA();
		}
		else if( selector == SelectorToFire.waitForConnection )
		{
			this.waitForConnection();
		}
		else if( selector == SelectorToFire.waitForDisconnect )
		{
			this.waitForDisconnect();
		}
		else if( selector == SelectorToFire.checkForReboot )
		{
			this.checkForReboot(); 
		}
	}

	/**
	 * First step after the status reply in a full dial. An already connected WAN either starts the
	 * background process at once, when the firewall flag is set, or goes through dialStateB to
	 * configure and set filters. An unknown state hangs up, and any other state asks for signal
	 * and carrier diagnostics.
	 */
	private void dialStateA() throws IOException, SAXException, ParserConfigurationException
	{
		this.nextSelectorToFire = null;
		if (this.connectionState == GW_WAN_STATE_CONNECTED)
		{ 
			Log.d("@@@","Already connected. Telling commander to start the background process, whichever it may be.");
			if( this.showDiagnostics )
				commander.appendLog("!!! We are already connected; will set firewall rules for proper mail/web access.");

			if (XGateApplication.firewallIsSet)
			{
				Log.d("@@@","spawning process");
				spawnProcess();	// we're already connected
			}
			else
			{
				Log.d("@@@","setting filters");
				// No diagnostics were read on this path, so signal gets a value above the cutoff
				// to pass dialStateB's check.
				this.signal = WAITING_FOR_DISCONNECT;
				this.dialStateB();
			}
		}
		else if (this.connectionState == GW_WAN_STATE_UNKNOWN)
		{
			Log.d("@@@","connection state is unknown.");
			commander.appendLog("Connection state is unknown?");
			this.commander.notificationOfHangUp();
		}	
		else
		{
			final String xml = "<Diag><Interface name=\"USB1\" refresh=\"1\"><var name=\"SS\"/><var name=\"CS\"/></Interface></Diag>";
			final ReqRespHeader header = new ReqRespHeader(req_get, op_diag);
			sendRequest(xml, header, getDiagnostics);
		}		    	
	}

	/**
	 * Runs after each status poll while connecting, with nextSelectorToFire left at
	 * waitForConnection so every poll reply comes back here. It gives up after more than 9 delayed
	 * polls, on any state above connected, or when connecting has begun and more than 9 idle polls
	 * were seen. Otherwise it spawns the process once connected or sleeps four seconds and polls
	 * again.
	 */
	private void waitForConnection() throws IOException, SAXException, ParserConfigurationException
	{	    			
		Log.d("@@@","wait for connection, conn state " + this.connectionState);
		if (this.showDiagnostics)
		{
			commander.appendLog("waiting for the connection to come up");
		}

		if (this.connectionState == GW_WAN_STATE_CONNECTING)
		{
			this.bConnecting = true;
		}

		if (this.connectionState == GW_WAN_STATE_IDLE)
		{
			idleCount++;
		}

		// see if we've tried too many times
		if (this.connectionAttempts > 9 || this.connectionState > GW_WAN_STATE_CONNECTED ||
				(this.bConnecting && this.connectionState == GW_WAN_STATE_IDLE && this.idleCount > 9) 
				)
		{
			Log.d("@@@","unable to connect to the net");    					
			this.bConnecting = false;
			commander.appendLog("Unable to connect to the network, hanging up now!");
			this.commander.notificationOfHangUp();
		}
		else 
		{
			// have our connection attempts, check to see if we've gone live
			if (this.connectionState == GW_WAN_STATE_CONNECTED)
			{
				this.nextSelectorToFire = null;
				this.bConnecting = false;	// no longer connecting
				// A cancel that arrives while connecting is acted on only now, once the link is
				// up, by hanging it up.
				if( commander.isCancelled() )
				{
					// we've connected, but it's cancelled.  hang up.
					commander.appendLog("Cancelling connection...");
					Log.d("@@@","commander is canceled, hanging up the phone");
					HangUp();
				}
				else
				{    					
					commander.appendLog("connected to the net");
					this.isConnected = true;
					Log.d("@@@","connected to the net.");
					spawnProcess();
				}
			}    			        
			else
			{   
				Log.d("@@@","dispatching delayed getConnectionStatus");    					
				if (this.showDiagnostics)
				{
					commander.appendLog("not yet connected, still waiting");
				}
				this.connectionAttempts++;    					
				commander.appendLog("waiting for connection to go live, attempts to connect is " + this.connectionAttempts);
				Log.d("@@@","pausing 4 seconds while getting conn state for net connection");    					
				try 
				{
					Thread.sleep(4000);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				final String xml = "<Status><Router/><Interface name=\"USB1\"/></Status>";
				final ReqRespHeader header = new ReqRespHeader(req_get, op_status);
				sendRequest(xml, header, getConnectionState);
			}
		}
	}

	/**
	 * Last step before dialing. A device that reported RebootNeeded gets a reboot request, and the
	 * dialog then ends; otherwise the start-connect request is sent in state connectToNet.
	 */
	private void checkForReboot() throws IOException, SAXException, ParserConfigurationException
	{
		if (commander.isCancelled())
		{
			Log.d("@@@","canceling in checkForReboot");    						
			commander.notificationOfHangUp();
		}
		else
		{
			if (this.needsReboot)
			{
				// send reboot command
				Log.d("@@@","AxcessPoint Wi-Fi is rebooting");    					
				commander.appendLog("--> The AxcessPoint Wi-Fi is rebooting. Please try connecting again in one minute.");
				commander.appendLog("--> Note that connection to the AxcessPoint Wi-Fi hotspot will be lost which may require you" +
						" to manually reconnect before attempting to dial");
				final ReqRespHeader header = new ReqRespHeader(req_set, op_reboot);	
				sendRequest("", header, doReboot);
			}
			else
			{							
				Log.d("@@@","Configuring the AxcessPoint Wi-Fi...");
				commander.appendLog("Configuring the AxcessPoint Wi-Fi");    				

				this.bConnecting = true;
				final String xml = "<Interface name=\"USB1\"/>";
				final ReqRespHeader header = new ReqRespHeader(req_start, op_connect);
				sendRequest(xml, header, connectToNet);
			}
		}
	}

	/**
	 * Stops on a connecting error or a signal at or below the cutoff, then sends the dial
	 * configuration as one Config request handled in state doDialScript.
	 */
	private void dialStateB() throws IOException, SAXException, ParserConfigurationException
	{
		if(this.connectionState == GW_WAN_STATE_CONNECTING_ERROR)
		{
			Log.d("@@@","The satellite phone is not responding.");
			commander.appendLog("\nThe satellite phone is not responding. Power the phone off and then on, and try again.");	
			this.commander.notificationOfHangUp();
			this.disconnect();
		}
		else if(this.signal <= LOW_SIGNAL_CUTOFF_VALUE)
		{
			Log.d("@@@","low signal, " + this.signal);
			commander.appendLog("--> Signal strength of "+ this.signal +" is not sufficient to sustain the connection, try again later.");	
			this.commander.notificationOfHangUp();
			this.disconnect();    				  			
		}
		else
		{			
			commander.appendLog("satellite phone signal level is " + signal);
			commander.appendLog("connecting to the phone");    			    			        				        		 

			StringBuilder buf = new StringBuilder();
			buf.append("<Config>");
			// Only for the application type checked here is a dial script included: with an
			// overridden number it holds the modem commands ending in a dial to dialno, and
			// otherwise an empty script.
			if( XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM )
			{
				if (this.dialNumberOverridden)
				{
					// The ampersand is written as &amp; so the command stays valid XML text inside
					// the var element.
					buf.append(String.format("<var name=\"dialScript\">AT\r\nAT &amp;F +CBST=71,0,1\r\nATDT%s\r\n</var>", dialno));
				}
				else
				{
					buf.append("<var name=\"dialScript\"></var>");
				}
			}
			// The reconnect mode and login-required flag come from application-wide settings and
			// are sent on every dial.
			buf.append(String.format("<var name=\"connectMode\">%d</var>",
					XGateApplication.IridiumWiFiReconnectMode) );
			buf.append(String.format("<var name=\"userLogin\">%s</var></Config>", 
					XGateApplication.IridiumWiFiRequireLogin?"true":"false") );
			Log.d("@@@","sending " + buf);		        				        		 
			final ReqRespHeader header = new ReqRespHeader(req_set, op_config);
			sendRequest(buf.toString(), header, doDialScript);
		}		    	
	}

	/**
	 * Succeeds only when every Var element's text reads ok, ignoring case. At the first other
	 * value it logs the variable name and value, notifies the hang-up and returns false; a reply
	 * with no Var elements counts as success.
	 */
	private boolean parseDialScript(String input) throws ParserConfigurationException, IOException, SAXException
	{
		boolean result = false;
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));  
		Document doc = builder.parse(is);  
		if (doc!=null)
		{
			NodeList nl = doc.getElementsByTagName("Var");  
			for (int i=0;i<nl.getLength();i++)
			{
				Node node = nl.item(i);
				String name = node.getAttributes().getNamedItem("Name").getTextContent();
				String value = node.getTextContent().toLowerCase();
				if (!value.equals("ok"))
				{
					commander.appendLog(String.format("%s is not correct, error is '%s'", name, value));
					commander.appendLog("closing connection; please try again as something is wrong but I don't know what!");
					Log.d("@@@","value is not ok");
					this.commander.notificationOfHangUp();
					return result;
				}
			}
		}
		result = true;
		return result;
	}

	/**
	 * Same all-ok check as parseDialScript, except that a null or empty reply is accepted at once
	 * as success.
	 */
	private boolean parseConnectingCommand(String input) throws ParserConfigurationException, IOException, SAXException
	{
		boolean result = true;

		if (!StringUtils.isEmpty(input))
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();  
			InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));  
			Document doc = builder.parse(is);  
			if (doc!=null)
			{
				NodeList nl = doc.getElementsByTagName("Var");  
				for (int i=0;i<nl.getLength();i++)
				{
					Node node = nl.item(i);
					String name = node.getAttributes().getNamedItem("Name").getTextContent();
					String value = node.getTextContent().toLowerCase();
					if (!value.equals("ok"))
					{
						commander.appendLog(String.format("%s is not correct, error is '%s'", name, value));
						commander.appendLog("closing connection; please try again as something is wrong but I don't know what!");
						Log.d("@@@","value is not ok");
						this.commander.notificationOfHangUp();
						return false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads the first RebootNeeded, ConnState and DevState elements of a status reply into
	 * needsReboot, connectionState and deviceState. A missing RebootNeeded reports the state in
	 * status mode or hangs up, and closes the channel; a missing ConnState hangs up. True is
	 * returned only when all parsed and the device state is not 0.
	 */
	private boolean parseConnectionState(String input) throws ParserConfigurationException, IOException, SAXException
	{
		boolean result = false;
		this.needsReboot = false;
		this.connectionState = GW_WAN_STATE_UNKNOWN;
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();  
		InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));  

		Document doc = builder.parse(is);  
		String RebootNeededVal = null;
		String connectionStateVal = null;
		String DevStateVal = null;
		if (doc!=null)
		{
			NodeList nl = doc.getElementsByTagName("RebootNeeded");  
			if (nl.getLength()>0)
			{
				Node node = nl.item(0);
				RebootNeededVal = node.getTextContent();
			}

			nl = doc.getElementsByTagName("ConnState");  
			if (nl.getLength()>0)
			{
				Node node = nl.item(0);
				connectionStateVal = node.getTextContent();
			}

			nl = doc.getElementsByTagName("DevState");
			if( nl.getLength() > 0 )
			{
				final Node node = nl.item(0);
				DevStateVal = node.getTextContent();
			}
		}

		Log.d("@@@","RebootNeededVal=" + RebootNeededVal);
		Log.d("@@@","connectionStateVal=" + connectionStateVal);
		Log.d("@@@","DevStateVal=" + DevStateVal);

		if (RebootNeededVal==null)
		{
			Log.d("@@@","Unable to get connection status");
			commander.appendLog("Can't get the connection state");
			if (this.getConnectionStatus)
			{
				sendStatusToCommander();
			}
			else
			{
				Log.d("@@@","reboot is nil and !getConnectionStatus");
				commander.appendLog("closing connection; please try again");
				this.commander.notificationOfHangUp();
			}
			this.disconnect();
		}
		else if (connectionStateVal == null)
		{
			Log.d("@@@","Unable to validate the connection status");

			if (showDiagnostics)
			{
				commander.appendLog("unable to validate the connection state");
			}

			commander.appendLog("Unable to check the connection state");
			this.commander.notificationOfHangUp();
		}
		else
		{
			// Any RebootNeeded number above zero asks for a reboot; for example 1 gives true and 0
			// gives false.
			needsReboot = Integer.parseInt(RebootNeededVal)>0;
			connectionState = Integer.parseInt(connectionStateVal);
			deviceState = Integer.parseInt(DevStateVal);

			Log.d("@@@","needsReboot=" + needsReboot + " connectionState ="+ connectionState + " deviceState =" + deviceState);

			if (showDiagnostics)
			{
				commander.appendLog("device state is " + deviceState + ", conn state is " + connectionState + ", reboot state is " + needsReboot);
			}

			if (this.deviceState == 0)
			{
				Log.d("@@@","no device connected?");
				commander.appendLog("There is no phone connected to the AxcessPoint Wi-Fi");
				this.commander.notificationOfHangUp();
			}
			else
			{    					
				result = true;
			}
		}
		return result;
	}

	/**
	 * Takes the first two Var elements in the order the diagnostics request listed them, SS then
	 * CS. It fails when either is missing or SS reads invalid, and otherwise stores the parsed
	 * signal and the carrier flag.
	 */
	private boolean parseDiagnostics(final String input) throws ParserConfigurationException, IOException, SAXException
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();  
		InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));  

		Node node;
		Document doc = builder.parse(is);  
		String ss = null;
		String cs = null;
		if (doc!=null)
		{
			NodeList nl = doc.getElementsByTagName("Var");  
			if (nl.getLength()>0)
			{
				node = nl.item(0);
				ss = node.getTextContent();
				node = nl.item(1);
				cs = node.getTextContent();
			}	    		
		}

		boolean result;
		if (ss == null || cs == null)
		{
			if (showDiagnostics)
			{
				String s = (ss == null ? "ss is nil" : "cs is nil");
				commander.appendLog("diagnostics can't be retrieved, " + s);
			}	    			
			result = false;
		}
		else
		{
			final String s_signal = ss;
			final String s_carrier = cs;
			if (s_signal.equals("invalid"))
			{
				if (showDiagnostics)
				{
					commander.appendLog("cs is invalid");
				}
				result = false;
			}
			else
			{
				this.carrier_status = s_carrier.equals("UP") ? 0 : 1;
				this.signal = Integer.parseInt(s_signal);	 
				Log.d("@@@",String.format("signal value is %d, carrier state is %s", signal, s_carrier));
				if (showDiagnostics)
				{
					commander.appendLog(String.format("signal value is %d, carrier state is %s", signal, s_carrier));
				}
				result = true;
			}	    		    		
		}

		return result;
	}

	/**
	 * Builds the login from the Info reply. The password is the last six characters of HWAddr
	 * unless the router has a device password. First holds three comma-separated numbers: the
	 * first flag, the seconds connected and the request seconds. A missing Salt, HWAddr or First
	 * only logs, and no request follows, so the dialog stops here.
	 */
	void processAuthResponse(String input) throws ParserConfigurationException, IOException, SAXException
	{		
		Log.d("@@@","############# IN processAuthResponse");

		if (commander.isCancelled())
		{
			Log.d("@@@","canceling in processAuthResponse");    						
			commander.notificationOfHangUp();
		}
		else
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();  
			InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));  

			Node node;
			Document doc = builder.parse(is);  
			String Salt = null;
			String HWAddr = null;
			String First = null;
			if (doc!=null)
			{
				NodeList nl = doc.getElementsByTagName("Salt");  
				if (nl.getLength()>0)
				{
					node = nl.item(0);
					Salt = node.getTextContent();
				}

				nl = doc.getElementsByTagName("HWAddr");  
				if (nl.getLength()>0)
				{
					node = nl.item(0);
					HWAddr = node.getTextContent();
				}

				nl = doc.getElementsByTagName("First");  
				if (nl.getLength()>0)
				{
					node = nl.item(0);
					First = node.getTextContent();
				}
			}

			Log.d("@@@","Salt=" + Salt);
			Log.d("@@@","HWAddr=" + HWAddr);
			Log.d("@@@","First=" + First);

			if (Salt  == null || HWAddr == null || First == null)
			{				
				String s = (Salt == null ? "Salt is nil" : 
					(HWAddr == null ? "HWAddr is nil" : "First is nil"));

				commander.appendLog("failed to get router information, " + s);

				Log.d("@@@","Failed to get router info");  
			}
			else
			{
				this.macAddr = HWAddr; 

				// the last 6 hex digits of the mac address always are the pw, unless someone sets the pw for us
				String password = this.macAddr.substring(this.macAddr.length()-6);

				if (router.getDevicePassword()!=null)
				{
					// use their value for a password if they have one.
					password = router.getDevicePassword();
				}

				// first flag, seconds connected, request seconds
				String[] items = First.split(",");    			

				// bail if someone is logged in unless the interval is less than max interval or we are requesting just status
				this.isFirst = (Integer.parseInt(items[0])>0);
				int secondsConnected = Integer.parseInt(items[1]);
				int requestSeconds = Integer.parseInt(items[2]);

				// For a dial, a device that is not first is left alone when the seconds connected
				// minus the request seconds are below 900. For example 1000 - 200 = 800 refuses,
				// while 1200 - 200 = 1000 goes on; a status-only run skips this check.
				if ( 
						(!this.getConnectionStatus && !this.isFirst) &&  (secondsConnected - requestSeconds) < 900) // 15 minutes
				{
					commander.appendLog("Another device has control of the router");
					Log.d("@@@","Another device has control of the router, time interval is " + (secondsConnected - requestSeconds));
					this.commander.notificationOfHangUp();
				}
				else
				{
					String digeststr=Salt + password;

					// pad with \001 up to 64 characters before hashing
					digeststr = Util.md5(StringUtils.rightPad(digeststr,64,'\001'));

					// The credentials are the plain salt followed by the digest, handled on reply
					// in state authCredentials.
					String request="<Auth><Credentials>" + Salt + digeststr + "</Credentials></Auth>";

					final ReqRespHeader header = new ReqRespHeader(req_auth, op_none);
					sendRequest(request, header, authCredentials);		
				}
			}    	
		}
	}

	/**
	 * Dialing goes on to the status poll unless a cancel is pending; the hang-up direction hangs
	 * up at once.
	 */
	private void doChat(String chat, DialChatDirection direction) throws IOException, SAXException, ParserConfigurationException
	{
		if (direction == DialChatDirection.IPDIAL_DIAL)
		{

			if (commander.isCancelled())
			{
				Log.d("@@@","canceling in doChat");    						
				commander.notificationOfHangUp();
			}
			else
			{
				if (this.showDiagnostics)
				{
					commander.appendLog("doing dial chat");
				}

				Log.d("@@@","doing chat");
				dial(chat);
			}
		}
		else
		{
			if (this.showDiagnostics)
			{
				commander.appendLog("doing disconnect chat");
			}

			HangUp();
		}
	}

	/**
	 * Sets the continuation for the coming status reply, a report to the commander in status-only
	 * mode or dialStateA for a full dial, then sends the status request.
	 */
	private void dial(String chat) throws IOException, SAXException, ParserConfigurationException 
	{
		if( this.getConnectionStatus )
		{
			this.nextSelectorToFire = SelectorToFire.sendStatusToCommander;
		}
		else
		{
			this.nextSelectorToFire = SelectorToFire.dialStateA;
		}
		final String xml = "<Status><Router/><Interface name=\"USB1\"/></Status>";
		final ReqRespHeader header = new ReqRespHeader(req_get, op_status);
		sendRequest(xml, header, getConnectionState);
	}

	/**
	 * The whole shutdown dialog of hangUpThePhone runs before the finally block closes the
	 * channel, and the channel is closed even when that dialog throws.
	 */
	@Override
	public void HangUp() throws IOException
	{
		Log.d("@@@","HANGING UP");

		try 
		{
			hangUpThePhone();
		} catch (SAXException e) 
		{
			e.printStackTrace();
		} catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		} finally
		{
			disconnect();
		}
	}

	/**
	 * Reports the current WAN and device state, then closes the channel, which ends the dialog.
	 */
	protected void sendStatusToCommander() throws IOException
	{
		// conveys any arbitrary state, and we must inspect to act on it
		commander.setStatus(this.connectionState, this.deviceState);
		disconnect();
	}

	/** 
	 * close the socket channel and selector and clear them
	 */
	public void disconnect() throws IOException
	{
		// Prints the current call stack each time it runs.
		Thread.dumpStack();
		if (socketChannel!=null)
		{
			socketChannel.close();
		}
		if (selector!=null)
		{
			selector.close();
		}
		// Clearing both fields means a second call finds nothing to close.
		socketChannel = null;
		selector = null;
	}

	/**
	 * Holds the five header ints of one frame. Field initializers run before the constructor body,
	 * so req and opcode end up as the constructor arguments; sendRequest fills version, resultcode
	 * and datalength before writing.
	 */
	class ReqRespHeader
	{
		public ReqRespHeader(int _req, int _opcode){
			req = _req;
			opcode = _opcode;
		}
		public int req = req_none;
		public int opcode = op_none;
		public int version = 0;
		public int resultcode = ok;
		public int datalength = 0;
	}
}
