/*
 * Runs ConnectionActivity, ConnectionSettingsActivity and AutoDetectRouterActivity under
 * Robolectric against local device servers (HayesDevice, WxaDevice, CcpDevice, MaxwellDevice) and,
 * for mail and weather, an XGateServer. A test makes a router current, either through useRouter
 * pointing its modified settings at a device or by saving the settings screen, then opens the
 * connection screen in a mode and taps its buttons. tap, tapUntilLogged and clickSendReceive spin
 * the main looper through waitUntil until the icon or log shows the outcome. Recording subclasses
 * of the device classes append every command they answer to sent, and tests compare that with the
 * exact expected sequence. stopAll closes the screen, stops the devices and the server and reloads
 * the ini routers, so the next test starts from the same Config.
 */
package com.zalvania.xgate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.maxwell.sdk.Configuration;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_PortType;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_configuration_t;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_configuration_tagRequest_t;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_generic_option_t;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_task_request_t;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_user_credentials_t;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.settings.AutoDetectRouterActivity;
import com.zalvania.xgate.ui.settings.ConnectionSettingsActivity;
import com.zalvania.xgate.util.Config;

import devices.CcpDevice;
import devices.HayesDevice;
import devices.MaxwellDevice;
import devices.TcpDevice;
import devices.WxaDevice;
import mailserver.XGateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The four dialed routers (ini ipproto at, wxa, ccp, maxwell) against their stand-ins, reached
 * through the router's modified settings as the settings screen saves them, and joined by
 * NetworkManager as ConnectionActivity drives it.
 */
public class RoutersTest extends XGateTestCase {

	/**
	 * Holds server.properties and the server's data folder made by startServer; JUnit deletes it
	 * after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Commands the Hayes and WXA stand-ins received after login. */
	private final List<String> sent = new CopyOnWriteArrayList<String>();
	/**
	 * Devices started through start(), so stopAll can stop each; a test that stops a device itself
	 * also removes it here.
	 */
	private final List<TcpDevice> devices = new ArrayList<TcpDevice>();
	/**
	 * Set by startMaxwell or by a test's own device; null when none was started or it was already
	 * stopped, which stopAll checks.
	 */
	private MaxwellDevice maxwell;
	private XGateServer server;
	/**
	 * The connection screen from openConnection; closeScreen destroys it and sets this back to
	 * null.
	 */
	private ActivityController<? extends Activity> screen;

	@After
	public void stopAll() throws Exception {
		closeScreen();
		for (TcpDevice d : devices) d.stop();
		if (maxwell != null) maxwell.stop();
		if (server != null) server.stop();
		Config.loadRouters(); // the ini's router list as it was before the screens changed it
	}

	@Test
	public void connectionControlThroughHayesModem() throws Exception {
		TcpDevice hayes = start(recordingHayes());
		useRouter("Hayes Modem", "127.0.0.1", hayes.getPort());
		controlCycle(hayes);
		// The first status tap sends the modem nothing; connect resets it and dials, disconnect
		// hangs up, and the tap after the device stops reaches no device and adds nothing.
		assertEquals(Arrays.asList("ATZ", "ATD5551234", "ATH"), sent);
	}

	@Test
	public void connectionControlThroughWxaRouter() throws Exception {
		TcpDevice wxa = start(recordingWxa());
		useRouter("WXA Router", "127.0.0.1", wxa.getPort());
		// The expected list splits by tap: the first status logon sends at+status, at+sum, the
		// firewall change and at+sum again; connect sends ATZ and the dial; on the reopened screen
		// status sends at+status, disconnect only ATH, and the last connect at+sum, ATZ and the
		// dial, with no firewall change.
		openConnection(ConnectionActivity.CONTROL_MODE);
		tap(R.drawable.reddot);
		tap(R.drawable.greendot);
		// A new ConnectionActivity follows, so the state seen by its first tap comes from the
		// device, not from this screen.
		closeScreen();
		openConnection(ConnectionActivity.CONTROL_MODE);
		tap(R.drawable.greendot); // the device reports the dialed link
		tap(R.drawable.reddot);   // the status check left no socket: a logon that only hangs up
		tap(R.drawable.greendot); // and the next connect dials again
		// the checksum kept after the firewall change spares the firewall on the second logon
		assertEquals(Arrays.asList("at+status", "at+sum", "at+firewall=disable,disable,disable", "at+sum", "ATZ", "ATD5551234",
				"at+status", "ATH", "at+sum", "ATZ", "ATD5551234"), sent);
	}

	@Test
	public void connectionControlThroughCcpRouter() throws Exception {
		// CcpDevice is not recorded here, so controlCycle checks only icons, status text and log.
		TcpDevice ccp = start(new CcpDevice(0, null));
		useRouter("CCP Router", "127.0.0.1", ccp.getPort());
		controlCycle(ccp);
	}

