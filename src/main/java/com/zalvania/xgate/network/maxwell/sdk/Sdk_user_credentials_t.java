/*
 * Carries a login to ksoap2 as a SOAP object with two String properties: userName at index 0 and
 * password at index 1. getPropertyCount, getProperty, setProperty and getPropertyInfo must agree
 * on these indexes, so adding a field means updating all four.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * The login sent as userCredentials with each SDK request: userName, then password.
 */
public final class Sdk_user_credentials_t extends SoapObject {

    private String userName;
    private String password;

    public Sdk_user_credentials_t() {
        super("", "");
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The argument is ignored; the stored userName is returned.
     */
    public String getUserName(String userName) {
        return this.userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * As with getUserName, the argument is not read and the stored password is returned.
     */
    public String getPassword(String password) {
        return this.password;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return userName;
        if (i == 1) return password;
        // An index out of range reads as null rather than throwing.
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // An index past 1 changes nothing; a value that is not a String throws ClassCastException.
        if (i == 0) this.userName = (String) obj;
        if (i == 1) this.password = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "userName";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "password";
        }
    }
}
