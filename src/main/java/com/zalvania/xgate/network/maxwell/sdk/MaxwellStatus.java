/*
 * Mutable holder for a device status snapshot: internet connection, call state and type, signal
 * strength, registration and Wi-Fi flag. Each field is read and written through a plain getter and
 * setter with no checks or conversion.
 */
package com.zalvania.xgate.network.maxwell.sdk;

public class MaxwellStatus {

    /**
     * Until a setter runs, a new instance reports connection status 0, call status "idle", call
     * type "None", signal 0, registration "unknown" and Wi-Fi false. The setters accept any value,
     * including null for the strings.
     */
    private int internetConnectionStatus = 0;
    private String callStatus = "idle";
    private String callType = "None";
    private int signalStrength = 0;
    private String registration = "unknown";
    private boolean wifiStatus = false;

    public int getInternetConnectionStatus() {
        return internetConnectionStatus;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public String getCallType() {
        return callType;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public String getRegistration() {
        return registration;
    }

    public boolean isWifiStatus() {
        return wifiStatus;
    }

    public void setInternetConnectionStatus(int internetConnectionStatus) {
        this.internetConnectionStatus = internetConnectionStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public void setWifiStatus(boolean wifiStatus) {
        this.wifiStatus = wifiStatus;
    }
}
