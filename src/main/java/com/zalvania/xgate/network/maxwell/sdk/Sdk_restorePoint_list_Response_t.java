package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


/**
 * List reply: error code, error text and an array of restore points.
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
		return 3;
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: error
		case 0:
					// Only indexes 0 and 1 return values; index 2 (backupList) returns null.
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
					error=Integer.parseInt(arg1.toString());
					break;
				
			//Property Infos: errorMessage
		case 1:
					errorMessage=(java.lang.String)arg1;
					break;
				
			//Property Infos: backupList
		case 2:
					
					// Index 2 stores nothing; backupList is only set through setBackupList.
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
				//Property Infos: backupList
		case 2:
					// No type is assigned for backupList, so info.type stays as passed in.
					info.name="backupList";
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
