/*
 * Exposes an error code, a message and a user array through ksoap2's indexed property methods.
 * getPropertyCount grows with the array, so the serializer asks getPropertyInfo and getProperty
 * once for each user. On reading, setProperty is called index by index, and the array is rebuilt
 * through Sdk_PortType.putEntry each time.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Response to a user list request: error, errorMessage, then the users array, one element each
 * from index 2 on.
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

	public Sdk_user_t[] getUsers(Sdk_user_t[] dummy) {
		return this.users;
	}

	public int getPropertyCount() {
		// With 3 users the count is 5: indexes 0 and 1 hold the scalars and 2 to 4 hold the users;
		// a null array gives 2.
		return 2 + (this.users == null ? 0 : this.users.length);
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
		default:
			// Index 5 reads users[3]; a negative index matches no branch and returns null.
			if (__index >= 2) rtn = this.users[__index - 2];
			break;
        }

		return rtn;
    }

	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			this.error = Integer.parseInt(__obj.toString());
			break;
		case 1:
			this.errorMessage = __obj.toString();
			break;
		default:
			// Passes slot __index - 2, a new Sdk_user_t and the incoming object to putEntry, then
			// replaces the field with the array it returns.
			if (__index >= 2) this.users = Sdk_PortType.putEntry(this.users, __index - 2, new Sdk_user_t(), __obj);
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
		// Every index other than 0 and 1, negative ones included, is described as an element named
		// users of type Sdk_user_t.
		default:
			__info.name = "users";
			__info.type = Sdk_user_t.class;
			break;
        }
    }

}
