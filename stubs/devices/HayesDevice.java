// Stand-in for the AT-command modem that IpDialHayes (ipproto "at") dials through; see the class comment.
package devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the AT-command modem that IpDialHayes (ipproto "at") dials through over TCP. Each
 * line is one command and gets one reply ending in OK, or a line starting "ERROR." on failure. It
 * keeps the link state: a dial (ATD...) connects, a hang-up (ATH...) disconnects, a dial while
 * connected answers "ERROR. Session in progress", and at+status reports "connected" or
 * "disconnected". With a device password set, at+login=<password> must come first. Any other
 * command (ATZ, +++ ...) is answered OK.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=devices.HayesDevice -Dexec.args="[port]" (default 5101)
 */
public class HayesDevice extends TcpDevice {

	private final String password;
	private boolean connected = false;

	public HayesDevice(int port) {
		this(port, null);
	}

	protected HayesDevice(int port, String password) {
		super(port);
		this.password = password;
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		OutputStream out = socket.getOutputStream();
		boolean loggedIn = password == null;
		String line;
		while ((line = in.readLine()) != null) {
			String cmd = line.trim();
			String lc = cmd.toLowerCase();
			String reply;
			if (lc.startsWith("at+login=")) {
				loggedIn = password == null || password.equals(cmd.substring(9));
				reply = loggedIn ? "OK" : "ERROR. Invalid password";
				cmd = "at+login=***";
			} else if (!loggedIn) {
				reply = "ERROR. Not logged in";
			} else {
				reply = answer(cmd, lc);
			}
			System.out.println(getClass().getSimpleName() + ": " + cmd + " -> " + reply.replace("\r\n", " "));
			// one write per reply; the dialers read until the text holds OK or ERROR
			out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}

	/** Reply to a command after login; lc is the command in lower case. */
	protected synchronized String answer(String cmd, String lc) {
		if (lc.equals("at+status")) {
			return (connected ? "connected" : "disconnected") + "\r\nOK";
		}
		if (lc.startsWith("atd")) {
			if (connected) {
				return "ERROR. Session in progress";
			}
			connected = true;
		} else if (lc.startsWith("ath")) {
			connected = false;
		}
		return "OK";
	}

	public static void main(String[] args) throws Exception {
		runForever(new HayesDevice(args.length > 0 ? Integer.parseInt(args[0]) : 5101));
	}
}
