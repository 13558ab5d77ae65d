/*
 * Carries the setSettings reply through ksoap2's index-based property interface. getPropertyCount
 * sizes the object, getPropertyInfo names each index, and getProperty and setProperty move values
 * in and out. Each per-tag result gets its own index after the two fixed fields, so the count
 * tracks the setResults array.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import android.util.Log;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * ksoap2 body for the setSettings reply. Index 0 is error, 1 is errorMessage and 2 and on are the
 * setResults, one element each.
 */
public final class Sdk_configuration_setSettings_response_t extends SoapObject {

    private int error;
    private String errorMessage;
    private Sdk_configuration_set_Result_t[] setResults;

    public Sdk_configuration_setSettings_response_t() {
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

    public void setSetResults(Sdk_configuration_set_Result_t[] setResults) {
        this.setResults = setResults;
    }

    public Sdk_configuration_set_Result_t[] getSetResults(Sdk_configuration_set_Result_t[] setResults) {
        return this.setResults;
    }

    @Override
    public int getPropertyCount() {
        // Two results give a count of 4; a null array gives 2, so callers bounded by the count
        // never index into it.
        return 2 + (setResults == null ? 0 : setResults.length);
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return new Integer(error);
        if (i == 1) return errorMessage;
        if (i >= 2) return setResults[i - 2];
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Every call prints the current stack trace to standard error and writes the index and
        // value to the Android log under the SOAP tag before anything is stored.
        Thread.dumpStack();
        Log.d("SOAP", "setProperty index=" + i + " obj=" + obj);
        // Indices 0 and 1 call obj.toString(), so a null value throws there; index 0 also needs
        // decimal integer text.
        if (i == 0) this.error = Integer.parseInt(obj.toString());
        if (i == 1) this.errorMessage = obj.toString();
        // The element position is i - 2, and the array returned by Sdk_PortType.putEntry, given a
        // fresh Sdk_configuration_set_Result_t and the raw value, replaces the field.
        if (i >= 2) this.setResults = Sdk_PortType.putEntry(setResults, i - 2, new Sdk_configuration_set_Result_t(), obj);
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
            info.type = Sdk_configuration_set_Result_t.class;
            info.name = "setResults";
        }
    }
}
