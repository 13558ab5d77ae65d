/*
 * Maps the user's account and connection settings to preference keys. The constructor takes a
 * snapshot of every key, falling back to Config for the server name and port, and the getters and
 * setters work only on that snapshot. save() commits every field back at once, so an older
 * instance saved later overwrites changes another instance made in the meantime. Both the
 * constructor and save() read XGateApplication.CONTEXT, which the application's onCreate sets
 * before any screen starts.
 */
package com.zalvania.xgate.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.util.Config;

/**
 * The user's account and connection settings. Each instance loads every value from the default
 * shared preferences when made, and save() writes them all back. The keys start with "user_" so
 * they cannot meet the weather settings' keys.
 */
public class UserAccount {
	private String name;
	private String username;
	private String password;
	private String replyTo;
	private String domain;
	private String serverName;
	/**
	 * Index into Config.CONFIG_HOSTS; getServerIp picks the address by this index, not by
	 * serverName.
	 */
	private int serverIndex;
	private int port;
	private String webProxyServer;
	private String webProxyPort;
	private int webProxyIndex;
	private int webPortIndex;
	private int limitInbound;
	private int limitOutbound;
	private String md5checksum;
	private boolean showDiagnosticMessages;
	/**
	 * The remote fetch flags and remoteFetchNum are stored separately, so turning
	 * remoteFetchEnabled off keeps the others for when it is turned back on.
	 */
	private boolean remoteFetchEnabled;
	private boolean remoteFetchAsync;
	private boolean remoteFetchDebug;
	private int remoteFetchNum;
	/**
	 * A String that may be null when never set; isConfigured does not check it.
	 */
	private boolean textForMailEnabled;
	private String textForMailNumber;
	private int textForMailPhoneType;

	public UserAccount() {
		// Config.getServerName() and Config.getServerPort() are read on each construction, so a
		// changed Config default reaches accounts that never saved those keys.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		name = p.getString("user_name", null);
		username = p.getString("user_username", null);
		password = p.getString("user_password", null);
		replyTo = p.getString("user_reply_to", null);
		domain = p.getString("user_domain", null);
		serverName = p.getString("user_server_name", Config.getServerName());
		serverIndex = p.getInt("user_server_index", 0);
		port = p.getInt("user_port", Config.getServerPort());
		webProxyServer = p.getString("user_web_proxy_server", null);
		webProxyPort = p.getString("user_web_proxy_port", null);
		webProxyIndex = p.getInt("user_web_proxy_index", 0);
		webPortIndex = p.getInt("user_web_port_index", 0);
		// indexes into Config.SIZE_LIMITS: 3 is 50 KB
		limitInbound = p.getInt("user_limit_inbound", 3);
		limitOutbound = p.getInt("user_limit_outbound", 3);
		md5checksum = p.getString("user_md5checksum", null);
		showDiagnosticMessages = p.getBoolean("user_show_diagnostic_messages", false);
		remoteFetchEnabled = p.getBoolean("user_remote_fetch_enabled", false);
		remoteFetchAsync = p.getBoolean("user_remote_fetch_async", false);
		remoteFetchDebug = p.getBoolean("user_remote_fetch_debug", false);
		remoteFetchNum = p.getInt("user_remote_fetch_num", 10);
		textForMailEnabled = p.getBoolean("user_text_for_mail_enabled", false);
		textForMailNumber = p.getString("user_text_for_mail_number", null);
		textForMailPhoneType = p.getInt("user_text_for_mail_phone_type", 0);
	}

	/** Writes every value; a null String removes its key. */
	public void save() {
		// Each save opens a new editor on the same default preferences the constructor reads.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit();
		e.putString("user_name", name);
		e.putString("user_username", username);
		e.putString("user_password", password);
		e.putString("user_reply_to", replyTo);
		e.putString("user_domain", domain);
		// The server name and port fall back to Config only while their keys are absent; the first
		// save() stores whatever value was in use, and later Config defaults stop applying to this
		// user.
		e.putString("user_server_name", serverName);
		e.putInt("user_server_index", serverIndex);
		e.putInt("user_port", port);
		e.putString("user_web_proxy_server", webProxyServer);
		e.putString("user_web_proxy_port", webProxyPort);
		e.putInt("user_web_proxy_index", webProxyIndex);
		e.putInt("user_web_port_index", webPortIndex);
		e.putInt("user_limit_inbound", limitInbound);
		e.putInt("user_limit_outbound", limitOutbound);
		e.putString("user_md5checksum", md5checksum);
		// Written back as it was loaded, since this class only reads it.
		e.putBoolean("user_show_diagnostic_messages", showDiagnosticMessages);
		e.putBoolean("user_remote_fetch_enabled", remoteFetchEnabled);
		e.putBoolean("user_remote_fetch_async", remoteFetchAsync);
		e.putBoolean("user_remote_fetch_debug", remoteFetchDebug);
		e.putInt("user_remote_fetch_num", remoteFetchNum);
		e.putBoolean("user_text_for_mail_enabled", textForMailEnabled);
		e.putString("user_text_for_mail_number", textForMailNumber);
		e.putInt("user_text_for_mail_phone_type", textForMailPhoneType);
		// written at once: UserSettingsActivity exits the process right after saving
		e.commit();
	}

