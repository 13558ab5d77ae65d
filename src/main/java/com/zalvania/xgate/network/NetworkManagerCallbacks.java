package com.zalvania.xgate.network;

/**
 * Implemented by the AsyncTask passed to NetworkManager; callbacks may arrive from dialer,
 * commander or monitor threads.
 */
public interface NetworkManagerCallbacks {
	
	public void appendLog(String logString);
	
	public void didConnectToNetwork();
    public void errorConnectToNetwork(String error);
    public void didDisconnectFromNetwork();
    
    public void didFinishSendReceiveMail();

    public void didFinishSendReceiveWeather();

    public void didGetStatusFromNetwork(int status);
	
    /**
     * This is a progress counter used for mail transfer
     * 
     * @param percent
     */
    public void setMailProgress(float percent);

    /**
     * NetworkManager passes false after a failed connect or completed transfer and true on logoff.
     */
    public void setLogin(boolean login);
}
