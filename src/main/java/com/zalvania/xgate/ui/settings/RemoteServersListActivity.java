/*
 * Shows the servers held in Config.REMOTE_SERVERS and opens RemoteServerConfigActivity either to
 * add a server or to edit one. The add button sends a new RemoteServer in the "remote_server"
 * extra, and tapping a row sends that row's server. The adapter is rebuilt in every onResume, so
 * returning from the editor shows the list as Config holds it at that moment.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.content.Context;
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
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;
import java.util.List;

public class RemoteServersListActivity extends XGateActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.remote_servers_list);
	    
	    Button add_server_button = (Button) findViewById(R.id.add_server_button);
	    add_server_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("remote_server", new RemoteServer(true));
				intent.setClass(RemoteServersListActivity.this, RemoteServerConfigActivity.class);
				startActivity(intent);
			}
	    });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ListView servers_list = (ListView) findViewById(R.id.servers_list);
		// Config's list is handed to the adapter as it is, and no copy is made here.
		ArrayList<RemoteServer> servers = Config.REMOTE_SERVERS;
		RemoteServerAdapter remoteServerAdapter = new RemoteServerAdapter(this, servers);
		servers_list.setAdapter(remoteServerAdapter);
	}
	
	
	public class RemoteServerAdapter extends BaseAdapter {
	    protected List<RemoteServer> list = null;
	    protected LayoutInflater inflater = null;
	    
	    public RemoteServerAdapter(Activity activity, List<RemoteServer> list) {
	        super();
	        this.list = list;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        Log.d("@@@", "REMOTE SERVERS list -->" + list.getClass().getName());
	        for (RemoteServer server : list) {    
	            Log.d("@@@", "REMOTE server -->" + server);
	        }
	    }
	    
	    @Override
	    public int getCount() {
	        // A null list gives zero rows.
	        return ((this.list!=null) ? this.list.size() : 0);
	    }

	    @Override
	    public Object getItem(int position) {
	        // Returns the position itself, not the RemoteServer; code that needs the server has to
	        // index the list.
	        return position;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent) {
	        final RemoteServer remoteServer = list.get(position);
			LinearLayout cell;
			// A recycled row is reused as it is. Its click listener is replaced below, so a tap
			// always opens the server now bound to this position rather than the one the row
			// showed before.
			if (view == null) {
				cell = (LinearLayout) inflater.inflate(R.layout.remote_server_cell, null);
			} else {
				cell = (LinearLayout) view;
			}
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("remote_server", remoteServer);
					intent.setClass(RemoteServersListActivity.this, RemoteServerConfigActivity.class);
					startActivity(intent);
				}
			});
			TextView rsc_name = ((TextView) cell.findViewById(R.id.rsc_name));
			TextView rsc_subname = ((TextView) cell.findViewById(R.id.rsc_subname));
			rsc_name.setText(remoteServer.getHost());
			rsc_subname.setText(remoteServer.getUsername());
	        return cell;
	    }
	}
}