	@Test
	public void connectionControlThroughMaxwellRouterShowsItsStatusBar() throws Exception {
		startMaxwell();
		openConnection(ConnectionActivity.CONTROL_MODE);
		TextView registration = (TextView) screen.get().findViewById(R.id.maxwell_registration_status_text);
		// The registration text is filled by the screen's poll rather than by a tap, so the test
		// waits for it before reading the status bar icons.
		waitUntil(() -> registration.getText().toString().equals("Idle"));
		assertEquals(R.drawable.maxwell_ssi_4_bar, drawable(R.id.maxwell_signal_strength));
		assertEquals(R.drawable.maxwell_iridium_registered, drawable(R.id.maxwell_registration_status));

		tap(R.drawable.reddot);       // status: link idle
		tap(R.drawable.greendot);     // connect: dialing, then connected
		tap(R.drawable.questionmark); // disconnect: hung up, state to be asked again
		maxwell.stop();
		// Cleared so stopAll does not stop the device a second time.
		maxwell = null;
		// With the device gone, the tap ends with the icon showing no control.
		tap(R.drawable.nocontrol);
		assertTrue(log().contains("could not connect to network"));
	}

	@Test
	public void theConnectionScreenStartedInLandscapeStaysInLandscape() {
		// Set before openConnection so the activity is created in landscape.
		RuntimeEnvironment.setQualifiers("land");
		openConnection(ConnectionActivity.CONTROL_MODE);
		// Switching the qualifiers to portrait and handing the new configuration to the controller
		// plays a rotation; the requested orientation must still be landscape.
		RuntimeEnvironment.setQualifiers("port");
		screen.configurationChange(XGateApplication.CONTEXT.getResources().getConfiguration());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
	}

