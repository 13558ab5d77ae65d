/*
 * Starts an in-process XGateServer and rewrites the bundled ini so that server appears as a second
 * host and a second port, then drives the settings and connection screens against it. startServer,
 * chooseServer and sendReceive must run in that order: the ini has to be copied and loaded before
 * the mail server screen offers it, and the choice has to be saved before a session connects.
 * server and data are static so RemoteFetchTest can reuse these helpers. stopServer undoes both
 * the server and the copied ini.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.TopLevelActivity;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import mailserver.XGateServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The server settings, each followed by the session that uses it, against the XGate server stand-in
 * on 127.0.0.1. The ini lists a second host and, as second port, the stand-in's own.
 */
public class ServersTest extends XGateTestCase {
	/**
	 * Null when no server is running; stopServer and RemoteFetchTest's cleanup check this.
	 */
	public static XGateServer server;
	/**
	 * The server's data directory, where it keeps per-user files such as state.properties and
	 * fetch uploads.
	 */
	public static File data;

	/** Starts the server stand-in for USER and gives the app an ini whose second port is the server's; the server hands out the same ini. */
	public static void startServer() throws Exception {
		// A new temporary directory for each start, so files from an earlier server are never
		// seen.
		File dir = Files.createTempDirectory("xgate-server").toFile();
		data = new File(dir, "data");
		File ini = new File(dir, "xgate.ini");
		File settings = new File(dir, "server.properties");
		// The server's settings give USER's password and the path of the ini it hands out.
		Files.write(settings.toPath(), ("user." + USER + "=" + PASSWORD + "\nini=" + ini + "\n").getBytes(StandardCharsets.ISO_8859_1));
		// Port 0 is passed, and the port actually bound is read back with getPort() wherever it is
		// needed.
		server = new XGateServer(0, settings, data);
		server.start();
		// Each replacement inserts a line after an existing one, so the bundled host and port stay
		// first and the new ones become index 1, the position chooseServer selects. If the bundled
		// ini lacks either exact line, replace leaves the text unchanged and no second entry
		// appears.
		String text = new String(Files.readAllBytes(Paths.get("src/main/assets/xgate.ini")), StandardCharsets.ISO_8859_1)
				.replace("Primary=127.0.0.1\n", "Primary=127.0.0.1\nBackup=127.0.0.1\n")
				.replace("1=5000\n", "1=5000\n2=" + server.getPort() + "\n");
		Files.write(ini.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		// The app reads the copy at Config.getIniFilePath(), and loadRouters makes Config read it
		// now.
		Files.copy(ini.toPath(), Paths.get(Config.getIniFilePath()), StandardCopyOption.REPLACE_EXISTING);
		Config.loadRouters();
	}

	/** Stops the server and gives Config back the bundled ini. */
	public static void stopServer() {
		// A null server is skipped, so the @After can call this even when a test never started
		// one.
		if (server != null) server.stop();
		server = null;
		new File(Config.getIniFilePath()).delete();
		Config.loadRouters();
	}

	/** Chooses the second host and the server's port on the mail server screen. */
	public static void chooseServer() {
		ServersConfigActivity screen = Robolectric.buildActivity(ServersConfigActivity.class).setup().get();
		// Idled so the spinners' contents are in place before index 1 is selected.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) screen.findViewById(R.id.servers_spinner)).setSelection(1);
		((Spinner) screen.findViewById(R.id.ports_spinner)).setSelection(1);
		// Idled again so the selection listeners store the choice in the account.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String log(ConnectionActivity activity) {
		return ((TextView) activity.findViewById(R.id.log_text)).getText().toString();
	}

	/** Runs the main looper until the log shows the line, for at most a minute. */
	static void waitForLog(ConnectionActivity activity, String line) throws InterruptedException {
		// Polls every 10 ms and idles the main looper between checks, since the log is updated
		// through it; after 60000 ms it fails and shows the log so far.
		for (long end = System.currentTimeMillis() + 60000; !log(activity).contains(line); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) fail(line + " not logged:\n" + log(activity));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A send/receive from the mail screen's tile, to its end. */
	public static ConnectionActivity sendReceive() throws InterruptedException {
		TopLevelMailActivity mail = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
		mail.findViewById(R.id.send_receive_container).performClick();
		ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class, shadowOf(mail).getNextStartedActivity()).setup().get();
		activity.findViewById(R.id.send_receive_button).performClick();
		// "disconnected" marks the end of the session, so the returned activity's log is complete.
		waitForLog(activity, "disconnected");
		return activity;
	}

	@After
	public void stop() {
		stopServer();
	}

	@Test
	public void mailServerChosenFromTheIniListsIsWhereTheNextSessionConnects() throws Exception {
		configureAccount();
		startServer();
		chooseServer();
		UserAccount account = new UserAccount();
		// Index 1 and the server's port are what chooseServer picked, now stored in the account.
		assertEquals(1, account.getServerIndex());
		assertEquals(server.getPort(), account.getPort());

		ConnectionActivity session = sendReceive();
		// The log is passed as the failure message, so a failed connect shows what the session
		// did.
		assertTrue(log(session), log(session).contains("connected to 127.0.0.1 on port " + server.getPort()));
		assertTrue(log(session).contains("Logged onto the server."));
		// state.properties under the user's data folder shows that the server handled the logon
		// for USER.
		assertTrue(new File(data, USER + "/state.properties").exists());
	}

	/** Runs the main looper until done holds, for at most a minute. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Same polling as waitForLog, but the failure carries no message.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) fail();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void xwebSessionLogsOnInWebModeKeepsAliveHandsTheProxyToTheBrowserAndLogsOff() throws Exception {
		configureAccount();
		startServer();
		chooseServer();
		XGateApplication.SHOWED_SPLASH = true;
		TopLevelActivity home = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
		// Without the browser package installed, the XWeb tile only shows a dialog and starts
		// nothing.
		home.findViewById(R.id.web_container).performClick();
		assertEquals("XWeb", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(home).getNextStartedActivity());

		PackageInfo browser = new PackageInfo();
		browser.packageName = "org.mozilla.fennec_xweb";
		// Registering a package under that name in the shadow package manager is enough for the
		// tile to go ahead.
		shadowOf(home.getPackageManager()).installPackage(browser);
		WebServersConfigActivity proxy = Robolectric.buildActivity(WebServersConfigActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) proxy.findViewById(R.id.ports_spinner)).setSelection(2); // Minimal Compression
		shadowOf(Looper.getMainLooper()).idle();

		// The server prints its protocol lines to System.out, so stdout is captured to see the
		// logon, keep-alive and logoff; the original stream is restored in finally.
		ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(serverLog, true));
		try {
			home.findViewById(R.id.web_container).performClick();
			ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class, shadowOf(home).getNextStartedActivity()).setup();
			ConnectionActivity session = controller.get();
			Intent[] started = new Intent[1];
			// The one-element array carries the started intent out of the lambda, which cannot
			// assign a local.
			waitFor(() -> (started[0] = shadowOf(session).getNextStartedActivity()) != null);
			assertEquals(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalStartActivity"), started[0].getComponent());
			assertEquals("127.0.0.1", started[0].getStringExtra("hostname"));
			assertEquals("3121", started[0].getStringExtra("port"));
			assertEquals("xg_init", started[0].getStringExtra("homepage_type"));
			waitFor(() -> serverLog.toString().contains(USER + ": hrtb"));
			// The login line followed directly by the first hrtb line shows that keep-alive starts
			// right after the logon.
			assertTrue(serverLog.toString(), serverLog.toString().contains("login " + USER + "\nxgate-server: " + USER + ": hrtb"));

			controller.pause().resume(); // back from the browser
			// Coming back from the browser ends the session, which the server logs as BYE.
			waitFor(() -> serverLog.toString().contains(USER + ": BYE"));

			// "Go to XWeb" opens a new session
			waitFor(() -> "Go to XWeb".equals(((TextView) session.findViewById(R.id.send_receive_button)).getText()) && session.findViewById(R.id.send_receive_button).isEnabled());
			session.findViewById(R.id.send_receive_button).performClick();
			waitFor(() -> (started[0] = shadowOf(session).getNextStartedActivity()) != null);
			controller.pause().resume();
			// Different first and last positions of BYE mean the second session has logged off
			// too.
			waitFor(() -> serverLog.toString().indexOf(USER + ": BYE") != serverLog.toString().lastIndexOf(USER + ": BYE"));
		} finally {
			System.setOut(out);
		}
	}
}
