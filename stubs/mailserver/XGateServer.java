/*
 * Stands in for the XGate mail/weather server that com.zalvania.xgate.network.SocketCommander talks
 * to; the real server can't be had here. Written from the client's side of the conversation: the
 * commands login, xsvrrst, xini, xsend, wx, xget, xack, ACK, hrtb and BYE, each answered the way
 * SocketCommander reads it (one write per reply line, ended by "\r\n\r\n"; a binary body follows its
 * header, its first bytes in the same write). Mail is kept by MailStore, the weather answer comes from Weather.
 *
 * Run (README): mvn -q compile exec:java -Dexec.mainClass=mailserver.XGateServer; main() takes [port [settings [datadir]]].
 */
package mailserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class XGateServer {
	/** A session with no command for this long is closed; XWeb sessions send hrtb at least every 30 s. */
	static final int IDLE_MS = 120000;

	private final int wantedPort;
	private final File iniFile;
	private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	private final MailStore store;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private ServerSocket serverSocket;

	/**
	 * @param port     TCP port on 127.0.0.1, 0 picks a free one
	 * @param settings properties file: user.&lt;name&gt;=password[,sizelimitKB], ini=&lt;NetINI file&gt;, data=&lt;dir&gt;
	 * @param dataDir  where mail is kept; null takes "data" from the settings
	 */
	public XGateServer(int port, File settings, File dataDir) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			p.load(in);
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("user.")) {
				String[] v = p.getProperty(key).trim().split("\\s*,\\s*");
				accounts.put(key.substring(5), new String[] { v[0], v.length > 1 ? v[1] : "50" });
			}
		}
		wantedPort = port;
		iniFile = new File(p.getProperty("ini", "src/main/assets/xgate.ini"));
		store = new MailStore(dataDir != null ? dataDir : new File(p.getProperty("data", "target/xgate-server")), accounts);
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(wantedPort, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "xgate-server");
		t.setDaemon(true);
		t.start();
		log("listening on 127.0.0.1:" + getPort());
		if (!iniFile.canRead()) {
			log("no NetINI at " + iniFile + ": a client whose ini differs will fail on xini");
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Socket s : open) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				open.add(s);
				Thread t = new Thread(() -> serve(s), "xgate-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket sock) {
		String user = null;
		try {
			sock.setSoTimeout(IDLE_MS);
			sock.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				String[] t = line.trim().split(" +");
				String cmd = t[0];
				log((user == null ? "" : user + ": ") + (cmd.equals("login") ? "login " + (t.length > 1 ? t[1] : "") : line.trim()));
				if (cmd.equals("login")) {
					String[] account = t.length > 2 ? accounts.get(t[1]) : null;
					if (account == null || !account[0].equals(t[2])) {
						reply(out, "ERR login refused");
						return;
					}
					user = t[1];
					reply(out, store.loginReply(user, iniFile.canRead() ? sysvSum(Files.readAllBytes(iniFile.toPath())) : 0));
				} else if (user == null) {
					reply(out, "ERR not logged in");
					return;
				} else if (cmd.equals("xsvrrst")) {
					store.reset(user);
					reply(out, "OK");
				} else if (cmd.equals("xini")) {
					if (!iniFile.canRead()) {
						reply(out, "ERR no NetINI");
						continue;
					}
					byte[] body = bzip2(Files.readAllBytes(iniFile.toPath()));
					replyWithBody(out, Integer.toString(body.length), body);
				} else if (cmd.equals("xsend") && t.length > 3) {
					File part = store.uploadPart(user, t[3].equals("1"));
					try (OutputStream f = new FileOutputStream(part, true)) {
						copy(in, f, Long.parseLong(t[2]));
					}
					reply(out, store.finishUpload(user) ? "ACK" : "ERR bad bundle");
				} else if (cmd.equals("wx") && t.length > 1) {
					ByteArrayOutputStream req = new ByteArrayOutputStream();
					copy(in, req, Long.parseLong(t[1]));
					byte[] body;
					try {
						body = bzip2(Weather.answer(new String(bunzip2(req.toByteArray()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
					} catch (RuntimeException | IOException e) {
						log(user + ": bad weather request " + e);
						reply(out, "ERR bad weather request");
						continue;
					}
					replyWithBody(out, "wx_data " + body.length, body);
				} else if (cmd.equals("xget") && t.length > 1) {
					long offset = Long.parseLong(t[1]);
					int[] count = new int[1];
					byte[] data = store.download(user, offset, count);
					if (data.length == 0) {
						reply(out, "xgate 0 " + count[0]);
						continue;
					}
					long written = 0;
					try {
						written = replyWithBody(out, "xgate " + data.length + " " + count[0], data);
					} finally {
						store.sent(user, offset + written);
					}
				} else if (cmd.equals("xack") && t.length > 1) {
					store.ack(user, Integer.parseInt(t[1]));
				} else if (cmd.equals("ACK")) {
					store.ack(user, -1);
				} else if (cmd.equals("BYE")) {
					reply(out, "BYE");
					return;
				}
				// hrtb (XWeb keep-alive) needs no answer; the idle timeout above is what it defers
			}
		} catch (Exception e) {
			log((user == null ? "" : user + ": ") + "session ended: " + e);
		} finally {
			open.remove(sock);
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	private static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * The header line and the first body bytes in one write, as a body may come with its header,
	 * then the rest of exactly the body bytes; returns how many body bytes were written.
	 */
	private static long replyWithBody(OutputStream out, String header, byte[] body) throws IOException {
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		first.write((header + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		int n = Math.min(4096, body.length);
		first.write(body, 0, n);
		out.write(first.toByteArray());
		out.flush();
		int written = n;
		while (written < body.length) {
			n = Math.min(4096, body.length - written);
			out.write(body, written, n);
			out.flush();
			written += n;
		}
		return written;
	}

	/** A command line ends in "\n" (BYE, hrtb, xsvrrst) or "\r\n" (the rest). */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static void copy(InputStream in, OutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r == -1) {
				throw new EOFException(n + " bytes missing");
			}
			out.write(buf, 0, r);
			out.flush();
			n -= r;
		}
	}

	/** System V checksum (sum -s), as SocketCommander.csum works it out. */
	static int sysvSum(byte[] data) {
		long s = 0;
		for (byte b : data) {
			s += b & 0xff;
		}
		long r = (s & 0xffff) + ((s & 0xffffffffL) >>> 16);
		return (int) ((r & 0xffff) + (r >>> 16));
	}

	static byte[] bzip2(byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (OutputStream out = new BZip2CompressorOutputStream(b)) {
			out.write(data);
		}
		return b.toByteArray();
	}

	static byte[] bunzip2(byte[] data) throws IOException {
		try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	static void log(String s) {
		System.out.println("xgate-server: " + s);
	}

	/** Arguments: [port [settings file [data dir]]]; defaults 5000, stubs/mailserver/xgate-server.properties, "data" of the settings. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		File settings = new File(args.length > 1 ? args[1] : "stubs/mailserver/xgate-server.properties");
		XGateServer server = new XGateServer(port, settings, args.length > 2 ? new File(args[2]) : null);
		server.start();
		Thread.currentThread().join();
	}
}
