/*
 * Carries the getSettings reply through ksoap2's index-based property interface. The serializer
 * asks getPropertyCount for the size and getPropertyInfo for each index's name and type, then
 * reads through getProperty or writes through setProperty. The configuration list is flattened so
 * that each element takes its own index after the two fixed ones.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * ksoap2 body for the getSettings reply. Properties are read and written by index: 0 error, 1
 * errorMessage, 2 and on the configurations, one element each.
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
     * Returns the stored code; the argument is not read.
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
        // The count grows with the array: 3 configurations give 5, and a null array gives 2, so
        // callers bounded by the count never reach the array.
        return 2 + (configurations == null ? 0 : configurations.length);
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return new Integer(error);
        if (i == 1) return errorMessage;
        // Index i maps to element i - 2, so index 4 reads configurations[2]; an index at or past
        // the count throws instead of returning null.
        if (i >= 2) return configurations[i - 2];
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Index 0 needs non-null decimal integer text, or parseInt throws.
        if (i == 0) this.error = Integer.parseInt(obj.toString());
        if (i == 1) this.errorMessage = obj.toString();
        // Sdk_PortType.putEntry receives the current array, position i - 2, a fresh
        // Sdk_configuration_t and the raw value, and the array it returns replaces the field.
        if (i >= 2) this.configurations = Sdk_PortType.putEntry(configurations, i - 2, new Sdk_configuration_t(), obj);
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = Integer.class;
            info.name = "error";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "errorMessage";
        } else if (i >= 2) {
            info.type = Sdk_configuration_t.class;
            info.name = "configurations";
        }
    }
}
