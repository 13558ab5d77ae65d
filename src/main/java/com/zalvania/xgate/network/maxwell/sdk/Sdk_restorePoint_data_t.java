/*
 * Describes one restore point with four text fields, backupName, userName, dateTaken and
 * firmwareVersion, plus a boolean are_version_matched, mapped to ksoap2 by index 0 to 4 in that
 * order. getProperty boxes the boolean, and setProperty casts the text fields to String and turns
 * the flag's text into a boolean. getPropertyInfo reports the element name and type for each
 * index. All three switches must keep the same order, since the serializer pairs the name from
 * getPropertyInfo with the value at the same index.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;


public final class Sdk_restorePoint_data_t extends SoapObject{
	
	//Property:backupName
	private java.lang.String backupName;
	
	//Property:userName
	private java.lang.String userName;
	
	//Property:dateTaken
	private java.lang.String dateTaken;
	
	//Property:are_version_matched
	private boolean are_version_matched;
	
	//Property:firmwareVersion
	private java.lang.String firmwareVersion;
	

	//Constructor
	public Sdk_restorePoint_data_t() {
		super("", "");
	}
	

	//Override Functions
	public int getPropertyCount() {
		return 5;
}
	
	public Object getProperty(int propertyIndex){
		switch (propertyIndex) {
		//Property Infos: backupName
		case 0:
					return backupName;
				
		//Property Infos: userName
		case 1:
					return userName;
				
		//Property Infos: dateTaken
		case 2:
					return dateTaken;
				
		//Property Infos: are_version_matched
		case 3:
					// getProperty returns Object, so the boolean is boxed.
					return new Boolean(are_version_matched);
				
		//Property Infos: firmwareVersion
		case 4:
					return firmwareVersion;
				
			}
		return null;
	}

	
	
	
	
	
	
		
	public void setProperty(int propertyIndex, Object value) {
		switch (propertyIndex) {
			//Property Infos: backupName
		case 0:
					// The text fields use a cast, so the value must be a String or null; null
					// clears the field and any other type throws ClassCastException.
					backupName=(java.lang.String)value;
					break;
				
			//Property Infos: userName
		case 1:
					userName=(java.lang.String)value;
					break;
				
			//Property Infos: dateTaken
		case 2:
					dateTaken=(java.lang.String)value;
					break;
				
			//Property Infos: are_version_matched
		case 3:
					// Only the exact lowercase text "true" sets the flag: "true" gives true, while
					// "True", "1" or "false" give false; a null value throws NullPointerException.
					are_version_matched=value.toString().equals("true");
					break;
				
			//Property Infos: firmwareVersion
		case 4:
					firmwareVersion=(java.lang.String)value;
					break;
				
			}
		}
	
	

	/**
	 * Indexes above 4 leave info unchanged, and the properties table is not read.
	 */
	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
		switch (propertyIndex) {
			//Property Infos: backupName
		case 0:
					info.name="backupName";
										info.type=PropertyInfo.STRING_CLASS;
					break;
				//Property Infos: userName
		case 1:
					info.name="userName";
										info.type=PropertyInfo.STRING_CLASS;
					break;
				//Property Infos: dateTaken
		case 2:
					info.name="dateTaken";
										info.type=PropertyInfo.STRING_CLASS;
					break;
				//Property Infos: are_version_matched
		case 3:
					info.name="are_version_matched";
										info.type=PropertyInfo.BOOLEAN_CLASS;
					break;
				//Property Infos: firmwareVersion
		case 4:
					info.name="firmwareVersion";
										info.type=PropertyInfo.STRING_CLASS;
					break;			}
	}

	
	
			
	//Setter
		
	public void setBackupName(java.lang.String backupName){
		this.backupName = backupName;
	}

	public java.lang.String getBackupName(java.lang.String value){
		return backupName;
	}	
			
	public void setUserName(java.lang.String userName){
		this.userName = userName;
	}

	public java.lang.String getUserName(java.lang.String value){
		return userName;
	}	
			
	public void setDateTaken(java.lang.String dateTaken){
		this.dateTaken = dateTaken;
	}

	public java.lang.String getDateTaken(java.lang.String value){
		return dateTaken;
	}	
			
	public void setAre_version_matched(boolean are_version_matched){
		this.are_version_matched = are_version_matched;
	}

	/**
	 * The argument is not read; the stored flag is returned.
	 */
	public boolean getAre_version_matched(boolean value){
		return are_version_matched;
	}	
			
	public void setFirmwareVersion(java.lang.String firmwareVersion){
		this.firmwareVersion = firmwareVersion;
	}

	public java.lang.String getFirmwareVersion(java.lang.String value){
		return firmwareVersion;
	}	
					
}
