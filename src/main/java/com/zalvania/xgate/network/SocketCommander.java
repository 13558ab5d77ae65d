/*
 * Runs one client session with a mail or weather server over a non-blocking socket channel and a
 * selector. logon() connects within a timeout, doAfterLogon sends the login line, and each
 * sendToServer call records a step tag and, unless no reply is wanted, calls handleServerResponse,
 * which reads one reply and switches on that tag. Each case issues the next command itself (INI
 * download, outbound bzip2 upload, inbound bzip2 download into a maildrop, or a weather round
 * trip), so the whole conversation is one nested call chain on the calling thread. Counters parsed
 * from the login reply are fields that later steps read, and the chain ends when the logoff reply
 * makes handleServerResponse throw CompletedException, which logon catches.
 */
package com.zalvania.xgate.network;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;
import mireka.transmission.LocalMailSystemException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * One instance per session: socketChannel, selector, tag and the m_ counters are shared by every
 * step of the nested chain and are changed by whichever step runs last.
 */
public class SocketCommander {
	/**
	 * Values written to the public status field: goodBye and disconnect set loggingOff, sendFiles
	 * sets postingToServer and receiveMail sets fetchingFromServer.
	 */
	public enum ConnectionStatus {
		noStatus,
		loggingOn,
		postingToServer,
		fetchingFromServer,
		loggingOff
	}
	
	/**
	 * Source of the connect and transfer timeouts, the send buffer size and the router type used
	 * in the login line.
	 */
	private XGateRouter router = null;
	/**
	 * Created in logon and closed and set to null by disconnect, which is why isConnected reports
	 * false after a disconnect.
	 */
	private SocketChannel socketChannel = null;
	/**
	 * Every wait in this class goes through this one selector, and cancel() wakes it.
	 */
	private Selector selector = null;
	/**
	 * ISO-8859-1 encoder for all command text, so each character becomes exactly one byte on the
	 * wire.
	 */
	private CharsetEncoder enc = null;
	private NetworkManager commander;
	/**
	 * When true, extra progress lines and each outgoing command go to the commander's log.
	 */
	private boolean showDiagnostics;
	/**
	 * Both timeouts are in milliseconds, because the constructor multiplies the router values by
	 * 1000 for Selector.select.
	 */
	private int ipTransferTimeout;
	private int ipConnectionTimeout;
	/**
	 * Sent as the fourth field of the login line; web mode replaces it with 99.
	 */
	private int connectionType;
	/**
	 * Requested socket send buffer size; doAfterLogon may lower it to what the socket reports, and
	 * beginSendingFile uses it as the upload chunk size.
	 */
	private int bufLen;
	private String userName = null;
	private String userPassword = null;
	private UserAccount userAccount = null;
	/**
	 * Current protocol step; sendToServer sets it before a reply is read and handleServerResponse
	 * switches on it.
	 */
	private int tag = 0;
	/**
	 * Outbound .bz2 files for this session; element 0 is the file being uploaded and is named in
	 * the log messages of the ackSend case.
	 */
	private ArrayList<File> bz2Files = null;
	/**
	 * Byte count of the file in transit: set from the local file length before an upload, and from
	 * the server's header or wx_data reply before a download.
	 */
	private int transferFileSize = 0;
	private int runningTransferTotal = 0;
	private boolean webMode = false;
	/**
	 * Becomes true only when processWeatherOutputFile finishes, and is what
	 * doHandleSendReceiveWeather reports.
	 */
	private boolean weatherRequestSuccess = false;
	public ConnectionStatus status;
	
	/**
	 * The next five fields come from the login reply "chk <serverCheckPoint> <clientCheckPoint>
	 * <emails> <previousDownloadChecksum> <iniChecksum>" and are reset to 0 on every parse.
	 */
	private int m_ServerIniCheckSum;
	private int m_ClientPreviousDownloadCheckSum;
	private int m_ServerNumberOfEmails;
	private int m_ClientCheckPoint;
	private long m_ServerCheckPoint;
	/**
	 * Set to -1 before each upload.
	 */
	private int lastByteCountReceived;
	private boolean ignoreError;
	private boolean skipACKCheck;
	/**
	 * Set after the server acknowledges an upload; the second login reply is then routed to
	 * receiving instead of the INI check and upload.
	 */
	private boolean bRepeatedLogin;
	
	/**
	 * Step tags held in tag. sendToServer waits for a reply unless the tag is noResponseNeeded;
	 * handleServerResponse has cases for logon, serverCommandReceive, ackSend, repeatLogon,
	 * sentFile, logoff, logoffAck and downloadingNetINI, and any other tag reaches the default
	 * case, which only logs the reply.
	 */
	private static final int moveToBigMail     = 300;
	private static final int serverReset      = 200;
	private static final int serverResetACK    = 201;
	private static final int noResponseNeeded = 0;
	private static final int unconnected      = 10;
	private static final int logon            = 11;
	private static final int serverCommandSend = 12;
	private static final int sentFile = 13;
	private static final int ackSend = 14;
	private static final int repeatLogon = 15;
	private static final int serverCommandReceive = 16;
	private static final int receivingFile = 17;
	private static final int ackReceived = 18;
	private static final int logoff = 19;
	private static final int logoffAck = 20;
	private static final int requestNetINI = 100;
	private static final int downloadingNetINISize = 101;
	private static final int downloadingNetINI = 102;
	
	/**
	 * Reads credentials and the diagnostics flag from a new UserAccount and the network settings
	 * from the router; nothing touches the network until logon runs.
	 */
	public SocketCommander(NetworkManager commander, XGateRouter router, boolean web)
	{
		enc = Charset.forName("ISO-8859-1").newEncoder();
		this.commander = commander;
		this.router = router;
		webMode = web;
		
		userAccount = new UserAccount();
		showDiagnostics = userAccount.isShowDiagnosticMessages();
		// Selector.select takes milliseconds, so a router value of 30 becomes 30000 ms here.
		ipTransferTimeout = router.getIpxferto() * 1000;
		ipConnectionTimeout = router.getIpconto() * 1000;
		userName = userAccount.getUsername();
		userPassword = userAccount.getPassword();
		Log.d("@@@", String.format("connect timeout is %d, transfer timeout is %d", ipConnectionTimeout, ipTransferTimeout));
		
		connectionType = router.getRouterType();
		// In web mode the router type is replaced by 99 in the login line, and the logon case
		// stops right after a successful login.
		if (webMode)
		{
			connectionType = 99;
		}
		
		bufLen = router.getIpbufsz();
		Log.d("@@@", "bufLen =" + bufLen);
		
		if (showDiagnostics)
		{
			commander.appendLog(String.format("ipconto is %d, ipxferto is %d", ipConnectionTimeout, ipTransferTimeout));
		}
		
		// Starts false so the first login reply leads to StartConnection rather than straight to
		// receiving.
		bRepeatedLogin = false;
	}
	
	public boolean isConnected()
	{
		// A null channel (before logon or after disconnect) counts as not connected.
		return (socketChannel == null) ? false : socketChannel.isConnected();
	}
	
