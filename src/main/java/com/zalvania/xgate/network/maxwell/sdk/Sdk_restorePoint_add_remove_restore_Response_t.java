/*
 * Carries an int error code and its text as a two-property ksoap2 object, index 0 error and index
 * 1 errorMessage, with getProperty, setProperty and getPropertyInfo using the same order.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public final class Sdk_restorePoint_add_remove_restore_Response_t extends SoapObject{
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	

	//Constructor
	public Sdk_restorePoint_add_remove_restore_Response_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		// The count stays at 2, so the serializer asks only for the indexes 0 and 1 that the
		// switches below handle.
		return 2;
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: error
		case 0:
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 1:
					return errorMessage;
				
			}
		// Indexes other than 0 and 1 return null.
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: error
		case 0:
					// Parsed from the value's text, so "-1" gives -1; non-numeric text throws
					// NumberFormatException.
					error=Integer.parseInt(value.toString());
					break;
				
			//Property Infos: errorMessage
		case 1:
					errorMessage=value.toString();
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
					break;			}
	}

	
	
			
	//Setter
		
	public void setError(int error){
		this.error = error;
	}

	/**
	 * The argument is not read; the stored error is returned.
	 */
	public int getError(int value){
		return error;
	}	
			
	public void setErrorMessage(java.lang.String errorMessage){
		this.errorMessage = errorMessage;
	}

	public java.lang.String getErrorMessage(java.lang.String value){
		return errorMessage;
	}	
					
}
