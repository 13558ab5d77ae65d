// Stand-in for the WXA router that IpDialWxa (ipproto "wxa") talks to; see the class comment.
package devices;

/**
 * Stands in for the WXA router that IpDialWxa (ipproto "wxa") talks to over TCP: the Hayes
 * stand-in's line protocol, link state and login, with a device password (default "webxaccess",
 * the dialer's default), plus the firewall setting: at+firewall=<a,b,c> sets it and at+sum answers
 * its checksum (MD5 hex) on one line before the OK. at+dp=<number>,,, (dial-number override) is
 * answered OK.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=devices.WxaDevice -Dexec.args="[port [password]]"
 * (default 5102 webxaccess)
 */
public class WxaDevice extends HayesDevice {

	private String firewall = "enable,enable,enable";

	public WxaDevice(int port, String password) {
		super(port, password == null ? "webxaccess" : password);
	}

	@Override
	protected synchronized String answer(String cmd, String lc) {
		if (lc.equals("at+sum")) {
			return md5(firewall) + "\r\nOK";
		}
		if (lc.startsWith("at+firewall=")) {
			firewall = cmd.substring(12);
			return "OK";
		}
		return super.answer(cmd, lc);
	}

	public static void main(String[] args) throws Exception {
		runForever(new WxaDevice(args.length > 0 ? Integer.parseInt(args[0]) : 5102, args.length > 1 ? args[1] : null));
	}
}
