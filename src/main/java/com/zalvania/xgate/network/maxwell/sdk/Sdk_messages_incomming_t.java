/*
 * Holds one incoming message as three text values, from, message and transportType, and lets the
 * ksoap2 serializer read and write them by index. getPropertyCount, getProperty, setProperty and
 * getPropertyInfo share one order, 0 from, 1 message, 2 transportType, so the element name
 * reported for an index matches the value read or stored there. A change to one switch needs the
 * same change in the others. The typed setters and getters use the same fields.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public final class Sdk_messages_incomming_t extends SoapObject{
	
	//Property:from
	private java.lang.String from;
	
	//Property:message
	private java.lang.String message;
	
	//Property:transportType
	private java.lang.String transportType;
	

	//Constructor
	public Sdk_messages_incomming_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 3;
}
	
	/**
	 * Indexes outside 0 to 2 return null.
	 */
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: from
		case 0:
					return from;
				
		//Property Infos: message
		case 1:
					return message;
				
		//Property Infos: transportType
		case 2:
					return transportType;
				
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: from
		case 0:
					// The value must be a String or null; null clears the field and any other type
					// throws ClassCastException.
					from=(java.lang.String)value;
					break;
				
			//Property Infos: message
		case 1:
					message=(java.lang.String)value;
					break;
				
			//Property Infos: transportType
		case 2:
					transportType=(java.lang.String)value;
					break;
				
			}
		}
	
	

	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
		switch (propertyIndex) {
			//Property Infos: from
		case 0:
					info.name="from";
										info.type=PropertyInfo.STRING_CLASS;
					break;
				//Property Infos: message
		case 1:
					info.name="message";
										info.type=PropertyInfo.STRING_CLASS;
					break;
				//Property Infos: transportType
		case 2:
					info.name="transportType";
										info.type=PropertyInfo.STRING_CLASS;
					break;			}
	}

	
	
			
	//Setter
		
	public void setFrom(java.lang.String from){
		this.from = from;
	}

	/**
	 * The argument is not read; the stored from field is returned.
	 */
	public java.lang.String getFrom(java.lang.String value){
		return from;
	}	
			
	public void setMessage(java.lang.String message){
		this.message = message;
	}

	public java.lang.String getMessage(java.lang.String value){
		return message;
	}	
			
	public void setTransportType(java.lang.String transportType){
		this.transportType = transportType;
	}

	public java.lang.String getTransportType(java.lang.String value){
		return transportType;
	}	
					
}
