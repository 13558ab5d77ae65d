/*
 * Lets the user choose a configuration host and port from Config.CONFIG_HOSTS and
 * Config.CONFIG_PORTS and stores the choice on a UserAccount. onCreate fills the host spinner with
 * server names and the port spinner with port strings. Each selection listener writes straight to
 * userAccount, saves it and clears XGateApplication.firewallIsSet. onResume then selects the
 * stored server index and port, so both lists must keep the order they had when those values were
 * saved.
 */
package com.zalvania.xgate.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class ServersConfigActivity extends XGateActivity {
	/**
	 * Created fresh in onCreate; onResume and both listeners read and write this one instance.
	 */
	UserAccount userAccount = null;
	private ArrayAdapter<String> serversSpinnerAdapter = null;
	private ArrayAdapter<String> portsSpinnerAdapter = null;
	private ArrayList<String> hosts = new ArrayList<String>();
	
	@Override
	protected void onResume() {
		super.onResume();
		final Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);
		ArrayList<String> ips = new ArrayList<String>();
		for (ConfigServer cs : Config.CONFIG_HOSTS) {
			Log.d("@@@", "IPS ADD -->" + cs.getServer_ip());
			ips.add(cs.getServer_ip());
		}
		Log.d("@@@", "FIND SERVER -->" + userAccount.getServerName());
		// The server is restored by its saved index into CONFIG_HOSTS, not by its name or address.
		servers_spinner.setSelection(userAccount.getServerIndex());
		serversSpinnerAdapter.notifyDataSetChanged();
		final Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);
		// The int port is turned into text to find its entry, so 443 matches "443"; a port that is
		// not in the list makes indexOf return -1.
		ports_spinner.setSelection(Config.CONFIG_PORTS.indexOf("" + userAccount.getPort()));
		portsSpinnerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.servers_config);
	    userAccount = new UserAccount();
	    final Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);
	    hosts = new ArrayList<String>();
		// The spinner shows names, but a selection stores the address at the same index, so hosts
		// must follow CONFIG_HOSTS entry for entry.
		for (ConfigServer cs : Config.CONFIG_HOSTS) {
			hosts.add(cs.getServer_name());
		}
		serversSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hosts);
		serversSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    servers_spinner.setAdapter(serversSpinnerAdapter);
		servers_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// serverName receives the entry's IP rather than its display name.
				userAccount.setServerName(Config.CONFIG_HOSTS.get(position).getServer_ip());
				Log.d("@@@", "SET SERVER -->" + Config.CONFIG_HOSTS.get(position).getServer_ip());
				userAccount.setServerIndex(position);
				userAccount.save();
				XGateApplication.firewallIsSet = false; // forces it check again
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		final Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);
		portsSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Config.CONFIG_PORTS);
		portsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    ports_spinner.setAdapter(portsSpinnerAdapter);
		ports_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The entries are strings, so each one is parsed back to an int before it is
				// saved.
				userAccount.setPort(Integer.parseInt(Config.CONFIG_PORTS.get(position)));
				userAccount.save();
				XGateApplication.firewallIsSet = false; // forces it check again
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
}
