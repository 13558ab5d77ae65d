/*
 * Robolectric tests, with native graphics, of the social media screens. They cover the fb login
 * and twitter PIN link settings, the image size settings, and the entry screen that queues a post
 * as a mail file in OUTGOING_MAIL_QUEUE_DIR for mailbot. attachPhoto drives the photo dialog and
 * answers it through MediaStoreStandIn, registered under the media authority. DecodingMedia routes
 * MediaStore.Images.Media.getBitmap to the real method so the written JPEG is decoded at its true
 * size. queued reads mail files back by subject, and one test sends them through ServersTest's
 * server, which stopServer shuts down after each test.
 */
package com.zalvania.xgate.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;
import com.zalvania.xgate.ui.settings.ImageSettingsActivity;
import com.zalvania.xgate.ui.settings.ServersTest;
import com.zalvania.xgate.ui.settings.SocialMediaSettingsActivity;
import com.zalvania.xgate.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * NATIVE graphics makes Bitmap compress and decode produce real pixel data and sizes, which the
 * resize assertions depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = SocialMediaTest.DecodingMedia.class)
public class SocialMediaTest extends XGateTestCase {

	/**
	 * Stand-in for the device's media store: a scanned camera output file keeps its file uri, and a
	 * gallery item content://media/external/images/media/<path> reports that path as its data column.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * The method name is not checked: whatever is called, arg is taken as a file path and
		 * handed back as a file uri under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { u.getPath().substring("/external/images/media".length()) });
			return c;
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * The remaining operations change nothing and return null or 0.
		 */
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Robolectric's own MediaStore shadow hands back a fixed 100x100 bitmap; this lets the platform decode the file. */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) {
			// @Direct runs the original method body instead of re-entering this shadow, which
			// would otherwise call itself.
			return reflector(MediaReflector.class).getBitmap(cr, uri);
		}
	}

	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static @Direct Bitmap getBitmap(ContentResolver cr, Uri uri);
	}

	/**
	 * Picks the camera (0) or the gallery (1) in the entry screen's photo dialog and answers with a
	 * w x h JPEG: the camera's is written where the app asked for it, the gallery's is a picked item.
	 */
	static void attachPhoto(SocialMediaEntryActivity entry, int source, int w, int h) throws Exception {
		// Registers the provider on every call, so the app's media queries and calls reach
		// MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		entry.findViewById(R.id.photo_button).performClick();
		// Item index is the source: 0 picks the camera and 1 picks the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		ShadowActivity.IntentForResult request = shadowOf(entry).getNextStartedActivityForResult();
		File file = new File(entry.getCacheDir(), "gallery.jpg");
		// Gallery answer: the file path appended to the media prefix, which
		// MediaStoreStandIn.query turns back into that path.
		Intent answer = new Intent().setData(Uri.parse("content://media/external/images/media" + file));
		if (source == 0) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
			// The camera photo is written to the EXTRA_OUTPUT uri the app supplied, and the result
			// carries no data, so the app must read the file it named.
			file = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			answer = null;
		}
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid colour is enough because only the decoded sizes are asserted.
		shot.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// Answers the very request the app made, so its result handler receives the request code
		// it chose.
		shadowOf(entry).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}

	static Bitmap shownPhoto(SocialMediaEntryActivity entry) {
		// Reads the bitmap set on socmed_photo; the cast fails if that view holds any drawable
		// other than a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) entry.findViewById(R.id.socmed_photo)).getDrawable()).getBitmap();
	}

	/** The queued mails with this subject (other tests' mails may share the folder). */
	public static List<MimeMessage> queued(String subject) throws Exception {
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		// listFiles returns null when the folder is missing, so the queue folder must exist before
		// this is called.
		for (File f : new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles()) {
			MimeMessage mail = new MimeMessage(Session.getInstance(System.getProperties()), new FileInputStream(f));
			if (subject.equals(mail.getSubject())) mails.add(mail);
		}
		return mails;
	}

	@After
	public void stopServer() {
		// The server is static in ServersTest, so it is stopped after any test that started it,
		// before later tests run.
		if (ServersTest.server != null) ServersTest.stopServer();
	}

	@Test
	public void facebookPostWithAResizedPhotoIsQueuedForTheMailRobotAndUploaded() throws Exception {
		configureAccount();
		TopLevelSocialMediaActivity top = Robolectric.buildActivity(TopLevelSocialMediaActivity.class).setup().get();
		top.findViewById(R.id.fb_container).performClick();
		// Before any fb login is saved, the row only shows a toast.
		assertEquals("Please configure Facebook in Social Media Settings.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(top).getNextStartedActivity());

		SocialMediaSettingsActivity settings = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.fb_email_text)).setText("alice@example.org");
		((EditText) settings.findViewById(R.id.fb_password_text)).setText("pw");
		// Typing into the settings fields is enough, with no save step, for the row to open the
		// entry screen.
		top.findViewById(R.id.fb_container).performClick();
		Intent intent = shadowOf(top).getNextStartedActivity();
		assertEquals(SocialMediaEntryActivity.FACEBOOK_MODE, intent.getIntExtra("MODE", 0));
		SocialMediaEntryActivity entry = Robolectric.buildActivity(SocialMediaEntryActivity.class, intent).setup().get();

		// Empty text is refused with a toast, and nothing is queued.
		entry.findViewById(R.id.socmed_ok_button).performClick();
		assertEquals("Please enter some text to send.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, queued("Facebook").size());

		// A 600x400 camera photo at the default width of 150 is sent as 150x100, since 400*150/600
		// = 100 keeps the 3:2 ratio.
		attachPhoto(entry, 0, 600, 400);
		((EditText) entry.findViewById(R.id.usertext)).setText("Anchored at Horta");
		entry.findViewById(R.id.socmed_ok_button).performClick();
		// A successfully queued post finishes the entry screen.
		assertTrue(entry.isFinishing());

		List<MimeMessage> mails = queued("Facebook");
		assertEquals(1, mails.size());
		MimeMessage mail = mails.get(0);
		// Sender and recipient come from the configured account and the app's mail domain.
		assertEquals("alice@xgate.example", mail.getFrom()[0].toString());
		assertEquals("mailbot@xgate.example", mail.getAllRecipients()[0].toString());
		Multipart parts = (Multipart) mail.getContent();
		String text = parts.getBodyPart(0).getContent().toString();
		String key = PreferenceManager.getDefaultSharedPreferences(entry).getString("fb_password", null);
		// The body lists the login email, the stored encoded password rather than the typed one,
		// and the caption, one per line.
		assertEquals("Email: alice@example.org\nKey: " + key + "\nCaption: Anchored at Horta", text);
		Part photo = parts.getBodyPart(1);
		assertEquals("image.jpg", photo.getFileName());
		Bitmap sent = BitmapFactory.decodeStream(photo.getInputStream());
		assertEquals(150, sent.getWidth());
		assertEquals(100, sent.getHeight());

		// Starts the test mail server, points the app at it and runs a send/receive. The queued
		// mail should land in USER's mailbot folder and leave the local queue.
		ServersTest.startServer();
		ServersTest.chooseServer();
		ServersTest.sendReceive();
		File[] uploaded = new File(ServersTest.data, USER + "/mailbot").listFiles();
		assertEquals(1, uploaded.length);
		assertEquals("Facebook", new MimeMessage(null, new FileInputStream(uploaded[0])).getSubject());
		assertEquals(0, queued("Facebook").size());
	}

	@Test
	public void aFacebookPostThatCannotBeQueuedStaysOnScreenToBeSentAgain() throws Exception {
		configureAccount();
		SocialMediaEntryActivity entry = Robolectric.buildActivity(SocialMediaEntryActivity.class).setup().get();
		((EditText) entry.findViewById(R.id.usertext)).setText("Anchored at Horta");
		File queue = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
		// Deleting the queue folder makes the next queue write fail; delete returns false on a
		// non-empty folder, so this also asserts the folder was empty.
		assertTrue(queue.delete()); // the queue folder can't be written
		try {
			entry.findViewById(R.id.socmed_ok_button).performClick();
		} finally {
			// Recreated in finally so a throwing click cannot leave later code without a queue
			// folder.
			queue.mkdirs();
		}
		assertEquals("Error while queueing the post", ShadowToast.getTextOfLatestToast());
		// After the failure, the screen stays open with its text, so the second click can queue
		// the post once the folder is back.
		assertFalse(entry.isFinishing());
		entry.findViewById(R.id.socmed_ok_button).performClick();
		assertTrue(entry.isFinishing());
		// Exactly one mail exists, so the failed attempt left nothing behind in the queue.
		assertEquals(1, queued("Facebook").size());
	}

	@Test
	public void imageSettingsSetTheWidthResamplingAndQualityOfTheAttachedPhoto() throws Exception {
		ImageSettingsActivity settings = Robolectric.buildActivity(ImageSettingsActivity.class).setup().get();
		EditText width = (EditText) settings.findViewById(R.id.image_width_text);
		SeekBar quality = (SeekBar) settings.findViewById(R.id.image_quality);
		// Defaults are a width of 150 and a quality of 60.
		assertEquals("150", width.getText().toString());
		assertEquals(60, quality.getProgress());
		width.setText("120");
		quality.setProgress(30);
		// The seek bar stores its progress right away under image_quality.
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(settings).getInt("image_quality", 0));

		SocialMediaEntryActivity entry = Robolectric.buildActivity(SocialMediaEntryActivity.class).setup().get();
		// A 600x400 gallery photo at width 120 is shown as 120x80, since 400*120/600 = 80.
		attachPhoto(entry, 1, 600, 400);
		assertEquals(120, shownPhoto(entry).getWidth());
		assertEquals(80, shownPhoto(entry).getHeight());

		// Clicking resample_enabled turns resampling off, so the next photo keeps its full 600
		// width.
		settings.findViewById(R.id.resample_enabled).performClick();
		attachPhoto(entry, 1, 600, 400);
		assertEquals(600, shownPhoto(entry).getWidth());
	}

	/** Idles the main looper until done holds, while AsyncTasks work on their own threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 25 ms each, about 10 s in all; the final assert fails the test if
		// done never holds.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void socialMediaSettingsStoreFacebookLoginAndLinkTwitterByPin() throws Exception {
		// Config.isReachable asks http://www.google.com: a local page answers it through the proxy settings
		ServerSocket internet = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Serves one connection only: it reads request lines up to the blank line, answers 200
		// with an empty body, and closes.
		new Thread(() -> {
			try (Socket page = internet.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(page.getInputStream()));
				while (!request.readLine().isEmpty()) { }
				page.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
			} catch (IOException e) { }
		}).start();
		// These properties are process-wide, so they are cleared in finally along with the socket.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + internet.getLocalPort());
		try {
			ActivityController<SocialMediaSettingsActivity> controller = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup();
			SocialMediaSettingsActivity settings = controller.get();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
			((EditText) settings.findViewById(R.id.fb_email_text)).setText("alice@example.org");
			((EditText) settings.findViewById(R.id.fb_password_text)).setText("pw");
			String key = Base64.encodeToString(new byte[] { 'p' ^ 'P', 'w' ^ 'A' }, Base64.NO_WRAP); // XOR with "PASSWORD_XOR_KEY..."
			// The encoded password is stored as soon as the field changes, before any pause.
			assertEquals(key, prefs.getString("fb_password", null));
			// A pause/resume cycle must keep both stored values unchanged.
			controller.pause().resume();
			assertEquals("alice@example.org", prefs.getString("fb_email", null));
			assertEquals(key, prefs.getString("fb_password", null));

			ToggleButton twitter = (ToggleButton) settings.findViewById(R.id.twitter_enabled);
			// Turning twitter on starts a background link step; waitFor idles until its first
			// dialog appears.
			twitter.performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Twitter Authentication", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
			// Confirming with an empty PIN is refused with a toast, and the latest dialog is then
			// fetched again for the next attempt.
			pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Pin code is required", ShadowToast.getTextOfLatestToast());
			pinDialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ((ViewGroup) shadowOf(pinDialog).getView()).getChildAt(0)).setText("4711");
			pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The toggle becomes checked only once the link finishes in the background, and the
			// stored token carries the entered PIN 4711.
			waitFor(() -> twitter.isChecked());
			assertEquals("token-4711", prefs.getString("twitter_oauth_token", null));

			TopLevelSocialMediaActivity top = Robolectric.buildActivity(TopLevelSocialMediaActivity.class).setup().get();
			top.findViewById(R.id.tw_container).performClick();
			// With the link stored, the twitter row opens the entry screen in TWITTER_MODE.
			assertEquals(SocialMediaEntryActivity.TWITTER_MODE, shadowOf(top).getNextStartedActivity().getIntExtra("MODE", 0));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			internet.close();
		}
	}

	@Test
	public void twitterToggledOffWhileLinkedIsNoLongerOffered() {
		// A stored twitter_connect makes the toggle start checked; this test configures no
		// account.
		PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit().putBoolean("twitter_connect", true).commit();
		SocialMediaSettingsActivity settings = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup().get();
		ToggleButton twitter = (ToggleButton) settings.findViewById(R.id.twitter_enabled);
		assertTrue(twitter.isChecked());
		twitter.performClick();
		// Turning the toggle off takes effect at once, with no dialogs, and the row then shows a
		// toast instead of starting the entry screen.
		assertFalse(twitter.isChecked());
		TopLevelSocialMediaActivity top = Robolectric.buildActivity(TopLevelSocialMediaActivity.class).setup().get();
		top.findViewById(R.id.tw_container).performClick();
		assertEquals("Please configure Twitter in Social Media Settings.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tweetQueuesTheTextWithTheStoredTokenForTheMailRobot() throws Exception {
		configureAccount();
		TopLevelSocialMediaActivity top = Robolectric.buildActivity(TopLevelSocialMediaActivity.class).setup().get();
		top.findViewById(R.id.tw_container).performClick();
		assertEquals("Please configure Twitter in Social Media Settings.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(top).getNextStartedActivity());

		// stored as TwitterHelper stores a linked account
		PreferenceManager.getDefaultSharedPreferences(top).edit().putBoolean("twitter_connect", true)
				.putString("twitter_oauth_token", "token-1").putString("twitter_oauth_token_secret", "secret-1").commit();
		top.findViewById(R.id.tw_container).performClick();
		SocialMediaEntryActivity entry = Robolectric.buildActivity(SocialMediaEntryActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		EditText text = (EditText) entry.findViewById(R.id.usertext);
		// Sets 150 'x' characters; the field keeps only 140, so longer text cannot be entered.
		text.setText(new String(new char[150]).replace('\0', 'x'));
		assertEquals(140, text.getText().length());
		text.setText("Crossing the Atlantic");
		entry.findViewById(R.id.socmed_ok_button).performClick();

		List<MimeMessage> mails = queued("Twitter");
		assertEquals(1, mails.size());
		assertEquals("mailbot@xgate.example", mails.get(0).getAllRecipients()[0].toString());
		// The twitter mail is plain text, not multipart: the token line, the secret line, "post:",
		// then the text and a final newline.
		assertEquals("token: token-1\nsecret: secret-1\npost:\nCrossing the Atlantic\n", mails.get(0).getContent());
	}
}
