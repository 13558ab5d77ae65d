/*
 * Holds one router's connection settings as a Serializable bean: the TCP host and port of the
 * modem, the dial and hang-up chat strings, a timeout in seconds, credentials and several flags.
 * IpDialBase.init copies most of these into its own fields when a dialer is built. IpDialHayes
 * reads ipdialno, ipdialport and the two chat strings from the router again on each connect and
 * chat. modifiedSettings can hold a second instance, which clone leaves out and toString prints
 * nested.
 */
package com.zalvania.xgate.data;

import java.io.Serializable;

public class XGateRouter implements Serializable {

    private String ipproto = null;

    /**
     * Takes the place of $dialno in the chat strings; when it is null, the token is sent as
     * written.
     */
    private String dialno = null;
    /**
     * Space-separated command tokens that IpDialHayes.doChat sends one at a time, waiting for an
     * OK after each; $dialno and $localip in it are replaced before sending.
     */
    private String ipdialchat = null;
    /**
     * Hang-up counterpart of ipdialchat, used by doChat for any direction other than dial.
     */
    private String ipdischat = null;

    /**
     * Host that IpDialHayes opens its TCP connection to, together with ipdialport.
     */
    private String ipdialno = null;
    private int ipdialport = 0;
    /**
     * Connect timeout in seconds: IpDialBase.init multiplies it by 1000, so 30 gives 30000 ms for
     * each select wait and for the mail-server connect. Zero means no timeout, since both
     * Selector.select(0) and Socket.connect with 0 wait without limit.
     */
    private int ipconto = 0;
    private int ipxferto = 0;

    private int ipbufsz = 0;

    private boolean override = false;
    private boolean network = false;
    private String username = null;
    private String password = null;
    private int index = 0;
    private String name = null;
    private String devicePassword = null;

    /**
     * Starts at 2, the same value IpDialBase names FIREWALL_BLOCKALL.
     */
    private int firewallSetting = 2;

    /**
     * A second settings object of the same type, printed nested by toString.
     */
    private XGateRouter modifiedSettings = null;
    private boolean editable = false;
    /**
     * Copied into IpDialBase.dialNumberOverridden by init.
     */
    private boolean dialNumberOverride = false;
    private int routerType = 0;

    /**
     * Builds the copy through the constructor instead of super.clone, so no Cloneable check
     * applies. Strings are shared because they are immutable, every field except modifiedSettings
     * is copied, and the copy's modifiedSettings stays null.
     */
    @Override
    public XGateRouter clone() {
        XGateRouter ret = new XGateRouter();
        ret.dialno = dialno;
        ret.ipproto = ipproto;
        ret.ipdialchat = ipdialchat;
        ret.ipdischat = ipdischat;

        ret.ipdialno = ipdialno;
        ret.ipdialport = ipdialport;
        ret.ipconto = ipconto;
        ret.ipxferto = ipxferto;

        ret.ipbufsz = ipbufsz;

        ret.override = override;
        ret.network = network;
        ret.username = username;
        ret.password = password;
        ret.index = index;
        ret.name = name;
        ret.devicePassword = devicePassword;

        ret.firewallSetting = firewallSetting;
        ret.routerType = routerType;
        ret.editable = editable;
        ret.dialNumberOverride = dialNumberOverride;
        return ret;
    }

    public int getRouterType() {
        return routerType;
    }

    public void setRouterType(int routerType) {
        this.routerType = routerType;
    }

    public boolean isDialNumberOverride() {
        return dialNumberOverride;
    }

    public void setDialNumberOverride(boolean dialNumberOverride) {
        this.dialNumberOverride = dialNumberOverride;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public XGateRouter getModifiedSettings() {
        return modifiedSettings;
    }

    public void setModifiedSettings(XGateRouter modifiedSettings) {
        this.modifiedSettings = modifiedSettings;
    }

    public int getFirewallSetting() {
        return firewallSetting;
    }

    public void setFirewallSetting(int firewallSetting) {
        this.firewallSetting = firewallSetting;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDialno() {
        return dialno;
    }

    public void setDialno(String dialno) {
        this.dialno = dialno;
    }

    public int getIpbufsz() {
        return ipbufsz;
    }

    public void setIpbufsz(int ipbufsz) {
        this.ipbufsz = ipbufsz;
    }

    public int getIpconto() {
        return ipconto;
    }

    public void setIpconto(int ipconto) {
        this.ipconto = ipconto;
    }

    public String getIpdialchat() {
        return ipdialchat;
    }

    public void setIpdialchat(String ipdialchat) {
        this.ipdialchat = ipdialchat;
    }

    public String getIpdialno() {
        return ipdialno;
    }

    public void setIpdialno(String ipdialno) {
        this.ipdialno = ipdialno;
    }

    public int getIpdialport() {
        return ipdialport;
    }

    public void setIpdialport(int ipdialport) {
        this.ipdialport = ipdialport;
    }

    public String getIpdischat() {
        return ipdischat;
    }

    public void setIpdischat(String ipdischat) {
        this.ipdischat = ipdischat;
    }

    public String getIpproto() {
        return ipproto;
    }

    public void setIpproto(String ipproto) {
        this.ipproto = ipproto;
    }

    public int getIpxferto() {
        return ipxferto;
    }

    public void setIpxferto(int ipxferto) {
        this.ipxferto = ipxferto;
    }

    public boolean isNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Prints every field, with strings in single quotes and null shown as 'null', and embeds
     * modifiedSettings through its own toString, or null when it is unset.
     */
    @Override
    public String toString() {
        return "XGateRouter{" +
                "ipproto='" + ipproto + '\'' +
                ", dialno='" + dialno + '\'' +
                ", ipdialchat='" + ipdialchat + '\'' +
                ", ipdischat='" + ipdischat + '\'' +
                ", ipdialno='" + ipdialno + '\'' +
                ", ipdialport=" + ipdialport +
                ", ipconto=" + ipconto +
                ", ipxferto=" + ipxferto +
                ", ipbufsz=" + ipbufsz +
                ", override=" + override +
                ", network=" + network +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", index=" + index +
                ", name='" + name + '\'' +
                ", devicePassword='" + devicePassword + '\'' +
                ", firewallSetting=" + firewallSetting +
                ", modifiedSettings=" + modifiedSettings +
                ", editable=" + editable +
                ", dialNumberOverride=" + dialNumberOverride +
                ", routerType=" + routerType +
                '}';
    }
}