	@Test
	public void aMaxwellStatusBarPausedAndResumedKeepsOnePollThread() throws Exception {
		startMaxwell();
		openConnection(ConnectionActivity.CONTROL_MODE);
		// The wait below counts live threads whose stack holds a run method of a nested or
		// anonymous class of ConnectionActivity (class name after a $); it passes only when
		// exactly one is left, and otherwise fails after waitUntil's minute.
		screen.pause().resume();
		// the earlier resume's thread, asleep between polls, ends when it wakes
		waitUntil(() -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
				f -> f.getClassName().startsWith(ConnectionActivity.class.getName() + "$") && f.getMethodName().equals("run"))).count() == 1);
	}

	@Test
	public void mailThroughHayesModemDialsSendsReceivesAndHangsUp() throws Exception {
		TcpDevice hayes = start(recordingHayes());
		useRouter("Hayes Modem", "127.0.0.1", hayes.getPort());
		// The server gets the queued mail and hands it back over the same dialed link.
		sendReceiveMail();
		assertEquals(Arrays.asList("ATZ", "ATD5551234", "ATH"), sent);
	}

	@Test
	public void mailThroughCcpRouter() throws Exception {
		TcpDevice ccp = start(new CcpDevice(0, null));
		useRouter("CCP Router", "127.0.0.1", ccp.getPort());
		sendReceiveMail();
		// There is no command record for CCP, so the test goes by the text the session logs.
		assertTrue(log().contains("satellite phone is disconnected"));
	}

	@Test
	public void weatherThroughWxaRouter() throws Exception {
		TcpDevice wxa = start(recordingWxa());
		useRouter("WXA Router", "127.0.0.1", wxa.getPort());
		startServer();
		// Written before the screen opens: one station, Home, with Days 1, Hourly 3 and the TMP
		// parameter.
		try (FileWriter w = new FileWriter(Config.WEATHER_OUTBOUND_DIR + "input.JSON")) {
			w.write("{\"Days\":1,\"Hourly\":3,\"STATIONS\":[{\"NAME\":\"Home\",\"LATITUDE\":10.5,\"LONGITUDE\":20.5}],\"Parameters\":[\"TMP\"]}");
		}
		openConnection(ConnectionActivity.WEATHER_MODE);
		clickSendReceive();
		assertTrue(new File(Config.WEATHER_INBOUND_DIR + "output.JSON").length() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).getBoolean("weather_success", false));
		// Only the last command is checked: the link ends with a hang-up once the weather exchange
		// is over.
		assertEquals("ATH", sent.get(sent.size() - 1));
	}

	@Test
	public void weatherThroughMaxwellRouterDropsTheLinkAfter() throws Exception {
		startMaxwell();
		startServer();
		try (FileWriter w = new FileWriter(Config.WEATHER_OUTBOUND_DIR + "input.JSON")) {
			w.write("{\"Days\":1,\"Hourly\":3,\"STATIONS\":[{\"NAME\":\"Home\",\"LATITUDE\":10.5,\"LONGITUDE\":20.5}],\"Parameters\":[\"TMP\"]}");
		}
		openConnection(ConnectionActivity.WEATHER_MODE);
		clickSendReceive();
		assertTrue(new File(Config.WEATHER_INBOUND_DIR + "output.JSON").length() > 0);
		// A status of 0 read through the SOAP client after the session is what this test takes as
		// the dropped link.
		assertEquals(0, maxwellClient().getStatus("admin", "admin"));
	}

	@Test
	public void mailThroughARouterThatCannotBeUsedEndsInAFailedConnect() throws Exception {
		// The protocol is changed on a clone, not on the entry held in Config.ROUTERS.
		XGateRouter router = Config.ROUTERS.get("Hayes Modem").clone();
		router.setIpproto("dsl"); // a protocol no dialer speaks
		Config.setCurrentRouter(router);
		failedSendReceive();
		closeScreen();
		// a dialed router on a device without a network
		useRouter("Hayes Modem", "127.0.0.1", 5101);
		// No device listens on 5101 in this test, and the shadowed ConnectivityManager now reports
		// no active network, which Util.isOnline reads as offline.
		shadowOf((ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		failedSendReceive();
	}

	@Test
	public void routerSettingsAreWhatNetworkManagerDialsWith() throws Exception {
		TcpDevice wxa = start(recordingWxa());
		ActivityController<ConnectionSettingsActivity> settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		((Spinner) settings.get().findViewById(R.id.router_spinner)).setSelection(2); // WXA Router
		// Runs the main looper so any work the selection posted is done before the fields are
		// typed over.
		idle();
		((Spinner) settings.get().findViewById(R.id.firewall_spinner)).setSelection(0);
		text(settings, R.id.ip_port_text, "" + wxa.getPort());
		text(settings, R.id.dial_no_text, "5559876");
		text(settings, R.id.conf_password_text, "wrong");
		idle();
		settings.get().findViewById(R.id.save_button).performClick();
		// A fresh NetworkManager gives the router a dial would use; each value below is one typed
		// above, and firewall setting 0 is the first firewall spinner entry.
		XGateRouter used = new NetworkManager().getRouter();
		assertEquals("WXA Router", used.getName());
		assertEquals(wxa.getPort(), used.getIpdialport());
		assertEquals("5559876", used.getDialno());
		assertEquals("wrong", used.getDevicePassword());
		assertEquals(0, used.getFirewallSetting());

		// the device refuses the wrong password
		openConnection(ConnectionActivity.CONTROL_MODE);
		// The status tap logs on with the wrong password; the log text is matched as the app
		// writes it.
		tap(R.drawable.reddot);
		assertTrue(log().contains("Recieved an error from the device"));
		closeScreen();

		// only the password is cleared: that alone is a change to save
		settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		idle();
		text(settings, R.id.conf_password_text, "");
		settings.get().findViewById(R.id.save_button).performClick();
		// An emptied password field is saved as no password (null), not as an empty string.
		assertNull(new NetworkManager().getRouter().getDevicePassword());
		openConnection(ConnectionActivity.CONTROL_MODE);
		tap(R.drawable.reddot);
		tap(R.drawable.greendot);
		// Only the dial with the saved number is checked with contains; the logon commands before
		// it are not the point here.
		assertTrue(sent.contains("ATD5559876"));
	}

	@Test
	public void autoDetectOffersTheRoutersThatAnswer() throws Exception {
		// stand-ins on the ini's ports; the network entry (probed on a public address) is left out
		start(new HayesDevice(5101));
		start(new WxaDevice(5102, null));
		start(new CcpDevice(5103, null));
		startMaxwell();
		// Leaves four routers to probe, one for each device started above.
		Config.ROUTERS_IN_ORDER.remove(Config.ROUTERS.get("Network Connection"));
		ActivityController<ConnectionSettingsActivity> settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		settings.get().findViewById(R.id.autodetect_router_button).performClick();
		// Robolectric does not start the activity itself: the intent the settings screen asked to
		// start for a result is taken from its shadow and built by hand.
		Intent probe = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		ActivityController<AutoDetectRouterActivity> detect = Robolectric.buildActivity(AutoDetectRouterActivity.class, probe).setup();
		waitUntil(() -> detect.get().isFinishing());
		// The probe's result code and intent go back to the settings screen, as Android delivers
		// them when the probe finishes.
		shadowOf(settings.get()).receiveResult(probe, shadowOf(detect.get()).getResultCode(), shadowOf(detect.get()).getResultIntent());
		assertEquals("Found 4 routers, choose your router in the updated dropdown list",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Spinner spinner = (Spinner) settings.get().findViewById(R.id.router_spinner);
		// The spinner now holds only the four that answered, Hayes Modem first and Maxwell Router
		// last.
		assertEquals(4, spinner.getAdapter().getCount());
		assertEquals("Hayes Modem", spinner.getAdapter().getItem(0));
		assertEquals("Maxwell Router", spinner.getAdapter().getItem(3));

		// the Maxwell router chosen there is the one the connection screen controls
		spinner.setSelection(3);
		idle();
		settings.get().findViewById(R.id.save_button).performClick();
		openConnection(ConnectionActivity.CONTROL_MODE);
		TextView registration = (TextView) screen.get().findViewById(R.id.maxwell_registration_status_text);
		waitUntil(() -> registration.getText().toString().equals("Idle"));
		tap(R.drawable.reddot);
	}

	@Test
	public void autoDetectFindingFewerRoutersSetsTheOneFound() throws Exception {
		start(new HayesDevice(5101));
		Config.ROUTERS_IN_ORDER.remove(Config.ROUTERS.get("Network Connection"));
		Config.setCurrentRouter(Config.ROUTERS.get("Maxwell Router")); // last in the list, and not answering
		ActivityController<ConnectionSettingsActivity> settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		// With one router answering, the scan makes it current and says so in a dialog instead of
		// offering a list.
		autoDetect(settings, false);
		// Runs what the result and resume posted before the dialog is read.
		idle();
		assertEquals("Your router has been set to Hayes Modem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Hayes Modem", Config.getCurrentRouter().getName());
	}

	@Test
	public void backDuringAutoDetectKeepsTheRouterOfTheSettings() throws Exception {
		Config.ROUTERS_IN_ORDER.remove(Config.ROUTERS.get("Network Connection"));
		Config.setCurrentRouter(Config.ROUTERS.get("WXA Router"));
		// Client sockets that fill the listener's queue, kept so the finally block can close them.
		List<Socket> queued = new ArrayList<Socket>();
		// the Hayes modem, probed first, is a listener with a full queue: its probe waits out a timeout
		// longer than the way back to the settings screen takes here
		Config.IP_CONNECTION_TIMEOUT = 5000;
		// Backlog 1 and no accept(): once the system's queue is full, further connects time out,
		// so later probes of port 5101 wait out Config.IP_CONNECTION_TIMEOUT.
		try (ServerSocket busy = new ServerSocket(5101, 1, InetAddress.getByName("127.0.0.1"))) {
			try {
				// Connects with a 300 ms timeout until one times out, the sign the queue is full;
				// that last socket is in queued too and gets closed.
				while (true) {
					queued.add(new Socket());
					queued.get(queued.size() - 1).connect(busy.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException full) { }
			ActivityController<ConnectionSettingsActivity> settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
			autoDetect(settings, true);
			CountDownLatch scanDone = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs its tasks one at a time in order, so this countDown runs only
			// after every task queued on it earlier, and await blocks until then.
			AsyncTask.SERIAL_EXECUTOR.execute(scanDone::countDown);
			scanDone.await();
			assertEquals("WXA Router", Config.getCurrentRouter().getName()); // as the scan left it
			assertEquals("WXA Router", ((Spinner) settings.get().findViewById(R.id.router_spinner)).getSelectedItem());
		} finally {
			// The timeout is a static field read by every later test, so it is set to 1000 again
			// whatever the outcome.
			Config.IP_CONNECTION_TIMEOUT = 1000;
			for (Socket s : queued) s.close();
		}
	}

	@Test
	public void aRouterWithoutAnIpIsSavedOnlyWhenChangedAndKeepsItsDialNumber() throws Exception {
		UserAccount account = configureAccount();
		// A stored checksum lets the test see whether a save clears it; the unchanged save below
		// must leave it.
		account.setMd5checksum("firewall-sum");
		account.save();
		// the Network Connection, current on a fresh start, has no IP and no port: saved as shown (after a
		// port too large is refused), nothing changes
		ActivityController<ConnectionSettingsActivity> settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		idle();
		// 99999999999 is above the largest TCP port, 65535, and above int's maximum, 2147483647;
		// the save is refused with a dialog.
		text(settings, R.id.ip_port_text, "99999999999");
		settings.get().findViewById(R.id.save_button).performClick();
		assertEquals("Please enter a valid port.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		text(settings, R.id.ip_port_text, "");
		settings.get().findViewById(R.id.save_button).performClick();
		// Saving the untouched screen stores no modified settings and leaves the account's
		// checksum as it was.
		assertNull(Config.getCurrentRouter().getModifiedSettings());
		assertEquals("firewall-sum", new UserAccount().getMd5checksum());

		settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		((Spinner) settings.get().findViewById(R.id.router_spinner)).setSelection(1); // Hayes Modem
		idle();
		// With all four IP fields emptied, the Hayes router is saved without an IP.
		for (int id : new int[] { R.id.ip_group0, R.id.ip_group1, R.id.ip_group2, R.id.ip_group3 }) text(settings, id, "");
		text(settings, R.id.dial_no_text, "5559876");
		settings.get().findViewById(R.id.save_button).performClick();
		settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		idle();
		assertEquals("5559876", ((EditText) settings.get().findViewById(R.id.dial_no_text)).getText().toString());
		// A second save of the reopened, untouched screen still leaves the router with no IP and
		// the typed dial number.
		settings.get().findViewById(R.id.save_button).performClick();
		XGateRouter used = new NetworkManager().getRouter();
		assertNull(used.getIpdialno());
		assertEquals("5559876", used.getDialno());
	}

	@Test
	public void aChangedDialNumberStaysAnOverrideAfterTheNextSave() throws Exception {
		ActivityController<ConnectionSettingsActivity> settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		((Spinner) settings.get().findViewById(R.id.router_spinner)).setSelection(2); // WXA Router
		idle();
		text(settings, R.id.dial_no_text, "5559876");
		settings.get().findViewById(R.id.save_button).performClick();
		assertTrue(new NetworkManager().getRouter().isDialNumberOverride());
		settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
		// This screen changes only the firewall, so the save carries the dial number as loaded
		// rather than as typed.
		idle();
		((Spinner) settings.get().findViewById(R.id.firewall_spinner)).setSelection(0);
		idle();
		settings.get().findViewById(R.id.save_button).performClick();
		// what the WXA and Maxwell dialers read to set the device's dial number
		assertTrue(new NetworkManager().getRouter().isDialNumberOverride());
		assertEquals("5559876", new NetworkManager().getRouter().getDialno());
	}

	@Test
	public void maxwellSdkAnswersVersionAndStatus() throws Exception {
		startMaxwell();
		Configuration.setConfiguration("http://127.0.0.1:" + maxwell.getPort() + "/sdk/sdk.php");
		Sdk_PortType sdk = new Sdk_PortType();
		Sdk_user_credentials_t credentials = new Sdk_user_credentials_t();
		credentials.setUserName("admin");
		credentials.setPassword("admin");
		assertEquals("1.0", sdk.getVersion());
		assertEquals(Sdk_PortType.MAXWELL_CONNECTION_UNKNOWN, sdk.getConnectionStatus(credentials, null));
		maxwellClient().toggleInternetConnection("admin", "admin", true);
		// Two reads after the toggle: the device reports dialing on the first and connected on the
		// second, so these asserts must stay in this order.
		assertEquals(Sdk_PortType.MAXWELL_CONNECTION_DIALING, sdk.getConnectionStatus(credentials, null));
		assertEquals(Sdk_PortType.MAXWELL_CONNECTION_CONNECTED, sdk.getConnectionStatus(credentials, null));
	}

	/** Every entry of a request's lists reaches the router: task options, tag requests with their options, retrieve options. */
	@Test
	public void maxwellSdkSendsEveryEntryOfItsRequestLists() throws Exception {
		maxwell = new MaxwellDevice(80, "admin", "admin") {
			@Override
			protected synchronized String answer(String name, Element op) {
				// getElementsByTagNameNS with "*" matches name elements in any namespace and at
				// any depth, so options nested inside tag requests are recorded too.
				NodeList names = op.getElementsByTagNameNS("*", "name");
				for (int i = 0; i < names.getLength(); i++) sent.add(name + ": " + names.item(i).getTextContent());
				return super.answer(name, op);
			}
		};
		maxwell.start();
		Sdk_PortType sdk = new Sdk_PortType();
		Sdk_user_credentials_t admin = admin();
		assertEquals("connecting", sdk.performTask(admin, new Sdk_task_request_t[] {task(option("Enable DNS forwarding", "false"), option("set state", "1"))}));
		// A task with ID 2 but no options gets "unknown task" instead of "connecting".
		assertEquals("unknown task", sdk.performTask(admin, new Sdk_task_request_t[] {task()}));
		Sdk_configuration_t[] got = sdk.getSettings(admin, new Sdk_configuration_tagRequest_t[] {tag("FC", option("format", "text")), tag("ND")})
				.getConfigurations(null);
		assertEquals(2, got.length);
		assertEquals("ND", got[1].getTag(null));
		sdk.retrieveMessages(admin, new Sdk_generic_option_t[] {option("transportType", "sms")});
		// Only the nested getSettings option and the retrieve option are looked up; each shows
		// under its operation's name.
		assertTrue(sent.containsAll(Arrays.asList("getSettings: format", "retrieveMessages: transportType")));
	}

	/** The lists in the router's replies reach the caller: settings, users, contacts, messages and status. */
	@Test
	public void maxwellSdkReadsTheListsOfItsReplies() throws Exception {
		startMaxwell();
		Sdk_PortType sdk = new Sdk_PortType();
		Sdk_user_credentials_t admin = admin();
		// A phone number set through the SOAP client comes back as the ND setting through the SDK:
		// both talk to the same device state.
		maxwellClient().setPhone("admin", "admin", "5551234");
		assertEquals("5551234", sdk.getSettings(admin, new Sdk_configuration_tagRequest_t[] {tag("ND")}).getConfigurations(null)[0].getValue(null));
		assertEquals("admin", sdk.getUserList(admin).getUsers(null)[0].getUserName(null));
		sdk.addNewContact(admin, "Harbour master", "5550100", true);
		assertEquals("5550100", sdk.getContactList(admin).getContacts(null)[0].getNumber(null));
		// After receive, the message is what retrieveMessages returns first.
		maxwell.receive("5550100", "berth 12 is free");
		assertEquals("berth 12 is free", sdk.retrieveMessages(admin, null).getMessages(null)[0].getMessage(null));
		// Six is the length of the status list this device returns.
		assertEquals(6, sdk.getStatus(admin, null).getStatus(null).length);
	}

	/** Runs auto-detect from the settings screen, with Back pressed while it probes the first router if back, and returns as Android does: the result, then onResume. */
	private static void autoDetect(ActivityController<ConnectionSettingsActivity> settings, boolean back) {
		settings.get().findViewById(R.id.autodetect_router_button).performClick();
		// Pausing here matches Android pausing the settings screen while the probe covers it, so
		// the resume at the end closes a real pause and resume pair.
		settings.pause();
		Intent probe = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		ActivityController<AutoDetectRouterActivity> detect = Robolectric.buildActivity(AutoDetectRouterActivity.class, probe).setup();
		if (back) {
			// The scan makes each router current while probing it, so the first router in
			// ROUTERS_IN_ORDER becoming current marks its probe as under way.
			waitUntil(() -> Config.getCurrentRouter().getName().equals(Config.ROUTERS_IN_ORDER.get(0).getName()));
			detect.get().onBackPressed();
		}
		waitUntil(() -> detect.get().isFinishing());
		shadowOf(settings.get()).receiveResult(probe, shadowOf(detect.get()).getResultCode(), shadowOf(detect.get()).getResultIntent());
		settings.resume();
	}

	@Test
	public void hayesModemRedialRefusedAfterAHangUpIsNotHungUpAgain() throws Exception {
		TcpDevice hayes = start(new HayesDevice(0) {
			@Override
			protected synchronized String answer(String cmd, String lc) {
				// indexOf finds the first occurrence: on the first dial, sent is [ATZ,
				// ATD5551234], indexOf is 1 and size - 1 is 1, so the normal answer comes; on the
				// repeat, sent has five entries, indexOf is 1 < 4, and the error is returned.
				sent.add(cmd);
				// the second dial finds no carrier
				return lc.startsWith("atd") && sent.indexOf(cmd) < sent.size() - 1 ? "ERROR. No carrier" : super.answer(cmd, lc);
			}
		});
		useRouter("Hayes Modem", "127.0.0.1", hayes.getPort());
		openConnection(ConnectionActivity.CONTROL_MODE);
		tap(R.drawable.reddot);
		tap(R.drawable.greendot);
		tap(R.drawable.reddot);
		tapUntilLogged("Recieved an error from the device");
		// The list ends with the refused dial: no second ATH follows the error.
		assertEquals(Arrays.asList("ATZ", "ATD5551234", "ATH", "ATZ", "ATD5551234"), sent);
	}

	@Test
	public void wxaRouterTimeoutAndUnsendablePasswordAreReported() throws Exception {
		TcpDevice wxa = start(new WxaDevice(0, null) {
			@Override
			protected synchronized String answer(String cmd, String lc) {
				if (lc.equals("at+status")) pause(3000); // after the dialer's timeout
				return super.answer(cmd, lc);
			}
		});
		useRouter("WXA Router", "127.0.0.1", wxa.getPort());
		// With ipconto at 1, the status reply delayed by 3000 ms ends in the logged timeout.
		changeRouter(r -> r.setIpconto(1));
		openConnection(ConnectionActivity.CONTROL_MODE);
		tapUntilLogged("connection timed out");
		closeScreen();

		// a password the ISO-8859-1 chat cannot carry fails the logon
		changeRouter(r -> r.setDevicePassword("webxaccess\u20ac"));
		openConnection(ConnectionActivity.MAIL_MODE);
		Button button = (Button) screen.get().findViewById(R.id.send_receive_button);
		// In mail mode the send/receive button, not the status button, starts the logon.
		button.performClick();
		waitUntil(() -> button.isEnabled() && log().contains("could not connect to network"));
	}

	@Test
	public void ccpRouterRepliesInPiecesTimeoutAndResetEndTheDial() throws Exception {
		// 1: the firewall rules reply stops short of its end; 2: the device resets the connection when asked for its info
		int[] fault = {0};
		TcpDevice ccp = start(new CcpDevice(0, null) {
			@Override
			protected void send(Socket socket, byte[] message) throws IOException {
				// getInt(4) reads bytes 4 to 7 as a big-endian int; replies where it is 3 are cut
				// off instead of sent.
				if (fault[0] == 2 && ByteBuffer.wrap(message).getInt(4) == 3) {
					// SO_LINGER on with a time of 0 makes close abort the connection with a reset
					// rather than a normal end of stream.
					socket.setSoLinger(true, 0);
					socket.close();
					return;
				}
				// every reply in two writes, its last four bytes ("fig>" of a </Config>) apart
				OutputStream out = socket.getOutputStream();
				out.write(message, 0, message.length - 4);
				out.flush();
				// With fault 1 the end of the filterRule reply is never sent, so the dialer waits
				// until its timeout.
				if (fault[0] == 1 && new String(message, StandardCharsets.US_ASCII).contains("filterRule")) return;
				// The 300 ms gap means every normal reply also arrives in two reads.
				pause(300);
				out.write(message, message.length - 4, 4);
				out.flush();
			}
		});
		useRouter("CCP Router", "127.0.0.1", ccp.getPort());
		// Each fault below is set just before the tap it is meant for and cleared after.
		changeRouter(r -> r.setIpconto(2));
		openConnection(ConnectionActivity.CONTROL_MODE);
		tap(R.drawable.reddot);
		fault[0] = 1;
		tapUntilLogged("connection timed out");
		// A timed-out status check leaves the earlier reddot; the reset below ends in nocontrol
		// instead.
		assertEquals(R.drawable.reddot, drawable(R.id.status_icon));
		fault[0] = 0;
		tap(R.drawable.greendot);
		tap(R.drawable.reddot);
		fault[0] = 2;
		tap(R.drawable.nocontrol);
		assertTrue(log().contains("could not connect to network"));
	}

	/** Status, connect, disconnect, then the device stops answering. */
	private void controlCycle(TcpDevice dev) throws Exception {
		openConnection(ConnectionActivity.CONTROL_MODE);
		tap(R.drawable.reddot);
		// The first status tap only asks the state; nothing has been dialed yet.
		assertTrue(statusText().startsWith("Connection is DOWN"));
		tap(R.drawable.greendot);
		assertTrue(statusText().startsWith("Connection is UP"));
		tap(R.drawable.reddot);
		dev.stop();
		// Removed so stopAll does not stop this device again.
		devices.remove(dev);
		tap(R.drawable.nocontrol);
		assertTrue(log().contains("could not connect to network"));
	}

	/** One mail from alice to herself: sent, received into the POP store, and the link dropped. */
	private void sendReceiveMail() throws Exception {
		startServer();
		MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
		m.setFrom(new InternetAddress(USER + "@" + XGateApplication.APP_DOMAIN));
		m.addRecipient(Message.RecipientType.TO, new InternetAddress(USER + "@" + XGateApplication.APP_DOMAIN));
		m.setSubject("through the router");
		m.setText("hello");
		// Written straight into the outgoing queue as an .eml file, the way
		// Util.sendControlMessage queues its control mails.
		try (OutputStream out = new FileOutputStream(Config.OUTGOING_MAIL_QUEUE_DIR + "queued.eml")) {
			m.writeTo(out);
		}
		openConnection(ConnectionActivity.MAIL_MODE);
		clickSendReceive();
		// An empty queue and one file in alice's POP folder show the mail went to the server and
		// came back as her own incoming mail.
		assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
		assertEquals(1, new File(Config.POP_MAIL_DIR + USER).list().length);
	}

	private TcpDevice start(TcpDevice device) throws Exception {
		device.start();
		// Registered so stopAll stops it even when the test fails.
		devices.add(device);
		return device;
	}

	private TcpDevice recordingHayes() {
		return new HayesDevice(0) {
			@Override
			protected synchronized String answer(String cmd, String lc) {
				// Recorded before the normal answer, so rejected commands are in sent too.
				sent.add(cmd);
				return super.answer(cmd, lc);
			}
		};
	}

	private TcpDevice recordingWxa() {
		return new WxaDevice(0, null) {
			@Override
			protected synchronized String answer(String cmd, String lc) {
				// Recorded before the normal answer, so rejected commands are in sent too.
				sent.add(cmd);
				return super.answer(cmd, lc);
			}
		};
	}

	/** The Maxwell stand-in where the ini's Maxwell router is (127.0.0.1, port 80), that router current. */
	private void startMaxwell() throws Exception {
		maxwell = new MaxwellDevice(80, "admin", "admin");
		maxwell.start();
		Config.setCurrentRouter(Config.ROUTERS.get("Maxwell Router"));
	}

	/** The stand-in's admin, the SDK pointed at the stand-in. */
	private Sdk_user_credentials_t admin() {
		// Also points the SDK at the device, so it must run before the first SDK request; an
		// Sdk_PortType made earlier is still used afterwards.
		Configuration.setConfiguration("http://127.0.0.1:" + maxwell.getPort() + "/sdk/sdk.php");
		Sdk_user_credentials_t credentials = new Sdk_user_credentials_t();
		credentials.setUserName("admin");
		credentials.setPassword("admin");
		return credentials;
	}

	private static Sdk_generic_option_t option(String name, String value) {
		Sdk_generic_option_t option = new Sdk_generic_option_t();
		option.setName(name);
		option.setValue(value);
		// Every option is sent with the data type "string".
		option.setDataType("string");
		return option;
	}

	/** Task 2, the data call, with these options. */
	private static Sdk_task_request_t task(Sdk_generic_option_t... options) {
		Sdk_task_request_t task = new Sdk_task_request_t();
		task.setTaskID(2);
		task.setOptions(options);
		return task;
	}

	private static Sdk_configuration_tagRequest_t tag(String tag, Sdk_generic_option_t... options) {
		Sdk_configuration_tagRequest_t request = new Sdk_configuration_tagRequest_t();
		request.setTag(tag);
		request.setOptions(options);
		return request;
	}

	/**
	 * A new client on each call, all with the same device address.
	 */
	private MaxwellSoapClient maxwellClient() {
		return new MaxwellSoapClient("http://127.0.0.1:" + maxwell.getPort() + "/sdk/sdk.php");
	}

	/** The server replacement on a free port with the test account, which the account then points at. */
	private void startServer() throws Exception {
		File settings = tmp.newFile("server.properties");
		// One user, alice with her password, and the ini the server reads, the same file the app
		// keeps in its assets.
		Files.write(settings.toPath(), ("user." + USER + "=" + PASSWORD + "\nini=src/main/assets/xgate.ini\n").getBytes());
		server = new XGateServer(0, settings, tmp.newFolder("data"));
		server.start();
		// configureAccount stores alice and returns a new UserAccount; the server's port is set on
		// it and saved.
		UserAccount account = configureAccount();
		account.setPort(server.getPort());
		account.save();
	}

	/** The ini router named routerName becomes current, its device address saved as modified settings. */
	private static void useRouter(String routerName, String ipdialno, int port) {
		XGateRouter router = Config.ROUTERS.get(routerName).clone();
		// The modified settings start as a full copy of the router, so only the device address and
		// port differ from the ini values.
		XGateRouter modified = router.clone();
		modified.setIpdialno(ipdialno);
		modified.setIpdialport(port);
		modified.setEditable(true);
		router.setModifiedSettings(modified);
		Config.setCurrentRouter(router);
	}

	/** Changes the current router's modified settings, as the settings screen saves them. */
	private static void changeRouter(Consumer<XGateRouter> change) {
		// Needs a router with modified settings, as useRouter sets; a router saved unchanged has
		// none (null).
		XGateRouter router = Config.getCurrentRouter();
		change.accept(router.getModifiedSettings());
		Config.setCurrentRouter(router);
	}

	private void closeScreen() {
		// Safe to call with no screen open or twice in a row.
		if (screen != null) screen.pause().stop().destroy();
		screen = null;
	}

	private void openConnection(int mode) {
		// setup() runs create, start and resume; the MODE extra selects control, mail or weather.
		screen = Robolectric.buildActivity(ConnectionActivity.class, new Intent().putExtra("MODE", mode)).setup();
	}

	/** Taps the status button and waits until the icon shows the expected state. */
	private void tap(int expectedIcon) {
		TextView button = (TextView) screen.get().findViewById(R.id.status_button);
		button.performClick();
		waitUntil(() -> button.isEnabled() && drawable(R.id.status_icon) == expectedIcon);
	}

	/** Taps the status button and waits until the task has ended with text in the log. */
	private void tapUntilLogged(String text) {
		TextView button = (TextView) screen.get().findViewById(R.id.status_button);
		button.performClick();
		waitUntil(() -> button.isEnabled() && log().contains(text));
	}

	/** Taps send/receive (or fetch weather) and waits until the session has logged off. */
	private void clickSendReceive() {
		Button button = (Button) screen.get().findViewById(R.id.send_receive_button);
		button.performClick();
		waitUntil(() -> button.isEnabled() && log().contains("connection closed"));
	}

	/** Taps send/receive on a new mail screen and waits until the session has ended in a failed connect. */
	private void failedSendReceive() {
		openConnection(ConnectionActivity.MAIL_MODE);
		Button button = (Button) screen.get().findViewById(R.id.send_receive_button);
		button.performClick();
		waitUntil(() -> button.isEnabled() && log().contains("could not connect to network"));
	}

	private static void text(ActivityController<?> c, int id, String value) {
		((EditText) c.get().findViewById(id)).setText(value);
	}

	private String statusText() {
		return ((TextView) screen.get().findViewById(R.id.status_button)).getText().toString();
	}

	private String log() {
		return ((TextView) screen.get().findViewById(R.id.log_text)).getText().toString();
	}

	private int drawable(int viewId) {
		ImageView view = (ImageView) screen.get().findViewById(viewId);
		// 0 when the view shows no drawable; otherwise the resource the drawable was created from,
		// comparable with R.drawable ids.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the thread that was sleeping can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the main looper (AsyncTask results, posted UI work) until done holds, for at most a minute. */
	private static void waitUntil(BooleanSupplier done) {
		// Each round first runs the main looper, then checks; the 20 ms sleep gives background
		// threads time to post their results.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			// Fails the test with "timed out" once a minute has passed without done holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
