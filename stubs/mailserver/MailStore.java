/*
 * Stands in for the mail store of the XGate server (the real one can't be had here). Per account,
 * under the data directory:
 *   waiting/   mail waiting for the account's next xget (<id>.eml; <id>.big = big mail the user asked
 *              to retrieve, exempt from the size limit)
 *   bigmail/   held big mail (<id>.eml), over the account's size limit
 *   sent/      uploaded messages with recipients that are not accounts of this server
 *   mailbot/   control mails to mailbot@... that concern no mail held here (SMS, Twitter, ...)
 *   fetch/     remote fetch blocks carried by the upload bundle
 *   upload.part, download.bz2/.list, state.properties (size limit, delayed-ACK sum, bytes sent)
 */
package mailserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

class MailStore {
	private final File dir;
	private final Map<String, String[]> accounts;
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	private final Session session = Session.getInstance(new Properties());

	MailStore(File dir, Map<String, String[]> accounts) {
		this.dir = dir;
		this.accounts = accounts;
	}

	/** "chk <bytes of the pending download sent> <bytes of the upload held> <waiting mails> <sum of the last upload> <ini sum>" */
	synchronized String loginReply(String user, int iniSum) throws IOException {
		Properties st = state(user);
		long sent = file(user, "download.bz2").exists() ? Long.parseLong(st.getProperty("dlsent", "0")) : 0;
		String reply = "chk " + sent + " " + file(user, "upload.part").length() + " " + folder(user, "waiting").list().length
				+ " " + st.getProperty("prevsum", "0") + " " + iniSum;
		// the sum of a fully received upload is reported once: if the ACK was lost the client drops its copy
		st.remove("prevsum");
		save(user, st);
		return reply;
	}

	/** xsvrrst: forget the partial upload and the pending download. */
	synchronized void reset(String user) throws IOException {
		file(user, "upload.part").delete();
		dropDownload(user);
	}

	synchronized File uploadPart(String user, boolean restart) {
		File part = file(user, "upload.part");
		if (!restart) {
			part.delete();
		}
		return part;
	}

	/** The whole upload is in upload.part: unpack the bundle and store every message. */
	synchronized boolean finishUpload(String user) throws IOException {
		File part = file(user, "upload.part");
		byte[] bz2 = Files.readAllBytes(part.toPath());
		part.delete();
		List<byte[]> records = new ArrayList<byte[]>();
		List<String> fetches = new ArrayList<String>();
		try {
			// "<name> <len>\n<len bytes>" per queued .eml, or "<user@domain> <len> fetch <async> <debug> <num>\n<len bytes>"
			byte[] raw = XGateServer.bunzip2(bz2);
			int pos = 0;
			while (pos < raw.length) {
				int nl = pos;
				while (nl < raw.length && raw[nl] != '\n') {
					nl++;
				}
				String[] h = new String(raw, pos, nl - pos, StandardCharsets.ISO_8859_1).split(" ");
				int len = Integer.parseInt(h[1]);
				pos = nl + 1;
				if (len < 0 || pos + len > raw.length) {
					throw new IOException("record longer than the bundle");
				}
				if (h.length > 2 && h[2].equals("fetch")) {
					fetches.add(String.join(" ", h) + "\n" + new String(raw, pos, len, StandardCharsets.ISO_8859_1));
				} else if (len > 0) {
					records.add(Arrays.copyOfRange(raw, pos, pos + len));
				}
				pos += len;
			}
			for (byte[] r : records) {
				store(user, r);
			}
		} catch (IOException | RuntimeException | MessagingException e) {
			XGateServer.log(user + ": bad bundle " + e);
			return false;
		}
		for (String f : fetches) {
			write(new File(folder(user, "fetch"), ids.incrementAndGet() + ".txt"), f.getBytes(StandardCharsets.ISO_8859_1));
		}
		Properties st = state(user);
		st.setProperty("prevsum", Integer.toString(XGateServer.sysvSum(bz2)));
		save(user, st);
		return true;
	}