	/**
	 * Wakes a thread blocked in select. The reply reader then sees commander.isCancelled() and
	 * returns, and a download loop sees an empty key set and handles it like a timeout.
	 */
	public void cancel()
	{
		try 
		{
			if (selector != null)
			{
				selector.wakeup();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every .bz2 file listed by filesByModDate, including a partly sent bundle that would
	 * otherwise be resumed on the next connection.
	 */
	public static void DeleteOutboundRestartFile() {
		for (File file : SocketCommander.filesByModDate()) {
			Log.d("@@@", "DELETE BZFILE FILE -->" + file.getName());
			file.delete();
		}
	}
	
	/**
	 * Removes partial inbound downloads, so the next receive cannot append to stale bytes.
	 */
	public static void DeleteInboundRestartFile() {
		File dir = new File(Config.MAIL_INBOUND_BZ2_DIR);
		for (File file : dir.listFiles()) {
			if (file.getName().endsWith(".bz2")) {
				file.delete();
			}
		}
	}

	public static void DeleteRestartFiles() {
		DeleteInboundRestartFile();
		DeleteOutboundRestartFile();
	}
	
	/**
	 * Returns the .bz2 files in the outbound mail directory in the order listFiles returns them;
	 * no sorting by date is done.
	 */
	public static ArrayList<File> filesByModDate() {

		ArrayList<File> files = new ArrayList<File>();
		File dir = new File(Config.MAIL_OUTBOUND_BZ2_DIR);
		for (File file : dir.listFiles()) {
			Log.d("@@@", "FILE TO SEND -->" + file.getName() + "<--");
			if (file.getName().endsWith(".bz2")) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Same filter as filesByModDate, applied to the weather outbound directory.
	 */
	public static ArrayList<File> weatherFilesByModDate() {

		ArrayList<File> files = new ArrayList<File>();
		File dir = new File(Config.WEATHER_OUTBOUND_DIR);
		for (File file : dir.listFiles()) {
			Log.d("@@@", "FILE TO SEND -->" + file.getName() + "<--");
			if (file.getName().endsWith(".bz2")) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * The whole conversation runs inside logon; any exception that escapes it is printed, and
	 * completion is still reported with true.
	 */
	public void doHandleSendReceiveMail()
	{
		try 
		{
			logon();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		commander.didCompleteSendReceiveMail(true);
	}
	
	/**
	 * Unlike the mail variant, reports whether the weather output file was actually downloaded and
	 * unpacked.
	 */
	public void doHandleSendReceiveWeather()
	{
		try 
		{
			logon();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		commander.didCompleteSendReceiveWeather(weatherRequestSuccess);
	}

	/**
	 * Connects within ipConnectionTimeout and then runs the whole session inside doAfterLogon,
	 * treating CompletedException as the normal end after logoff.
	 */
	@SuppressWarnings("resource")
	private void logon() throws IOException, CompressorException
	{
		boolean didConnect, success;
		long startTime;
		
		// pick server host
		String hostname = Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip();
		Log.d("@@@", "hostname -->" + Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip());
		// Port comes from the account, while the host comes from the configured host list at the
		// account's server index.
		int port = userAccount.getPort();
		if (showDiagnostics)
		{
			commander.appendLog("socketCommander logging onto server " + hostname + ":" + port);
		}
		
		// open the socket, register events to be notified about
		selector = Selector.open();
		// Non-blocking mode makes connect() return at once; the selector then reports when the
		// connection completes.
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		// Registering for all valid operations (connect, read, write) lets the following select
		// report the connect event.
		socketChannel.register(selector, socketChannel.validOps());
		socketChannel.connect(new InetSocketAddress(hostname, port));
		
		
		// Used only to log how long the connection took.
		startTime =  new java.util.Date().getTime();
		try 
		{
			// Waits up to the connect timeout. An IOException is printed and leaves the key set
			// empty, which ends in errorConnect; a timeout of 0 makes select block until an event
			// or a wakeup.
			selector.select(ipConnectionTimeout);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		Log.d("@@@","TIME TO CONNECT -->" + (new java.util.Date().getTime() - startTime));
		
		// find out if the connection succeeded within the timeout limit
		didConnect = false;
		for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();)
		{
			Log.d("@@@","IN LOOP");
			SelectionKey selKey = it.next();
			// Keys are removed as they are handled, or the selector would report them again on the
			// next select.
			it.remove();
			try 
			{
				if (selKey.isValid() && selKey.isConnectable()) 
				{
					SocketChannel sChannel = (SocketChannel) selKey.channel();
					// On a non-blocking channel finishConnect returns false while the connection
					// is still pending; that is logged as a failure and the key is cancelled.
					success = sChannel.finishConnect();
					if (!success) 
					{
						commander.appendLog("connectToHost failed in socketCommander: " + hostname);
						selKey.cancel();
						continue;
					}
					// Set before the session starts, so a failure later in the session does not
					// also trigger errorConnect.
					didConnect = true;
					commander.appendLog(String.format("connected to %s on port %d", hostname, port));

					// do begin dialog with the server
					try
					{
						// Returns only after the whole nested session ends, normally by
						// CompletedException once the server acknowledges logoff.
						doAfterLogon();
					} 
					catch(CompletedException ce)
					{
						Log.d("@@@", "DID COMPLETE!");
					}
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// An IOException from anywhere in the nested session lands here; didConnect is
				// already true by then, so only the key is cancelled.
				selKey.cancel();
			}
		}
		Log.d("@@@", "didConnect -->" + didConnect);
		// Reached when no key completed the connection, for example after the connect timeout ran
		// out.
		if (!didConnect)
		{
			commander.errorConnect();
		}
	}
	
	/**
	 * Sends one command and, unless itag is noResponseNeeded, handles the reply before returning,
	 * so every later step runs inside this call.
	 */
	private void sendToServer(String cmd, int itag) throws IOException, CompressorException, CompletedException
	{
		// send a command to the server, await a proper response
		if (showDiagnostics)
		{
			// keep the account password out of the log
			String shown = (userPassword != null && !userPassword.isEmpty()) ? cmd.replace(userPassword, "********") : cmd;
			commander.appendLog("sending command -->" + shown + "<--");
		}
		// Must be stored before the reply is read, because handleServerResponse switches on the
		// field and not on a parameter.
		tag = itag;
		// Registering an already registered channel only replaces its interest set, here with
		// read.
		socketChannel.register(selector, SelectionKey.OP_READ);
		// The command is encoded as ISO-8859-1 and written with a single write call.
		socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
		// With noResponseNeeded the caller continues at once, as sendFile does when it streams the
		// file right after the xsend or wx line.
		if (itag != SocketCommander.noResponseNeeded)
		{
			handleServerResponse();
		}
	}
	
	/**
	 * Tunes the socket and sends the first login; the logon case of handleServerResponse then
	 * decides what follows.
	 */
	private void doAfterLogon() throws IOException, CompressorException, CompletedException
	{
		// configure the buffer size and other socket settings options
		socketChannel.socket().setTcpNoDelay(true);
		// A bufLen of 0 leaves the system default buffer size in place.
		if (bufLen > 0)
		{
			int n = socketChannel.socket().getSendBufferSize();
			socketChannel.socket().setSendBufferSize(bufLen);
			n = socketChannel.socket().getSendBufferSize();
			Log.d("@@@", String.format("setSendBufferSize: %d - getSendBufferSize: %d", bufLen, n));
			// When the socket reports more than was asked for, half the size is requested instead.
			// For example, asking for 8192 and reading back 16384 leads to a request for 4096, and
			// whatever the socket then reports becomes bufLen and the upload chunk size.
			if (n > bufLen)
			{
				n = bufLen / 2;
				socketChannel.socket().setSendBufferSize(n);
				n = socketChannel.socket().getSendBufferSize();
				Log.d("@@@", "Adjusting buffer size to match system: " + n);
				bufLen = n;
			}
		}

		// send the logon command
		String cmd = String.format("login %s %s a%s %d 0\r\n", 
				userName, 
				userPassword, 
				XGateApplication.VERSION,
				connectionType);
		// Login line format is "login <user> <password> a<version> <connectionType> 0\r\n"; its
		// reply is handled by the logon case.
		sendToServer(cmd, SocketCommander.logon);
	}
	
	/**
	 * Waits once for readable data, reads up to 2048 bytes and takes the text before the first
	 * blank line (CRLF CRLF) as the reply. Any bytes after that blank line stay in overflowBuffer,
	 * and the download cases write them to the file before reading more.
	 */
	@SuppressWarnings("resource")
	private void handleServerResponse() throws IOException, CompressorException, CompletedException
	{
		// manage the conversation with the XGate server
		Charset charset = Charset.forName("ISO-8859-1");
		// ISO-8859-1 maps each byte to one char, so a char index in the decoded text equals a byte
		// offset in the buffer.
		CharsetDecoder decoder = charset.newDecoder();
		boolean needMore = false;
		String response = null;
		ByteBuffer overflowBuffer = null;

		// determine what the server sent and pull it from the socket
		boolean didGetOk = false;
		
		// A cancelled session returns without reading, which unwinds the nested chain with no
		// further commands.
		if (commander.isCancelled())
		{
			Log.d("@@@", "commander.isCancelled -->" + commander.isCancelled());
		}
		else
		{
			Log.d("@@@", "1 BEFORE SELECT -->" + ipTransferTimeout);
			// A wakeup from cancel() also ends this wait early; the cancel check below then skips
			// the reply.
			selector.select(ipTransferTimeout);
			Log.d("@@@", "1 AFTER SELECT cancelled -->" + commander.isCancelled());
			if (!commander.isCancelled())
			{
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				// No key means the transfer timeout ran out; the session is closed and completion
				// reported without an exception.
				if (!it.hasNext())
				{
					// nothing arrived within the transfer timeout
					commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", tag));
					disconnect();
					commander.notificationOfCompletedTransfer();
					return;
				}
				SelectionKey selKey = it.next();
				it.remove();

				String line = null;
				try 
				{
					if (selKey.isValid() && selKey.isReadable()) 
					{
						// Large enough for a reply line plus the first chunk of a binary download
						// that follows it.
						ByteBuffer tmpbuf = ByteBuffer.allocateDirect(2048);
						int numBytesRead = socketChannel.read(tmpbuf);
						// -1 means the server closed the stream; the channel is closed and the
						// method returns without dispatching.
						if (numBytesRead == -1)
						{
							socketChannel.close();
							commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", tag));
							Log.d("@@@", "at read timeout!");
							return;
						}
						
						Log.d("@@@", "BUFFER POSITION BEFORE FLIP -->" + tmpbuf.position());
						// Switches the buffer from filling to draining, so decoding starts at byte
						// 0.
						tmpbuf.flip();
						Log.d("@@@", "BUFFER POSITION AFTER FLIP -->" + tmpbuf.position());
						String tmpline = decoder.decode(tmpbuf).toString();
						// split drops trailing empty strings, so a reply ending exactly in
						// "\r\n\r\n" has one element and no overflow.
						String outercomponents[] = tmpline.split("\\r\\n\\r\\n");
						if (outercomponents.length > 1 && outercomponents[1].length() > 0)
						{
							Log.d("@@@", "incoming command HAS OVERFLOW");
							Log.d("@@@", "incoming command starts with: " + tmpline.substring(0, Math.min(tmpline.length() - 1, 100)));
							overflowBuffer = tmpbuf;
							// Skips the reply and its 4-byte separator. For "40213
							// 7\r\n\r\nBZh..." element 0 is 7 chars long, so the position becomes
							// 11 and the remaining bytes up to the limit, all of them even if the
							// separator appears again in the data, go to the file.
							overflowBuffer.position(outercomponents[0].length() + 4);
							Log.d("@@@", "OVERFLOW BUFFER POSITION -->" + overflowBuffer.position());
						}
						else
						{
							Log.d("@@@", "incoming command NO OVERFLOW");
							overflowBuffer = null;
						}
						line = outercomponents[0];
					}
				} 
				catch (Exception e) 
				{
					// On any read or decode error the key is cancelled and line stays null, so
					// nothing is dispatched.
					selKey.cancel();
				}

				if (line != null)
				{
					line = line.replace("\\s+$", "");
					line = Util.removeFormattingCharacters(line);
					if (needMore)
					{
						response += line;
					}
					else
					{
						response = line;
					}
					Log.d("@@@", "1 incoming response is -->" + line + "<--");
					// Only a reply that was actually read reaches the switch below.
					didGetOk = true;
				}
				if (didGetOk)
				{
					Log.d("@@@", "response is -->" + response + "<--");
					// The label lets an end of stream inside the nested read loops leave the whole
					// switch in one step.
					serverReply:
					switch (tag) 
					{
					// we just logged on
					case SocketCommander.logon:
						// parseLoginReply resets and fills the m_ counters that every later case
						// reads.
						if (parseLoginReply(response))
						{
							commander.appendLog("Logged onto the server.");

							// Web mode ends the dialog at the login.
							if (commander.isWebMode())
							{
								Log.d("@@@", "DONE WEB MODE");
								break;
							}
							// Second login after a successful upload: fetch mail if the fresh
							// count is positive, otherwise log off.
							if (bRepeatedLogin && commander.isSendReceiveMailMode())
							{
								Log.d("@@@", "we've logged in once already and sent, now just receive mail");
								if (m_ServerNumberOfEmails > 0)
								{
									receiveMail();
								}
								else
								{
									commander.appendLog("no incoming mail");
									goodBye();
								}
							}
							else if (bRepeatedLogin && commander.isSendReceiveWeatherMode())
							{
								// After a weather upload the second login leads to no further
								// command here.
								Log.d("@@@", "we've logged in once already and sent weather request, now just receive it");
								break;
							}
							else
							{
							    // First login: optional server reset, then the INI checksum check,
							    // then uploads.
							    StartConnection();
							}
						}
						else
						{
							// A reply that does not start with "chk" ends the session here.
							disconnect();
							commander.notificationOfCompletedTransfer();
						}
						break;

					// the server sent the bytecount for the inbound file.
					case SocketCommander.serverCommandReceive:
						// Reply to xget: "<name> <size> <count>", possibly followed on the same
						// read by the start of the compressed mailbox.
						StringBuffer overflow = new StringBuffer();
						if (parseIncomingHeader(response, overflow))
						{
							commander.appendLog(String.format("server has sent %d message(s)", m_ServerNumberOfEmails));
							Log.d("@@@", "transferFileSize -->" + transferFileSize);
							commander.appendLog(String.format("incoming file size is %d.", transferFileSize));
							// Used only in the log line below.
							int totaliterations= (int)Config.roundUp(transferFileSize, 500);
							Log.d("@@@", "TRANSFER FILE SIZE -->" + transferFileSize);
							Log.d("@@@", "TOTAL READ ITERATIONS -->" + totaliterations);
							boolean done = false;
							int totalRead = 0;
							// Opened in append mode, so a resumed download (xget with a nonzero
							// checkpoint) adds its bytes after those already on disk.
							String inboundPath = getInboundFilePath(true);
							File inboundFile = new File(inboundPath);
							FileOutputStream f = new FileOutputStream(inboundFile, true);
							FileChannel fileChannel = f.getChannel();
							boolean didError = false;
							try {
								if (overflowBuffer != null)
								{
									// Overflow bytes came with the header read; a small file can
									// be complete after this write alone.
									int overflowwrite = fileChannel.write(overflowBuffer);
									Log.d("@@@", "WROTE OVERFLOW BYTES -->" + overflowwrite);
									totalRead += overflowwrite;
									done = totalRead >= transferFileSize;
								}
								int iteration = 1;
								while (!done)
								{
									// transferFileSize is nonzero here, because
									// parseIncomingHeader returns false for a zero size.
									commander.setMailProgress((float)totalRead / transferFileSize);
									// A new 500-byte buffer each pass, and one read per pass, so
									// no bytes are carried over between passes.
									ByteBuffer tmpbuf = ByteBuffer.allocateDirect(500);
									socketChannel.register(selector, SelectionKey.OP_READ);
									// The wait grows with the message count. With a 30000 ms
									// timeout and 250 messages it is 75000 ms; with 50 messages
									// 15000 is below the floor, so 30000 is used.
									selector.select((long) Math.max(ipTransferTimeout, ipTransferTimeout * m_ServerNumberOfEmails / 100.0));

									Set<SelectionKey> selectedKeys = selector.selectedKeys();
									// An empty key set means a timeout or a cancel wakeup; the
									// partial .bz2 stays on disk so a later xget can resume from
									// its length.
									if (selectedKeys.size() == 0) 
									{
										Log.d("@@@", "timed out receiving, save what we've got for later");
										// on timeout, disconnect and keep the partial file for a later restart
										commander.appendLog(String.format("Failed to read data from the device while getting file, disconnecting."));
										done = true;
										didError = true;
										disconnect();
									}
									else
									{
										Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

										while (keyIterator.hasNext()) 
										{
											final SelectionKey key = keyIterator.next();
											if (key.isValid() && key.isReadable()) 
											{
												// Each readable event moves at most 500 bytes from
												// the socket to the file.
												int numBytesRead = socketChannel.read(tmpbuf);
												if (numBytesRead == -1)
												{
													socketChannel.close();
													commander.appendLog(String.format("Failed to read data from the device while getting file"));
													Log.d("@@@", "at read timeout!");
													// Leaves the switch without unpacking; the finally
													// block still closes the file.
													break serverReply;
												}
												tmpbuf.flip();
												fileChannel.write(tmpbuf);
												totalRead += numBytesRead;
												Log.d("@@@", "READ BYTES -->" + numBytesRead);
												Log.d("@@@", "TOTAL READ BYTES -->" + totalRead);
												if (totalRead >= transferFileSize)
												{
													done = true;
												}
											}
											keyIterator.remove();
										}
									}
									iteration++;
								}
							}
							finally {
								// Runs on every exit, including the labeled break, so the file
								// channel is not left open.
								fileChannel.close();
								commander.setMailProgress(0.0f);
							}
							Log.d("@@@", "TOTAL INBOUND FILE -->" + inboundFile.length());
							// Only a complete download is unpacked and acknowledged; an incomplete
							// one stays for a resume.
							if (!didError)
							{
								processInboundFile();
							}
						}
						else
						{
							// A zero message count is the normal case of nothing to fetch, not a
							// parse error.
							if (m_ServerNumberOfEmails == 0)
							{
								Log.d("@@@", "no messages to receive");
								commander.appendLog("no incoming mail");
							}
							else
							{
								Log.d("@@@", "failed to parse header " + response);
								commander.appendLog("failed to parse the server command");
							}
							disconnect();
							commander.notificationOfCompletedTransfer();
						}
						break;

					// the server acknowledged receiving the file
					case SocketCommander.ackSend:
						// Reply to an upload: "ACK", or "wx_data <size>" for a weather request, or
						// anything else as a failure.
						Log.d("@@@", "data (ackSend) is " + response);
						// parseSendAck checks for "ACK" first, so a reply containing both markers
						// counts as a mail acknowledgement.
						if (parseSendAck(response).equals("ACK"))
						{
							Log.d("@@@", String.format("file %s was successfully sent", bz2Files.get(0).getName()));

							commander.appendLog("messages were successfully sent to the server");

							// delete all outgoing files
							deleteOutgoingFiles();
							
							// send another logon to pick up receiving states
							 bRepeatedLogin = true;
							 // The second login refreshes the message count and checkpoints after
							 // the upload; bRepeatedLogin sends its reply to the receive branch.
							 Log.d("@@@", "repeating login for receive state");
							 String cmd = String.format("login %s %s a%s %d 0\r\n", 
									 userName, 
									 userPassword, 
									 XGateApplication.VERSION,
									 connectionType);
							 sendToServer(cmd, SocketCommander.logon);
						} 
						else if (parseSendAck(response).equals("WX_DATA"))	
						{
							// Parse out the returned file size from the weather output file and save it in transferFileSize.
							String theByteCount = response.substring(response.indexOf(" ") + 1);
							// Text after the first space is the size of the prepared output file;
							// for "wx_data 1834" the size is 1834. A non-numeric size throws
							// NumberFormatException.
							transferFileSize = Integer.parseInt(theByteCount);
							
							Log.d("@@@", String.format("weather input file %s was successfully sent", bz2Files.get(0).getName()));
							Log.d("@@@", String.format("weather output file  of size %s was prepared on the server", transferFileSize));
							
							// This message was successfully sent.  Now download weather output file.
							commander.appendLog("Getting the weather file from the server (size: " + transferFileSize + " B)");
							// Used only in the log line below.
							int totaliterations= (int)Config.roundUp(transferFileSize, 500);
							Log.d("@@@", "TOTAL READ ITERATIONS -->" + totaliterations);
							boolean done = false;
							int totalRead = 0;
							// Create the file that we're going to write.
							String inboundPath = getInboundWeatherFilePath(true);
							// Appended to, like the mail download, so bytes from an earlier
							// partial attempt stay in front.
							File inboundFile = new File(inboundPath);
							FileOutputStream f = new FileOutputStream(inboundFile, true);
							FileChannel fileChannel = f.getChannel();
							boolean didError = false;
							try {
								if (overflowBuffer != null)
								{
									int overflowwrite = fileChannel.write(overflowBuffer);
									Log.d("@@@", "WROTE OVERFLOW BYTES -->" + overflowwrite);
									totalRead += overflowwrite;
									done = totalRead >= transferFileSize;
								}
								int iteration = 1;
								while (!done)
								{
									commander.setMailProgress((float)totalRead / transferFileSize);
									ByteBuffer tmpbuf = ByteBuffer.allocateDirect(500);
									socketChannel.register(selector, SelectionKey.OP_READ);
									// Uses the same scaled wait as the mail download, with the
									// message count taken from the login reply.
									selector.select((long) Math.max(ipTransferTimeout, ipTransferTimeout * m_ServerNumberOfEmails / 100.0));

									Set<SelectionKey> selectedKeys = selector.selectedKeys();
									// On a timeout or cancel the partial weather file is kept and
									// nothing is unpacked.
									if (selectedKeys.size() == 0) 
									{
										// on timeout, disconnect and keep the partial file for a later restart
										Log.d("@@@", "timed out receiving weather, save what we've got for later...");
										commander.appendLog(String.format("Failed to read data from the device while getting weather file, disconnecting."));
										done = true;
										didError = true;
										disconnect();
									}
									else
									{
										Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

										while (keyIterator.hasNext()) 
										{
											final SelectionKey key = keyIterator.next();
											if (key.isValid() && key.isReadable()) 
											{
												int numBytesRead = socketChannel.read(tmpbuf);
												if (numBytesRead == -1)
												{
													socketChannel.close();
													commander.appendLog(String.format("Failed to read data from the device while getting file"));
													Log.d("@@@", "at read timeout!");
													break serverReply;
												}
												tmpbuf.flip();
												fileChannel.write(tmpbuf);
												totalRead += numBytesRead;
												Log.d("@@@", "TOTAL READ BYTES -->" + numBytesRead);
												if (totalRead >= transferFileSize)
												{
													done = true;
												}
											}
											keyIterator.remove();
										}
									}
									iteration++;
								}
							}
							finally {
								fileChannel.close();
								commander.setMailProgress(0.0f);
							}
							Log.d("@@@", "TOTAL WEATHER INBOUND FILE -->" + inboundFile.length());
							if (!didError)
							{
								commander.appendLog("Done downloading the weather output file");
								// Unpacks the output, records the update time and logs off.
								processWeatherOutputFile();
							}
						}
						else 
						{
							// the file failed to send
							commander.appendLog(String.format("file %s failed to send", bz2Files.get(0)));
							commander.appendLog(String.format("server response was %s", response));
							// The failure is reported without logging off or closing the socket.
							commander.notificationOfCompletedTransfer();
						}
						break;
						
					case SocketCommander.repeatLogon:
						Log.d("@@@", "repeat logon reply is " + response);
						// Same reply format as the first login; a success continues straight to
						// the uploads.
						if (parseLoginReply(response))
						{
							sendFiles();
						} 
						else
						{
							Log.d("@@@", "failed to repeat logon?");
							commander.appendLog("failed to continue logon to server?");
							commander.notificationOfCompletedTransfer();
						}
						break;

					case SocketCommander.sentFile:
						// the contents of the binary file was sent to the server
						Log.d("@@@", "sentFile data: " + response);
						// Reply is only logged.
						break;
						
					// the user has asked to log off
					case SocketCommander.logoff:
						// Reply is only logged.
						Log.d("@@@", "logoff");
						break;
						
					// the user has logged off
					case SocketCommander.logoffAck:
						// Reply to BYE: the socket is closed and both notifications are sent
						// before the session unwinds.
						Log.d("@@@", "logoff ack, we are done with the server");
						disconnect();
						commander.appendLog("connection closed");
						if (commander.isSendReceiveWeatherMode() && !commander.isCancelled())
						{
							commander.appendLog("Please hit the Back button to go back to the Weather screen");
						}
						commander.notificationOfCompletedTransfer();
						commander.notificationOfLogoff();
						// Propagates up through every nested call to the catch in logon and marks
						// the normal end of the session.
						throw new CompletedException("did disconnect");
						
		            // download network ini data
		            case SocketCommander.downloadingNetINI:
		                // Reply to xini is the compressed INI byte count in decimal; the
		                // compressed file is overwritten (append false), so no earlier partial
		                // copy is kept.
		                Charset inicharset = Charset.forName("US-ASCII");
		                CharsetDecoder inidecoder = inicharset.newDecoder();
		                boolean done = false;
		                int totalRead = 0;
		                File inboundFile = new File(Config.getIniCompressedFilePath());
		                FileOutputStream f = new FileOutputStream(inboundFile, false);
		                FileChannel fileChannel = f.getChannel();
		                boolean didError = false;
		                
		                // A non-numeric reply throws NumberFormatException here, before any data
		                // is read.
		                int fileLength = Integer.parseInt(response);
		                Log.d("@@@", "INI FILE LENGTH -->" + fileLength);
		                try {
		                    StringBuffer buffer = new StringBuffer();
		                    // Overflow bytes from the reply read are the start of the compressed
		                    // INI.
		                    if (overflowBuffer != null)
		                    {
		                        int overflowwrite = fileChannel.write(overflowBuffer);
		                        Log.d("@@@", "WROTE OVERFLOW BYTES FOR INI FILE-->" + overflowwrite);
		                        totalRead += overflowwrite;
		                        done = totalRead >= fileLength;
		                    }
		                    while (!done)
		                    {
		                        try
		                        {
		                            Log.d("@@@", "===== TOP OF INI READ");
		                            // Unlike the mail download, this uses 2048-byte reads and the
		                            // fixed transfer timeout.
		                            ByteBuffer tmpbuf = ByteBuffer.allocateDirect(2048);
		                            Log.d("@@@", "===== HERE 1");
		                            socketChannel.register(selector, SelectionKey.OP_READ);
		                            Log.d("@@@", "===== HERE 2");
		                            selector.select(ipTransferTimeout);
		                            Log.d("@@@", "===== HERE 3");
		                            Set<SelectionKey> selectedKeys = selector.selectedKeys();
		                            Log.d("@@@", "===== HERE 4");
		                            // On a timeout or cancel the session is closed and
		                            // processNetINI is skipped.
		                            if (selectedKeys.size() == 0) 
		                            {
		                                Log.d("@@@", "timed out receiving, save what we've got for later");
		                                // on timeout, disconnect
		                                commander.appendLog(String.format("Failed to read data from the device while getting file, disconnecting."));
		                                done = true;
		                                didError = true;
		                                disconnect();
		                            }
		                            else
		                            {
		                                Log.d("@@@", "===== HERE 1");
		                                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

		                                while (keyIterator.hasNext()) 
		                                {
		                                    final SelectionKey key = keyIterator.next();
		                                    Log.d("@@@", "\tTOP OF KEY ITERATOR -->" + key);
		                                    if (key.isValid() && key.isReadable()) 
		                                    {
		                                        int numBytesRead = socketChannel.read(tmpbuf);
		                                        Log.d("@@@", " numBytesRead -->" + numBytesRead);
		                                        if (numBytesRead == -1)
		                                        {
		                                            socketChannel.close();
		                                            commander.appendLog(String.format("Failed to read data from the device while getting file"));
		                                            Log.d("@@@", "at read timeout!");
		                                            break serverReply;
		                                        }
		                                        try {
		                                            tmpbuf.flip();
		                                            // Counted before the write, so bytes still count
		                                            // toward fileLength if the write below fails and is
		                                            // only printed.
		                                            totalRead += numBytesRead;
		                                            Log.d("@@@", "BEFORE WRITE INI totalRead=" + totalRead + " fileLength=" + fileLength);
		                                            fileChannel.write(tmpbuf);
		                                            Log.d("@@@", "AFTER WRITE INI");
		                                            if (totalRead >= fileLength)
		                                            {
		                                                done = true;
		                                            }
		                                        }
		                                        catch (Throwable e) 
		                                        {
		                                            // A failed write is printed and the loop keeps
		                                            // reading.
		                                            e.printStackTrace();
		                                        }
		                                    }
		                                    keyIterator.remove();
		                                    Log.d("@@@", "\tBOTTOM OF KEY ITERATOR -->" + key);
		                                }
		                                Log.d("@@@", "\tAFTER KEY ITERATOR");
		                            }
		                        }

		                        catch (Throwable e) 
		                        {
		                            // Closes the file before any error leaves the loop; the
		                            // finally block closes it again.
		                            fileChannel.close();
		                            throw e;
		                        }
		                        Log.d("@@@", "\tBOTTOM OF WHILE");
		                    }
		                }
		                finally {
		                    fileChannel.close();
		                }
		                Log.d("@@@", "NEW INI FILE -->" + inboundFile.length());
		                if (!didError)
		                {
		                    // Unpacks the new INI and then continues with the uploads.
		                    processNetINI();
		                }
		                break;

					default:
						// Catches the serverReset reply and any other step without its own case.
						Log.d("@@@", String.format("data for tag %d is %s", tag, response));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Runs after a complete INI download: unpacks the bzip2 file, deletes the compressed copy,
	 * reloads routers from the new INI and then resumes the dialog with the uploads.
	 */
	private void processNetINI() throws IOException, CompressorException, CompletedException 
	{
		// decompress the ini file that was fetched from the server
		String compressedPath = Config.getIniCompressedFilePath();
		String uncompressedPath = Config.getIniFilePath();
		File toDecompress = new File(compressedPath);
		File decompressed = new File(uncompressedPath);
		InputStream is = new FileInputStream(toDecompress);
		CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream("bzip2", is);
		FileOutputStream os = new FileOutputStream(decompressed);
		IOUtils.copy(in, os);
		is.close();
		os.close();
		// The compressed copy is removed only after unpacking, so an error during unpacking leaves
		// it on disk.
		toDecompress.delete();
		
		// re-load the ini file that was decompressed
		Config.loadRouters();
		
		// continue the communications with the server
		sendFiles();
	}

	/**
	 * Unpacks the downloaded mailbox, splits it into messages using the size header at its top,
	 * imports normal messages into the user's maildrop and writes X-BigMail headers to files. It
	 * sends a bare ACK only if all of this succeeds, then logs off.
	 */
	@SuppressWarnings("resource")
	private void processInboundFile() throws IOException, CompressorException, CompletedException 
	{
		// decompress the inbound file to inbound.eml in the inbound directory and delete the
		// original bzip2 inbound file
		String compressedPath = getInboundFilePath(true);
		// The unpacked inbound.eml stays in the inbound directory; only the compressed file is
		// deleted below.
		String uncompressedPath = getInboundFilePath(false);
		File toDecompress = new File(compressedPath);
		Log.d("@@@", "Processing inbound file");
		File decompressed = new File(uncompressedPath);
		InputStream is = new FileInputStream(toDecompress);
		CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream("bzip2", is);
        FileOutputStream os = new FileOutputStream(decompressed);
        IOUtils.copy(in, os);
        is.close();
        os.close();
        Log.d("@@@", "Decompressed inbound file");

        // Parsing works on this copy in temporary storage.
        InputStream uncompressedIn = new FileInputStream(uncompressedPath);
        OutputStream emlOut = new FileOutputStream(Config.TMP_STORAGE_DIR + "incoming1.eml");
        copyFile(uncompressedIn, emlOut);
        Log.d("@@@", "Copied inbound file");
        // Deleted once unpacked and copied, so a later receive starts with no partial file and
        // xget starts at 0.
        toDecompress.delete();
        
		// parse the email header.  the header contains the byte count for each
        // individual email - we use that below when reading the emails in so we
        // know how much to read for each individual email
        Log.d("@@@", "Parsing .eml files");
        try
        {
        	BufferedReader emlReader = new BufferedReader(new FileReader(Config.TMP_STORAGE_DIR + "incoming1.eml"));
        	ArrayList<Integer> sizes = new ArrayList<Integer>();
        	String str;
        	// Applied to the second space-separated token of each header line, which must consist
        	// only of digits to count as a size.
        	Pattern pattern = Pattern.compile("(\\d+)");
        	int totalread = 0;
	        // The header is a run of lines starting with a digit; the first other line, normally
	        // the blank separator, ends it.
	        while ((str = emlReader.readLine()) != null)
	        {
	        	Log.d("@@@", "str -->" + str + "<--");
	        	if (!str.matches("^\\d.*"))
	        	{
	        		break;
	        	}
	        	// each header line is length plus 2 chars 
	        	totalread += str.length() + 2;
	            Log.d("@@@", "header -->" + str);
	        	// For "1 523" the second token is "523", so 523 bytes are read later for that
	        	// message; a line without a second token throws and ends in the catch below.
	        	Matcher m = pattern.matcher(str.split(" ")[1]);
	        	if (m.matches())
	        	{
	        		int bytesForEml = Integer.parseInt(m.group(1));
	        		Log.d("@@@", "bytesForEml -->" + bytesForEml);
	        		sizes.add(new Integer(bytesForEml));
	        	}
	        	else
	        	{
	        	    Log.d("@@@", "NO MATCH");
	        	}
	        }
	        emlReader.close();
	        UserAccount userAccount = new UserAccount();
	        FileInputStream inFile = new FileInputStream(Config.TMP_STORAGE_DIR+ "incoming1.eml");
	    	FileChannel inChannel = inFile.getChannel();
			Charset inicharset = Charset.forName("ISO-8859-1");
			CharsetDecoder inidecoder = inicharset.newDecoder();
			// we have to account for the two newline characters for each header line
	    	totalread += 2;
	    	for (int bytesForEml : sizes)
	    	{
	    		Log.d("@@@", "read bytesForEml -->" + bytesForEml);

	    		// allocate a buffer large enough to fit the message
		    	StringBuffer emlbuffer = new StringBuffer();
            	ByteBuffer buf2 = ByteBuffer.allocateDirect(bytesForEml);
            	// A positional read: it reads at totalread and does not move the channel's own
            	// position.
            	int read = inChannel.read(buf2, totalread);
            	totalread += read;
            	// Stops at end of file, which also skips any remaining sizes.
            	if (read <= 0) break;
            	Log.d("@@@", "2 read -->" + read);
                buf2.flip();
                String data = inidecoder.decode(buf2).toString();
            	emlbuffer.append(data);

            	Log.d("@@@", "emlbuffer -->" + emlbuffer + "<--");
            	Session session = Session.getInstance(new Properties());
            	// Re-encoding as ISO-8859-1 returns the original bytes, so the parser sees the
            	// message exactly as stored.
            	MimeMessage message = new MimeMessage(session,new ByteArrayInputStream(emlbuffer.toString().getBytes("ISO-8859-1")));
            	
                // Display message contents
                System.out.println("Subject : " + message.getSubject());
                System.out.println("From : " + (message.getFrom() == null ? null : message.getFrom()[0]));
                System.out.println("--------------");
                System.out.println("Body : " + message.getContent());
                Enumeration mimeHeaders = message.getAllHeaders();
                // A message carrying X-BigMail is not imported; each of its X-BigMail headers is
                // written to a file instead.
                String [] bigmailheader = message.getHeader("X-BigMail");
                if (bigmailheader != null && bigmailheader.length != 0)
                {
                	Log.d("@@@", "FOUND BIGMAIL -->" + bigmailheader[0]);
                    while (mimeHeaders.hasMoreElements()) 
                    {
                        Header header = (Header) mimeHeaders.nextElement();
                    	System.out.println("MIME Header: " + header.getName() + "= " + header.getValue());
                    	
                    	if (header.getName().equals("X-BigMail"))
                    	{
                    		String [] items = header.getValue().split(";");
                    		// The first ";"-separated field of the header value names the file.
                    		File bigmailFile = new File(Config.BIGMAIL_IN_DIR + items[0] + ".eml");
                    		// Canonical paths resolve ".." and links, so a name such as "../x"
                    		// that leads out of the bigmail directory is skipped.
                    		if (!isInsideDirectory(new File(Config.BIGMAIL_IN_DIR), bigmailFile))
                    		{
                    			Log.d("@@@", "IGNORING BIGMAIL NAME OUTSIDE BIGMAIL DIR -->" + items[0]);
                    			continue;
                    		}
                    		// Overwrites any earlier file of the same name with the full header
                    		// value and a newline.
                    		FileOutputStream outfile = new FileOutputStream(bigmailFile);
	                        outfile.write((header.getValue()+"\n").getBytes());
	                        outfile.close();
	                        Log.d("@@@", "WROTE BIGMAIL -->" + Config.BIGMAIL_IN_DIR + items[0] + ".eml");
                    	}
                    }
                }
                else
                {
                    // Stored in the maildrop named after the account's user name.
                    importMail(userAccount.getUsername(), message);    
                }
	    	}
	    	inFile.close();
        }
        catch(Exception e)
        {
        	// a file that was not stored is not acknowledged: the server keeps its mail for the
        	// next send/receive
        	e.printStackTrace();
        	goodBye();
        	return;
        }
        // Written directly without waiting for a reply, so tag is not changed; goodBye then sends
        // BYE.
        String cmd = "ACK\r\n";
		if (showDiagnostics)
		{
			commander.appendLog("sending command -->" + cmd + "<--");
		}
		socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
        Log.d("@@@", "ack sent for received compressed file");
        goodBye();
	}
	
	/**
	 * Unpacks the downloaded weather output, deletes the compressed output and the sent request
	 * file, records the update time in preferences and logs off.
	 */
	private void processWeatherOutputFile() throws IOException, CompressorException, CompletedException 
	{
		// decompress the output file from the weather server to "output.JSON"
		Log.d("@@@", "PROCESSING THE WEATHER OUTPUT FILE");
		commander.appendLog("Processing the weather output file");
		
		String compressedPath = getInboundWeatherFilePath(true);
		String uncompressedPath = getInboundWeatherFilePath(false);
		File toDecompress = new File(compressedPath);
		Log.d("@@@", "COMPRESSED WEATHER OUTPUT FILE SIZE: " + toDecompress.length() );
		File decompressed = new File(uncompressedPath);
		InputStream is = new FileInputStream(toDecompress);
		CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream("bzip2", is);
        FileOutputStream os = new FileOutputStream(decompressed);
        IOUtils.copy(in, os);
        is.close();
        os.close();
        toDecompress.delete();
        // The request bundle is deleted only after its output arrived, so a failed round trip
        // leaves it for compressOutgoingWeather to reuse.
        File compressedInputFile = new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON.bz2");
        compressedInputFile.delete();
        commander.appendLog("Weather output file decompressed (size: " + decompressed.length() + " B)");
        Log.d("@@@", "DECOMPRESSED WEATHER OUTPUT FILE NAME: " + uncompressedPath );
        Log.d("@@@", "DECOMPRESSED WEATHER OUTPUT FILE SIZE: " + decompressed.length() );
        
        // Update the last updated date/time.
 		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
 		sharedPreferences.getBoolean("use_gmt", false);
 		DateTimeZone UTCZone = DateTimeZone.UTC;
 		DateTime lastUpdatedDateTime = new DateTime();
 		// The time is stored in UTC in Joda's ISO format with milliseconds, so readers get the
 		// same text whatever the device's zone.
 		Editor editor = sharedPreferences.edit();
		// Save the last updated time in UTC zone, in ISO format.
		editor.putString("last_update_time_utc", lastUpdatedDateTime.withZone(UTCZone).toString(ISODateTimeFormat.dateTime()));
 		editor.commit();
 		
 		// Update the update flag.
 		if (sharedPreferences.getInt("update", 1) == 1)
 		{
 			// A missing "update" key counts as 1, so it too is cleared to 0.
 			editor.putInt("update", 0);
 			Log.v("MainWeatherActivity", "Update flag set to 0");
 			editor.commit();
 		}
 		
		// Must be set before goodBye, which normally ends by throwing CompletedException.
		weatherRequestSuccess = true;
        goodBye();
	}

	/**
	 * Appends one message to a maildrop: borrow it, allocate an appender, write, commit; any write
	 * failure rolls back and is rethrown, and the maildrop is always released.
	 */
	@SuppressWarnings("resource")
	private void importMail(String maildropName, Message message) 
			throws LocalMailSystemException, IOException, MessagingException 
	{
		File directory = new File(Config.POP_MAIL_DIR);
		// A new repository is pointed at the POP mail directory on every call.
		MaildropRepository maildropRepository = new MaildropRepository();
		maildropRepository.setDir(directory);
		Maildrop maildrop = maildropRepository.borrowMaildrop(maildropName);
		try
		{
			MaildropAppender appender = maildrop.allocateAppender();
			try
			{
				OutputStream outputStream = appender.getOutputStream();
				message.writeTo(outputStream);
				// Commit makes the message part of the maildrop; without it the appended data is
				// not kept.
				appender.commit();
			}
			catch (IOException e)
			{
				appender.rollback();
				throw e;
			}
			catch (MessagingException e)
			{
				appender.rollback();
				throw e;
			}
		}
		finally
		{
			// Runs even when allocating the appender fails.
			maildropRepository.releaseMaildrop(maildrop);
		}
	}
	
	/**
	 * Parses "<name> <size> <count>" and returns true when there is data to fetch. For "srv 40213
	 * 7" it sets size 40213 and 7 messages; "srv 0 0" returns false, and a count of -1 returns
	 * true only when the login reported a nonzero server checkpoint.
	 */
	private boolean parseIncomingHeader(String header, StringBuffer overflow)
	{
		boolean result = false;
		Log.d("@@@", "incoming header is " + header);
		// Overflow after a blank line is appended to the caller's buffer; handleServerResponse has
		// usually split it off already.
		String outercomponents[] = header.split("\\r\\n\\r\\n");
		if (outercomponents.length > 1 && outercomponents[1].length() > 0)
		{
			overflow.append(outercomponents[1]);
			Log.d("@@@", "incoming header HAS OVERFLOW");
		}
		else
		{
			Log.d("@@@", "incoming header NO OVERFLOW");
		}
		String components[] = outercomponents[0].split(" ");

		// Any other token count is reported and returns false.
		if (components.length != 3)
		{
			Log.d("@@@", "components are wrong");
			commander.appendLog("unable to parse server response " + outercomponents[0]);
		}
		else
		{
			String serverName = components[0];
			// Non-numeric size or count fields throw NumberFormatException.
			transferFileSize = Integer.parseInt(components[1]);
			int numberOfMessages = Integer.parseInt(components[2]);
			Log.d("@@@", String.format("download header has name %s, size %d, message count %d", serverName, transferFileSize, numberOfMessages));
			
			if (transferFileSize != 0)
			{
				// -1 asks for a resume in the middle of the file, which only makes sense if the
				// login reported a checkpoint.
				if (numberOfMessages == -1)
				{
					// server response is asking to restart mid-file
					if (m_ServerCheckPoint == 0)
					{
						Log.d("@@@", "something's wrong? numberOfMessages says restart download, checkpoint says not to?");
						commander.appendLog("Inconsistent state, aborting transfer and resetting. Try again.");
					}
					else
					{
						Log.d("@@@", "this is a midfile restart");
						result = true;
					}
				}
				else
				{
					if(numberOfMessages != m_ServerNumberOfEmails)
					{
						Log.d("@@@", String.format("mismatch between m_ServerNumberOfEmails (%d) and numberOfMessages (%d)", m_ServerNumberOfEmails, numberOfMessages));
						// The header's count replaces the one from the login reply, and later
						// timeouts use it.
						m_ServerNumberOfEmails = numberOfMessages;
					}
					runningTransferTotal = (int) m_ServerCheckPoint;
					// A positive size with zero messages still returns false.
					result = m_ServerNumberOfEmails > 0;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Sends a pending server reset, if one was requested, before the INI check.
	 */
	private void StartConnection() throws IOException, CompressorException, CompletedException 
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		// Any non-null value means a reset is pending; resetServer stores it.
		String resetServer = sharedPreferences.getString("resetServer", null);
		if (resetServer != null)
		{
			Editor editor = sharedPreferences.edit();
			// Removed before the command is sent, so each request leads to at most one reset.
			editor.remove("resetServer");
			editor.commit();
		
			String cmd = "xsvrrst\n";
			// Waits for a reply, which the default case only logs.
			sendToServer(cmd, serverReset);
            
			// Reset the client check point to start transfer from the beginning.
			m_ClientCheckPoint = 0;
		}
		
		// Continues the chain: the INI download if needed, then the uploads.
		getINIFile();
	}
	
	public void resetServer()
	{
		// This function sets the semaphore in preferences for resetting the server on next connection.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
 		Editor editor = sharedPreferences.edit();
 		// StartConnection consumes this flag at the next login.
 		editor.putString("resetServer", "resetServer");
 		editor.commit();
	}
	
	public void undoBigMailTransfer()
	{
		// remove all bigmail related outbound files
		resetOutboundQueue();
		// remove incoming 
		SocketCommander.DeleteInboundRestartFile();
		// request a server reset on the next connection
		resetServer();
		// restore the size limit
		int i = userAccount.getLimitInbound();
		// The index comes from the account's inbound limit setting; the same text is passed as
		// both arguments.
		String cmd = "move " + Config.SIZE_LIMITS[i];
		Util.sendControlMessage(cmd, cmd);
	}
	
	public void resetOutboundQueue()
	{
		SocketCommander.DeleteOutboundRestartFile();
		resetServer();
	}
	
	/**
	 * Compares a checksum of the local INI with the one from the login reply and either downloads
	 * a new INI or goes straight to the uploads.
	 */
	private void getINIFile() throws IOException, CompressorException, CompletedException 
	{
		// request a new NetINI from the server when the local checksum differs from the server's
		int crc;			
		String iniPath = Config.getIniFilePath();
		// Uses the same csum as for outbound files, so both sides must fold checksums the same way
		// for the values to match.
		crc = (int) csum(new File(iniPath));
		Log.d("@@@", "INI CHECKSUM m_ServerIniCheckSum=" + m_ServerIniCheckSum);
		Log.d("@@@", "INI CHECKSUM crc=" + crc);
		if (crc != m_ServerIniCheckSum) {
			String cmd = "xini\r\n";
			// Does not return until the download and everything chained after it are done, and the
			// CompletedException from the final logoff skips the log line below.
			sendToServer(cmd, SocketCommander.downloadingNetINI);
			commander.appendLog("sending -->" + cmd);
		}
		else
		{
			sendFiles();
		}
	}
	
	/**
	 * Sends BYE and waits for the logoffAck reply, whose case ends the session by throwing
	 * CompletedException.
	 */
	public void goodBye() throws IOException, CompressorException, CompletedException 
	{
		String serverType = "mail";
		if (commander.isSendReceiveWeatherMode())
		{
			serverType = "weather";
		}
		
		Log.d("@@@", "logging off the " + serverType + " server");
		if (this.showDiagnostics)
		{
			commander.appendLog("logging off the " + serverType + " server");
		}
		// Set before BYE; receiveMail checks this value before it sends xget.
		status = ConnectionStatus.loggingOff;
		String cmd = "BYE\n";
		try 
		{
			// If the reply wait times out, handleServerResponse returns normally after its own
			// disconnect, and goodBye also returns normally.
			sendToServer(cmd, SocketCommander.logoffAck);
		} 
		catch (CompletedException ce)
		{
			// The normal end is passed through unchanged so logon can catch it.
			throw ce;
		}
		catch (Exception e) 
		{
			// Any other failure closes the socket and sends the same notifications as the
			// logoffAck case before rethrowing.
			this.disconnect();
			commander.appendLog("connection closed");
			if (commander.isSendReceiveWeatherMode() && !commander.isCancelled())
			{
				commander.appendLog("Please hit the Back button to go back to the Weather screen");
			}
			commander.notificationOfCompletedTransfer();
			commander.notificationOfLogoff();
			throw e;
		}
	}
	
	/**
	 * Public keep-alive that sends hrtb without waiting; it sets tag to noResponseNeeded.
	 */
	public void heartbeat() throws IOException, CompressorException, CompletedException 
	{
		// send a heartbeat command to the server without waiting for a reply
		Log.d("@@@", "sending heartbeat to server");
		if (this.showDiagnostics)
		{
			commander.appendLog("sending heartbeat to server");
		}
		
		String cmd = "hrtb\n";
		sendToServer(cmd, SocketCommander.noResponseNeeded);
	}
	
	/**
	 * The check is case-sensitive: "ACK" in upper case, "wx_data" in lower case.
	 */
	private String parseSendAck(String response)
	{
		// classify the server's response as an ACK, weather data or an error
		return response.contains("ACK") ? "ACK" : response.contains("wx_data") ? "WX_DATA" : "ERR"; 
	}
	
	/**
	 * Prepares the outbound bundle for the current mode and uploads the first file, or goes on to
	 * receive or log off when nothing is queued.
	 */
	private void sendFiles() throws IOException, CompressorException, CompletedException 
	{
		// Send files to the different servers.

 		Log.d("@@@", "IN SEND FILES");
		
		// Which files to compress is determined by the workflow currently executing.
		if (commander.isSendReceiveMailMode())
		{
			// Builds a new bundle only when no earlier .bz2 is waiting, then lists whatever .bz2
			// files exist.
			compressOutgoingMail();
			bz2Files = filesByModDate();
		}
		
		if (commander.isSendReceiveWeatherMode())
		{
			compressOutgoingWeather();
			bz2Files = weatherFilesByModDate();
			// goodBye normally ends by throwing CompletedException, so the code below runs only if
			// the logoff fails.
			if (bz2Files.size() == 0)
		 	{
				// There is no weather input file to send; we must still finish logging off.
				commander.appendLog("no weather file to send, it was most likely already received)");
				goodBye();
		 	}
		}

		if (commander.isCancelled()) 
		{
			 goodBye();
		} 
		else {
			
			if (showDiagnostics)
			{
				commander.appendLog("sending compressed file(s)");
			}
			
			status = ConnectionStatus.postingToServer;

			// Only the first file is uploaded; the ackSend case handles the reply for the session.
			if ((bz2Files != null) && (bz2Files.size() > 0)) {
				File fileToSend = bz2Files.get(0);
				sendFile(fileToSend);
			}
			else
			{
				commander.appendLog("No outbound mail");
				
				// The count comes from the latest login reply.
				if (m_ServerNumberOfEmails > 0)
				{
					Log.d("@@@", "receiving");
					receiveMail();
				}
				else
				{
					Log.d("@@@", "nothing to receive");
					commander.appendLog("No inbound mail");
					goodBye();
				}
			}
		}
	}
	
	/**
	 * Uploads one bundle, resuming from the client checkpoint when the server reports one, or
	 * skips the upload when the server's previous-download checksum shows it already received this
	 * file.
	 */
	private void sendFile(File fileToSend) throws IOException, CompressorException, CompletedException 
	{
		if (commander.isCancelled()) 
		{
			goodBye();
		} 
		else
		{
			// The duplicate test runs only for a fresh upload (no checkpoint) when the server
			// reported a nonzero earlier checksum; skipACKCheck is false unless set elsewhere.
			if (!skipACKCheck && (m_ClientCheckPoint == 0) && (m_ClientPreviousDownloadCheckSum > 0)) 
			{
				long checksumvalue = csum(fileToSend);
				Log.d("@@@", String.format("m_ClientCheckPoint: %d, m_ClientPreviousDownloadCheckSum: %d, checksumvalue: %d", 
						m_ClientCheckPoint, m_ClientPreviousDownloadCheckSum, checksumvalue));
				// Equal checksums mean the server already has this bundle, for example when its
				// ACK was lost, so the local copies are deleted instead of being sent again.
				if (checksumvalue == m_ClientPreviousDownloadCheckSum) 
				{
					Log.d("@@@", "delayed ACK or identical message");
					deleteOutgoingFiles();
					m_ClientPreviousDownloadCheckSum = 0;
					if (m_ServerNumberOfEmails > 0) 
					{
						receiveMail();
					} 
					else {
						goodBye();
					}
					return;
				}
			}

			// begin send
			if (commander.isSendReceiveWeatherMode())
			{
				commander.appendLog("sending weather request to the server");
				// Weather requests are always sent whole.
				m_ClientCheckPoint = 0;
			}
			else
			{
				commander.appendLog("sending messages to server");
			}
			
			boolean bRestart = ( (m_ClientCheckPoint > 0) ? true : false);
			transferFileSize = (int) fileToSend.length();
			// Bundles under 40 bytes are discarded together with every other outbound .bz2, and
			// the session logs off.
			if (transferFileSize < 40)
			{
				Log.d("@@@", "invalid file size?");
				SocketCommander.DeleteOutboundRestartFile();
				goodBye();
			}
			else 
			{
				Log.d("@@@", "sending file of size " + transferFileSize);
				commander.appendLog("sending file of size: " + transferFileSize + "B");

				lastByteCountReceived = -1;

				// A checkpoint at or beyond the file length cannot be resumed, so the whole file
				// is sent again.
				if (m_ClientCheckPoint >= transferFileSize)
				{
					m_ClientCheckPoint = 0;
					bRestart = false;
				}
				
				int sendingSize = transferFileSize - m_ClientCheckPoint;
				Log.d("@@@", String.format("Sending mail size = %d bytes (original size %d)", sendingSize, transferFileSize));
				// For a 10000-byte file with checkpoint 4000 this is "xsend client.x.bz2 6000 1";
				// with no checkpoint, "xsend client.x.bz2 10000 0".
				String cmd = String.format("xsend client.x.bz2 %d %d\r\n", sendingSize, bRestart ? 1 : 0);
				if (commander.isSendReceiveWeatherMode())
				{
					cmd = String.format("wx %d\r\n", sendingSize);
				}
				// No reply is awaited, because the file bytes follow directly; beginSendingFile
				// reads the acknowledgement at the end.
				sendToServer(cmd, SocketCommander.noResponseNeeded);
				beginSendingFile(fileToSend);
			}
		}
	}
	
	/**
	 * Sums the byte values of the file (0 to 255 each through ISO-8859-1) and folds the sum to 16
	 * bits. For bytes "AB" the sum is 131 and so is the result; a sum of 100000 folds to 34464 + 1
	 * = 34465.
	 */
	private long csum(File fileToSend) throws IOException 
	{
		int distance = 0, crc = 0, sum = 0;
		long len = fileToSend.length();
		Log.d("@@@", "ORIG FILE LENGTH -->" + fileToSend.length());
		FileInputStream inFile = new FileInputStream(fileToSend);
		FileChannel inChannel = inFile.getChannel();
		// Large enough for the whole file, so one read normally covers it and the next read at the
		// file end returns -1; an empty file returns 0.
		ByteBuffer buf = ByteBuffer.allocateDirect((int) len + 2);  // room for the whole file
		int read = 0;
		while ((read = inChannel.read(buf, distance)) > 0) {
			buf.flip();
			Charset inicharset = Charset.forName("ISO-8859-1");
			CharsetDecoder inidecoder = inicharset.newDecoder();
			String data = inidecoder.decode(buf).toString();
			for (int index = 0; index < data.length(); index++) {
				char aChar = data.charAt(index);
				sum = sum + aChar;
			}
			distance += read;
			double twoTo16 = Math.pow(2.0, 16.0);
			double twoTo32 = Math.pow(2.0, 32.0);
			// The second term is a double division whose fraction the int cast drops, which leaves
			// the sum's bits above 16 added to its low 16 bits.
			int r = (int) ((sum % twoTo16) + ((sum % twoTo32) / twoTo16));
			// A second fold takes any carry from the first fold back into the low 16 bits.
			crc = (int) ((r % twoTo16) + (r / twoTo16));
		}
		return crc;
	}
	
	/**
	 * Streams the file in writeSize chunks, starting at the client checkpoint, then waits for the
	 * server's acknowledgement under tag ackSend.
	 */
	private void beginSendingFile(File fileToSend) throws IOException, CompressorException, CompletedException 
	{
		// send the compressed outgoing file to the server
		commander.appendLog("sending file to server");
		// Falls back to the router's buffer size and then to 1024 when bufLen is 0.
		int writeSize = bufLen;
		if (writeSize == 0) 
		{
			writeSize = router.getIpbufsz();
			if (writeSize == 0) 
			{
				writeSize = 1024;
			}
		}
		
		RandomAccessFile raf = new RandomAccessFile(fileToSend, "r");
		FileChannel fc = raf.getChannel();
		int startIndex;
		long totalToSend;
		
		// Resumes from the byte the server reported. A 10000-byte file with checkpoint 4000 and
		// chunks of 4096 sends 4096 bytes from 4000, then 1904 bytes from 8096.
		if (m_ClientCheckPoint > 0)
		{
			Log.d("@@@", "sending partial data");
			startIndex = m_ClientCheckPoint;
			totalToSend = (fc.size() - m_ClientCheckPoint);
		}
		else
		{
			Log.d("@@@", "sending all data");
			startIndex = 0;
			totalToSend = fc.size();
		}
		
		int i = (int) Config.roundUp(totalToSend, writeSize);

		long totalWritten = 0;
		MappedByteBuffer buffer = null;
		int iteration = 1;
		while (totalWritten < totalToSend)
		{
			int toWrite = writeSize;
			// The last chunk is shortened to what is left.
			if ((totalToSend - totalWritten) < writeSize)
			{
				toWrite = (int) (totalToSend - totalWritten);
			}
			Log.d("@@@", "WRITE START =" + startIndex + " WRITE=" + toWrite);
		    int written = 0;
			do
			{
				// Waits until the socket can take more data before each write.
				socketChannel.register(selector, SelectionKey.OP_WRITE);
				Log.d("@@@", "1 BEFORE WRITE SELECT -->" + ipTransferTimeout);
				selector.select(ipTransferTimeout);
				Log.d("@@@", "1 AFTER WRITE SELECT -->" + ipTransferTimeout);
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				SelectionKey key1 = it.next();
				it.remove();
				
				// Maps only the unwritten part of the current chunk, so a partial write continues
				// where it stopped.
				buffer = fc.map(FileChannel.MapMode.READ_ONLY,  startIndex + written, toWrite - written);
				buffer.clear();
				int n = socketChannel.write(buffer);
				written += n;
				if (n > 0) Log.d("@@@", "written=" + written);
			} while (written < toWrite);
			// Progress is reported before the chunk is added, so it lags by one chunk and ends
			// below 1.
			commander.setMailProgress((float)totalWritten / (float)totalToSend);
			totalWritten += toWrite;
			startIndex += toWrite;
			iteration++;
		}
		
		Log.d("@@@", "done send");
		commander.setMailProgress(0.0f);
		// Switches back to read before the acknowledgement wait.
		socketChannel.register(selector, SelectionKey.OP_READ);
		// Set directly instead of through sendToServer, so the reply goes to the ackSend case.
		tag = SocketCommander.ackSend;
		handleServerResponse();
	}
	
	/**
	 * Returns "outbound.<n>" from a counter in preferences and stores n+1, so names stay unique
	 * across sessions: the first call gives "outbound.0".
	 */
	private String getNextOutgoingFileName()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		int current = sharedPreferences.getInt("nextOutboundFileIndex", 0);
		Editor editor = sharedPreferences.edit();
		editor.putInt("nextOutboundFileIndex", current + 1);
		editor.commit();
		return "outbound." + current;
	}
	
	/**
	 * Builds a bundle of every queued message plus any remote-fetch commands, compresses it to
	 * <name>.bz2 and deletes the raw file. The queued messages themselves stay until
	 * deleteOutgoingFiles runs after the server's ACK.
	 */
	@SuppressWarnings("resource")
	private void compressOutgoingMail() throws IOException, CompressorException
	{
		// compress mail files (if any) in outbox directory to output file
		FileChannel outChan, inChan;
		File uncompressedFile = null;
		File dir = null;
		
	 	// An existing .bz2 is an unsent bundle from an earlier session, so no new bundle is built
	 	// and that one is sent again.
	 	if (filesByModDate().size() <= 0) {

	 		// A new bundle has no server-side progress, so any checkpoint from the login reply no
	 		// longer applies.
	 		m_ClientCheckPoint = 0;
	 		if (commander.isSendReceiveMailMode())
	 		{
		 		Log.d("@@@", "IN compressOutgoingMail");
		 	 	uncompressedFile = new File(Config.MAIL_OUTBOUND_BZ2_DIR + "/" + getNextOutgoingFileName());
		 	 	dir = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
	 		}
	 		
	 		if (commander.isSendReceiveWeatherMode())
	 		{
		 		Log.d("@@@", "IN compressOutgoingWeather");
		 	 	// Weather mode bundles the files of the weather directory instead of the mail
		 	 	// queue.
		 	 	uncompressedFile = new File(Config.WEATHER_OUTBOUND_DIR + "input_none.JSON");
		 	 	dir = new File(Config.WEATHER_OUTBOUND_BZ2_DIR);
	 		}

	 		// The compressed file is same name and location as the uncompressed, but with .bz2 extension
	 		File compressedFile = new File (uncompressedFile.getAbsolutePath() +".bz2");

			File[] files = dir.listFiles();
			
			boolean remoteFetch = false;
			// With remote fetch on, a bundle is built even when the queue is empty, so the fetch
			// commands still reach the server.
			if (userAccount.isRemoteFetchEnabled() &&
					Config.REMOTE_SERVERS.size() > 0)
			{
				remoteFetch = true;
			}
			if (files.length != 0 || remoteFetch)
			{		
				// copy all files in the queue to bz2 file
				outChan = new FileOutputStream(uncompressedFile, false).getChannel();
				// Tracks the write offset by hand, because transferFrom below writes at an
				// explicit position without moving the channel's position.
				long startByte = outChan.position();
				Log.d("@@@", "INITIAL startByte=" + startByte);
                
				for (File infile : files)
				{
					Log.d("@@@", "PROCESS MAIL/WEATHER FILE -->" + infile.getName() + " length =" + infile.length());

					//First write the header with the file name and byte count.
					StringBuffer stringBuffer = new StringBuffer();
		            // Each entry starts with "<name> <length>\n", the layout the receiving side
		            // uses to split the bundle.
		            stringBuffer.append(infile.getName()+" "+infile.length()+"\n");
		            String headerString = stringBuffer.toString();
		            Log.d("@@@", "headerString=" + headerString);
		            ByteBuffer buf = ByteBuffer.allocate(headerString.length());
		            buf.clear();
		            buf.put(headerString.getBytes());
		            buf.flip();

					Log.d("@@@", "POSITION BEFORE HEADER="+outChan.position());
					int headerWritterBytes = outChan.write(buf);
					Log.d("@@@", "wrote header bytes=" + headerWritterBytes);
					Log.d("@@@", "POSITION AFTER HEADER="+outChan.position());
					// Data goes right after the header. For "a.eml 300\n" (10 bytes) the data
					// starts at 10.
					startByte += headerWritterBytes;
					
					inChan = new RandomAccessFile(infile,"r").getChannel();
					long size = uncompressedFile.length();
					long inFileSize = infile.length();
					
					Log.d("@@@", "startByte to write=" + startByte);
					
					int bytesWritten = 0;
					do
					{
						// Once the whole file is copied, the channel position is moved to
						// startByte so the next header follows the data.
						if (bytesWritten >= infile.length())
						{
							outChan.position(startByte);
							Log.d("@@@", "wrote data bytes="+bytesWritten);
							break;
						}
						Log.d("@@@", "POSITION BEFORE DATA="+outChan.position());
						// Writes at startByte without moving outChan's position, so the loop must
						// move it explicitly.
						bytesWritten += outChan.transferFrom(inChan, startByte, (int) inFileSize);
						Log.d("@@@", "POSITION AFTER DATA="+outChan.position());
						Log.d("@@@", "wrote ======>" + bytesWritten);
						// With 300 bytes copied from 10, startByte becomes 310.
						startByte += bytesWritten;
						// A cancel during bundling closes the connection and leaves the partial
						// raw file uncompressed.
						if (commander.isCancelled())
						{
							Log.d("@@@", "canceling");
							disconnect();
							return;
						}
					}while (true);
					inChan.close();
					if (commander.isSendReceiveWeatherMode())
					{
						// In weather mode the source file is removed at once; mail queue files are
						// kept until the upload is acknowledged.
						infile.delete();
					}
					Log.d("@@@", "DELETED ORIGINAL FILE -->" + infile);
				}
				// setup remote fetch
				Log.d("@@@", "REMOTE SERVER enabled=" + userAccount.isRemoteFetchEnabled());
				Log.d("@@@", "REMOTE SERVER size=" + Config.REMOTE_SERVERS.size());
				if (userAccount.isRemoteFetchEnabled() && Config.REMOTE_SERVERS.size() > 0)
				{
					// Fetched mail is addressed to the account as user@domain.
					String username = userAccount.getUsername() + "@" + userAccount.getDomain();
					
					StringBuffer commandBuffer = new StringBuffer();
					for (RemoteServer remoteServer : Config.REMOTE_SERVERS)
					{
						if (!remoteServer.isEnabled()) continue; // an account switched off in its settings is not fetched
						String fetchType;
						// The account type picks the protocol; every type not listed uses POP3.
						switch(remoteServer.getAccount_type()) 
						{
						case 1:
						case 3:
						case 4:
						case 9: // GMail, preset to imap.gmail.com:993
							fetchType = "IMAP";
							break;
						default:
							fetchType = "POP3";
							break;
						}
						// One line per enabled remote account; username and password are wrapped
						// in double quotes.
						String command = String.format("poll %s protocol %s port %d username \"%s\" password \"%s\" to %s", remoteServer.getHost(), fetchType, remoteServer.getPort(), remoteServer.getUsername(), remoteServer.getPassword(), username);
						if (remoteServer.isSsl())
						{
							command += " ssl";
						}
						command += "\n";
						commandBuffer.append(command);
					}
                    byte[] commands = commandBuffer.toString().getBytes();
                    // Block header "<user@domain> <byteLength> fetch <async> <debug> <count>\n",
                    // for example "user@domain 212 fetch 1 0 5\n"; the length is taken from the
                    // encoded bytes, so it matches what is written next.
                    String header = String.format("%s %d fetch %d %d %d\n", username, commands.length, userAccount.isRemoteFetchAsync() ? 1 : 0, userAccount.isRemoteFetchDebug() ? 1 : 0, userAccount.getRemoteFetchNum());
                    Log.d("@@@", "REMOTE HEADER=" + header);
                    ByteBuffer buf = ByteBuffer.allocate(header.length());
                    buf.clear();
                    buf.put(header.getBytes());
                    buf.flip();
                    outChan.write(buf);
                    // the commands carry remote account passwords, so only their size is logged
                    Log.d("@@@", "REMOTE COMMANDS length=" + commandBuffer.length());
                    buf = ByteBuffer.allocate(commands.length);
                    buf.clear();
                    buf.put(commands);
                    buf.flip();
                    outChan.write(buf);
				}
				// The raw file must be closed before it is read back for compression.
				outChan.close();
				Log.d("@@@", "TOTAL UNCOMPRESSED FILE=" + uncompressedFile.length());
				// now we compress it
				 File input = uncompressedFile;
				 File output = compressedFile;
				 OutputStream out = new FileOutputStream(output);
				 // Closing the compressor stream below finishes the bzip2 stream and closes the
				 // underlying file.
				 CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream("bzip2", out);
				 FileInputStream in = new FileInputStream(input);
				 IOUtils.copy(in, cos);
				 cos.close();
				 in.close();
				 Log.d("@@@", "TOTAL COMPRESSED FILE=" + output.length());

				// delete the raw uncompressed file.
				
				Log.d("@@@", "DELETE UNCOMPRESSED FILE -->" + uncompressedFile.getAbsolutePath() + " length =" + uncompressedFile.length());
				uncompressedFile.delete();
			}
		}
	}
	
	/**
	 * Compresses input.JSON to input.JSON.bz2 when the request file has content; otherwise keeps
	 * the .bz2 from an earlier attempt.
	 */
	@SuppressWarnings("resource")
	private void compressOutgoingWeather() throws IOException, CompressorException
	{
		// compress weather request file in outbox directory to output file
		File uncompressedFile = null;
		
 		Log.d("@@@", "IN compressOutgoingWeather");
 	 	uncompressedFile = new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON");
 	 	// The compressed file is same name and location as the uncompressed, but with .bz2 extension
	 	Log.d("@@@", "TOTAL UNCOMPRESSED FILE=" + uncompressedFile.length());
	 	// A missing file also has length 0, so a request already compressed and deleted counts as
	 	// a retry.
	 	if (uncompressedFile.length() > 0)
	 	{
			 File input = uncompressedFile;
			 File output = new File (uncompressedFile.getAbsolutePath() +".bz2");
			 OutputStream out = new FileOutputStream(output);
			 CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream("bzip2", out);
			 FileInputStream in = new FileInputStream(input);
			 IOUtils.copy(in, cos);
			 cos.close();
			 in.close();
			 Log.d("@@@", "TOTAL COMPRESSED FILE=" + output.length());
	
			// delete the raw weather input file.
			
			 Log.d("@@@", "DELETE UNCOMPRESSED FILE -->" + uncompressedFile.getAbsolutePath() + " length =" + uncompressedFile.length());
			 // Deleted once compressed, which is why a retry finds length 0 and reuses the .bz2.
			 uncompressedFile.delete();
	 	}
	 	else
	 	{
	 		File output = new File (uncompressedFile.getAbsolutePath() +".bz2");
	 		  //This is a retry, just use previously compressed file.
	 		  Log.d("@@@", "RETRY : COMPRESSED FILE ALREADY THERE");
	 		  Log.d("@@@", "TOTAL COMPRESSED FILE=" + output.length());
	 	}
	}
	
	/**
	 * Called once the server has the bundle, after an ACK or a matching checksum: empties the
	 * in-memory list, deletes every outbound .bz2 and every file in the mail queue.
	 */
	private void deleteOutgoingFiles()
	{
		// bz2Files must have been filled by sendFiles before this runs.
		bz2Files.clear();
		DeleteOutboundRestartFile();
		File toDelete = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
		File[] files = toDelete.listFiles();
		for (File infile : files)
		{
			Log.d("@@@", "DELETE MAIL FILE -->" + infile.getName() + " length =" + infile.length());
			infile.delete();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test.
	 */
	private static boolean isInsideDirectory(File base, File candidate) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops "/in/big" from accepting a sibling such as "/in/bigger/x".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return candidate.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Copies in 1 KB blocks until read returns -1; neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	  }
	
    /**
     * Reads the whole file into an array of its reported length and throws IOException if the
     * stream ends before the array is full.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
    
        // Get the size of the file
        long length = file.length();
    
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];
    
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
    
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
    
        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Closes the socket and selector and clears both references; status becomes loggingOff, so a
     * later receiveMail will not send xget.
     */
    private void disconnect() throws IOException
	{
    	status = ConnectionStatus.loggingOff;
    	socketChannel.close();
    	selector.close();
    	socketChannel = null;
    	selector = null;
	}
	
	private String getInboundFilePath(boolean compressed)
	{
		// Both names sit in the inbound bzip2 directory, joined with an explicit "/".
		return compressed ? Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml.bz2" : Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml";		
	}
	
	private String getInboundWeatherFilePath(boolean compressed)
	{
		// The names are appended directly to the configured directories, with no separator added,
		// and the two paths use different directories.
		return compressed ? Config.WEATHER_INBOUND_BZ2_DIR + "output.JSON.bz2" : Config.WEATHER_INBOUND_DIR + "output.JSON";		
	}
	
	/**
	 * Chooses where to resume the inbound download and sends "xget <offset>"; the
	 * serverCommandReceive case handles the reply.
	 */
	private void receiveMail() throws IOException, CompressorException, CompletedException 
	{
		status = ConnectionStatus.fetchingFromServer;
		commander.appendLog("receiving mail from server");
		if (m_ServerNumberOfEmails > 200)
		{
			commander.appendLog("--> WARNING");
			commander.appendLog(String.format("The server will take a while to process %d messages for delivery, please wait", m_ServerNumberOfEmails));
		}
		String inboundPath = getInboundFilePath(true);
		File inboundFile = new File(inboundPath);
		boolean inboundExists = inboundFile.exists();
		// A nonzero server checkpoint means an earlier download did not finish.
		if (m_ServerCheckPoint > 0)
		{

			if (inboundExists)
			{
				long size;
				size = inboundFile.length();
				// Resumes from what is actually on disk. If the server reports 8000 and the local
				// file holds 6500 bytes, xget asks for 6500.
				m_ServerCheckPoint = size;
				Log.d("@@@", "1 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
			}
			else
			{
				// See if server check point gives us an indication that we've received this same data before.
				// If so, just ACK and continue.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
				// Read but not written in this class; -1 is the default when no value was stored.
				int lastDownloadCheckSum = sharedPreferences.getInt("lastDownloadCheckSum", -1);
				// A match means this data was received before, so it is acknowledged with xack
				// instead of being downloaded again.
				if (lastDownloadCheckSum == m_ServerCheckPoint)
				{
					// just ACK
					Log.d("@@@", "repeating login for receive state");
				    String cmd = String.format("xack %d\r\n", lastDownloadCheckSum);
					// No reply is awaited; the code below still sends xget with the same
					// checkpoint.
					sendToServer(cmd, SocketCommander.noResponseNeeded);	
					commander.appendLog("sent xack");
				}
				else
				{
					// no partial local file to resume from: restart the download
					m_ServerCheckPoint = 0;
					Log.d("@@@", "2 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
				}
			}
		}
		Log.d("@@@", "status -->" + status);
		
		if (status != ConnectionStatus.loggingOff)
		{
			Log.d("@@@", "BEFORE XGET HERE");
			if (m_ServerCheckPoint == 0)
			{
				// A fresh download must not append to leftover bytes, because the file is opened
				// in append mode.
				if (inboundFile.exists()) {
					try {
						Log.d("@@@", "DELETE INBOUND FILE");
						inboundFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			String cmd = String.format("xget %d\r\n", m_ServerCheckPoint);
			// The header reply and the file transfer run inside this call.
			sendToServer(cmd, SocketCommander.serverCommandReceive);
			Log.d("@@@", "SEND XGET HERE");
			commander.appendLog("sending -->" + cmd);
		}
		else
		{
			Log.d("@@@", "SKIP XGET");
		}
	}
	
	/**
	 * Returns true when the reply starts with "chk". "chk 0 0 3 0 51234" sets server checkpoint 0,
	 * client checkpoint 0, 3 messages, previous checksum 0 and INI checksum 51234.
	 */
	private boolean parseLoginReply(String response) 
	{
		boolean loggedOn = false;
		String[] elements;
		String element;

		// Cleared first, so a short reply or a failed login leaves zeros in the fields it does not
		// carry.
		m_ServerIniCheckSum = 0;
		m_ClientPreviousDownloadCheckSum = 0;
		m_ServerNumberOfEmails = 0;
		m_ClientCheckPoint = 0;
		m_ServerCheckPoint = 0;
		Log.d("@@@", "3 SET m_ServerCheckPoint=" + m_ServerCheckPoint);

		elements = response.split(" ");
		if (! elements[0].equals("chk")) {
			commander.appendLog("Failed to log on to the server: " + response);
		} else {
			for (int i = 1; i < elements.length; i += 1) {
				element = elements[i];
				// Tokens after the fifth value are ignored, and a non-numeric token throws
				// NumberFormatException.
				switch (i) {
				case 1:
					m_ServerCheckPoint = Integer.parseInt(element);
					Log.d("@@@", "4 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
					Log.d("@@@", "m_ServerCheckPoint " + m_ServerCheckPoint);
					break;
				case 2:
					m_ClientCheckPoint = Integer.parseInt(element);
					Log.d("@@@", "m_ClientCheckPoint " + m_ClientCheckPoint);
					break;
				case 3:
					m_ServerNumberOfEmails = Integer.parseInt(element);
					Log.d("@@@", "m_ServerNumberOfEmails " + m_ServerNumberOfEmails);
					break;
				case 4:
					m_ClientPreviousDownloadCheckSum = Integer.parseInt(element);
					Log.d("@@@", "m_ClientPreviousDownloadCheckSum " + m_ClientPreviousDownloadCheckSum);
					break;
				case 5:
					m_ServerIniCheckSum = Integer.parseInt(element);
					Log.d("@@@", "m_ServerIniCheckSum " + m_ServerIniCheckSum);
					break;
				}
			}
			loggedOn = true;
		}
		return loggedOn;
	}
	
	private File nextFileToSend()
	{
		File nextfile = null;
		// Removes the finished file from the front of the list and from disk; the list must not be
		// empty.
		File lastfile = bz2Files.remove(0);
		if (!lastfile.delete())
		{
			Log.d("@@@", "could not remove file:" + lastfile.getName());
		}
		// Returns null when no file is left.
		if (bz2Files.size() > 0) nextfile = bz2Files.get(0);
		return nextfile;
	}
	
	private void moveMessagesToSentFolder(int num)
	{
	}
	
	/**
	 * Takes the digits from names shaped like "outbound12.bz2", giving 12; any other name gives 0.
	 */
	private int bzFileNumber(File file)
	{
		int filenum = 0;
		
		Pattern pattern = Pattern.compile("outbound(\\d+)\\.bz2$");
		Matcher m = pattern.matcher(file.getName());
		if (m.matches())
		{
			filenum = Integer.parseInt(m.group(1));
		}
		Log.d("@@@", "bzFileNumber=" + filenum + " for file:" + file.getName());
		
		return filenum;
	}
}
