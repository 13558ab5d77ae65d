// Stand-in for the account class of the app's K-9 mail client fork, com.melletix.k9.xgate.UserAccount
// (not served by any registry here). Written from TopLevelActivity and TopLevelMailActivity, which copy
// the XGate account into it and set it, with the mail domain, as the statics the mail client reads.
package com.melletix.k9.xgate;

public class UserAccount {

	public static UserAccount DEFAULT_USER_ACCOUNT;
	public static String APP_DOMAIN;

	private String domain;
	private String name;
	private String password;
	private String serverIp;
	private String serverName;
	private String username;
	private String replyTo;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
}
