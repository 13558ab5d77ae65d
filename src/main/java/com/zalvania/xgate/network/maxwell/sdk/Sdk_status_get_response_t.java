package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


/**
 * Status reply: error code, error text and an array of status entries, one element each from
 * index 2 on.
 */
public final class Sdk_status_get_response_t extends SoapObject{
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	
	//Property:status
	private Sdk_status_t[] status;
	

	//Constructor
	public Sdk_status_get_response_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 2 + (status == null ? 0 : status.length);
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: error
		case 0:
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 1:
					return errorMessage;
				
		//Property Infos: status
		default:
					if (propertyIndex >= 2) return status[propertyIndex - 2];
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
					errorMessage=value.toString();
					break;
				
			//Property Infos: status
		default:
					if (propertyIndex >= 2) status=Sdk_PortType.putEntry(status, propertyIndex - 2, new Sdk_status_t(), value);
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
				//Property Infos: status
		default:
					info.name="status";
										info.type=Sdk_status_t.class;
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
			
	public void setStatus(Sdk_status_t[] status){
		this.status = status;
	}

	public Sdk_status_t[] getStatus(Sdk_status_t[] value){
		return status;
	}	
					
}