	/**
	 * Treats null and the empty string alike, so a cleared text field counts as unset.
	 */
	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Domain is not required because getDomain falls back to APP_DOMAIN; for example, a saved name
	 * and username with an empty password gives false.
	 */
	public boolean isConfigured() {
		return !isEmpty(name) && !isEmpty(username) && !isEmpty(password);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/** The app's domain unless the user set one. */
	public String getDomain() {
		// Only the returned value falls back; the field keeps its null or empty value, so save()
		// stores the user's own setting and a later APP_DOMAIN value still applies.
		return isEmpty(domain) ? XGateApplication.APP_DOMAIN : domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/** The address of the chosen mail server host. */
	public String getServerIp() {
		// Example: with two hosts loaded, index 1 returns the second host's address and index 2
		// falls through to Config.getServerIp().
		if (serverIndex < Config.CONFIG_HOSTS.size()) {
			return Config.CONFIG_HOSTS.get(serverIndex).getServer_ip();
		}
		return Config.getServerIp();
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerIndex() {
		return serverIndex;
	}

	public void setServerIndex(int serverIndex) {
		this.serverIndex = serverIndex;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getWebProxyServer() {
		return webProxyServer;
	}

	public void setWebProxyServer(String webProxyServer) {
		this.webProxyServer = webProxyServer;
	}

	/**
	 * Kept as text, both in the field and under its preference key, unlike the mail port, which is
	 * an int.
	 */
	public String getWebProxyPort() {
		return webProxyPort;
	}

	public void setWebProxyPort(String webProxyPort) {
		this.webProxyPort = webProxyPort;
	}

	public int getWebProxyIndex() {
		return webProxyIndex;
	}

	public void setWebProxyIndex(int webProxyIndex) {
		this.webProxyIndex = webProxyIndex;
	}

	public int getWebPortIndex() {
		return webPortIndex;
	}

	public void setWebPortIndex(int webPortIndex) {
		this.webPortIndex = webPortIndex;
	}

	public int getLimitInbound() {
		return limitInbound;
	}

	public void setLimitInbound(int limitInbound) {
		this.limitInbound = limitInbound;
	}

	public int getLimitOutbound() {
		return limitOutbound;
	}

	public void setLimitOutbound(int limitOutbound) {
		this.limitOutbound = limitOutbound;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public boolean isShowDiagnosticMessages() {
		return showDiagnosticMessages;
	}

	public boolean isRemoteFetchEnabled() {
		return remoteFetchEnabled;
	}

	public void setRemoteFetchEnabled(boolean remoteFetchEnabled) {
		this.remoteFetchEnabled = remoteFetchEnabled;
	}

	public boolean isRemoteFetchAsync() {
		return remoteFetchAsync;
	}

	public void setRemoteFetchAsync(boolean remoteFetchAsync) {
		this.remoteFetchAsync = remoteFetchAsync;
	}

	public boolean isRemoteFetchDebug() {
		return remoteFetchDebug;
	}

	public void setRemoteFetchDebug(boolean remoteFetchDebug) {
		this.remoteFetchDebug = remoteFetchDebug;
	}

	public int getRemoteFetchNum() {
		return remoteFetchNum;
	}

	public void setRemoteFetchNum(int remoteFetchNum) {
		this.remoteFetchNum = remoteFetchNum;
	}

	public boolean isTextForMailEnabled() {
		return textForMailEnabled;
	}

	public void setTextForMailEnabled(boolean textForMailEnabled) {
		this.textForMailEnabled = textForMailEnabled;
	}

	public String getTextForMailNumber() {
		return textForMailNumber;
	}

	public void setTextForMailNumber(String textForMailNumber) {
		this.textForMailNumber = textForMailNumber;
	}

	public int getTextForMailPhoneType() {
		return textForMailPhoneType;
	}

	public void setTextForMailPhoneType(int textForMailPhoneType) {
		this.textForMailPhoneType = textForMailPhoneType;
	}

	@Override
	public String toString() {
		// The password is left out, and the domain shown is getDomain's fallback when none is set.
		return "UserAccount[" + username + "@" + getDomain() + " server=" + serverName + ":" + port + " index=" + serverIndex + "]";
	}
}
