/*
 * Shows every pending outgoing mail, first from Config.OUTGOING_MAIL_QUEUE_DIR and then from
 * Config.BIGMAIL_OUT_DIR, reusing the big mail list layout with its two buttons relabelled as
 * purges. reload parses each file as a MIME message into a BigMail holding size, subject, a
 * recipient address in the from field and the current time, while paths collects the file path at
 * the same index. Both purges delete local files listed in paths, call
 * SocketCommander.DeleteOutboundRestartFile and reload. Tapping a row opens BigMailDetail in
 * SPOOL_MODE with outbox set.
 */
package com.zalvania.xgate.ui.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.BigMail;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.network.SocketCommander;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class OutboxActivity extends XGateActivity {

	/**
	 * Absolute file paths for the rows, in the same order as the adapter's list. Rebuilt by reload
	 * and read by both purges and by row clicks.
	 */
	private ArrayList<String> paths = null;
	private BigMailAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.big_mail_list);

		Button bigmail_sync = (Button) findViewById(R.id.bigmail_sync);
		bigmail_sync.setText("Purge All");
		bigmail_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes deletes every listed file, from both folders, without any server
							// message; reload then shows what is left.
							for (String path : paths) {
								Log.d("@@@", "DELETE FILE -->" + path);
								File f = new File(path);
								f.delete();
							}

							SocketCommander.DeleteOutboundRestartFile();

							reload();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(OutboxActivity.this);
				builder.setMessage("Do you want to purge contents of the entire outbox folder?")
						.setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener)
						.show();
			}
		});

		Button bigmail_delete = (Button) findViewById(R.id.bigmail_delete);
		bigmail_delete.setText("Purge All Bigger than Cutoff");
		// The account is created once with the activity, and its outbound limit is read each time
		// Yes is chosen.
		final UserAccount userAccount = new UserAccount();
		bigmail_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							for (String path : paths) {
								File f = new File(path);
								// The limit is an index into Config.SIZE_LIMITS, and the parsed
								// entry times 1024 gives the cutoff in bytes. An entry of "50"
								// gives 51200, so a 60000-byte file is deleted and a 40000-byte
								// one kept. Only files strictly larger are removed.
								if (f.length() > Integer.parseInt(Config.SIZE_LIMITS[userAccount.getLimitOutbound()])
										* 1024) {
									Log.d("@@@", "DELETE FILE SIZE -->" + f.length());
									f.delete();
								}
							}

							// Called after the loop even when no file exceeded the cutoff.
							SocketCommander.DeleteOutboundRestartFile();

							reload();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(OutboxActivity.this);
				builder.setMessage(
						"Do you want to purge contents greater than cutoff of the entire outbox folder?")
						.setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener)
						.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		reload();
	}

	public void reload() {
		ListView bigmail_list = (ListView) findViewById(R.id.bigmail_list);

		ArrayList<BigMail> messages = new ArrayList<BigMail>();
		paths = new ArrayList<String>();
		File folder = new File(Config.OUTGOING_MAIL_QUEUE_DIR);

		// Counts repeats of each Message-ID across both folders: the first file with an id stores
		// 0, the next 1, and so on. The map lives for one reload only.
		HashMap<String, Integer> idCounts = new HashMap<String, Integer>();

		for (File fileEntry : folder.listFiles()) {
			Log.d("@@@", "FILE -->" + fileEntry.getAbsolutePath());

			Properties props = new Properties();
			Session session = Session.getInstance(props);
			MimeMessage message;
			try (FileInputStream in = new FileInputStream(fileEntry)) {
				message = new MimeMessage(session, in);

				// getMessageID returns null when the header is absent, and HashMap accepts a null
				// key, so all such files share one count.
				String id = message.getMessageID();

				Integer count = idCounts.get(id);

				if (count == null)
					count = new Integer(0);
				else
					count = new Integer(count.intValue() + 1);

				idCounts.put(id, count);

				BigMail bigMail = new BigMail();
				// Size is stored as text; the adapter appends " bytes".
				bigMail.setSize("" + message.getSize());
				bigMail.setSubject(message.getSubject());

				// a mail may have only Cc or Bcc recipients
				InternetAddress internetAddress = (InternetAddress) message.getAllRecipients()[0];
				bigMail.setFrom(internetAddress.getAddress());
				// The date shown is the time of this reload, not a header of the message.
				bigMail.setDate(new Date().toString());

				messages.add(bigMail);

				paths.add(fileEntry.getAbsolutePath());
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// The same idCounts carry on here, so a big mail whose id already appeared in the queue
		// folder starts at 1, not 0.
		folder = new File(Config.BIGMAIL_OUT_DIR);

		for (File fileEntry : folder.listFiles()) {
			Log.d("@@@", "FILE -->" + fileEntry.getAbsolutePath());

			Properties props = new Properties();
			Session session = Session.getInstance(props);
			MimeMessage message;
			try (FileInputStream in = new FileInputStream(fileEntry)) {
				message = new MimeMessage(session, in);

				String id = message.getMessageID();

				Integer count = idCounts.get(id);

				if (count == null)
					count = new Integer(0);
				else
					count = new Integer(count.intValue() + 1);

				idCounts.put(id, count);

				BigMail bigMail = new BigMail();
				bigMail.setSize("" + message.getSize());
				bigMail.setSubject(message.getSubject());

				// Each repeat of the same message id shows the next recipient, after the last the first again
				Address[] recipients = message.getAllRecipients();
				// Example: three files with one id and two recipients get counts 0, 1 and 2, and
				// show recipients 0, 1 and 0.
				InternetAddress internetAddress = (InternetAddress) recipients[count % recipients.length];
				bigMail.setFrom(internetAddress.getAddress());
				bigMail.setDate(new Date().toString());

				messages.add(bigMail);

				paths.add(fileEntry.getAbsolutePath());
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		Log.d("@@@", "TOTAL MESSAGES -->" + messages.size() + "<--");

		adapter = new BigMailAdapter(this, messages);

		bigmail_list.setAdapter(adapter);

	}

	public class BigMailAdapter extends BaseAdapter {

		protected List<BigMail> list = null;
		protected LayoutInflater inflater = null;
		protected Activity activity;

		public BigMailAdapter(Activity activity, List<BigMail> items) {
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
			// Returns the position rather than the BigMail.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final BigMail bigMail = list.get(position);

			Log.d("@@@", "GOT bigMail -->" + bigMail);

			LinearLayout cell;

			if (convertView == null) {
				cell = (LinearLayout) inflater.inflate(R.layout.big_mail_cell, null);
			} else {
				cell = (LinearLayout) convertView;
			}

			TextView bm_name = (TextView) cell.findViewById(R.id.bm_name);
			TextView bm_from = (TextView) cell.findViewById(R.id.bm_from);
			TextView bm_size = (TextView) cell.findViewById(R.id.bm_size);

			bm_size.setText(bigMail.getSize() + " bytes");
			bm_from.setText(bigMail.getFrom());
			bm_name.setText(bigMail.getSubject());

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					// SPOOL_MODE makes the detail screen label the address "To:", since here the
					// from field holds a recipient.
					i.putExtra("MODE", BigMailDetail.SPOOL_MODE);
					i.putExtra("date", bigMail.getDate());
					i.putExtra("subject", bigMail.getSubject());
					i.putExtra("from", bigMail.getFrom());
					i.putExtra("size", bigMail.getSize());
					i.putExtra("path", paths.get(position));
					i.putExtra("id", bigMail.getId());
					// outbox makes the detail screen's delete skip the server message and hide
					// download.
					i.putExtra("outbox", true);
					i.setClass(OutboxActivity.this, BigMailDetail.class);
					startActivity(i);
				}
			});

			Log.d("@@@", "cell -->" + cell);

			return cell;
		}

	}

}
