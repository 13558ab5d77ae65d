package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


/**
 * One task request: a taskID and an array of options, one element each from index 1 on.
 */
public final class Sdk_task_request_t extends SoapObject{
	
	//Property:taskID
	private int taskID;
	
	//Property:options
	private  Sdk_generic_option_t[] options;
	
	

	

	//Constructor
	public Sdk_task_request_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 1 + (options == null ? 0 : options.length);
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: taskID
		case 0:
					return new Integer(taskID);
				
		//Property Infos: options
		default:
					if (propertyIndex >= 1) return options[propertyIndex - 1];
				
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: taskID
		case 0:
					// Only taskID can be set by index; the others are ignored, so options is only set
					// through setOptions.
					taskID=Integer.parseInt(value.toString());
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
				//Property Infos: options
		default:
					info.name="options";
										info.type=Sdk_generic_option_t.class;
										break;		
				}
	}

	
	
			
	//Setter
		
	public void setTaskID(int taskID){
		this.taskID = taskID;
	}

	public int getTaskID(int value){
		return taskID;
	}	
			
	public void setOptions( Sdk_generic_option_t[] options){
		this.options = options;
	}

	public  Sdk_generic_option_t[] getOptions( Sdk_generic_option_t[] value){
		return options;
	}	
					
}
