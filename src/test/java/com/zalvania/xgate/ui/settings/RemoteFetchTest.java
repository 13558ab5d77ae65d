package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class RemoteFetchTest extends XGateTestCase {

	@After
	public void forgetRemoteServers() {
		Config.REMOTE_SERVERS.clear(); // a static list that outlives this test's preferences
		// Only the fetch test starts a server, so it is stopped only when one is running.
		if (ServersTest.server != null) ServersTest.stopServer();
	}

	/** Opens the editor the list screen started, and lets its account type spinner settle. */
	static RemoteServerConfigActivity openEditor(RemoteServersListActivity list) {
		RemoteServerConfigActivity editor = Robolectric.buildActivity(RemoteServerConfigActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	static void type(RemoteServerConfigActivity editor, int id, String text) {
		((EditText) editor.findViewById(id)).setText(text);
	}

	static void addAccount(RemoteServersListActivity list, int accountType, String user, String host, String port, boolean enabled) {
		list.findViewById(R.id.add_server_button).performClick();
		RemoteServerConfigActivity editor = openEditor(list);
		((Spinner) editor.findViewById(R.id.rs_account_spinner)).setSelection(accountType);
		// Changing the type can fill host and port with that type's preset, so the looper runs
		// before anything is typed over them.
		shadowOf(Looper.getMainLooper()).idle();
		type(editor, R.id.rs_username, user);
		// Each password is derived from the user as pw-<user>; the expected fetch lines in the
		// last test rely on this.
		type(editor, R.id.rs_password, "pw-" + user);
		if (host != null) { // otherwise the type's preset
			type(editor, R.id.rs_host, host);
			type(editor, R.id.rs_port, port);
		}
		((ToggleButton) editor.findViewById(R.id.rs_enabled)).setChecked(enabled);
		editor.findViewById(R.id.rs_save).performClick();
	}

	@Test
	public void remoteAccountsAreAddedEditedAndDeletedThroughConfig() {
		ActivityController<RemoteServersListActivity> controller = Robolectric.buildActivity(RemoteServersListActivity.class).setup();
		RemoteServersListActivity list = controller.get();
		list.findViewById(R.id.add_server_button).performClick();
		RemoteServerConfigActivity editor = openEditor(list);
		// Saving an empty editor is refused with a dialog and adds nothing to Config.
		editor.findViewById(R.id.rs_save).performClick();
		assertEquals("Please fill in all fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, Config.REMOTE_SERVERS.size());

		addAccount(list, 0, "bob", "pop.example.org", "110", true);
		addAccount(list, 1, "carol", "imap.example.org", "1143", true);
		// The list is paused and resumed before its rows are counted, so the count reflects what
		// it loads on resume.
		controller.pause().resume();
		ListView servers = (ListView) list.findViewById(R.id.servers_list);
		assertEquals(2, servers.getAdapter().getCount());

		// Row 1 is carol's account, so her editor opens with port 1143; only the host is changed.
		servers.getAdapter().getView(1, null, servers).performClick();
		editor = openEditor(list);
		assertEquals("1143", ((EditText) editor.findViewById(R.id.rs_port)).getText().toString());
		type(editor, R.id.rs_host, "mail.example.org");
		editor.findViewById(R.id.rs_save).performClick();
		// Row 0 is bob's account, and his editor's delete button removes it.
		servers.getAdapter().getView(0, null, servers).performClick();
		openEditor(list).findViewById(R.id.rs_delete).performClick();

		// Reloading from storage proves the edit and the delete were persisted, not only applied
		// to the in-memory list.
		Config.loadRemoteServers();
		assertEquals(1, Config.REMOTE_SERVERS.size());
		RemoteServer carol = Config.REMOTE_SERVERS.get(0);
		assertEquals("carol", carol.getUsername());
		assertEquals("mail.example.org", carol.getHost());
		// The port typed as text comes back as the int 1143, and account type 1 is the spinner
		// position chosen for carol.
		assertEquals(1143, carol.getPort());
		assertEquals(1, carol.getAccount_type());
	}

	@Test
	public void aFetchCountTooLargeForAnIntIsAskedAgain() {
		RemoteFetchConfigActivity fetch = Robolectric.buildActivity(RemoteFetchConfigActivity.class).setup().get();
		// The count shown on opening is the stored one, kept to compare against after the refused
		// save.
		String stored = ((EditText) fetch.findViewById(R.id.rsf_fetchnum)).getText().toString();
		((EditText) fetch.findViewById(R.id.rsf_fetchnum)).setText("99999999999");
		// Eleven digits exceed Integer.MAX_VALUE (2147483647), so the save must be refused with
		// the same message as an empty field, and the stored count must stay as it was.
		fetch.findViewById(R.id.rsf_save).performClick();
		assertEquals("Please enter a number per cycle.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(stored, "" + new UserAccount().getRemoteFetchNum());
	}

	@Test
	public void remoteFetchPutsTheEnabledAccountsFetchLinesInTheNextUpload() throws Exception {
		// An account is needed so the later upload can log on as USER.
		configureAccount();
		RemoteServersListActivity list = Robolectric.buildActivity(RemoteServersListActivity.class).setup().get();
		addAccount(list, 0, "bob", "pop.example.org", "110", true);
		addAccount(list, 9, "carol", null, null, true); // GMail
		// dave is saved disabled, so no fetch line for him is expected.
		addAccount(list, 0, "dave", "pop.example.net", "110", false);

		RemoteFetchConfigActivity fetch = Robolectric.buildActivity(RemoteFetchConfigActivity.class).setup().get();
		// Tapping the toggle turns remote fetch on; an empty count is refused first, then 5 is
		// accepted.
		fetch.findViewById(R.id.rsf_enabled).performClick();
		((EditText) fetch.findViewById(R.id.rsf_fetchnum)).setText("");
		fetch.findViewById(R.id.rsf_save).performClick();
		assertEquals("Please enter a number per cycle.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) fetch.findViewById(R.id.rsf_fetchnum)).setText("5");
		fetch.findViewById(R.id.rsf_async).performClick();
		fetch.findViewById(R.id.rsf_save).performClick();
		assertTrue(fetch.isFinishing());

		// The server starts only after the fetch settings are saved; chooseServer points the
		// account at it, and sendReceive runs one session until it disconnects.
		ServersTest.startServer();
		ServersTest.chooseServer();
		ServersTest.sendReceive();
		// The server keeps what it received under data/USER/fetch, and exactly one file means one
		// fetch upload.
		File[] kept = new File(ServersTest.data, USER + "/fetch").listFiles();
		assertEquals(1, kept.length);
		// Each fetch line delivers to USER at xgate.example.
		String to = USER + "@xgate.example";
		String lines = "poll pop.example.org protocol POP3 port 110 username \"bob\" password \"pw-bob\" to " + to + "\n"
				+ "poll imap.gmail.com protocol IMAP port 993 username \"carol\" password \"pw-carol\" to " + to + " ssl\n";
		// The file is a header line with the recipient, the length of the lines that follow, the
		// word fetch and three numbers, then bob's POP3 line and carol's preset IMAP line with
		// ssl, in the order the accounts were added. lines.length() equals the byte count because
		// the text is ASCII and read as ISO-8859-1.
		assertEquals(to + " " + lines.length() + " fetch 1 0 5\n" + lines, new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.ISO_8859_1));
	}
}
