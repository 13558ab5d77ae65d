/*
 * Wraps each operation of a SOAP 1.1 web service in a blocking Java method. Every method builds a
 * request SoapObject with an empty namespace, named after the operation. It adds the credentials
 * and arguments as properties in call order, puts the request in a SoapSerializationEnvelope and
 * posts it through a new HttpTransportSE to whatever Configuration.getWsUrl() returns, with an
 * empty SOAPAction. Most methods then copy the reply's top-level values by position into a typed
 * result through setProperty. getVersion returns the reply's text, while getConnectionStatus and
 * performTask search nested entries for a single value. Nothing is kept between calls, and any
 * transport, cast or parse failure leaves the method as its declared Exception; putEntry is a
 * static helper that fills a typed array from one list entry of a reply.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;

import org.apache.axis.types.UnsignedLong;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Declares no instance fields, so any instance behaves like any other, and the service address is
 * looked up again on every call.
 */
public final class Sdk_PortType {
	/**
	 * Returned by performTask when no child of the reply is a structure holding at least four
	 * values, so a caller can only tell it apart from a real reply by comparing the text.
	 */
	public static final String UNKNOWN_RESPONSE = "UNKNOWN_RESPONSE";
	
	/**
	 * These are sequential codes 0 to 6 despite the shift notation: AUTHENTICATED is 2|1 = 3,
	 * CONNECTED is 4, TERMINATING is 4|1 = 5 and TERMINATED is 4|2 = 6. Because 3 equals
	 * DIALING|NEGOTIATING, the values overlap as bits and only make sense compared with ==, not
	 * tested as flags.
	 */
	public static final int MAXWELL_CONNECTION_UNKNOWN       =0;
	public static final int MAXWELL_CONNECTION_DIALING       =1;
	public static final int MAXWELL_CONNECTION_NEGOTIATING   =(1<<1);
	public static final int MAXWELL_CONNECTION_AUTHENTICATED =(1<<1) | (1 );
	public static final int MAXWELL_CONNECTION_CONNECTED     =(1<<2);
	public static final int MAXWELL_CONNECTION_TERMINATING   =(1<<2) | (1 );
	public static final int MAXWELL_CONNECTION_TERMINATED    =(1<<2) | (1<<1);

