package com.zalvania.xgate.data;

/**
 * A web proxy port with the compression level it stands for.
 */
public class WebPort {
	/**
	 * Port is kept as text, like UserAccount's webProxyPort.
	 */
	private String port;
	private String description;

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
