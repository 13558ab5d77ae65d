/*
 * Reply to a contact add, modify or remove call, holding only an error code and message as ksoap2
 * properties 0 and 1. getProperty, setProperty and getPropertyInfo use the same index order.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_contact_add_modify_remove_Response_t extends SoapObject {

    private int error;
    private String errorMessage;

    public Sdk_contact_add_modify_remove_Response_t() {
        super("", "");
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * Returns the stored code; the argument is unused.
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

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return new Integer(error);
        if (i == 1) return errorMessage;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Both indices call obj.toString(), so a null value throws. The code needs decimal integer
        // text: "5" stores 5, while "five" throws NumberFormatException.
        if (i == 0) this.error = Integer.parseInt(obj.toString());
        if (i == 1) this.errorMessage = obj.toString();
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = Integer.class;
            info.name = "error";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "errorMessage";
        }
    }
}
