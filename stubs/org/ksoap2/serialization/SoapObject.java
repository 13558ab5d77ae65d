// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (not served by any registry here).
// Written from the callers in com.zalvania.xgate.network.maxwell.sdk: an element with child properties
// addressed by position. The generated Sdk_*_t classes override the four property methods; the
// envelope writes and reads every SoapObject through them.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject {

	protected String namespace;
	protected String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public void setProperty(int index, Object value) {
		// Out-of-range indexes are padded with unnamed properties here; ksoap2's SoapObject throws
		// instead.
		while (values.size() <= index) {
			addProperty(null, null);
		}
		values.set(index, value);
	}

	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = names.get(index);
		Object value = values.get(index);
		info.type = value == null ? null : value.getClass();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(name)).append('{');
		for (int i = 0; i < getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			getPropertyInfo(i, null, info);
			sb.append(info.name).append('=').append(getProperty(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
