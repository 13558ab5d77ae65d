/*
 * Lists outgoing mails held back in Config.BIGMAIL_OUT_DIR and lets the user move each one into
 * Config.OUTGOING_MAIL_QUEUE_DIR and back with a toggle. onResume parses every file as a MIME
 * message to get its subject and size, wraps these with the File in an OutgoingMailInfo, and
 * builds a new adapter. The toggle renames the file between the two folders and stores the new
 * File in the same OutgoingMailInfo, which getView reads to set the toggle state. Continue returns
 * result code 1 to the caller and finishes.
 */
package com.zalvania.xgate.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class BigMailOutgoing extends XGateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bigmail_outgoing);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, and only the big mail folder is scanned, so files moved into the
		// outgoing queue earlier drop out of the list. The continue listener is set again each
		// time.
		ListView bigmail_out_list = (ListView) findViewById(R.id.bigmail_out_list);

		ArrayList<OutgoingMailInfo> files = new ArrayList<OutgoingMailInfo>();

		File folder = new File(Config.BIGMAIL_OUT_DIR);

		for (File fileEntry : folder.listFiles()) {
			// A fresh default Session per file, used only to parse the stored message.
			Properties props = new Properties();
			Session session = Session.getInstance(props);

			MimeMessage message;

			// A file that fails to open or parse throws into the catches below and gets no row.
			try (FileInputStream in = new FileInputStream(fileEntry)) {
				message = new MimeMessage(session, in);

				OutgoingMailInfo outgoingMailInfo = new OutgoingMailInfo();
				outgoingMailInfo.setFile(fileEntry);
				outgoingMailInfo.setSubject(message.getSubject());
				// Size is the content size JavaMail reports, stored as text with " bytes" already
				// appended.
				outgoingMailInfo.setSize(message.getSize() + " bytes");

				files.add(outgoingMailInfo);

			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		BigMailOutAdapter adapter = new BigMailOutAdapter(this, files);

		bigmail_out_list.setAdapter(adapter);

		Button bigmail_out_continue = (Button) findViewById(R.id.bigmail_out_continue);

		bigmail_out_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent();

				// Result code 1 with an empty intent is the only result this screen sets; no data
				// goes back.
				setResult(1, i);

				finish();
			}
		});
	}

	public class BigMailOutAdapter extends BaseAdapter {

		protected List<OutgoingMailInfo> list = null;
		protected LayoutInflater inflater = null;
		protected Activity activity;

		public BigMailOutAdapter(Activity activity, List<OutgoingMailInfo> items) {
			this.activity = activity;
			this.list = items;
			inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final OutgoingMailInfo outgoingMailInfo = list.get(position);

			LinearLayout cell;

			if (convertView == null) {
				cell = (LinearLayout) inflater.inflate(R.layout.big_mail_out_cell, null);
			} else {
				cell = (LinearLayout) convertView;
			}

			TextView bmo_subject = (TextView) cell.findViewById(R.id.bmo_subject);
			TextView bmo_size = (TextView) cell.findViewById(R.id.bmo_size);

			bmo_subject.setText(outgoingMailInfo.getSubject());
			bmo_size.setText(outgoingMailInfo.getSize());

			final ToggleButton bmo_skip = (ToggleButton) cell.findViewById(R.id.bmo_skip);
			// a recycled cell shows this mail's place, not the previous one's
			bmo_skip.setChecked(outgoingMailInfo.getFile().getPath().startsWith(Config.OUTGOING_MAIL_QUEUE_DIR));

			// Checked moves the mail into the regular outgoing queue, unchecked back to the big mail folder
			bmo_skip.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bmo_skip.isChecked()) {
						File oldfile = outgoingMailInfo.getFile();
						// Each move gets a new random UUID name in the target folder, so the
						// file's old name is not kept.
						File newfile = new File(
								Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml");
						oldfile.renameTo(newfile);

						// Storing the new File lets the next getView of this row derive the toggle
						// from the path prefix. A second click then moves the file from where it
						// now is.
						outgoingMailInfo.setFile(newfile);

					} else {
						File oldfile = outgoingMailInfo.getFile();
						File newfile = new File(Config.BIGMAIL_OUT_DIR + UUID.randomUUID().toString() + ".eml");
						oldfile.renameTo(newfile);

						outgoingMailInfo.setFile(newfile);
					}
				}
			});

			return cell;
		}

	}

	/**
	 * Ties a parsed mail's subject and display size to the file it came from. The file changes
	 * whenever the toggle moves it.
	 */
	private class OutgoingMailInfo {
		private String subject = null;
		private String size = null;
		private File file = null;

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

	}

}
