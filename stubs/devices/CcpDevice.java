// Stand-in for the AxcessPoint Wi-Fi (CCP) router that IpDialCCP (ipproto "ccp") talks to; see the class comment.
package devices;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the AxcessPoint Wi-Fi router that IpDialCCP (ipproto "ccp") talks to over TCP.
 * Each message, both ways, is five big-endian int32 (req, opcode, version, resultcode,
 * datalength) and then datalength bytes of XML; each reply echoes req and opcode and goes out in
 * one write. A connection first asks get/info (answered with a fresh salt, the hardware address
 * and the "first" flags), then auth with the salt plus md5(salt + password padded with \001 to 64
 * chars); a wrong password, or any other request before a good auth, gets resultcode 1. After
 * that: get/status (ConnState 0 idle or 2 connected), get/diag (SS signal, CS carrier), set/config
 * (each var answered ok), set/filterinit, set/KillFirst, set/reboot, start/connect (connects) and
 * end/connect (disconnects). Anything else gets resultcode 6.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=devices.CcpDevice -Dexec.args="[port [password]]"
 * (default 5103, password = last 6 characters of the hardware address, A1B2C3)
 */
public class CcpDevice extends TcpDevice {

	static final String HW_ADDR = "00D0C9A1B2C3";
	private static final int SIGNAL = 80;
	private static final Pattern VAR = Pattern.compile("<var name=\"([^\"]*)\"");
	private static final Pattern CREDENTIALS = Pattern.compile("<Credentials>(.*)</Credentials>");

	private final String password;
	private final SecureRandom random = new SecureRandom();
	private int connState = 0;

	public CcpDevice(int port, String password) {
		super(port);
		this.password = password == null ? HW_ADDR.substring(HW_ADDR.length() - 6) : password;
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String salt = String.format("%08x", random.nextInt());
		boolean authed = false;
		while (true) {
			int req;
			try {
				req = in.readInt();
			} catch (EOFException e) {
				return;
			}
			int op = in.readInt();
			in.readInt(); // version
			in.readInt(); // resultcode
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			String xml = new String(data, StandardCharsets.US_ASCII);

			int result = 0;
			String reply = "";
			if (req == 2 && op == 3) {
				reply = "<Info><Salt>" + salt + "</Salt><HWAddr>" + HW_ADDR + "</HWAddr><First>1,0,0</First></Info>";
			} else if (req == 1) {
				Matcher m = CREDENTIALS.matcher(xml);
				authed = m.find() && m.group(1).equalsIgnoreCase(salt + md5(pad(salt + password)));
				result = authed ? 0 : 1;
			} else if (!authed) {
				result = 1;
			} else {
				reply = answer(req, op, xml);
				if (reply == null) {
					reply = "";
					result = 6;
				}
			}
			System.out.println("CcpDevice: " + req + "/" + op + " -> " + result + " " + reply);

			byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
			ByteBuffer buf = ByteBuffer.allocate(20 + body.length);
			buf.putInt(req).putInt(op).putInt(2).putInt(result).putInt(body.length).put(body);
			send(socket, buf.array());
		}
	}

	/** Sends one reply message, header and body, in one write. */
	protected void send(Socket socket, byte[] message) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(message);
		out.flush();
	}

	/** Reply body to an authenticated request, or null for one the device does not know. */
	private synchronized String answer(int req, int op, String xml) {
		if (req == 2 && op == 2) {
			return "<Status><RebootNeeded>0</RebootNeeded><ConnState>" + connState + "</ConnState><DevState>1</DevState></Status>";
		}
		if (req == 2 && op == 7) {
			StringBuilder sb = new StringBuilder("<Diag>");
			for (Matcher m = VAR.matcher(xml); m.find(); ) {
				String name = m.group(1);
				String value = name.equals("SS") ? "" + SIGNAL : name.equals("CS") ? (connState == 2 ? "UP" : "DOWN") : "invalid";
				sb.append("<Var Name=\"").append(name).append("\">").append(value).append("</Var>");
			}
			return sb.append("</Diag>").toString();
		}
		if (req == 3 && op == 1) {
			StringBuilder sb = new StringBuilder("<Config>");
			for (Matcher m = VAR.matcher(xml); m.find(); ) {
				sb.append("<Var Name=\"").append(m.group(1)).append("\">ok</Var>");
			}
			return sb.append("</Config>").toString();
		}
		if (req == 3 && (op == 5 || op == 6 || op == 8)) {
			return "";
		}
		if ((req == 4 || req == 5) && op == 4) {
			connState = req == 4 ? 2 : 0;
			return "";
		}
		return null;
	}

	/** Pads with \001 up to 64 characters, as the dialer does before hashing. */
	private static String pad(String s) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < 64) {
			sb.append('\001');
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		runForever(new CcpDevice(args.length > 0 ? Integer.parseInt(args[0]) : 5103, args.length > 1 ? args[1] : null));
	}
}
