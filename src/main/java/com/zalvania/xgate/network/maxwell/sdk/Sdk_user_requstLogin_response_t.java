/*
 * Holds an error code, a message and a single Sdk_user_t for ksoap2 serialization, reached by
 * index 0, 1 and 2 in each property method. The user is passed through as an object and is not
 * parsed from text.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_requstLogin_response_t extends SoapObject {
	private int error;

	private String errorMessage;

	private Sdk_user_t user;

	public Sdk_user_requstLogin_response_t() {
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

	public void setUser(Sdk_user_t value) {
		this.user = value;
	}

	public Sdk_user_t getUser(Sdk_user_t dummy) {
		return this.user;
	}

	/**
	 * Stays at 3 even when user is null, so the serializer still visits index 2, where getProperty
	 * returns null.
	 */
	public int getPropertyCount() {
		return 3;
    }

	public Object getProperty(int __index) {
		Object rtn = null;
		switch (__index) {
		case 0:
			rtn = new Integer(this.error);
			break;
		case 1:
			rtn = this.errorMessage;
			break;
		case 2:
			rtn = this.user;
			break;
        }

		return rtn;
    }

	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			// Parses the value's text, so a non-numeric string throws NumberFormatException.
			this.error = Integer.parseInt(__obj.toString());
			break;
		case 1:
			this.errorMessage = __obj.toString();
			break;
		case 2:
			// Casts directly: a null value leaves user null, and an object of any other type
			// throws ClassCastException.
			this.user = (Sdk_user_t) __obj;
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
		case 2:
			__info.name = "user";
			__info.type = Sdk_user_t.class;
			break;
        }
    }
}
