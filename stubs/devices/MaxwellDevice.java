// Stand-in for the Maxwell router reached by IpDialMaxwell/MaxwellSoapClient and Sdk_PortType; see the class comment.
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the Maxwell satellite router that IpDialMaxwell (ipproto "maxwell", through
 * MaxwellSoapClient) and the Maxwell SDK (Sdk_PortType, through the ksoap2 stand-in) reach with
 * SOAP 1.1: POST http://127.0.0.1:port/sdk/sdk.php, port 80 as a router serves it (the bundled inis
 * give it as ipdialno 127.0.0.1, ipdialport 80). The operation is the first element in the
 * Body, with or without a prefix. Every operation but getVersion checks userCredentials (userName,
 * password); wrong ones get error 1 and no data.
 * performTask: task 2 with option "set state" 1 dials (the next getStatus reports Internet
 * connection status 1, dialing, once, then 4, connected), 0 hangs up (0). Each task result holds
 * taskID, error, errorMessage, status and responseCode.
 * getStatus: name/value/dataType status entries for the option groups asked for ("active call":
 * Internet connection status, Call status, Call type; "iridium": Iridium signal strength, Iridium
 * registration; "power": Wi-fi status; "all" or no option: all six).
 * setSettings: stores the value of each setRequests of a known tag (FA firewall, FB firewall
 * exceptions, FC DNS forwarding, ND dial number) and gives one result (tag, error, message) each.
 * getSettings: a configuration entry for each tag asked for, or for all without one.
 * getUserList: the one user, the admin. addNewContact / getContactList: the contacts added.
 * retrieveMessages: the text messages that reached the device (see receive).
 * Reply lists are one element per entry after error and errorMessage. getVersion: the firmware version.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=devices.MaxwellDevice
 * -Dexec.args="[port [userName [password]]]" (default 80 admin admin)
 */
public class MaxwellDevice {

	private static final String VERSION = "1.0";
	private static final String[][] GROUPS = {
		{"active call", "Internet connection status", "Call status", "Call type"},
		{"iridium", "Iridium signal strength", "Iridium registration"},
		{"power", "Wi-fi status"}};

	private final int port;
	private final String userName;
	private final String password;
	private HttpServer server;
	private int link = 0; // Internet connection status: 0 idle, 1 dialing, 4 connected
	private final Map<String, String[]> settings = new LinkedHashMap<String, String[]>(); // tag: internal name, data type, value
	private final List<String> contacts = new ArrayList<String>(); // each as its reply element
	private final List<String> inbox = new ArrayList<String>(); // each as its reply element

	public MaxwellDevice(int port, String userName, String password) {
		this.port = port;
		this.userName = userName;
		this.password = password;
		settings.put("FA", new String[] {"Firewall", "int", "1"});
		settings.put("FB", new String[] {"Firewall exceptions", "string", ""});
		settings.put("FC", new String[] {"DNS forwarding", "int", "1"});
		settings.put("ND", new String[] {"Dial number", "string", ""});
	}

	/** A text message from a phone reaches the device over the satellite link. */
	public synchronized void receive(String from, String message) {
		inbox.add("<messages><from>" + esc(from) + "</from><message>" + esc(message) + "</message><transportType>sms</transportType></messages>");
	}

