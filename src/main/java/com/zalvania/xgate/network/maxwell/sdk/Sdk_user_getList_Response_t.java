package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Response to a user list request; getPropertyCount reports three properties, with the users array
 * at index 2.
 */
public final class Sdk_user_getList_Response_t extends SoapObject {
	private int error;

	private String errorMessage;

	private Sdk_user_t[] users;

	public Sdk_user_getList_Response_t() {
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

	public void setUsers(Sdk_user_t[] value) {
		this.users = value;
	}

	/**
	 * The argument is ignored and the stored array is returned as is, so callers share it with
	 * this object.
	 */
	public Sdk_user_t[] getUsers(Sdk_user_t[] dummy) {
		return this.users;
	}

	public int getPropertyCount() {
		return 3;
    }

	/**
	 * Index 2 has no case here, so the users array is never returned through this method and comes
	 * back null.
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

	/**
	 * Index 2 is not handled, so a deserialized users array is dropped and users stays as set by
	 * setUsers.
	 */
	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			this.error = Integer.parseInt(__obj.toString());
			break;
		case 1:
			this.errorMessage = (String) __obj;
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
		// Only the name is set for users, so the property type is left as whatever the
		// PropertyInfo already held.
		case 2:
			__info.name = "users";
			break;
        }
    }

}
