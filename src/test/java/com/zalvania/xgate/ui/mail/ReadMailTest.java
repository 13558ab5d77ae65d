/*
 * Checks that launching the app starts a POP3 service for the user's maildrop. A message is
 * committed into USER's maildrop through the repository and read back with JavaMail over loopback
 * at the POP server's default port. Exactly one message must be there, with the same subject and
 * text.
 */
package com.zalvania.xgate.ui.mail;

import static org.junit.Assert.assertEquals;

import com.zalvania.xgate.Start;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mireka.pop.PopServer;
import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;

import org.junit.Test;

public class ReadMailTest extends XGateTestCase {

	@Test
	public void theHomeScreenStartsThePopServiceThatServesTheUsersMaildrop() throws Exception {
		configureAccount();
		// The account is configured before launch, and the POP3 login below uses the same USER and
		// PASSWORD.
		Start.launch();
		Session session = Session.getInstance(new Properties());
		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(new InternetAddress("bob@example.org"));
		mail.setSubject("Position report");
		mail.setText("All well at 12N 61W");
		// stored as SocketCommander.importMail stores a received message
		MaildropRepository repository = new MaildropRepository();
		repository.setDir(new File(Config.POP_MAIL_DIR));
		Maildrop maildrop = repository.borrowMaildrop(USER);
		MaildropAppender appender = maildrop.allocateAppender();
		mail.writeTo(appender.getOutputStream());
		appender.commit();
		// The maildrop is released after the commit, before the POP3 connection reads it.
		repository.releaseMaildrop(maildrop);

		Store store = session.getStore("pop3");
		store.connect("127.0.0.1", PopServer.DEFAULT_PORT, USER, PASSWORD);
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		Message[] messages = inbox.getMessages();
		assertEquals(1, messages.length);
		assertEquals("Position report", messages[0].getSubject());
		// trim drops any line ending the text part carries when read back.
		assertEquals("All well at 12N 61W", messages[0].getContent().toString().trim());
		inbox.close(false);
		store.close();
	}
}
