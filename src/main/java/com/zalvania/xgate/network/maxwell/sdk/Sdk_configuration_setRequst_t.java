/*
 * Request body pairing a tag with a value for ksoap2, exposed as exactly two String properties.
 * getProperty, setProperty and getPropertyInfo map them the same way, 0 to tag and 1 to value.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_setRequst_t extends SoapObject {

    private String tag;
    private String value;

    public Sdk_configuration_setRequst_t() {
        super("", "");
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the stored tag; the argument plays no part.
     */
    public String getTag(String tag) {
        return this.tag;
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
        if (i == 0) return tag;
        if (i == 1) return value;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Values must be Strings or null, or the cast fails; indices other than 0 and 1 change
        // nothing.
        if (i == 0) this.tag = (String) obj;
        if (i == 1) this.value = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "tag";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "value";
        }
    }
}
