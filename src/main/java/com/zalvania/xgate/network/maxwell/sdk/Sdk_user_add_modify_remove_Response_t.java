/*
 * Holds an int error code and a text message as a ksoap2 SoapObject with an empty namespace and
 * name. The serializer reaches both fields by index through getPropertyCount, getPropertyInfo,
 * getProperty and setProperty, which all use the order 0 = error, 1 = errorMessage.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_add_modify_remove_Response_t extends SoapObject {
	private int error;

	private String errorMessage;

	public Sdk_user_add_modify_remove_Response_t() {
		super("", "");
	}

	public void setError(int value) {
		this.error = value;
	}

	public int getError(int dummy) {
		return this.error;
	}

	public void setErrorMessage(String value) {
		this.errorMessage = value;
	}

	public String getErrorMessage(String dummy) {
		return this.errorMessage;
	}

	public int getPropertyCount() {
		return 2;
    }

	/**
	 * Boxes error at index 0 and returns the message at index 1; any other index yields null.
	 */
	public Object getProperty(int __index) {
		Object rtn = null;
		switch (__index) {
		case 0:
			rtn = new Integer(this.error);
			break;
		case 1:
			rtn = this.errorMessage;
			break;
        }

		return rtn;
    }

	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			// Parses the incoming value's text, so both "7" and Integer 7 set error to 7; text
			// such as "abc" throws NumberFormatException.
			this.error = Integer.parseInt(__obj.toString());
			break;
		case 1:
			this.errorMessage = __obj.toString();
			break;
        }
    }

	public void getPropertyInfo(int __index, Hashtable __table,
			PropertyInfo __info) {
		switch (__index) {
		case 0:
			__info.name = "error";
			__info.type = Integer.class;
			break;
		case 1:
			__info.name = "errorMessage";
			__info.type = String.class;
			break;
        }
    }
}
