package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


/**
 * Response holding an error code, its message and an array of incoming messages.
 */
public final class Sdk_messages_retrieve_response_t extends SoapObject{
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	
	//Property:messages
	private Sdk_messages_incomming_t[] messages;
	

	//Constructor
	public Sdk_messages_retrieve_response_t() {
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
					// Only indexes 0 and 1 return values; index 2 (messages) falls through to null
					// even though three properties are counted.
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 1:
					return errorMessage;
				
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object arg1) {
		switch (propertyIndex) {
			//Property Infos: error
		case 0:
					// Parses via toString, so a null value throws NullPointerException and
					// non-numeric text throws NumberFormatException.
					error=Integer.parseInt(arg1.toString());
					break;
				
			//Property Infos: errorMessage
		case 1:
					errorMessage=(java.lang.String)arg1;
					break;
				
			//Property Infos: messages
		case 2:
					
					// Index 2 is accepted but nothing is stored, so messages stays as set through
					// setMessages.
					break;
				
			}
		}
	
	

	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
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
				//Property Infos: messages
		case 2:
					// No type is assigned for messages, leaving info.type unchanged.
					info.name="messages";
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
			
	public void setMessages(Sdk_messages_incomming_t[] messages){
		this.messages = messages;
	}

	public Sdk_messages_incomming_t[] getMessages(Sdk_messages_incomming_t[] value){
		return messages;
	}	
					
}
