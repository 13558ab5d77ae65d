/*
 * Lists the incoming big mail stored as files in Config.BIGMAIL_IN_DIR and lets the user ask the
 * server to resend or purge that folder. reload reads the first line of each file into a BigMail
 * for the list. It also records each file's absolute path in paths at the same index, so a tapped
 * row's position finds its file. Because onResume calls reload, the list and paths are rebuilt
 * whenever the screen returns, including after BigMailDetail deletes a file. Tapping a row opens
 * BigMailDetail with the mail's fields and file path.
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
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class BigMailActivity extends XGateActivity {

	/**
	 * Absolute paths of the listed files, in the same order as the adapter's rows. Replaced on
	 * each reload and read by the purge handler and by row clicks.
	 */
	private ArrayList<String> paths = null;
	private BigMailAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.big_mail_list);

		Button bigmail_sync = (Button) findViewById(R.id.bigmail_sync);
		bigmail_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The sync request goes out as soon as the button is tapped. The dialog that
				// follows only informs, and its OK handler does nothing.
				Util.sendControlMessage("sync", "sync");

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(BigMailActivity.this);
				builder.setMessage(
						"A message has been queued for the server to request the contents of the entire 'big mail' folder. This folder will repopulate in the mail retrieve cycle after that.")
						.setPositiveButton("OK", dialogClickListener).show();
			}
		});

		Button bigmail_delete = (Button) findViewById(R.id.bigmail_delete);
		bigmail_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							// Only on Yes: the server is asked to purge, each local file from the
							// last reload is deleted, and reload rebuilds the list from what
							// remains on disk.
							Util.sendControlMessage("purge bigmail", "purge bigmail");

							for (String path : paths) {
								Log.d("@@@", "DELETE FILE -->" + path);
								File f = new File(path);
								f.delete();
							}

							reload();
							break;

						case DialogInterface.BUTTON_NEGATIVE:

							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(BigMailActivity.this);
				builder.setMessage("Do you want to purge contents of the entire 'big mail' folder on the server?")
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
		File folder = new File(Config.BIGMAIL_IN_DIR);

		// Each file yields one row built from its first line only; the rest of the file is not
		// read here.
		for (File fileEntry : folder.listFiles()) {
			BufferedReader in;
			try {
				in = new BufferedReader(new FileReader(fileEntry));

				String headerLine;
				headerLine = in.readLine();
				Log.d("@@@", "BIGMAIL IN -->" + headerLine + "<--");

				in.close();

				// Any exception from opening, reading or building the BigMail lands in the catch,
				// so that file gets neither a row nor a path, and messages and paths stay aligned.
				BigMail bigMail = new BigMail(headerLine);

				Log.d("@@@", "bigMail -->" + bigMail);

				messages.add(bigMail);
				paths.add(fileEntry.getAbsolutePath());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		Log.d("@@@", "TOTAL MESSAGES -->" + messages.size() + "<--");

		// A new adapter is made on each reload rather than updating the old one, so the list
		// always shows the freshly read messages.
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
			// Returns the position rather than the BigMail; only getView reads the list.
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

			// Reuses a recycled cell when the list offers one. Every text field and the click
			// listener are set again below, so nothing from the previous row survives.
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
					i.putExtra("date", bigMail.getDate());
					i.putExtra("subject", bigMail.getSubject());
					i.putExtra("from", bigMail.getFrom());
					i.putExtra("size", bigMail.getSize());
					// The path is looked up by position in the activity's current paths, which
					// matches this row because both lists were filled together in reload.
					i.putExtra("path", paths.get(position));
					i.putExtra("id", bigMail.getId());
					i.setClass(BigMailActivity.this, BigMailDetail.class);
					startActivity(i);
				}
			});

			Log.d("@@@", "cell -->" + cell);

			return cell;
		}

	}

}
