/*
 * Lets the user pick a web proxy server and port from Config.WEB_HOSTS and Config.WEB_PORTS.
 * onCreate fills each spinner with display names in the same order as its Config list, so a
 * spinner position indexes straight back into that list to get the server IP or port number. Each
 * pick saves both the value and its position, clears XGateApplication.firewallIsSet and asks the
 * application to update its web config. onResume then restores the saved positions, relying on the
 * adapters that onCreate made.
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
import com.zalvania.xgate.data.WebPort;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class WebServersConfigActivity extends XGateActivity {

	UserAccount userAccount = null;
	
	private ArrayAdapter<String> serversSpinnerAdapter = null;
	private ArrayAdapter<String> portsSpinnerAdapter = null;
	
	/**
	 * Server names in the same order as Config.WEB_HOSTS; the server listener relies on that
	 * order.
	 */
	private ArrayList<String> hosts = new ArrayList<String>();
	/**
	 * Port descriptions in the order of Config.WEB_PORTS, so a spinner position indexes that list
	 * directly.
	 */
	private ArrayList<String> ports = new ArrayList<String>();
	
	@Override
	protected void onResume() {
	    super.onResume();
	
	    // Web Servers Spinner
	    Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);
	    
	    ArrayList<String> ips = new ArrayList<String>();
	    for (ConfigServer config : Config.WEB_HOSTS) {
	    	Log.d("@@@", "WEB HOST ADD -->" + config.getServer_ip());
	    	ips.add(config.getServer_ip());
	    }
	    
	    Log.d("@@@", "FIND SERVER -->" + userAccount.getWebProxyServer());
	    // Restores by the stored index, not by matching the stored IP, so it points at the right
	    // server only while WEB_HOSTS keeps its order.
	    servers_spinner.setSelection(userAccount.getWebProxyIndex());
		serversSpinnerAdapter.notifyDataSetChanged();
		
		// Web Ports Spinner
	    Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);
	    ports_spinner.setSelection(userAccount.getWebPortIndex());
		portsSpinnerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_servers_config);
		
		//  -----------------------------------------------------------------------------
		//  Create the user account
		//  -----------------------------------------------------------------------------
		userAccount = new UserAccount();
			
		// Web Servers Spinner
	    Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);
		
	    hosts = new ArrayList<String>();
	    for (ConfigServer config : Config.WEB_HOSTS) {
	    	hosts.add(config.getServer_name());
	    }
	    
		serversSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hosts);
		serversSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		servers_spinner.setAdapter(serversSpinnerAdapter);
		servers_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// The IP comes from the Config entry at the same position as the chosen name. For
		    	// example, pos 2 picks the third host's IP.
		    	userAccount.setWebProxyServer(Config.WEB_HOSTS.get(pos).getServer_ip());
		    	Log.d("@@@", "SET SERVER -->" + Config.WEB_HOSTS.get(pos).getServer_ip());
		    	// Storing the index too lets onResume restore the spinner without searching for
		    	// the IP.
		    	userAccount.setWebProxyIndex(pos);
		    	userAccount.save();
		    	
				// Update firewall setting
	        	XGateApplication.firewallIsSet = false;
	        	((XGateApplication)XGateApplication.CONTEXT).updateXWebConfig(WebServersConfigActivity.this);
		    }

		    public void onNothingSelected(AdapterView<?> parent) {

		    }
		});
		
		// Web Ports Spinner
	    Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);
		    
		ports = new ArrayList<String>();
	    for (WebPort webPort : Config.WEB_PORTS) {
	    	ports.add(webPort.getDescription());
	    }
	    
		portsSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ports);
		portsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ports_spinner.setAdapter(portsSpinnerAdapter);
		ports_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// Stores the numeric port from the Config entry, while the spinner shows only its
		    	// description.
		    	userAccount.setWebProxyPort(Config.WEB_PORTS.get(pos).getPort());
		    	// The index is stored beside the port so onResume can reselect the same row.
		    	userAccount.setWebPortIndex(pos);
		    	userAccount.save();
		    	
				// Update firewall setting
	        	XGateApplication.firewallIsSet = false;
	        	((XGateApplication)XGateApplication.CONTEXT).updateXWebConfig(WebServersConfigActivity.this);
		    }

		    public void onNothingSelected(AdapterView<?> parent) {

		    }
		});
	}
	
}
