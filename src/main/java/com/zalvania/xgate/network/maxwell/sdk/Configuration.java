package com.zalvania.xgate.network.maxwell.sdk;

/**
 * Internal, static representation of the URL used to access the Maxwell gateway.
 */
public final class Configuration {
    /**
     * Stays null until setConfiguration gets a non-null value, so getWsUrl returns null before
     * then.
     */
    private static String wsUrl = null;

    private Configuration() {
    }

    /**
     * Sets the URL used to access the Maxwell gateway. A null value is ignored.
     *
     * @param wsUrl The fully qualified url for the Maxwell gateway.
     */
    public static void setConfiguration(String wsUrl) {
        // Skipping null means the URL can be replaced but never cleared.
        if (wsUrl == null)
            return;

        Configuration.wsUrl = wsUrl;
    }

    /**
     * @return The URL used to access the Maxwell gateway.
     */
    public static String getWsUrl() {
        return Configuration.wsUrl;
    }
}
