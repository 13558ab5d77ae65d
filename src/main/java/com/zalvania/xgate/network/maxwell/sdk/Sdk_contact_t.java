/*
 * One contact (id, name, number and favourite flag) as four ksoap2 properties at indices 0 to 3,
 * kept in the same order by getProperty, setProperty and getPropertyInfo. Incoming values are
 * converted from text: the id by integer parsing and the flag by string comparison.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_contact_t extends SoapObject {

    private int id;
    private String name;
    private String number;
    private boolean isFavourite;

    public Sdk_contact_t() {
        super("", "");
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId(int id) {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName(String name) {
        return this.name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber(String number) {
        return this.number;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public boolean getIsFavourite(boolean isFavourite) {
        return this.isFavourite;
    }

    @Override
    public int getPropertyCount() {
        return 4;
    }

    @Override
    public Object getProperty(int i) {
        if (i == 0) return new Integer(id);
        if (i == 1) return name;
        if (i == 2) return number;
        // Primitives are boxed so the property interface receives objects.
        if (i == 3) return new Boolean(isFavourite);
        return null;
    }

    @Override
    public void setProperty(int i, Object obj) {
        // The id needs a non-null obj with decimal integer text, otherwise this throws.
        if (i == 0) this.id = Integer.parseInt(obj.toString());
        // Name and number need a String or null; other types fail the cast.
        if (i == 1) this.name = (String) obj;
        if (i == 2) this.number = (String) obj;
        // Only text exactly equal to "true" sets the flag. "true" gives true, while "TRUE", "1" or
        // "yes" give false, and a null obj throws.
        if (i == 3) this.isFavourite = "true".equals(obj.toString());
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hash, PropertyInfo info) {
        if (i == 0) {
            info.type = Integer.class;
            info.name = "id";
        } else if (i == 1) {
            info.type = String.class;
            info.name = "name";
        } else if (i == 2) {
            info.type = String.class;
            info.name = "number";
        } else if (i == 3) {
            info.type = Boolean.class;
            info.name = "isFavourite";
        }
    }
}
