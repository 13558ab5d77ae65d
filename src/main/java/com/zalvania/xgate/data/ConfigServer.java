package com.zalvania.xgate.data;

/**
 * A server named in the ini file: the key is its name and the value its address.
 */
public class ConfigServer {
	/**
	 * Both fields are null until set.
	 */
	private String server_ip;
	private String server_name;

	public String getServer_ip() {
		return server_ip;
	}

	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
	}

	public String getServer_name() {
		return server_name;
	}

	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}
}
