// Stands for mireka's POP3 service, which the app starts in XGateApplication.startPopService() so the
// mail client can read the mail that SocketCommander.importMail stores with mireka.pop.store.
// A small POP3 server (RFC 1939: USER/PASS, STAT, LIST, UIDL, RETR, TOP, DELE, NOOP, RSET, QUIT) on a
// loopback port, over the one maildrop <dir>/<user>. Deletions take effect on QUIT.
// Run alone: mvn -q compile exec:java -Dexec.mainClass=mireka.pop.PopServer -Dexec.args="<dir> <port> <user> <password>"
package mireka.pop;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mireka.pop.store.MaildropRepository;

public class PopServer {

	/** The port the app serves on (110 needs privileges). */
	public static final int DEFAULT_PORT = 1110;

	private static PopServer running;

	private final File dir;
	private final int port;
	private final String user;
	private final String password;
	private ServerSocket serverSocket;

	/** password null accepts any password for the user. Port 0 picks a free port. */
	public PopServer(File dir, int port, String user, String password) {
		this.dir = dir;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * Starts the server once per process; later calls return the running one and change nothing.
	 * Returns null (and a later call tries again) if the port cannot be opened.
	 */
	public static synchronized PopServer startOnce(File dir, int port, String user, String password) {
		if (running == null) {
			PopServer server = new PopServer(dir, port, user, password);
			try {
				server.start();
				running = server;
			} catch (IOException e) {
				System.err.println("POP3 server not started on port " + port + ": " + e);
			}
		}
		return running;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread session = new Thread(() -> serve(socket), "pop3-session");
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					// closed by stop(), or a failed accept: the loop condition decides
				}
			}
		}, "pop3-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10 * 60 * 1000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			reply(out, "+OK POP3 ready");
			String givenUser = null;
			File[] messages = null;
			boolean[] deleted = null;
			String line;
			while ((line = in.readLine()) != null) {
				String[] args = line.trim().split(" +");
				String command = args[0].toUpperCase();
				if (command.equals("QUIT")) {
					if (messages != null) {
						for (int i = 0; i < messages.length; i++) {
							if (deleted[i]) {
								// The result of delete() is ignored and QUIT always answers +OK. A
								// POP3 server answers -ERR when some messages marked deleted could
								// not be removed.
								messages[i].delete();
							}
						}
					}
					reply(out, "+OK bye");
					return;
				}
				if (messages == null) {
					if (command.equals("USER") && args.length == 2) {
						givenUser = args[1];
						reply(out, "+OK");
					} else if (command.equals("PASS") && givenUser != null) {
						String givenPassword = line.trim().substring(4).trim();
						if (givenUser.equals(user) && (password == null || password.equals(givenPassword))) {
							MaildropRepository repository = new MaildropRepository();
							repository.setDir(dir);
							// The maildrop is not locked for the session, unlike a POP3 server,
							// which holds an exclusive lock on it until QUIT. So two sessions over
							// the same directory can both list, fetch and delete the same
							// messages.
							messages = repository.borrowMaildrop(user).getMessages();
							deleted = new boolean[messages.length];
							reply(out, "+OK " + messages.length + " messages");
						} else {
							givenUser = null;
							reply(out, "-ERR invalid user or password");
						}
					} else {
						reply(out, "-ERR log in first");
					}
					continue;
				}
				int n = -1;
				if (args.length > 1) {
					try {
						n = Integer.parseInt(args[1]) - 1;
					} catch (NumberFormatException e) {
						n = -2;
					}
					if (n < 0 || n >= messages.length || deleted[n]) {
						reply(out, "-ERR no such message");
						continue;
					}
				}
				if (command.equals("STAT")) {
					int count = 0;
					long size = 0;
					for (int i = 0; i < messages.length; i++) {
						if (!deleted[i]) {
							count++;
							size += messages[i].length();
						}
					}
					reply(out, "+OK " + count + " " + size);
				} else if ((command.equals("LIST") || command.equals("UIDL")) && n >= 0) {
					reply(out, "+OK " + (n + 1) + " " + describe(command, messages[n]));
				} else if (command.equals("LIST") || command.equals("UIDL")) {
					StringBuilder sb = new StringBuilder("+OK");
					for (int i = 0; i < messages.length; i++) {
						if (!deleted[i]) {
							sb.append("\r\n").append(i + 1).append(' ').append(describe(command, messages[i]));
						}
					}
					reply(out, sb.append("\r\n.").toString());
				} else if (command.equals("RETR") && n >= 0) {
					sendMessage(out, messages[n], -1);
				} else if (command.equals("TOP") && n >= 0 && args.length == 3 && args[2].matches("\\d+")) {
					sendMessage(out, messages[n], Integer.parseInt(args[2]));
				} else if (command.equals("DELE") && n >= 0) {
					deleted[n] = true;
					reply(out, "+OK deleted");
				} else if (command.equals("RSET")) {
					deleted = new boolean[messages.length];
					reply(out, "+OK");
				} else if (command.equals("NOOP")) {
					reply(out, "+OK");
				} else {
					reply(out, "-ERR unknown command");
				}
			}
		} catch (IOException e) {
			// the client went away; nothing marked deleted is removed
		}
	}

	private static String describe(String command, File message) {
		return command.equals("LIST") ? String.valueOf(message.length()) : message.getName().replace(".eml", "");
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Sends the message (the headers and at most bodyLines body lines if bodyLines >= 0) as CRLF lines, dot-stuffed. */
	private static void sendMessage(OutputStream out, File message, int bodyLines) throws IOException {
		byte[] data = Files.readAllBytes(message.toPath());
		out.write("+OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
		boolean inBody = false;
		int start = 0;
		while (start < data.length && (bodyLines < 0 || !inBody || bodyLines-- > 0)) {
			int end = start;
			while (end < data.length && data[end] != '\n') {
				end++;
			}
			int next = end + 1;
			if (end > start && data[end - 1] == '\r') {
				end--;
			}
			if (end == start) {
				inBody = true;
			}
			if (end > start && data[start] == '.') {
				out.write('.');
			}
			out.write(data, start, end - start);
			out.write('\r');
			out.write('\n');
			start = next;
		}
		reply(out, ".");
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		PopServer server = new PopServer(new File(args[0]), Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : null);
		server.start();
		System.out.println("POP3 on 127.0.0.1:" + server.getPort() + " over " + new File(args[0], args[2]));
		Thread.currentThread().join();
	}
}
