// Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo (not served by any registry here).
// Written from the Sdk_*_t callers: getPropertyInfo fills in the element name and type of a property.
package org.ksoap2.serialization;

public class PropertyInfo {

	public static final Class INTEGER_CLASS = Integer.class;
	public static final Class STRING_CLASS = String.class;
	public static final Class BOOLEAN_CLASS = Boolean.class;

	/** The element name on the wire. */
	public String name;
	public Object type;
}