	public int getPort() {
		return server == null ? port : server.getAddress().getPort();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/sdk/sdk.php", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			if (!ex.getRequestMethod().equals("POST")) {
				throw new IllegalArgumentException("POST only");
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Node bodyNode = f.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
			Element op = firstElement(bodyNode);
			String name = op.getLocalName();
			body = "<" + name + "Response>" + answer(name, op) + "</" + name + "Response>";
			System.out.println("MaxwellDevice: " + name + " -> " + body);
		} catch (Exception e) {
			code = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	protected synchronized String answer(String name, Element op) {
		if (name.equals("getVersion")) {
			return "<version>" + VERSION + "</version>";
		}
		if (!Arrays.asList("getStatus", "performTask", "setSettings", "getSettings", "getUserList", "addNewContact", "getContactList",
				"retrieveMessages").contains(name)) {
			throw new IllegalArgumentException("unknown operation " + name);
		}
		if (!userName.equals(text(op, "userName")) || !password.equals(text(op, "password"))) {
			return "<response><error>1</error><errorMessage>invalid credentials</errorMessage></response>";
		}
		StringBuilder sb = new StringBuilder("<response>");
		if (name.equals("getStatus")) {
			List<String> asked = new ArrayList<String>();
			for (Element o : elements(op, "options")) {
				asked.add(text(o, "name"));
			}
			int now = link;
			if (link == 1) {
				link = 4;
			}
			sb.append("<error>0</error><errorMessage>OK</errorMessage>");
			for (String[] group : GROUPS) {
				if (asked.isEmpty() || asked.contains("all") || asked.contains(group[0])) {
					for (int i = 1; i < group.length; i++) {
						String value = value(group[i], now);
						String type = value.matches("\\d+") ? "int" : value.equals("true") ? "boolean" : "string";
						sb.append("<status><name>").append(group[i]).append("</name><value>").append(value)
								.append("</value><dataType>").append(type).append("</dataType></status>");
					}
				}
			}
		} else if (name.equals("performTask")) {
			sb.append("<error>0</error><errorMessage>OK</errorMessage>");
			for (Element id : elements(op, "taskID")) {
				String state = null;
				for (Element o : elements((Element) id.getParentNode(), "options")) {
					if ("set state".equals(text(o, "name"))) {
						state = text(o, "value");
					}
				}
				int error = 0;
				String status;
				if (id.getTextContent().trim().equals("2") && state != null) {
					link = !state.equals("1") ? 0 : link == 0 ? 1 : link;
					status = link == 0 ? "disconnected" : link == 1 ? "connecting" : "connected";
				} else {
					error = 1;
					status = "unknown task";
				}
				sb.append("<taskResults><taskID>").append(esc(id.getTextContent().trim())).append("</taskID><error>").append(error)
						.append("</error><errorMessage>").append(error == 0 ? "OK" : "failed").append("</errorMessage><status>")
						.append(status).append("</status><responseCode>").append(error).append("</responseCode></taskResults>");
			}
		} else if (name.equals("setSettings")) {
			// one error element per request, as MaxwellSoapClient counts them
			for (Element r : elements(op, "setRequests")) {
				String[] setting = settings.get(text(r, "tag"));
				if (setting != null) {
					setting[2] = text(r, "value");
				}
				sb.append("<setResults><tag>").append(esc(text(r, "tag"))).append("</tag><error>").append(setting == null ? 1 : 0)
						.append("</error><message>").append(setting == null ? "unknown tag" : "OK").append("</message></setResults>");
			}
		} else {
			sb.append("<error>0</error><errorMessage>OK</errorMessage>");
			if (name.equals("getSettings")) {
				List<String> asked = new ArrayList<String>();
				for (Element t : elements(op, "tag")) {
					asked.add(t.getTextContent().trim());
				}
				for (Map.Entry<String, String[]> e : settings.entrySet()) {
					if (asked.isEmpty() || asked.contains(e.getKey())) {
						String[] v = e.getValue();
						sb.append("<configurations><tag>").append(e.getKey()).append("</tag><internalName>").append(v[0])
								.append("</internalName><dataType>").append(v[1]).append("</dataType><value>").append(esc(v[2]))
								.append("</value><minValue></minValue><maxValue></maxValue></configurations>");
					}
				}
			} else if (name.equals("getUserList")) {
				// the admin, who may do everything; the password is not given out
				sb.append("<users><userName>").append(esc(userName)).append("</userName><password></password>");
				for (String flag : new String[] {"outgoingCall", "incomingCall", "userPriority", "sendSms", "receiveSms", "dataCall",
						"tracking", "emergency", "isAdmin", "canManageUsers", "isSystemUser"}) {
					sb.append('<').append(flag).append('>').append(flag.equals("userPriority") ? "1" : "true").append("</").append(flag).append('>');
				}
				sb.append("</users>");
			} else if (name.equals("addNewContact")) {
				contacts.add("<contacts><id>" + (contacts.size() + 1) + "</id><name>" + esc(text(op, "name")) + "</name><number>"
						+ esc(text(op, "number")) + "</number><isFavourite>" + esc(text(op, "isFavourite")) + "</isFavourite></contacts>");
			} else {
				sb.append(String.join("", name.equals("getContactList") ? contacts : inbox));
			}
		}
		return sb.append("</response>").toString();
	}

	private static String value(String label, int link) {
		switch (label) {
			case "Internet connection status":
				return "" + link;
			case "Call status":
				return link == 0 ? "idle" : link == 1 ? "dialing" : "active";
			case "Call type":
				return link == 0 ? "None" : "data";
			case "Iridium signal strength":
				return "4";
			case "Iridium registration":
				return "registered";
			default: // Wi-fi status
				return "true";
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("empty Body");
	}

	private static List<Element> elements(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nl.getLength(); i++) {
			list.add((Element) nl.item(i));
		}
		return list;
	}

	private static String text(Element parent, String localName) {
		List<Element> list = elements(parent, localName);
		return list.isEmpty() ? null : list.get(0).getTextContent().trim();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws Exception {
		MaxwellDevice device = new MaxwellDevice(args.length > 0 ? Integer.parseInt(args[0]) : 80,
				args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
		device.start();
		System.out.println("MaxwellDevice listening on http://127.0.0.1:" + device.getPort() + "/sdk/sdk.php");
		Thread.currentThread().join();
	}
}
