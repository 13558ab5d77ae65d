package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * ksoap2 body for the getSettings reply. Properties are read and written by index: 0 error, 1
 * errorMessage, 2 configurations.
 */
public final class Sdk_configuration_getSettings_response_t extends SoapObject {

    private int error;
    private String errorMessage;
    private Sdk_configuration_t[] configurations;

    public Sdk_configuration_getSettings_response_t() {
        super("", "");
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * The argument is ignored; the stored field is returned.
     */
    public int getError(int error) {
        return this.error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage(String errorMessage) {
        return this.errorMessage;
    }

    public void setConfigurations(Sdk_configuration_t[] configurations) {
        this.configurations = configurations;
    }

    public Sdk_configuration_t[] getConfigurations(Sdk_configuration_t[] configurations) {
        return this.configurations;
    }

    @Override
    public int getPropertyCount() {
        // Three slots are reported, but slot 2 is only named in getPropertyInfo; getProperty
        // returns null for it and setProperty leaves the array unchanged.
        return 3;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return new Integer(error);
        if (i == 1) return errorMessage;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // The value is parsed from its text form, so a non-numeric value throws
        // NumberFormatException and a null value throws NullPointerException.
        if (i == 0) this.error = Integer.parseInt(obj.toString());
        if (i == 1) this.errorMessage = (String) obj;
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
            info.name = "configurations";
        }
    }
}
