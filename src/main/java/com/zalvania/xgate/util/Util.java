package com.zalvania.xgate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Small helpers shared by the screens and the network code.
 */
public class Util {

	/** One line for the on-screen logs: the time, the message and a newline. */
	public static String log(String msg) {
		// A new formatter on each call, since SimpleDateFormat must not be shared between threads.
		// Locale.US keeps the digits ASCII, e.g. "14:03:07 connected\n".
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + msg + "\n";
	}

	/** Whether the platform reports a connected network; does no I/O. */
	public static boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active, for example after a test sets it to null, so
		// isOnline returns false.
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Queues a control mail from the user to the server's mail robot in the outgoing queue.
	 */
	public static void sendControlMessage(String subject, String body) {
		try {
			UserAccount userAccount = new UserAccount();
			javax.mail.Session session = javax.mail.Session.getInstance(System.getProperties(), null);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(userAccount.getUsername() + "@" + userAccount.getDomain()));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress("mailbot@" + XGateApplication.APP_DOMAIN));
			message.setSubject(subject);
			message.setText(body);
			// A random UUID names each file, so two queued messages never overwrite each other.
			String filename = Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml";
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
			message.writeTo(out);
			out.close();
			Log.d("@@@", "CONTROL MESSAGE QUEUED -->" + filename);
		} catch (Exception e) {
			// Any failure is logged and swallowed, so the caller never learns whether the mail was
			// queued.
			Log.e("XGate", "could not queue control message " + subject, e);
		}
	}

	/**
	 * The parameters are height then width, while createScaledBitmap takes width then height.
	 * Callers must pass them in this method's order.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	/** The MD5 digest of the string as lower-case hex. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0..255, so each byte yields exactly two hex digits: 16 bytes give
				// 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Both checked exceptions, a missing MD5 and a missing UTF-8, are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		// Reads to the end of the stream and leaves closing it to the caller.
		while ((length = is.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		// Decoding once at the end keeps a UTF-8 character that was split across two reads intact.
		return out.toString("UTF-8");
	}

	/** Logs the bytes as hex, 16 to a line. */
	public static void dumpBytes(byte[] bytes) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			line.append(String.format("%02x ", bytes[i] & 0xff));
			// A line goes out after every 16th byte and after the last byte. 20 bytes give a line
			// of 16 and a line of 4, and an empty array logs nothing.
			if (i % 16 == 15 || i == bytes.length - 1) {
				Log.d("@@@", line.toString());
				line.setLength(0);
			}
		}
	}

	/** Drops CR, LF and other control characters and trailing white space; inner spaces stay. */
	public static String removeFormattingCharacters(String s) {
		// Tabs inside the text are control characters too, so they go as well: "a\tb \r\n" becomes
		// "ab".
		return s.replaceAll("\\p{Cntrl}", "").replaceAll("\\s+$", "");
	}
}
