/*
 * Describes one polled mail account as a serializable bean whose identity is a random UUID fixed
 * at construction. Because equals and hashCode use only that id, a copy that comes back through an
 * Intent matches its original even after its settings change. Two separately made servers with the
 * same settings never match.
 */
package com.zalvania.xgate.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * A remote mail account the server polls for the user. Copies passed through an Intent stay
 * equal to the original through their id.
 */
public class RemoteServer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String username;
	private String password;
	private String host;
	/**
	 * Defaults to 110; setSsl leaves the port unchanged, so a caller switching to SSL sets the
	 * port itself.
	 */
	private int port = 110;
	private boolean ssl;
	private boolean enabled;
	private int account_type;

	public RemoteServer(boolean enabled) {
		this.id = UUID.randomUUID().toString();
		this.enabled = enabled;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getAccount_type() {
		return account_type;
	}

	public void setAccount_type(int account_type) {
		this.account_type = account_type;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id is compared, so list remove and indexOf find an edited copy.
		return o instanceof RemoteServer && id.equals(((RemoteServer) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "RemoteServer[" + id + " " + username + "@" + host + ":" + port + " ssl=" + ssl + " enabled=" + enabled + " type=" + account_type + "]";
	}
}
