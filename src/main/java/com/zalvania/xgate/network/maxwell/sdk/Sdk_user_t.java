/*
 * Describes one user record, a name, a password, an int priority and ten boolean flags, as a
 * ksoap2 SoapObject. Each field has a setter and a getter, and the serializer reads and writes it
 * by an index from 0 to 12 in field declaration order. getPropertyCount, getProperty, setProperty
 * and getPropertyInfo must keep that numbering in step, so a new field means extending all four
 * with the same index.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_t extends SoapObject {
	private String userName;

	private String password;

	private boolean outgoingCall;

	private boolean incomingCall;

	private int userPriority;

	private boolean sendSms;

	private boolean receiveSms;

	private boolean dataCall;

	private boolean tracking;

	private boolean emergency;

	private boolean isAdmin;

	private boolean canManageUsers;

	private boolean isSystemUser;

	/**
	 * Passes an empty namespace and an empty name to SoapObject.
	 */
	public Sdk_user_t() {
		super("", "");
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	/**
	 * Each getter ignores its argument and returns the stored field.
	 */
	public String getUserName(String dummy) {
		return this.userName;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public String getPassword(String dummy) {
		return this.password;
	}

	public void setOutgoingCall(boolean value) {
		this.outgoingCall = value;
	}

	public boolean getOutgoingCall(boolean dummy) {
		return this.outgoingCall;
	}

	public void setIncomingCall(boolean value) {
		this.incomingCall = value;
	}

	public boolean getIncomingCall(boolean dummy) {
		return this.incomingCall;
	}

	public void setUserPriority(int value) {
		this.userPriority = value;
	}

	public int getUserPriority(int dummy) {
		return this.userPriority;
	}

	public void setSendSms(boolean value) {
		this.sendSms = value;
	}

	public boolean getSendSms(boolean dummy) {
		return this.sendSms;
	}

	public void setReceiveSms(boolean value) {
		this.receiveSms = value;
	}

	public boolean getReceiveSms(boolean dummy) {
		return this.receiveSms;
	}

	public void setDataCall(boolean value) {
		this.dataCall = value;
	}

	public boolean getDataCall(boolean dummy) {
		return this.dataCall;
	}

	public void setTracking(boolean value) {
		this.tracking = value;
	}

	public boolean getTracking(boolean dummy) {
		return this.tracking;
	}

	public void setEmergency(boolean value) {
		this.emergency = value;
	}

	public boolean getEmergency(boolean dummy) {
		return this.emergency;
	}

	public void setIsAdmin(boolean value) {
		this.isAdmin = value;
	}

	public boolean getIsAdmin(boolean dummy) {
		return this.isAdmin;
	}

	public void setCanManageUsers(boolean value) {
		this.canManageUsers = value;
	}

	public boolean getCanManageUsers(boolean dummy) {
		return this.canManageUsers;
	}

	public void setIsSystemUser(boolean value) {
		this.isSystemUser = value;
	}

	public boolean getIsSystemUser(boolean dummy) {
		return this.isSystemUser;
	}

	/**
	 * One entry per field; it stays 13 whatever the field values are, so null strings are still
	 * visited.
	 */
	public int getPropertyCount() {
		return 13;
	}

	/**
	 * Boxes the primitives into Boolean or Integer and returns the strings as stored, possibly
	 * null; an index outside 0 to 12 returns null.
	 */
	public Object getProperty(int __index) {
		Object rtn = null;
		switch (__index) {
		case 0:
			rtn = this.userName;
			break;
		case 1:
			rtn = this.password;
			break;
		case 2:
			rtn = new Boolean(this.outgoingCall);
			break;
		case 3:
			rtn = new Boolean(this.incomingCall);
			break;
		case 4:
			rtn = new Integer(this.userPriority);
			break;
		case 5:
			rtn = new Boolean(this.sendSms);
			break;
		case 6:
			rtn = new Boolean(this.receiveSms);
			break;
		case 7:
			rtn = new Boolean(this.dataCall);
			break;
		case 8:
			rtn = new Boolean(this.tracking);
			break;
		case 9:
			rtn = new Boolean(this.emergency);
			break;
		case 10:
			rtn = new Boolean(this.isAdmin);
			break;
		case 11:
			rtn = new Boolean(this.canManageUsers);
			break;
		case 12:
			rtn = new Boolean(this.isSystemUser);
			break;
		}

		return rtn;
	}

	public void setProperty(int __index, Object __obj) {
		switch (__index) {
		case 0:
			// The casts keep a null value as null, but a non-String object, such as a parsed
			// primitive, throws ClassCastException.
			this.userName = (String) __obj;
			break;
		case 1:
			this.password = (String) __obj;
			break;
		case 2:
			// Only the exact text "true" sets a flag: "True", "1" and "false" all clear it, and a
			// null value throws NullPointerException from toString.
			this.outgoingCall = ("true".equals(__obj.toString()));
			break;
		case 3:
			this.incomingCall = ("true".equals(__obj.toString()));
			break;
		case 4:
			// Priority goes through Integer.parseInt, so "3" gives 3 and text such as "high"
			// throws NumberFormatException.
			this.userPriority = Integer.parseInt(__obj.toString());
			break;
		case 5:
			this.sendSms = ("true".equals(__obj.toString()));
			break;
		case 6:
			this.receiveSms = ("true".equals(__obj.toString()));
			break;
		case 7:
			this.dataCall = ("true".equals(__obj.toString()));
			break;
		case 8:
			// Same "true" comparison as the other flags, so a value's case must match exactly.
			this.tracking = ("true".equals(__obj.toString()));
			break;
		case 9:
			this.emergency = ("true".equals(__obj.toString()));
			break;
		case 10:
			this.isAdmin = ("true".equals(__obj.toString()));
			break;
		case 11:
			this.canManageUsers = ("true".equals(__obj.toString()));
			break;
		case 12:
			this.isSystemUser = ("true".equals(__obj.toString()));
			break;
		}
	}

	/**
	 * Fills in the element name and Java type the serializer uses for each index; an index outside
	 * 0 to 12 leaves the PropertyInfo unchanged.
	 */
	public void getPropertyInfo(int __index, Hashtable __table,
			PropertyInfo __info) {
		switch (__index) {
		case 0:
			__info.name = "userName";
			__info.type = String.class;
			break;
		case 1:
			__info.name = "password";
			__info.type = String.class;
			break;
		case 2:
			__info.name = "outgoingCall";
			__info.type = Boolean.class;
			break;
		case 3:
			__info.name = "incomingCall";
			__info.type = Boolean.class;
			break;
		case 4:
			// The only Integer entry, and the only field that setProperty parses as a number.
			__info.name = "userPriority";
			__info.type = Integer.class;
			break;
		case 5:
			__info.name = "sendSms";
			__info.type = Boolean.class;
			break;
		case 6:
			__info.name = "receiveSms";
			__info.type = Boolean.class;
			break;
		case 7:
			__info.name = "dataCall";
			__info.type = Boolean.class;
			break;
		case 8:
			__info.name = "tracking";
			__info.type = Boolean.class;
			break;
		case 9:
			__info.name = "emergency";
			__info.type = Boolean.class;
			break;
		case 10:
			__info.name = "isAdmin";
			__info.type = Boolean.class;
			break;
		case 11:
			__info.name = "canManageUsers";
			__info.type = Boolean.class;
			break;
		case 12:
			// Index 12 is the last one, and it matches the count of 13 returned by
			// getPropertyCount.
			__info.name = "isSystemUser";
			__info.type = Boolean.class;
			break;
		}
	}
}
