/*
 * Carries the reply to a task run: an int error code, its text and an array of per-task results.
 * Index 0 is error and index 1 is errorMessage in getProperty, setProperty and getPropertyInfo.
 * The taskResults array is held as a field and is read and written through setTaskResults and
 * getTaskResults.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public final class Sdk_task_perform_response_t extends SoapObject{
	
	//Property:error
	private int error;
	
	//Property:errorMessage
	private java.lang.String errorMessage;
	
	//Property:taskResults
	private Sdk_task_perform_Result_t[] taskResults;
	

	//Constructor
	public Sdk_task_perform_response_t() {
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
				
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: error
		case 0:
					// Parsed from the value's text, so "0" gives 0; non-numeric text throws
					// NumberFormatException and null throws NullPointerException.
					error=Integer.parseInt(value.toString());
					break;
				
			//Property Infos: errorMessage
		case 1:
					// The cast requires a String or null; null clears the field.
					errorMessage=(java.lang.String)value;
					break;
				
			//Property Infos: taskResults
		case 2:
					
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
				//Property Infos: taskResults
		case 2:
					info.name="taskResults";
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
			
	/**
	 * Stores the array reference as given, without copying.
	 */
	public void setTaskResults(Sdk_task_perform_Result_t[] taskResults){
		this.taskResults = taskResults;
	}

	/**
	 * The argument is not read; the stored array is returned.
	 */
	public Sdk_task_perform_Result_t[] getTaskResults(Sdk_task_perform_Result_t[] value){
		return taskResults;
	}	
					
}
