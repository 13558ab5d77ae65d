/*
 * Exposes a name/value pair to ksoap2 as a SOAP object with two String properties: index 0 is name
 * and index 1 is value. getPropertyCount, getProperty and getPropertyInfo use these same indexes.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One status entry: a name and its value as text.
 */
public final class Sdk_status_t extends SoapObject {

    private String name;
    private String value;

    public Sdk_status_t() {
        super("", "");
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The argument is not read; the stored name is returned.
     */
    public String getName(String name) {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue(String value) {
        return this.value;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return name;
        if (i == 1) return value;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // A value that is not a String throws ClassCastException; indexes other than 0 and 1 are
        // ignored here and read back as null.
        if (i == 0) this.name = (String) obj;
        if (i == 1) this.value = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "name";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "value";
        }
    }
}