    /**
     * Sends a getVersion request with no arguments; debug is switched on so that ksoap2 keeps the
     * raw request and reply text in requestDump and responseDump for the log lines that follow the
     * call.
     */
    public String getVersion() throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "getVersion");
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.debug = true;
        ht.call("", _envelope);

        android.util.Log.d("SOAP", "requestDump -->" + ht.requestDump);
        android.util.Log.d("SOAP", "responseDump -->" + ht.responseDump);

        SoapPrimitive _response;
        // The reply must be a single value: a structured reply makes this cast throw
        // ClassCastException, which propagates like any transport error.
        _response = (SoapPrimitive)_envelope.getResponse();
        
        android.util.Log.d("SOAP", "RESPONSE -->" + _response);
		
        return _response.toString();
    }

   /**
    * Sends the credentials alone and copies the reply's top-level values into a new login
    * response, value k going to setProperty(k, …). The result is therefore only right when the
    * service's element order matches the index order that type expects. Unlike getVersion, no
    * request or reply dump is kept.
    */
   public Sdk_user_requstLogin_response_t requestLogin(Sdk_user_credentials_t userCredentials) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "requestLogin");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_user_requstLogin_response_t ret_val = new Sdk_user_requstLogin_response_t();
        // An empty reply leaves the result exactly as constructed, with no property set.
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

	/**
	 * Issues the same getStatus operation as getStatus, but returns a single integer taken from
	 * the reply instead of the whole reply. The transport gets a 60000 ms timeout, where most
	 * other methods here use the constructor without a timeout.
	 */
	public int getConnectionStatus(Sdk_user_credentials_t userCredentials, Sdk_generic_option_t[] request) throws Exception{
		SoapObject _rt = null;
		_rt = new SoapObject( "", "getStatus");
		_rt.addProperty("userCredentials",userCredentials);
		Vector vec_request = new Vector();
		// A null array is treated like an empty one: the request property is still added, holding
		// an empty Vector.
		if(null != request) {
			for (Sdk_generic_option_t gen_opt : request) {
				vec_request.addElement(gen_opt);
			}
		}
		_rt.addProperty("request",vec_request);
		SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		_envelope.bodyOut = _rt;
		HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl(),60000);
		ht.debug = true;
		ht.call("", _envelope);
		
		SoapObject _response;
		_response = (SoapObject)_envelope.getResponse();
		
		android.util.Log.d("SOAP", "responseDump -->" + ht.responseDump);
		
		android.util.Log.d("SOAP", "RESPONSE -->" + _response);
		
		int count = _response.getPropertyCount();
		
		android.util.Log.d("SOAP", "PROPERTY COUNT -->" + count);
		
		int status = 0;
		
		String entryName = null; 
						
		for (int x=0; x<count; x++) {
			Object property;
			
			// Plain values at the top level hold no name/value pair and are passed over without
			// affecting the search.
			if(!(_response.getProperty(x) instanceof SoapObject))continue;
			
			SoapObject _inner;
			
			_inner = (SoapObject) _response.getProperty(x);
			
			// Each entry holds its name first, followed by its value.
			for (int y=0; y<_inner.getPropertyCount(); y++) {
				property = _inner.getProperty(y);
				
				android.util.Log.d("SOAP", y + ": GET PROP -->" + property);
			
				// entryName is set again at the first value of every entry, so a name from one
				// entry never carries into the next entry that has values. For the wanted entry,
				// the first value after the name is returned at once and any later values are
				// never read.
				if (0==y) {
					entryName = (property.toString());
				} else if (entryName.equals("Internet connection status")){
					
					// Worked case: an entry holding "Internet connection status" then "4" returns
					// 4, the value of MAXWELL_CONNECTION_CONNECTED. Text that is not a decimal int
					// makes parseInt throw NumberFormatException, which propagates rather than
					// falling back to 0.
					status = Integer.parseInt(property.toString() );
					
					android.util.Log.d("SOAP", y + ": GET STATUS -->" + status);
					
					return status;
				} 
			}
		}
		
		// Reached when no entry has the wanted name or that entry holds only its name. The result
		// is 0, the same as MAXWELL_CONNECTION_UNKNOWN, so a missing entry and an explicit unknown
		// report cannot be told apart.
		return 0;
	}
	
    /**
     * Builds the same request as getConnectionStatus, with the same 60000 ms timeout and debug
     * dumps. Every top-level value, structured or plain, is handed to the result at its own index,
     * so index k of the result matches value k of the reply.
     */
    public Sdk_status_get_response_t getStatus(Sdk_user_credentials_t userCredentials, Sdk_generic_option_t[] request) throws Exception {
        Sdk_status_get_response_t statusGetResp = null;

        SoapObject _rt = null;
        _rt = new SoapObject( "", "getStatus");
        _rt.addProperty("userCredentials",userCredentials);
        Vector vec_request = new Vector();
        if(null != request) {
            for (Sdk_generic_option_t gen_opt : request) {
                vec_request.addElement(gen_opt);
            }
        }
        _rt.addProperty("request",vec_request);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl(),60000);
        ht.debug = true;
        ht.call("", _envelope);
    
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();
    
        android.util.Log.d("SOAP", "responseDump -->" + ht.responseDump);

        android.util.Log.d("SOAP", "RESPONSE -->" + _response);

        int count = _response.getPropertyCount();

        android.util.Log.d("SOAP", "PROPERTY COUNT -->" + count);

        // The result is only created once the call and the cast have succeeded, so a failure
        // throws instead of returning a partly filled object.
        statusGetResp = new Sdk_status_get_response_t();
        
        for (int x=0; x<count; x++) {
        	Object property;
        	property = _response.getProperty(x);
        
        	// Logging the runtime class shows whether ksoap2 parsed each value as a nested
        	// SoapObject or as a SoapPrimitive.
        	android.util.Log.d("SOAP", property.getClass() + ": GET PROP -->" + property.toString());
        	statusGetResp.setProperty(x, property);
        }
        
        return statusGetResp;
    }

    /**
     * Sends the tag requests as a Vector under reqList, keeping the array's order, and copies the
     * reply by position into the settings result. A null reqList sends an empty list. No dumps are
     * kept, and the constructor without a timeout is used.
     */
    public Sdk_configuration_getSettings_response_t getSettings(Sdk_user_credentials_t userCredentials, Sdk_configuration_tagRequest_t[] reqList) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "getSettings");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        Vector vec_reqList = new Vector();
        if(null != reqList) {
            for (Sdk_configuration_tagRequest_t tag_req : reqList) {
                vec_reqList.addElement(tag_req);
            }
        }
        _rt.addProperty("reqList",vec_reqList);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_configuration_getSettings_response_t ret_val = new Sdk_configuration_getSettings_response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Same shape as getSettings, but the set requests travel under setList and the reply fills the
     * set-settings response, again by position.
     */
    public Sdk_configuration_setSettings_response_t setSettings(Sdk_user_credentials_t userCredentials, Sdk_configuration_setRequst_t[] setList) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "setSettings");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        Vector vec_setList = new Vector();
        if(null != setList) {
            for (Sdk_configuration_setRequst_t set_req : setList) {
                vec_setList.addElement(set_req);
            }
        }
        _rt.addProperty("setList",vec_setList);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_configuration_setSettings_response_t ret_val = new Sdk_configuration_setSettings_response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * The task goes inside a task-list object rather than in a Vector, unlike every other list
     * argument in this class, and the reply is searched instead of copied into a typed result.
     */
    public String performTask(Sdk_user_credentials_t userCredentials, Sdk_task_request_t[] taskList) throws Exception {
    	Sdk_task_request_list_t sdk_task_reqlst = null;

        SoapObject _rt = null;
        _rt = new SoapObject( "", "performTask");
        _rt.addProperty("userCredentials",userCredentials);
        // Only the first task of the list is sent.
        sdk_task_reqlst = new Sdk_task_request_list_t();
		// taskList must be non-null and hold at least one element; otherwise this line throws
		// NullPointerException or ArrayIndexOutOfBoundsException before any request is sent.
		sdk_task_reqlst.setRequest_t(taskList[0]);
        _rt.addProperty("taskList",sdk_task_reqlst);
		SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.debug = true;
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        android.util.Log.d("SOAP", "responseDump -->" + ht.responseDump);
		
		android.util.Log.d("SOAP", "RESPONSE -->" + _response);
		
		int count = _response.getPropertyCount();
		
		android.util.Log.d("SOAP", "PROPERTY COUNT -->" + count);
		
		// Returns the text of the fourth value (index 3) of the first structured child that has at
		// least four values. For example, children holding 2 and then 5 values yield the second
		// child's fourth value. If that value is itself a structure, the SoapPrimitive cast throws
		// ClassCastException.
		for (int x=0; x<count; x++) {
			SoapObject _inner;
			if(!(_response.getProperty(x) instanceof SoapObject))continue;
			_inner = (SoapObject) _response.getProperty(x);
			// A child with fewer than four values is skipped rather than ending the search, so a
			// later, longer child can still supply the answer.
			if(_inner.getPropertyCount()<4)continue;
			return ((SoapPrimitive)_inner.getProperty(3)).toString();
		}
		
		// Reached for an empty reply and for a reply whose children are all plain values or
		// structures with fewer than four values.
		return UNKNOWN_RESPONSE;
		
    }

    /**
     * Sends destination and then message as string properties after the credentials, and copies
     * the reply by position into a send response. The service receives the values in exactly this
     * order, because ksoap2 writes properties in the order they are added.
     */
    public Sdk_messages_send_response_t sendTextMessage(Sdk_user_credentials_t userCredentials, String destination, String message) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "sendTextMessage");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("destination",destination);
        _rt.addProperty("message",message);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_messages_send_response_t ret_val = new Sdk_messages_send_response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Options travel as a Vector under options, and a null array becomes an empty list. The
     * reply's values are copied by position into the retrieve response without being inspected
     * here.
     */
    public Sdk_messages_retrieve_response_t retrieveMessages(Sdk_user_credentials_t userCredentials, Sdk_generic_option_t[] options) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "retrieveMessages");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        Vector vec_options = new Vector();
        if(null != options) {
            for (Sdk_generic_option_t option : options) {
                vec_options.addElement(option);
            }
        }
        _rt.addProperty("options",vec_options);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_messages_retrieve_response_t ret_val = new Sdk_messages_retrieve_response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Credentials-only request; the reply's values are copied by position into the user-list
     * response.
     */
    public Sdk_user_getList_Response_t getUserList(Sdk_user_credentials_t userCredentials) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "getUserList");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_user_getList_Response_t ret_val = new Sdk_user_getList_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Sends the user structure whole under user. The reply is copied by position into the same
     * response type that removeUser returns.
     */
    public Sdk_user_add_modify_remove_Response_t addModifyUser(Sdk_user_credentials_t userCredentials, Sdk_user_t user) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "addModifyUser");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("user",user);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_user_add_modify_remove_Response_t ret_val = new Sdk_user_add_modify_remove_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Names the user by a plain string instead of a user structure; otherwise the request and the
     * positional copy match addModifyUser.
     */
    public Sdk_user_add_modify_remove_Response_t removeUser(Sdk_user_credentials_t userCredentials, String userName) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "removeUser");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("userName",userName);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_user_add_modify_remove_Response_t ret_val = new Sdk_user_add_modify_remove_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Credentials-only request using the constructor without a timeout. ht.call parses the whole
     * reply before any value is copied into the log response.
     */
    public Sdk_diagnose_log_get_Response_t retrieveLog(Sdk_user_credentials_t userCredentials) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "retrieveLog");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_diagnose_log_get_Response_t ret_val = new Sdk_diagnose_log_get_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Adds nickName and then password as plain string properties after the credentials. Their
     * order here is their element order in the request body.
     */
    public Sdk_user_basic_info_updateResponse_t updateBasicUserInfo(Sdk_user_credentials_t userCredentials, String nickName, String password) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "updateBasicUserInfo");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("nickName",nickName);
        _rt.addProperty("password",password);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_user_basic_info_updateResponse_t ret_val = new Sdk_user_basic_info_updateResponse_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Builds the same request as sendTextMessage, destination then message, under the operation
     * name sendSMS, and returns the same send-response type.
     */
    public Sdk_messages_send_response_t sendSMS(Sdk_user_credentials_t userCredentials, String destination, String message) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "sendSMS");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("destination",destination);
        _rt.addProperty("message",message);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_messages_send_response_t ret_val = new Sdk_messages_send_response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Like sendSMS, but without a destination: only the credentials and the message are sent. The
     * reply fills the same send-response type.
     */
    public Sdk_messages_send_response_t sendSBD(Sdk_user_credentials_t userCredentials, String message) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "sendSBD");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("message",message);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_messages_send_response_t ret_val = new Sdk_messages_send_response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * The referenceID is added as the UnsignedLong object itself rather than as text, unlike the
     * flag in addNewContact, which is turned into a string before it is added.
     */
    public Sdk_messages_status_response_t checkMessageStatus(Sdk_user_credentials_t userCredentials, UnsignedLong referenceID) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "checkMessageStatus");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("referenceID",referenceID);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_messages_status_response_t ret_val = new Sdk_messages_status_response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Credentials-only request; the reply's values are copied by position into the contact-list
     * response.
     */
    public Sdk_contacts_getList_Response_t getContactList(Sdk_user_credentials_t userCredentials) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "getContactList");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_contacts_getList_Response_t ret_val = new Sdk_contacts_getList_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Builds the contact from separate name and number strings and a flag, whereas modifyContact
     * and removeContact send a whole contact structure. All three return the same response type.
     */
    public Sdk_contact_add_modify_remove_Response_t addNewContact(Sdk_user_credentials_t userCredentials, String name, String number, boolean isFavourite) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "addNewContact");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("name",name);
        _rt.addProperty("number",number);
        // Concatenating with "" sends the flag as the text "true" or "false", so the service
        // receives a string element rather than a typed boolean.
        _rt.addProperty("isFavourite",isFavourite+"");
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_contact_add_modify_remove_Response_t ret_val = new Sdk_contact_add_modify_remove_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Sends the contact structure whole; the request differs from removeContact only in its
     * operation name.
     */
    public Sdk_contact_add_modify_remove_Response_t modifyContact(Sdk_user_credentials_t userCredentials, Sdk_contact_t contact) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "modifyContact");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("contact",contact);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_contact_add_modify_remove_Response_t ret_val = new Sdk_contact_add_modify_remove_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Same request shape as modifyContact under the operation name removeContact, with the reply
     * copied by position.
     */
    public Sdk_contact_add_modify_remove_Response_t removeContact(Sdk_user_credentials_t userCredentials, Sdk_contact_t contact) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "removeContact");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("contact",contact);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_contact_add_modify_remove_Response_t ret_val = new Sdk_contact_add_modify_remove_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Restore points are addressed only by name. Create, remove and restore each send the
     * credentials plus restorePointName, return the same response type and differ only in the
     * operation name.
     */
    public Sdk_restorePoint_add_remove_restore_Response_t createRestorePoint(Sdk_user_credentials_t userCredentials, String restorePointName) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "createRestorePoint");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("restorePointName",restorePointName);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_restorePoint_add_remove_restore_Response_t ret_val = new Sdk_restorePoint_add_remove_restore_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Same request shape as createRestorePoint under the operation name removeRestorePoint.
     */
    public Sdk_restorePoint_add_remove_restore_Response_t removeRestorePoint(Sdk_user_credentials_t userCredentials, String restorePointName) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "removeRestorePoint");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("restorePointName",restorePointName);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_restorePoint_add_remove_restore_Response_t ret_val = new Sdk_restorePoint_add_remove_restore_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Credentials-only request; the reply's values are copied by position into the restore-point
     * list response.
     */
    public Sdk_restorePoint_list_Response_t listRestorePoints(Sdk_user_credentials_t userCredentials) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "listRestorePoints");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_restorePoint_list_Response_t ret_val = new Sdk_restorePoint_list_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Same request shape as createRestorePoint under the operation name restoreFromRestorePoint.
     */
    public Sdk_restorePoint_add_remove_restore_Response_t restoreFromRestorePoint(Sdk_user_credentials_t userCredentials, String restorePointName) throws Exception {
        SoapObject _rt = null;
        _rt = new SoapObject( "", "restoreFromRestorePoint");
        int i = 0;
        _rt.addProperty("userCredentials",userCredentials);
        _rt.addProperty("restorePointName",restorePointName);
        SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        _envelope.bodyOut = _rt;
        HttpTransportSE ht = new HttpTransportSE(Configuration.getWsUrl());
        ht.call("", _envelope);
        SoapObject _response;
        _response = (SoapObject)_envelope.getResponse();

        final int actualPropertyCount = _response.getPropertyCount();
        final Sdk_restorePoint_add_remove_restore_Response_t ret_val = new Sdk_restorePoint_add_remove_restore_Response_t();
        for(i=0;i<actualPropertyCount;i++) {
            ret_val.setProperty(i, _response.getProperty(i));
        }

        return ret_val;
    }

    /**
     * Reads one entry of a reply's list (an element of its own after error and errorMessage) into
     * item, each value by its text in the order of item's properties, and returns list with item
     * at index, grown to hold it.
     */
    @SuppressWarnings("unchecked")
    static <T extends SoapObject> T[] putEntry(T[] list, int index, T item, Object entry) {
        // entry must be a structured value: a plain value makes this cast throw ClassCastException
        // before item or list is changed.
        SoapObject values = (SoapObject) entry;
        for (int k = 0; k < values.getPropertyCount(); k++) {
            // The index range comes from the entry, so item must accept every index the entry has.
            // A nested structure inside the entry arrives flattened to its toString text, not as
            // an object.
            item.setProperty(k, values.getProperty(k).toString());
        }
        // A null list becomes a new array of item's runtime class with length index + 1. Otherwise
        // Arrays.copyOf returns a copy that grows only when index lies past the end. For example,
        // length 2 with index 4 gives length 5 with slots 2 and 3 left null, while length 5 with
        // index 1 stays at length 5. Because a copy is always made, the caller must keep the
        // returned array.
        list = list == null ? (T[]) Array.newInstance(item.getClass(), index + 1) : Arrays.copyOf(list, Math.max(list.length, index + 1));
        // The component type is fixed by the array passed in or, when that was null, by the first
        // item's class. Storing an item of an unrelated class therefore throws
        // ArrayStoreException.
        list[index] = item;
        return list;
    }

}
