/*
 * Per-tag result entry for ksoap2 with three fixed properties: tag, error code and message, at
 * indices 0, 1 and 2. getProperty, setProperty and getPropertyInfo map them identically, so all
 * three must change together when a field is added or reordered.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_set_Result_t extends SoapObject {

    private String tag;
    private int error;
    private String message;

    public Sdk_configuration_set_Result_t() {
        super("", "");
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag(String tag) {
        return this.tag;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getError(int error) {
        return this.error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage(String message) {
        return this.message;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return tag;
        // The int is boxed because the property interface deals only in objects.
        if (i == 1) return new Integer(error);
        if (i == 2) return message;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        if (i == 0) this.tag = (String) obj;
        // The error can arrive as any object whose text is a decimal integer; null, or text such
        // as "ok", makes this throw. Tag and message need a String or null.
        if (i == 1) this.error = Integer.parseInt(obj.toString());
        if (i == 2) this.message = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "tag";
        } else if (i == 1) {
            info.type = Integer.class;
            info.name = "error";
        } else if (i == 2) {
            info.type = String.class;
            info.name = "message";
        }
    }
}
