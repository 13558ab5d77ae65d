/*
 * Shows one mail's details passed in by intent extras and offers delete and, for incoming big
 * mail, download. The "outbox" extra switches delete from a server control message to
 * SocketCommander.DeleteOutboundRestartFile and hides download. The "MODE" extra set to SPOOL_MODE
 * relabels the address field as "To:". Either button deletes the local file named by the "path"
 * extra and closes the screen, so the calling list drops the row when it reloads in onResume.
 */
package com.zalvania.xgate.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.network.SocketCommander;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Util;

import java.io.File;

public class BigMailDetail extends XGateActivity {

	public static final int BIGMAIL_MODE = 0;
	public static final int SPOOL_MODE = 1;

	private int mode;
	private String xid = null;
	File path = null;
	/**
	 * True only when opened from the outbox list; the big mail list never sets the extra, so it
	 * defaults to false.
	 */
	boolean outbox = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bigmail_detail);

		Intent intent = getIntent();
		xid = intent.getStringExtra("id");
		path = new File(intent.getStringExtra("path"));
		outbox = intent.getBooleanExtra("outbox", false);
		mode = intent.getIntExtra("MODE", BIGMAIL_MODE);

		TextView bmd_from_to = (TextView) findViewById(R.id.bmd_from_to);
		TextView bmd_date = (TextView) findViewById(R.id.bmd_date);
		TextView bmd_from = (TextView) findViewById(R.id.bmd_from);
		TextView bmd_size = (TextView) findViewById(R.id.bmd_size);
		TextView bmd_subject = (TextView) findViewById(R.id.bmd_subject);

		if (mode == SPOOL_MODE) {
			bmd_from_to.setText("To:");
		}

		bmd_date.setText(intent.getStringExtra("date"));
		bmd_from.setText(intent.getStringExtra("from"));
		bmd_size.setText(intent.getStringExtra("size"));
		bmd_subject.setText(intent.getStringExtra("subject"));

		Button bmd_delete = (Button) findViewById(R.id.bmd_delete);

		if (outbox)
			bmd_delete.setText("Delete");

		bmd_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!outbox)
					Util.sendControlMessage(xid, "delete");
				else
					SocketCommander.DeleteOutboundRestartFile();

				path.delete();
				finish();
			}
		});

		Button bmd_download = (Button) findViewById(R.id.bmd_download);

		if (outbox)
			bmd_download.setVisibility(View.GONE);

		bmd_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the server for this mail by id, then removes the local file so the row
				// leaves the big mail list.
				Util.sendControlMessage(xid, "retrieve");
				path.delete();
				finish();
			}
		});

	}
}
