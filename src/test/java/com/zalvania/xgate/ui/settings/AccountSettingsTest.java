/*
 * Drives the account settings screen under Robolectric in three cases: the first-run path from
 * Start through UserSettingsActivity to ConnectionSettingsActivity, the inbound and outbound limit
 * spinners, and a later save that ends the process. Each check reads stored values back through a
 * new UserAccount, so the tests prove what was persisted rather than what the views hold.
 * configureAccount, USER and PASSWORD are inherited from XGateTestCase. openAccountScreen walks
 * home, the settings list and its first row in that order, because each screen is built from the
 * intent the previous one started.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.Start;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Permission;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountSettingsTest extends XGateTestCase {

	@Test
	public void firstRunRefusesAnEmptyFieldThenSavesAndLeadsToTheRouterSettings() throws Exception {
		// Start's launch starts another activity, and that intent builds UserSettingsActivity, so
		// the screen gets whatever extras Start put there for a first run.
		Intent next = shadowOf(Start.launch().get()).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(UserSettingsActivity.class, next).setup().get();
		// Only the name and password are typed; the user name, reply-to and domain stay empty, so
		// this first save must be refused.
		type(screen, R.id.your_name_text, "Alice");
		type(screen, R.id.password_text, PASSWORD);
		screen.findViewById(R.id.user_settings_save_button).performClick();
		assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
		// A refused save stores nothing and opens no dialog; the dialog used further down appears
		// only after the save that succeeds.
		assertFalse(new UserAccount().isConfigured());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(screen, R.id.user_name_text, USER);
		type(screen, R.id.user_replyto_text, "alice@example.org");
		type(screen, R.id.user_domain_text, "example.org");
		screen.findViewById(R.id.user_settings_save_button).performClick();
		// A new UserAccount reads the stored account, so these checks prove the save was written
		// and not just typed.
		UserAccount account = new UserAccount();
		assertEquals("Alice", account.getName());
		assertEquals(USER, account.getUsername());
		assertEquals(PASSWORD, account.getPassword());
		assertEquals("alice@example.org", account.getReplyTo());
		assertEquals("example.org", account.getDomain());

		// Accepting the dialog must finish this screen and start the connection settings; the
		// looper is idled so the posted finish and start have run before they are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConnectionSettingsActivity.class.getName(), next.getComponent().getClassName());
		// Building the next screen from the captured intent checks that it sets up with exactly
		// what it was given.
		Robolectric.buildActivity(ConnectionSettingsActivity.class, next).setup();
	}

	@Test
	public void theInboundLimitSendsItsControlMessageAndTheOutboundLimitIsOnlyStored() throws Exception {
		// A configured account is needed because the inbound limit's control mail is sent from
		// USER's address.
		configureAccount();
		Activity screen = openAccountScreen();
		File queue = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
		// The queue starts empty, so the single file found afterwards can only come from the
		// spinner changes.
		assertEquals(0, queue.list().length);

		((Spinner) screen.findViewById(R.id.inbound_spinner)).setSelection(5);
		((Spinner) screen.findViewById(R.id.outbound_spinner)).setSelection(6);
		// Spinner selections reach their listeners through the main looper; idling runs both
		// handlers before the stored values are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, new UserAccount().getLimitInbound());
		assertEquals(6, new UserAccount().getLimitOutbound());
		File[] queued = queue.listFiles();
		// Only one mail is queued: the inbound change sends a control message, and the outbound
		// change is only saved.
		assertEquals(1, queued.length);
		try (InputStream in = new FileInputStream(queued[0])) {
			// The queued file is a raw MIME message, parsed with a bare Session just to read its
			// subject, body and addresses.
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
			assertEquals("size 100", message.getSubject());
			assertEquals("size 100", message.getContent());
			assertEquals(USER + "@" + XGateApplication.APP_DOMAIN, message.getFrom()[0].toString());
			assertEquals("mailbot@" + XGateApplication.APP_DOMAIN, message.getRecipients(Message.RecipientType.TO)[0].toString());
		}
	}

	@Test
	public void aSaveAfterFirstRunStoresTheAccountAndExitsTheProcess() throws Exception {
		// With a configured account this is a save after the first run, which is expected to end
		// the process instead of opening the next-step dialog.
		configureAccount();
		Activity screen = openAccountScreen();
		type(screen, R.id.your_name_text, "Alice Liddell");
		// This manager allows every permission but turns System.exit into a SecurityException
		// carrying the status, so the exit can be observed without ending the test JVM.
		SecurityManager trap = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(trap);
		try {
			screen.findViewById(R.id.user_settings_save_button).performClick();
			// Reached only if the click returned without calling System.exit.
			fail("the save did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so later tests run without the trap, whatever this test's
			// outcome.
			System.setSecurityManager(null);
		}
		// Both values are checked after the exit, so the save must have written them before
		// calling it.
		assertEquals("Alice Liddell", new UserAccount().getName());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).getBoolean("NO_SPLASH", false));
	}

	/** Home, its settings row, then the account entry of the settings list. */
	private static Activity openAccountScreen() throws Exception {
		Activity home = Start.launch().get();
		home.findViewById(R.id.settings_container).performClick();
		Activity settings = Robolectric.buildActivity(SettingsTopLevelActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The settings list is found as the first child of the content frame rather than by id;
		// row 0 is the entry that opens the account screen.
		ListView list = (ListView) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(UserSettingsActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(UserSettingsActivity.class, next).setup().get();
		// Idled so anything the screen posts while loading the stored account has run before the
		// caller edits fields.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
