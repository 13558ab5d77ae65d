/*
 * Describes one configuration setting for ksoap2 as six String properties: tag, internal name,
 * data type, current value, and lower and upper bounds. getProperty, setProperty and
 * getPropertyInfo repeat the same index order, 0 through 5, so an added or moved field must be
 * changed in all three. Values stay text; nothing here parses a value or checks it against its
 * bounds or data type.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_t extends SoapObject {

    private String tag;
    private String internalName;
    private String dataType;
    private String value;
    /**
     * The bounds are kept as text, in the same form as value; no numeric type is imposed here.
     */
    private String minValue;
    private String maxValue;

    public Sdk_configuration_t() {
        super("", "");
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The getters ignore their argument and return the stored field.
     */
    public String getTag(String tag) {
        return this.tag;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getInternalName(String internalName) {
        return this.internalName;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType(String dataType) {
        return this.dataType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue(String value) {
        return this.value;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMinValue(String minValue) {
        return this.minValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getMaxValue(String maxValue) {
        return this.maxValue;
    }

    @Override
    public int getPropertyCount() {
        // Fixed at six whichever fields are null; a null field is still reported at its index.
        return 6;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return tag;
        if (i == 1) return internalName;
        if (i == 2) return dataType;
        if (i == 3) return value;
        if (i == 4) return minValue;
        if (i == 5) return maxValue;
        // Indices outside 0 to 5 return null rather than throwing.
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Each value must be a String or null; any other object fails the cast.
        if (i == 0) this.tag = (String) obj;
        if (i == 1) this.internalName = (String) obj;
        if (i == 2) this.dataType = (String) obj;
        if (i == 3) this.value = (String) obj;
        if (i == 4) this.minValue = (String) obj;
        if (i == 5) this.maxValue = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "tag";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "internalName";
        } else if (i == 2) {
            info.type = String.class;
            info.name = "dataType";
        } else if (i == 3) {
            info.type = String.class;
            info.name = "value";
        } else if (i == 4) {
            info.type = String.class;
            info.name = "minValue";
        } else if (i == 5) {
            info.type = String.class;
            info.name = "maxValue";
        }
    }
}
