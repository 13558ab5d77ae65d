/*
 * Carries the reply to a message status query: an int error code, its text and an int
 * msgSentStatus, read and written by ksoap2 through index 0 error, 1 errorMessage, 2
 * msgSentStatus. getProperty, setProperty and getPropertyInfo must keep this order in step. Both
 * int fields are boxed on the way out and parsed from text on the way in.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public final class Sdk_messages_status_response_t extends SoapObject{
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	
	//Property:msgSentStatus
	private int msgSentStatus;
	

	//Constructor
	public Sdk_messages_status_response_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 3;
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: error
		case 0:
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 1:
					return errorMessage;
				
		//Property Infos: msgSentStatus
		case 2:
					return new Integer(msgSentStatus);
				
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: error
		case 0:
					error=Integer.parseInt(value.toString());
					break;
				
			//Property Infos: errorMessage
		case 1:
					// toString accepts any value type, so a non-String object does not throw here;
					// a null value throws NullPointerException.
					errorMessage=value.toString();
					break;
				
			//Property Infos: msgSentStatus
		case 2:
					// A value whose text is "3" stores 3; text such as "3.0" throws
					// NumberFormatException.
					msgSentStatus=Integer.parseInt(value.toString());
					break;
				
			}
		}
	
	

	/**
	 * Unknown indexes leave info unchanged, and the properties table is not read.
	 */
	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
		switch (propertyIndex) {
			//Property Infos: error
		case 0:
					info.name="error";
										info.type=PropertyInfo.INTEGER_CLASS;
					break;
				//Property Infos: errorMessage
		case 1:
					info.name="errorMessage";
										info.type=PropertyInfo.STRING_CLASS;
					break;
				//Property Infos: msgSentStatus
		case 2:
					info.name="msgSentStatus";
										info.type=PropertyInfo.INTEGER_CLASS;
					break;			}
	}

	
	
			
	//Setter
		
	public void setError(int error){
		this.error = error;
	}

	public int getError(int value){
		return error;
	}	
			
	public void setErrorMessage(java.lang.String errorMessage){
		this.errorMessage = errorMessage;
	}

	public java.lang.String getErrorMessage(java.lang.String value){
		return errorMessage;
	}	
			
	public void setMsgSentStatus(int msgSentStatus){
		this.msgSentStatus = msgSentStatus;
	}

	public int getMsgSentStatus(int value){
		return msgSentStatus;
	}	
					
}
