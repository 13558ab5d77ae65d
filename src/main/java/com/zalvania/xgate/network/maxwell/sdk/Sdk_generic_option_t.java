/*
 * A named option with a value and a data type, all text, exposed to ksoap2 as three properties at
 * indices 0 to 2. getProperty, setProperty and getPropertyInfo share that order, so a new or moved
 * field has to be changed in all three.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_generic_option_t extends SoapObject {

    private String name;
    private String value;
    /**
     * The data type is carried as a label beside the value; nothing here converts the value to it.
     */
    private String dataType;

    public Sdk_generic_option_t() {
        super("", "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName(String name) {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue(String value) {
        return this.value;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType(String dataType) {
        return this.dataType;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return name;
        if (i == 1) return value;
        if (i == 2) return dataType;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Values must be Strings or null, or the cast fails; indices beyond 2 are ignored.
        if (i == 0) this.name = (String) obj;
        if (i == 1) this.value = (String) obj;
        if (i == 2) this.dataType = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "name";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "value";
        } else if (i == 2) {
            info.type = String.class;
            info.name = "dataType";
        }
    }
}
