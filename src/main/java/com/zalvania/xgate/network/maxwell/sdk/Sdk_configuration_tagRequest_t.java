/*
 * Request carrying a tag and a variable list of options through ksoap2's indexed properties.
 * getPropertyCount, getProperty and getPropertyInfo expose the options one per index after the
 * tag.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Request body naming a tag along with option entries. Index 0 is tag and 1 and on are the
 * options, one element each.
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
        // Three options give a count of 4, and index 3 reads options[2]; a null array gives 1, so
        // reads bounded by the count stop at the tag.
        return 1 + (options == null ? 0 : options.length);
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return tag;
        if (i >= 1) return options[i - 1];
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // Only the tag is stored on write; values at index 1 and above are not kept, so options
        // come only from setOptions.
        if (i == 0) this.tag = (String) obj;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = String.class;
            info.name = "tag";
        } else if (i >= 1) {
            info.type = Sdk_generic_option_t.class;
            info.name = "options";
        }
    }
}
