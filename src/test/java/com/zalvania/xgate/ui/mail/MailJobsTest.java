/*
 * Runs the mail screens under Robolectric against an XGateServer on a loopback port, and checks
 * both the app's local folders and the server's per-user folders. The app's local folders are the
 * outgoing queue, held big mail, the POP maildrop and big-mail headers. Before each test a fresh
 * server starts from a settings file that names two users and an ini, and the configured account
 * is pointed at its port. After each test the server stops and the static remote-server list is
 * cleared. Helpers build and place mails, open the send/receive screen from the home tile, and
 * drain the main looper until the screen's background task finishes, so assertions run after the
 * session. Several tests cancel a running session from the cancel pop-up and check what the next
 * session does.
 */
package com.zalvania.xgate.ui.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melletix.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.SocketCommander;
import com.zalvania.xgate.ui.TopLevelActivity;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import mailserver.XGateServer;
import mireka.pop.PopServer;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The mail jobs, each from its screen, against the XGate server stand-in on loopback; the app finds
 * the server through its own settings (the ini's host, the account's port).
 */
public class MailJobsTest extends XGateTestCase {
	/**
	 * Fresh for each test and deleted afterwards, so the settings file, the server data and any
	 * changed ini never carry over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private XGateServer server;
	/**
	 * Root of the server's per-user folders; serverDir resolves names under it, such as
	 * bob/waiting.
	 */
	private File data;

	@Before
	public void startServer() throws Exception {
		startServer("src/main/assets/xgate.ini");
	}

	private void startServer(String ini) throws Exception {
		File settings = tmp.newFile();
		// ISO-8859-1 lines: USER with PASSWORD and a trailing ,50 field, a second user bob, and
		// the ini path.
		Files.write(settings.toPath(), ("user." + USER + "=" + PASSWORD + ",50\nuser.bob=bobpw\nini=" + ini + "\n").getBytes(StandardCharsets.ISO_8859_1));
		data = tmp.newFolder();
		// The server is constructed with port 0, so its actual port is read with getPort only
		// after start and saved into the account, which is how the app reaches it.
		server = new XGateServer(0, settings, data);
		server.start();
		UserAccount account = configureAccount();
		account.setPort(server.getPort());
		account.save();
	}

	@After
	public void stopServer() {
		server.stop();
		// the remote server list is static and would be saved again by the next test's start
		Config.REMOTE_SERVERS.clear();
	}

