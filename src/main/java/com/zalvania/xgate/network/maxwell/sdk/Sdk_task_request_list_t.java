/*
 * Wraps a single task request as a one-property ksoap2 object whose only index, 0, returns the
 * request_t field.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public class Sdk_task_request_list_t extends SoapObject{
	
	//Property:request_t
	private Sdk_task_request_t request_t;
	

	//Constructor
	public Sdk_task_request_list_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 1;
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: request_t
		case 0:
					return request_t;
				
			}
		return null;
	}

	
	

	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
		switch (propertyIndex) {
			//Property Infos: request_t
		case 0:
					// The element name written for index 0 is "requstList", not the field name, so
					// the serialized element carries that exact spelling.
					info.name="requstList";
										info.type=Sdk_task_request_t.class;
					break;			}
	}

	
	
			
	//Setter
		
	public Sdk_task_request_t getRequest_t() {
		return request_t;
	}

	/**
	 * Stores the reference as given; getProperty returns this same object.
	 */
	public void setRequest_t(Sdk_task_request_t request_t) {
		this.request_t = request_t;
	}

					
}
