/*
 * Holds the outcome of one task: an int taskID, an int error code, an errorMessage and a status
 * text, mapped to ksoap2 by index 0 taskID, 1 error, 2 errorMessage, 3 status. getProperty,
 * setProperty and getPropertyInfo follow this one order. The ints are boxed on output and parsed
 * from text on input, while both strings are cast.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public final class Sdk_task_perform_Result_t extends SoapObject{
	
	//Property:taskID
	private int taskID;
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	
	//Property:status
	private java.lang.String status;
	

	//Constructor
	public Sdk_task_perform_Result_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 4;
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: taskID
		case 0:
					return new Integer(taskID);
				
		//Property Infos: error
		case 1:
					return new Integer(error);
				
		//Property Infos: errorMessage
		case 2:
					return errorMessage;
				
		//Property Infos: status
		case 3:
					return status;
				
			}
		// Indexes outside 0 to 3 return null, and setProperty ignores them.
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: taskID
		case 0:
					// Parsed from the value's text, so an Integer and numeric text both work: "7"
					// stores 7, and non-numeric text throws NumberFormatException.
					taskID=Integer.parseInt(value.toString());
					break;
				
			//Property Infos: error
		case 1:
					error=Integer.parseInt(value.toString());
					break;
				
			//Property Infos: errorMessage
		case 2:
					// errorMessage is cast here rather than converted with toString, so the value
					// must be a String or null, or a ClassCastException is thrown.
					errorMessage=(java.lang.String)value;
					break;
				
			//Property Infos: status
		case 3:
					status=(java.lang.String)value;
					break;
				
			}
		}
	
	

	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
		switch (propertyIndex) {
			//Property Infos: taskID
		case 0:
					info.name="taskID";
										info.type=PropertyInfo.INTEGER_CLASS;
					break;
				//Property Infos: error
		case 1:
					info.name="error";
										info.type=PropertyInfo.INTEGER_CLASS;
					break;
				//Property Infos: errorMessage
		case 2:
					info.name="errorMessage";
										info.type=PropertyInfo.STRING_CLASS;
					break;
				//Property Infos: status
		case 3:
					info.name="status";
										info.type=PropertyInfo.STRING_CLASS;
					break;			}
	}

	
	
			
	//Setter
		
	public void setTaskID(int taskID){
		this.taskID = taskID;
	}

	/**
	 * The argument is not read; the stored taskID is returned.
	 */
	public int getTaskID(int value){
		return taskID;
	}	
			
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
			
	public void setStatus(java.lang.String status){
		this.status = status;
	}

	public java.lang.String getStatus(java.lang.String value){
		return status;
	}	
					
}
