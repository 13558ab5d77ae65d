package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


/**
 * Response holding an error code, its message and an array of incoming messages, one element each
 * from index 2 on.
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
		return 2 + (messages == null ? 0 : messages.length);
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: error
		case 0:
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 1:
					return errorMessage;
				
		//Property Infos: messages
		default:
					if (propertyIndex >= 2) return messages[propertyIndex - 2];
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: error
		case 0:
					// Parses via toString, so a null value throws NullPointerException and
					// non-numeric text throws NumberFormatException.
					error=Integer.parseInt(value.toString());
					break;
				
			//Property Infos: errorMessage
		case 1:
					errorMessage=value.toString();
					break;
				
			//Property Infos: messages
		default:
					if (propertyIndex >= 2) messages=Sdk_PortType.putEntry(messages, propertyIndex - 2, new Sdk_messages_incomming_t(), value);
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
				//Property Infos: messages
		default:
					info.name="messages";
										info.type=Sdk_messages_incomming_t.class;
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
