package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Request body naming a tag along with option entries. Index 0 is tag and index 1 is options.
 */
public final class Sdk_configuration_tagRequest_t extends SoapObject {

    private String tag;
    private Sdk_generic_option_t[] options;

    public Sdk_configuration_tagRequest_t() {
        super("", "");
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The argument is ignored; the stored tag is returned.
     */
    public String getTag(String tag) {
        return this.tag;
    }

    public void setOptions(Sdk_generic_option_t[] options) {
        this.options = options;
    }

    public Sdk_generic_option_t[] getOptions(Sdk_generic_option_t[] options) {
        return this.options;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public Object getProperty(int i) {
        // Slot 1 gives null even when options is set, so options is never read through the
        // property interface.
        if (i == 0) return tag;
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        if (i == 0) this.tag = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "tag";
        } else if (i == 1) {
            info.name = "options";
        }
    }
}
