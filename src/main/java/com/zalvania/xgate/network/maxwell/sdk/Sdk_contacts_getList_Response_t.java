/*
 * Carries the contact list reply through ksoap2's index-based property interface. getPropertyCount
 * sizes it, getPropertyInfo types each index, and getProperty and setProperty move values.
 * Contacts are flattened so each takes one index after error and errorMessage.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Reply for the contact list. Index 0 is error, 1 is errorMessage and 2 and on are the contacts,
 * one element each.
 */
public final class Sdk_contacts_getList_Response_t extends SoapObject {

    private int error;
    private String errorMessage;
    private Sdk_contact_t[] contacts;

    public Sdk_contacts_getList_Response_t() {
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

    public void setContacts(Sdk_contact_t[] contacts) {
        this.contacts = contacts;
    }

    public Sdk_contact_t[] getContacts(Sdk_contact_t[] contacts) {
        return this.contacts;
    }

    @Override
    public int getPropertyCount() {
        // Five contacts give a count of 7; a null array gives 2, so reads bounded by the count
        // never touch it.
        return 2 + (contacts == null ? 0 : contacts.length);
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return new Integer(error);
        if (i == 1) return errorMessage;
        // Index i reads contacts[i - 2]; an index at or past the count throws rather than
        // returning null.
        if (i >= 2) return contacts[i - 2];
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        if (i == 0) this.error = Integer.parseInt(obj.toString());
        if (i == 1) this.errorMessage = obj.toString();
        // Position i - 2 goes to Sdk_PortType.putEntry with a fresh Sdk_contact_t and the raw
        // value, and the array it returns replaces the field.
        if (i >= 2) this.contacts = Sdk_PortType.putEntry(contacts, i - 2, new Sdk_contact_t(), obj);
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
            info.type = Sdk_contact_t.class;
            info.name = "contacts";
        }
    }
}