	private static byte[] mail(String to, String subject, String body) {
		// CRLF headers in ISO-8859-1 give one byte per accented letter, so stored files can be
		// compared byte for byte. The Message-ID comes from the subject's hashCode, so two mails
		// with the same subject share one ID.
		return ("Message-ID: <" + subject.hashCode() + "@example.org>\r\nFrom: carol@example.org\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: text/plain; charset=ISO-8859-1\r\n\r\n" + body + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String text(int length) {
		// Seeded with the length, so equal lengths give equal text and a test can rebuild an
		// expected mail such as text(60000).
		Random random = new Random(length);
		StringBuilder s = new StringBuilder();
		// Hex chunks are joined by spaces, with CRLF after every sixth. The loop stops once the
		// length is reached, so text(10) usually ends after one chunk of sixteen digits and a
		// space, overrunning to 17.
		for (int i = 1; s.length() < length; i++) {
			s.append(Long.toHexString(random.nextLong())).append(i % 6 == 0 ? "\r\n" : " ");
		}
		return s.toString();
	}

	private static File put(String dir, String name, byte[] content) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	private File serverDir(String user, String folder) {
		return new File(data, user + "/" + folder);
	}

	private static int count(String dir) {
		// The folder must exist: list() returns null for a missing one, and reading its length
		// would throw.
		return new File(dir).list().length;
	}

	private static String log(Activity activity) {
		return ((TextView) activity.findViewById(R.id.log_text)).getText().toString();
	}

	/** The send/receive screen as the mail home screen's tile opens it. */
	private static ActivityController<ConnectionActivity> openSendReceive() {
		TopLevelMailActivity home = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
		home.findViewById(R.id.send_receive_container).performClick();
		// Under Robolectric the tile's click only records the intent, so it is fetched from the
		// shadow and used to build the screen.
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
	}

	/** Runs the main looper until the screen's connection task has ended; returns the highest progress shown. */
	private static int waitForTask(ConnectionActivity activity) throws Exception {
		// The private task field is read by reflection; it is null until a session begins, and
		// waiting continues in that case.
		Field task = ConnectionActivity.class.getDeclaredField("task");
		task.setAccessible(true);
		ProgressBar progress = activity.findViewById(R.id.progress);
		int maxProgress = 0;
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// The session runs on its own thread in real time while main-looper work waits. Posted
			// log and progress updates are therefore run one at a time here, sampling the bar
			// after each to catch its peak.
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				maxProgress = Math.max(maxProgress, progress.getProgress());
			}
			AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) task.get(activity);
			// A task counts as finished only after the looper is drained, so updates posted just
			// before the end already show in the log.
			if (t != null && t.getStatus() == AsyncTask.Status.FINISHED) {
				return maxProgress;
			}
			Thread.sleep(10);
		}
		fail("send/receive did not end");
		return 0;
	}

	private static int sendReceive(ConnectionActivity activity) throws Exception {
		activity.findViewById(R.id.send_receive_button).performClick();
		return waitForTask(activity);
	}

	/** Taps the cancel button once the log, from the given length on, shows the line; returns the pop-up it opens. */
	private static PopupMenu cancelWhenLogShows(ConnectionActivity activity, int from, String line) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Searching from an offset keeps a line left by an earlier session from triggering the
		// cancel too soon.
		while (log(activity).indexOf(line, from) < 0) {
			if (System.currentTimeMillis() > end) {
				fail(line + " not shown");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		activity.findViewById(R.id.connect_cancel_button).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void choose(PopupMenu popup, int item) {
		// Calls the pop-up's listener directly. findItem gives null for an item that is not
		// offered, which the tests check with assertNull before choosing.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/**
	 * A send/receive of one waiting mail, cancelled with "Reset server" when the download has
	 * ended and the mail is not yet stored: the session's thread waits there until the cancel
	 * interrupts it.
	 */
	private ConnectionActivity resetServerBeforeStoring() throws Exception {
		put(serverDir(USER, "waiting").getPath(), "1.eml", mail("alice@xgate.example", "Kept", "hello"));
		ConnectionActivity activity = openSendReceive().get();
		CountDownLatch downloaded = new CountDownLatch(1);
		PrintStream log = ShadowLog.stream;
		// The log stream is swapped to catch the session's own logging: every line is dropped, and
		// the line with the inbound total releases the latch and then blocks.
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("TOTAL INBOUND FILE")) {
					downloaded.countDown();
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						// Restoring the interrupt flag lets the session code after this log call
						// see the cancel.
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		try {
			activity.findViewById(R.id.send_receive_button).performClick();
			// Cancelling only after the latch means the download has ended before Reset server is
			// chosen.
			assertTrue(downloaded.await(60, TimeUnit.SECONDS));
			choose(cancelWhenLogShows(activity, 0, "incoming file size is"), R.id.resetServer);
			waitForTask(activity);
		} finally {
			ShadowLog.stream = log;
		}
		return activity;
	}

	@Test
	public void sendReceiveUploadsTheQueueAndBringsDownWaitingMail() throws Exception {
		// The queue holds a long mail to bob and one alice sends herself, and a 70000-character
		// mail is held for release. USER's waiting folder on the server holds an accented mail and
		// a 60000-character mail for alice.
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "a.eml", mail("bob@xgate.example", "One", text(4000)));
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "b.eml", mail("alice@xgate.example", "Two", "to myself"));
		put(Config.BIGMAIL_OUT_DIR, "c.eml", mail("bob@xgate.example", "Three", text(70000)));
		byte[] accented = mail("alice@xgate.example", "Caf\u00e9", "d\u00e9j\u00e0 vu");
		put(serverDir(USER, "waiting").getPath(), "1.eml", accented);
		put(serverDir(USER, "waiting").getPath(), "2.eml", mail("alice@xgate.example", "Big", text(60000)));
		// a remote account for the server to fetch from rides along in the bundle
		UserAccount account = new UserAccount();
		// The enabled remote fetch account and its server are checked below as the single file in
		// USER's fetch folder.
		account.setRemoteFetchEnabled(true);
		account.save();
		RemoteServer remote = new RemoteServer(true);
		remote.setHost("pop.example.org");
		remote.setPort(110);
		remote.setUsername("carol");
		remote.setPassword("p\u00e4sswort");
		Config.saveRemoteServer(remote);

		ActivityController<ConnectionActivity> controller = openSendReceive();
		ConnectionActivity activity = controller.get();
		activity.findViewById(R.id.send_receive_button).performClick();
		// outgoing big mail waits: the user releases it first
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The held mail makes the screen ask for the release list first, and the session waits for
		// that result.
		assertEquals(BigMailOutgoing.class.getName(), request.getComponent().getClassName());
		controller.pause().stop();
		BigMailOutgoing outgoing = Robolectric.buildActivity(BigMailOutgoing.class, request).setup().get();
		ListView list = outgoing.findViewById(R.id.bigmail_out_list);
		assertEquals(1, list.getCount());
		list.getChildAt(0).findViewById(R.id.bmo_skip).performClick();
		outgoing.findViewById(R.id.bigmail_out_continue).performClick();
		// back on the send/receive screen as Android returns to it: the result comes just before onResume
		controller.restart().start();
		shadowOf(activity).receiveResult(request, shadowOf(outgoing).getResultCode(), shadowOf(outgoing).getResultIntent());
		controller.resume();
		int progress = waitForTask(activity);

		assertEquals(0, count(Config.OUTGOING_MAIL_QUEUE_DIR));
		assertEquals(0, count(Config.BIGMAIL_OUT_DIR));
		// Bob gets the queued mail plus the released held one; the mail alice sent herself comes
		// back down with the waiting ones.
		assertEquals(2, serverDir("bob", "waiting").list().length);
		assertEquals(1, serverDir(USER, "fetch").list().length);
		File[] drop = new File(Config.POP_MAIL_DIR, USER).listFiles();
		// Names are sorted so the byte check always reads the accented mail, proving its bytes
		// arrive unchanged.
		Arrays.sort(drop);
		assertEquals(2, drop.length);
		assertArrayEquals(accented, Files.readAllBytes(drop[0].toPath()));
		String[] bigmail = new File(Config.BIGMAIL_IN_DIR).list();
		assertEquals(1, bigmail.length);
		// The 60000-character mail arrives only as a header line that starts with its file stem 2,
		// the sender and the subject.
		assertTrue(new String(Files.readAllBytes(new File(Config.BIGMAIL_IN_DIR, bigmail[0]).toPath())).startsWith("2;carol@example.org;Big;"));
		String log = log(activity);
		assertTrue(log, log.contains("messages were successfully sent to the server") && log.contains("server has sent 3 message(s)")
				&& log.contains("connection closed"));
		assertTrue(progress > 0);
	}

	@Test
	public void sendReceiveWithAWrongPasswordEndsInTheLogonFailure() throws Exception {
		// The saved password is not the one in the server's settings.
		UserAccount account = new UserAccount();
		account.setPassword("wrong");
		account.save();
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "a.eml", mail("bob@xgate.example", "One", "first"));

		ConnectionActivity activity = openSendReceive().get();
		sendReceive(activity);

		assertTrue(log(activity), log(activity).contains("Failed to log on to the server: ERR login refused"));
		assertEquals(1, count(Config.OUTGOING_MAIL_QUEUE_DIR));
		assertTrue(activity.findViewById(R.id.send_receive_button).isEnabled());
	}

	@Test
	public void aChangedServerIniIsDownloadedAndItsHostsAndPortsLoaded() throws Exception {
		server.stop();
		String ini = new String(Files.readAllBytes(new File("src/main/assets/xgate.ini").toPath()), StandardCharsets.ISO_8859_1);
		File changed = tmp.newFile("xgate.ini");
		// Adds a Backup host and a second port 5001. If the bundled ini lacks the exact text being
		// replaced, the file stays unchanged and the checks below fail.
		Files.write(changed.toPath(), ini.replace("Primary=127.0.0.1", "Primary=127.0.0.1\nBackup=127.0.0.1")
				.replace("1=5000", "1=5000\n2=5001").getBytes(StandardCharsets.ISO_8859_1));
		startServer(changed.getPath());

		ConnectionActivity activity = openSendReceive().get();
		sendReceive(activity);

		// The app keeps the downloaded ini byte for byte and reloads its hosts and ports from it.
		assertArrayEquals(Files.readAllBytes(changed.toPath()), Files.readAllBytes(new File(Config.getIniFilePath()).toPath()));
		assertEquals("[5000, 5001]", Config.CONFIG_PORTS.toString());
		assertEquals("Backup", Config.CONFIG_HOSTS.get(1).getServer_name());
		// the empty queue and the empty server end the session plainly
		assertTrue(log(activity), log(activity).contains("No outbound mail") && log(activity).contains("No inbound mail")
				&& log(activity).contains("connection closed"));
	}

	@Test
	public void bigMailRequestsAreCarriedOutByTheServerOnTheNextSendReceive() throws Exception {
		for (String id : new String[] { "101", "102", "103" }) {
			put(serverDir(USER, "bigmail").getPath(), id + ".eml", mail("alice@xgate.example", "Big " + id, text(60000)));
			// Each big mail is held in USER's server bigmail folder and listed locally as a line
			// of id, sender, subject, size and date.
			put(Config.BIGMAIL_IN_DIR, id + ".eml", (id + ";carol@example.org;Big " + id + ";60000;Mon, 1 Jan 2024 00:00:00 +0000\n").getBytes());
		}
		ActivityController<BigMailActivity> controller = Robolectric.buildActivity(BigMailActivity.class).setup();
		BigMailActivity bigMail = controller.get();
		ListView list = bigMail.findViewById(R.id.bigmail_list);
		assertEquals(3, list.getCount());
		// one is retrieved and another deleted from their detail screens, then the folder is synced
		String[] chosen = new String[2];
		int[] buttons = { R.id.bmd_download, R.id.bmd_delete };
		for (int i = 0; i < 2; i++) {
			// Row 0 is tapped each time: the reload after the first action drops that mail, so the
			// second pass opens another one.
			list.getChildAt(0).performClick();
			Intent intent = shadowOf(bigMail).getNextStartedActivity();
			chosen[i] = intent.getStringExtra("id");
			Robolectric.buildActivity(BigMailDetail.class, intent).setup().get().findViewById(buttons[i]).performClick();
			// Pause and resume reload the list after the detail screen has acted; idling the
			// looper lets the reload show.
			controller.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getCount());
		bigMail.findViewById(R.id.bigmail_sync).performClick();
		assertEquals(3, count(Config.OUTGOING_MAIL_QUEUE_DIR));

		sendReceive(openSendReceive().get());

		File[] drop = new File(Config.POP_MAIL_DIR, USER).listFiles();
		assertEquals(1, drop.length);
		// The downloaded mail matches the server copy byte for byte; it can be rebuilt here
		// because text(60000) is seeded by its length.
		assertArrayEquals(mail("alice@xgate.example", "Big " + chosen[0], text(60000)), Files.readAllBytes(drop[0].toPath()));
		String[] held = serverDir(USER, "bigmail").list();
		assertEquals(1, held.length);
		// The untouched big mail is still held, under the file name the local header list uses.
		assertArrayEquals(held, new File(Config.BIGMAIL_IN_DIR).list());

		// purge: the local headers go at once, the held mail on the next send/receive
		controller.pause().resume();
		bigMail.findViewById(R.id.bigmail_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(Config.BIGMAIL_IN_DIR));
		sendReceive(openSendReceive().get());
		assertEquals(0, serverDir(USER, "bigmail").list().length);
	}

	@Test
	public void theOutboxListsQueuedAndHeldMailAndPurgesIt() throws Exception {
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "a.eml", mail("bob@xgate.example", "One", "first"));
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "b.eml", mail("bob@xgate.example", "Two", text(60000)));
		put(Config.BIGMAIL_OUT_DIR, "c.eml", mail("bob@xgate.example", "Three", text(70000)));
		put(Config.BIGMAIL_OUT_DIR, "d.eml", mail("bob@xgate.example", "Four", "fourth"));
		// A file in the outbound restart folder, which the purge must remove.
		File restart = put(Config.MAIL_OUTBOUND_BZ2_DIR, "outbound.0.bz2", new byte[] { 'B', 'Z', 'h' });
		TopLevelMailActivity home = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
		// The home tile counts the two queued and two held mails; the restart file is not counted.
		assertEquals("(4)", ((TextView) home.findViewById(R.id.outbox_num)).getText().toString());
		home.findViewById(R.id.outbox_container).performClick();
		ActivityController<OutboxActivity> controller = Robolectric.buildActivity(OutboxActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		OutboxActivity outbox = controller.get();
		ListView list = outbox.findViewById(R.id.bigmail_list);
		assertEquals(4, list.getCount());

		outbox.findViewById(R.id.bigmail_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());
		assertFalse(restart.exists());

		list.getChildAt(0).performClick();
		BigMailDetail detail = Robolectric.buildActivity(BigMailDetail.class, shadowOf(outbox).getNextStartedActivity()).setup().get();
		assertEquals("To:", ((TextView) detail.findViewById(R.id.bmd_from_to)).getText().toString());
		detail.findViewById(R.id.bmd_delete).performClick();
		controller.pause().resume();
		assertEquals(1, list.getCount());

		outbox.findViewById(R.id.bigmail_sync).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
		assertEquals(0, count(Config.OUTGOING_MAIL_QUEUE_DIR) + count(Config.BIGMAIL_OUT_DIR));
	}

	@Test
	public void theOutboxListsMailWithOnlyCcAndAMessageIdSeenTwice() throws Exception {
		// Cc replaces To, so this mail has no To header, yet the list must still show dave.
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "a.eml", new String(mail("dave@example.org", "Copy", "cc only")).replace("To:", "Cc:").getBytes());
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "b.eml", mail("bob@xgate.example", "Again", "first try"));
		// Same subject as b.eml, so both share one Message-ID, yet the list must keep a row for
		// each.
		put(Config.BIGMAIL_OUT_DIR, "c.eml", mail("bob@xgate.example", "Again", text(70000)));
		ListView list = Robolectric.buildActivity(OutboxActivity.class).setup().get().findViewById(R.id.bigmail_list);
		assertEquals(3, list.getCount());
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			shown.append(((TextView) list.getChildAt(i).findViewById(R.id.bm_from)).getText()).append(' ');
		}
		assertTrue(shown.toString(), shown.toString().contains("dave@example.org") && shown.toString().contains("bob@xgate.example"));
	}

	@Test
	public void heldMailKeepsItsOwnToggleWhenTheListScrolls() throws Exception {
		for (int i = 0; i < 10; i++) {
			put(Config.BIGMAIL_OUT_DIR, i + ".eml", mail("bob@xgate.example", "Held " + i, "held"));
		}
		ListView list = Robolectric.buildActivity(BigMailOutgoing.class).setup().get().findViewById(R.id.bigmail_out_list);
		list.getChildAt(0).findViewById(R.id.bmo_skip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolling one row plus a pixel recycles the first cell for another mail, so a toggle
		// state left behind would show as checked.
		list.scrollListBy(list.getChildAt(0).getHeight() + 1); // the first row's cell now shows another mail
		// each held mail shown now is released with one tap
		for (int i = 0; i < list.getChildCount(); i++) {
			ToggleButton skip = list.getChildAt(i).findViewById(R.id.bmo_skip);
			assertFalse(skip.isChecked());
			skip.performClick();
		}
		// One mail released before the scroll, plus one for each row tapped after it.
		assertEquals(1 + list.getChildCount(), count(Config.OUTGOING_MAIL_QUEUE_DIR));
	}

	@Test
	public void theInboxHandsTheAccountToTheMailClientWhichReadsItOverPop3() throws Exception {
		byte[][] mails = { mail("alice@xgate.example", "One", "first"), mail("alice@xgate.example", "Caf\u00e9", "d\u00e9j\u00e0 vu") };
		MaildropRepository repository = new MaildropRepository();
		repository.setDir(new File(Config.POP_MAIL_DIR));
		for (byte[] m : mails) {
			MaildropAppender appender = repository.borrowMaildrop(USER).allocateAppender();
			appender.getOutputStream().write(m);
			appender.commit();
		}
		XGateApplication.SHOWED_SPLASH = true;
		TopLevelActivity top = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
		top.findViewById(R.id.mail_container).performClick();
		TopLevelMailActivity home = Robolectric.buildActivity(TopLevelMailActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		home.findViewById(R.id.inbox_container).performClick();
		// The inbox tile opens the mail client's Accounts screen instead of a list of its own.
		assertEquals(Accounts.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		com.melletix.k9.xgate.UserAccount account = com.melletix.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT;
		Store store = Session.getInstance(new Properties()).getStore("pop3");
		// Host and user name come from the client's default account; the port is the POP server's
		// default.
		store.connect(account.getServerIp(), PopServer.DEFAULT_PORT, account.getUsername(), PASSWORD);
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		assertEquals(2, inbox.getMessageCount());
		for (int i = 0; i < 2; i++) {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			inbox.getMessage(i + 1).writeTo(raw);
			// Message numbers start at 1; each raw message must equal the stored bytes, in order.
			assertArrayEquals(mails[i], raw.toByteArray());
		}
		store.close();
	}

	@Test
	public void theCancelPopupActionsTakeEffectOnTheNextSendReceive() throws Exception {
		UserAccount account = new UserAccount();
		account.setLimitInbound(2);
		account.save();
		// The huge outgoing mail and thirty 40000-character waiting mails keep posting and
		// fetching running long enough to cancel each on cue.
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "a.eml", mail("bob@xgate.example", "Large", text(2000000)));
		for (int i = 0; i < 30; i++) {
			put(serverDir(USER, "waiting").getPath(), i + ".eml", mail("alice@xgate.example", "Mail " + i, text(40000)));
		}
		ConnectionActivity activity = openSendReceive().get();

		// cancelled while posting: the outbound restart file goes, the queue stays
		activity.findViewById(R.id.send_receive_button).performClick();
		PopupMenu popup = cancelWhenLogShows(activity, 0, "sending file to server");
		// While posting there is no big-mail undo. Resetting the outbound queue removes the
		// restart files at once, before the session ends, yet the mail stays queued.
		assertNull(popup.getMenu().findItem(R.id.undoBigMail));
		choose(popup, R.id.resetOutboundQueue);
		assertEquals(0, SocketCommander.filesByModDate().size());
		waitForTask(activity);
		assertTrue(log(activity).contains("Canceled operation"));
		assertEquals(1, count(Config.OUTGOING_MAIL_QUEUE_DIR));

		// cancelled while fetching: the size limit is restored by a control mail
		int from = log(activity).length();
		activity.findViewById(R.id.send_receive_button).performClick();
		popup = cancelWhenLogShows(activity, from, "receiving mail from server");
		assertNull(popup.getMenu().findItem(R.id.resetOutboundQueue));
		// While fetching, only the undo is offered; choosing it queues a control mail.
		choose(popup, R.id.undoBigMail);
		waitForTask(activity);
		File[] queue = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
		assertEquals(1, queue.length);
		assertEquals("move 35", new MimeMessage(null, new FileInputStream(queue[0])).getSubject());
		// The large mail reached bob in this second session, before the fetch was cancelled.
		assertEquals(1, serverDir("bob", "waiting").list().length);

		// the server moved the waiting mail over 35 KB to big mail: only headers come down
		sendReceive(activity);
		assertEquals(0, count(Config.OUTGOING_MAIL_QUEUE_DIR));
		// All thirty waiting mails come down as header lines only; none lands in the maildrop.
		assertEquals(30, count(Config.BIGMAIL_IN_DIR));
		assertEquals(0, new File(Config.POP_MAIL_DIR, USER).list().length);
		assertEquals(1, serverDir("bob", "waiting").list().length);
	}

	@Test
	public void aMailDownloadedButNotStoredWhenCancelledComesAgainNextTime() throws Exception {
		ConnectionActivity activity = resetServerBeforeStoring();
		// The mail fetched but not stored stayed waiting on the server, and the next session
		// stores it.
		assertEquals(1, serverDir(USER, "waiting").list().length);
		sendReceive(activity);
		assertEquals(1, new File(Config.POP_MAIL_DIR, USER).list().length);
	}

	@Test
	public void aResetServerChosenAfterTheDownloadIsSentInTheNextSession() throws Exception {
		// Diagnostic messages make the log show the commands sent, so the reset can be found.
		PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit().putBoolean("user_show_diagnostic_messages", true).commit();
		// a queued mail is sent first, so the download comes in the repeated logon
		put(Config.OUTGOING_MAIL_QUEUE_DIR, "a.eml", mail("bob@xgate.example", "Out", "hi"));
		ConnectionActivity activity = resetServerBeforeStoring();
		int from = log(activity).length();
		sendReceive(activity);
		// Searching from the earlier log length proves the reset went out in the new session.
		assertTrue(log(activity).indexOf("sending command -->xsvrrst", from) > 0);
	}

	@Test
	public void aWaitingMailWithoutASenderIsStoredWithTheOthers() throws Exception {
		// This mail has no From line; it must be stored with the other mail and leave the waiting
		// folder.
		put(serverDir(USER, "waiting").getPath(), "1.eml", "To: alice@xgate.example\r\nSubject: No sender\r\n\r\nhello\r\n".getBytes(StandardCharsets.ISO_8859_1));
		put(serverDir(USER, "waiting").getPath(), "2.eml", mail("alice@xgate.example", "Two", "second"));
		sendReceive(openSendReceive().get());
		assertEquals(2, new File(Config.POP_MAIL_DIR, USER).list().length);
		assertEquals(0, serverDir(USER, "waiting").list().length);
	}

	@Test
	public void aServerThatDoesNotAnswerTheLogonEndsTheSessionAtTheTransferTimeout() throws Exception {
		XGateRouter router = Config.getCurrentRouter();
		XGateRouter modified = router.clone();
		// The cloned router settings get a transfer timeout of 1 and are applied as the current
		// router's modified settings.
		modified.setIpxferto(1);
		router.setModifiedSettings(modified);
		Config.setCurrentRouter(router);
		// Backlog 1 on loopback, never accepted during the session: the connect completes and the
		// logon is written, but nothing answers, so the read times out.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			UserAccount account = new UserAccount();
			account.setPort(silent.getLocalPort());
			account.save();
			ConnectionActivity activity = openSendReceive().get();
			sendReceive(activity);
			assertTrue(log(activity), log(activity).contains("Failed to read data from the device at step 11"));
			// the session's socket is closed: the server reads the logon, then the end
			try (Socket s = silent.accept()) {
				s.setSoTimeout(5000);
				// readAllBytes returns only at end of stream, so reaching it shows the app closed
				// its socket. The five-second timeout bounds the wait, and the data must begin
				// with the logon.
				assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("login " + USER));
			}
		}
	}
}
