/*
 * Carries the reply to a message send: an int error code, its text and an UnsignedLong reference
 * ID, mapped to ksoap2 by index 0 error, 1 errorMessage, 2 referenceID. getProperty, setProperty
 * and getPropertyInfo use the same index order, so the element name reported at an index matches
 * the value read or stored there.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.apache.axis.types.UnsignedLong;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public final class Sdk_messages_send_response_t extends SoapObject{
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	
	//Property:referenceID
	private UnsignedLong referenceID;
	

	//Constructor
	public Sdk_messages_send_response_t() {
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
					// getProperty returns Object, so the int is boxed.
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 1:
					return errorMessage;
				
		//Property Infos: referenceID
		case 2:
					return referenceID;
				
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: error
		case 0:
					// Parsing the text form accepts an Integer or any value whose toString is
					// decimal digits, so "42" gives 42; non-numeric text throws
					// NumberFormatException and null throws NullPointerException.
					error=Integer.parseInt(value.toString());
					break;
				
			//Property Infos: errorMessage
		case 1:
					errorMessage=value.toString();
					break;
				
			//Property Infos: referenceID
		case 2:
					// The cast needs the value to already be an UnsignedLong or null; any other
					// type throws ClassCastException.
					referenceID=(UnsignedLong)value;
					break;
				
			}
		}
	
	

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
				//Property Infos: referenceID
		case 2:
					info.name="referenceID";
										info.type=UnsignedLong.class;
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
			
	public void setReferenceID(UnsignedLong referenceID){
		this.referenceID = referenceID;
	}

	public UnsignedLong getReferenceID(UnsignedLong value){
		return referenceID;
	}	
					
}