	/**
	 * xget: offset 0 builds a new bundle of all waiting mail (count = messages); a later offset resumes
	 * the pending one (count -1). Big mail over the size limit is held and a short X-BigMail mail sent
	 * in its place.
	 */
	synchronized byte[] download(String user, long offset, int[] count) throws IOException, MessagingException {
		File bz2 = file(user, "download.bz2");
		if (offset > 0) {
			count[0] = -1;
			if (bz2.exists() && offset < bz2.length()) {
				byte[] all = Files.readAllBytes(bz2.toPath());
				return Arrays.copyOfRange(all, (int) offset, all.length);
			}
			// nothing to resume from: the next login reports no download checkpoint, the client starts over
			dropDownload(user);
			return new byte[0];
		}
		long limit = Long.parseLong(state(user).getProperty("limit", accounts.get(user)[1])) * 1024;
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream mails = new ByteArrayOutputStream();
		StringBuilder list = new StringBuilder();
		int n = 0;
		for (File f : waiting(user)) {
			byte[] m = Files.readAllBytes(f.toPath());
			if (f.getName().endsWith(".eml") && m.length > limit) {
				m = hold(user, f, m);
			}
			n++;
			index.write((n + " " + m.length + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			mails.write(m);
			list.append(f.getName()).append('\n');
		}
		count[0] = n;
		if (n == 0) {
			return new byte[0];
		}
		index.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		mails.writeTo(index);
		byte[] data = XGateServer.bzip2(index.toByteArray());
		write(bz2, data);
		write(file(user, "download.list"), list.toString().getBytes(StandardCharsets.ISO_8859_1));
		Properties st = state(user);
		st.setProperty("dlsent", "0");
		save(user, st);
		return data;
	}

	synchronized void sent(String user, long bytes) throws IOException {
		Properties st = state(user);
		st.setProperty("dlsent", Long.toString(bytes));
		save(user, st);
	}

	/** ACK (sum -1), or xack with the sum of the download the client already has: the delivered mail is cleared. */
	synchronized void ack(String user, int sum) throws IOException {
		File bz2 = file(user, "download.bz2");
		if (!bz2.exists() || (sum != -1 && sum != XGateServer.sysvSum(Files.readAllBytes(bz2.toPath())))) {
			return;
		}
		for (String name : new String(Files.readAllBytes(file(user, "download.list").toPath()), StandardCharsets.ISO_8859_1).split("\n")) {
			if (!name.isEmpty()) {
				new File(folder(user, "waiting"), name).delete();
			}
		}
		dropDownload(user);
	}

	private void store(String sender, byte[] raw) throws MessagingException, IOException {
		MimeMessage m = parse(raw);
		if (m.getFrom() == null) {
			// the client reads getFrom()[0] of every message it receives
			raw = concat(("From: " + sender + "\r\n").getBytes(StandardCharsets.ISO_8859_1), raw);
		}
		Address[] to = m.getAllRecipients();
		boolean outside = to == null;
		for (Address a : to == null ? new Address[0] : to) {
			String address = a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString();
			String local = address.contains("@") ? address.substring(0, address.indexOf('@')) : address;
			String account = account(local);
			if (local.equalsIgnoreCase("mailbot")) {
				if (!control(sender, m)) {
					write(new File(folder(sender, "mailbot"), ids.incrementAndGet() + ".eml"), raw);
				}
			} else if (account != null) {
				write(new File(folder(account, "waiting"), ids.incrementAndGet() + ".eml"), raw);
			} else {
				outside = true;
			}
		}
		if (outside) {
			write(new File(folder(sender, "sent"), ids.incrementAndGet() + ".eml"), raw);
		}
	}

	/**
	 * Control mail (Util.sendControlMessage): the command is the body, or the subject if the body is
	 * empty; "retrieve" and "delete" take the big mail id from the subject. Returns false for commands
	 * that concern no mail held here.
	 */
	private boolean control(String user, MimeMessage m) throws MessagingException, IOException {
		String subject = m.getSubject() == null ? "" : m.getSubject().trim();
		Object content = m.getContent();
		String body = content instanceof String ? ((String) content).trim() : "";
		String[] w = (body.isEmpty() ? subject : body).toLowerCase().split("\\s+");
		File bigmail = folder(user, "bigmail");
		if ((w[0].equals("size") || w[0].equals("move")) && w.length > 1 && w[1].matches("\\d+")) {
			Properties st = state(user);
			st.setProperty("limit", w[1]);
			save(user, st);
			if (w[0].equals("move")) {
				// move: everything waiting over the limit goes to big mail, retrieved big mail included
				for (File f : waiting(user)) {
					byte[] raw = Files.readAllBytes(f.toPath());
					if (raw.length > Long.parseLong(w[1]) * 1024) {
						hold(user, f, raw);
					}
				}
			}
			return true;
		}
		if (w[0].equals("sync")) {
			for (File f : bigmail.listFiles()) {
				String id = f.getName().replace(".eml", "");
				write(new File(folder(user, "waiting"), id + ".eml"), stub(id, Files.readAllBytes(f.toPath())));
			}
			return true;
		}
		if (w[0].equals("purge") && w.length > 1 && w[1].equals("bigmail")) {
			for (File f : bigmail.listFiles()) {
				f.delete();
			}
			return true;
		}
		File held = new File(bigmail, subject + ".eml");
		if (!subject.matches("[0-9A-Za-z_-]+") || !held.exists()) {
			return false;
		}
		if (w[0].equals("retrieve")) {
			new File(folder(user, "waiting"), subject + ".eml").delete();
			Files.move(held.toPath(), new File(folder(user, "waiting"), subject + ".big").toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		if (w[0].equals("delete")) {
			new File(folder(user, "waiting"), subject + ".eml").delete();
			return held.delete();
		}
		return false;
	}

	/** Moves a waiting mail to big mail and puts its X-BigMail stand-in in its place. */
	private byte[] hold(String user, File waiting, byte[] raw) throws IOException, MessagingException {
		String id = waiting.getName().substring(0, waiting.getName().lastIndexOf('.'));
		write(new File(folder(user, "bigmail"), id + ".eml"), raw);
		waiting.delete();
		byte[] stub = stub(id, raw);
		write(new File(folder(user, "waiting"), id + ".eml"), stub);
		return stub;
	}

	/** X-BigMail: id;from;subject;size;date (what BigMailActivity and BigMailDetail show). */
	private byte[] stub(String id, byte[] raw) throws MessagingException {
		MimeMessage m = parse(raw);
		String from = unfold(m.getHeader("From", ","));
		String subject = unfold(m.getHeader("Subject", null));
		String date = unfold(m.getHeader("Date", null));
		if (from.isEmpty()) {
			from = "mailbot";
		}
		if (date.isEmpty()) {
			date = new MailDateFormat().format(new Date());
		}
		String value = id + ";" + field(decode(from)) + ";" + field(decode(subject)) + ";" + raw.length + ";" + field(date);
		return ("From: " + from + "\r\nSubject: " + subject + "\r\nDate: " + date + "\r\nX-BigMail: " + value
				+ "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=ISO-8859-1\r\n\r\n"
				+ "This message of " + raw.length + " bytes is held on the server: it is over your size limit.\r\n")
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String unfold(String s) {
		return s == null ? "" : s.replaceAll("\\r?\\n[ \\t]*", " ").trim();
	}

	private static String field(String s) {
		return s.replace(';', ',').replaceAll("[\\r\\n\\t]+", " ").trim();
	}

	private static String decode(String s) {
		try {
			return MimeUtility.decodeText(s);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private MimeMessage parse(byte[] raw) throws MessagingException {
		return new MimeMessage(session, new ByteArrayInputStream(raw));
	}

	private String account(String local) {
		for (String a : accounts.keySet()) {
			if (a.equalsIgnoreCase(local)) {
				return a;
			}
		}
		return null;
	}

	private File[] waiting(String user) {
		File[] files = folder(user, "waiting").listFiles();
		Arrays.sort(files);
		return files;
	}

	private void dropDownload(String user) throws IOException {
		file(user, "download.bz2").delete();
		file(user, "download.list").delete();
		Properties st = state(user);
		st.remove("dlsent");
		save(user, st);
	}

	private File folder(String user, String name) {
		File f = new File(new File(dir, user), name);
		f.mkdirs();
		return f;
	}

	private File file(String user, String name) {
		File d = new File(dir, user);
		d.mkdirs();
		return new File(d, name);
	}

	private Properties state(String user) throws IOException {
		Properties p = new Properties();
		File f = file(user, "state.properties");
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	private void save(String user, Properties p) throws IOException {
		try (OutputStream out = new FileOutputStream(file(user, "state.properties"))) {
			p.store(out, "XGate server stand-in: state of " + user);
		}
	}

	private static void write(File f, byte[] data) throws IOException {
		Files.write(f.toPath(), data);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
