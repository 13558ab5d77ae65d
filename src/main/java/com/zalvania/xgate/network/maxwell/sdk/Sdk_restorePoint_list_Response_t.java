package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


/**
 * List reply: error code, error text and an array of restore points, one element each from index 2
 * on.
 */
public final class Sdk_restorePoint_list_Response_t extends SoapObject{
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	
	//Property:backupList
	private Sdk_restorePoint_data_t[] backupList;
	

	//Constructor
	public Sdk_restorePoint_list_Response_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 2 + (backupList == null ? 0 : backupList.length);
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: error
		case 0:
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 1:
					return errorMessage;
				
		//Property Infos: backupList
		default:
					if (propertyIndex >= 2) return backupList[propertyIndex - 2];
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
				
			//Property Infos: backupList
		default:
					if (propertyIndex >= 2) backupList=Sdk_PortType.putEntry(backupList, propertyIndex - 2, new Sdk_restorePoint_data_t(), value);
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
				//Property Infos: backupList
		default:
					info.name="backupList";
										info.type=Sdk_restorePoint_data_t.class;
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
			
	public void setBackupList(Sdk_restorePoint_data_t[] backupList){
		this.backupList = backupList;
	}

	public Sdk_restorePoint_data_t[] getBackupList(Sdk_restorePoint_data_t[] value){
		return backupList;
	}	
					
}
