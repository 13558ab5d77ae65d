/*
 * Reply holding a diagnostic log as text, along with an error code and message. These are exposed
 * to ksoap2 as three fixed properties at indices 0 to 2, in the same order across getProperty,
 * setProperty and getPropertyInfo.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_diagnose_log_get_Response_t extends SoapObject {

    private int error;
    private String errorMessage;
    private String log;

    public Sdk_diagnose_log_get_Response_t() {
        super("", "");
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getError(int error) {
        return this.error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage(String errorMessage) {
        return this.errorMessage;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * Returns the stored log; the argument is not read.
     */
    public String getLog(String log) {
        return this.log;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return new Integer(error);
        if (i == 1) return errorMessage;
        // Indices outside 0 to 2 read as null.
        if (i == 2) return log;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Every index calls obj.toString(), so a null value throws. The error also needs decimal
        // integer text, while the message and log take any object's string form.
        if (i == 0) this.error = Integer.parseInt(obj.toString());
        if (i == 1) this.errorMessage = obj.toString();
        if (i == 2) this.log = obj.toString();
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = Integer.class;
            info.name = "error";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "errorMessage";
        } else if (i == 2) {
            info.type = String.class;
            info.name = "log";
        }
    }
}
