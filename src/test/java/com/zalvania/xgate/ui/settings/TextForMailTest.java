/*
 * Checks the text-for-mail settings screen in three steps. A number that fails validation is
 * refused with a toast and queues nothing. A valid one queues an SMS control mail and saves the
 * phone type and number. Switching the feature off with an empty number queues an off mail. Queued
 * mails are read through SocialMediaTest.queued, which returns them across both saves.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.SocialMediaTest;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TextForMailTest extends XGateTestCase {

	@Test
	public void textForMailSendsTheSmsControlMailAndItsOff() throws Exception {
		configureAccount();
		TextConfigActivity screen = Robolectric.buildActivity(TextConfigActivity.class).setup().get();
		((Spinner) screen.findViewById(R.id.text_sms_spinner)).setSelection(1); // Iridium
		// Idled so the phone type's selection handler has run before the number is validated.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.text_enabled).performClick();
		EditText phone = (EditText) screen.findViewById(R.id.text_phone);
		// Eleven digits are refused for this phone type; the twelve-digit number below passes.
		phone.setText("88161234567");
		screen.findViewById(R.id.text_save).performClick();
		assertEquals("You have entered an invalid Iridium phone number", ShadowToast.getTextOfLatestToast());
		assertEquals(0, SocialMediaTest.queued("SMS").size());

		phone.setText("881612345678");
		screen.findViewById(R.id.text_save).performClick();
		assertTrue(screen.isFinishing());
		List<MimeMessage> mails = SocialMediaTest.queued("SMS");
		assertEquals(1, mails.size());
		// The body carries the account user, a type prefix and the number, ended by CRLF.
		assertEquals("sms alice:IR%881612345678\r\n", mails.get(0).getContent());
		UserAccount account = new UserAccount();
		assertEquals(1, account.getTextForMailPhoneType());
		assertEquals("881612345678", account.getTextForMailNumber());

		// A new screen loads the saved state, so tapping the toggle now switches the feature off.
		screen = Robolectric.buildActivity(TextConfigActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.text_phone)).setText("");
		screen.findViewById(R.id.text_enabled).performClick();
		screen.findViewById(R.id.text_save).performClick();
		List<Object> bodies = new ArrayList<Object>();
		for (MimeMessage mail : SocialMediaTest.queued("SMS")) bodies.add(mail.getContent());
		// Both saves' mails are in the queue; their order is not relied on, only that an off mail
		// is among them.
		assertEquals(2, bodies.size());
		assertTrue(bodies.contains("sms off\r\n"));
		assertEquals(false, new UserAccount().isTextForMailEnabled());
	}
}
