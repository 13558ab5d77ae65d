/*
 * Talks to a device's SOAP service over HTTP. Each public method builds an XML request body from
 * the caller's credentials and fixed options, and soapRequest wraps that body in a SOAP envelope,
 * posts it to the configured URL and returns the raw response text. A matching private parser then
 * reads that text in a single SAX pass, using an anonymous subclass of SoapHandler. Most parsers
 * watch for a label string and take the text of the next value element; two instead read every
 * error or responseCode element. Results go into a one- or three-slot final array or a
 * MaxwellStatus object, because an anonymous class can only capture effectively final locals.
 * Transport and parsing failures reach the caller as MaxwellException; the object holds only the
 * URL and the timeout, and its calls need no particular order.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MaxwellSoapClient {

	private static final String TAG = MaxwellSoapClient.class.getSimpleName();
	
	
	private String soap_url = null;
	/**
	 * Milliseconds: 1000*60 is 60,000, one minute, which soapRequest applies separately to
	 * connecting and to reading.
	 */
	private int timeout = 1000*60;
	
	
	/**
	 * The URL is only parsed when a request is made, so a malformed value surfaces then as
	 * MaxwellException, not here.
	 */
	public MaxwellSoapClient(String soap_url){
		this.soap_url = soap_url;
	}
	
	//escapes text placed inside XML elements
	private static String escapeXml(String s){
		// Null passes through as null, and string concatenation in the callers then puts the four
		// letters null into the XML.
		if(s == null) return null;
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped a second time; a<b&c becomes a&lt;b&amp;c, whereas replacing & last would turn
		// &lt; into &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Sends a getStatus request with the single option named active call and returns the integer
	 * that follows the Internet connection status label in the reply, or -1 when the reply has no
	 * such label and value.
	 */
	public int getStatus(String userName, String password) throws MaxwellException {
		String soap_body = 
		"<sdk:getStatus>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <request>\n"+
         "     \n"+
         	"         <!--Zero or more repetitions:-->\n"+
            "            <options>\n"+
               "               <name>active call</name>\n"+
               "               <value></value>\n"+
               "               <dataType>null</dataType>\n"+
            "            </options>\n"+
         "         </request>\n"+
      "      </sdk:getStatus>";
		// soapRequest throws MaxwellException itself, so only parser failures reach the catch
		// below, where they are printed and wrapped.
		String response = soapRequest(soap_body, "getStatus");
		try{
			return parseGetStatusResponse(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	/**
	 * Same request as getStatus, but the reply is read for the Call status label; idle is returned
	 * when that label is absent.
	 */
	public String getCallStatus(String userName, String password) throws MaxwellException {
		String soap_body = 
		"<sdk:getStatus>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <request>\n"+
         "     \n"+
         	"         <!--Zero or more repetitions:-->\n"+
            "            <options>\n"+
               "               <name>active call</name>\n"+
               "               <value></value>\n"+
               "               <dataType>null</dataType>\n"+
            "            </options>\n"+
         "         </request>\n"+
      "      </sdk:getStatus>";
		String response = soapRequest(soap_body, "getStatus");
		try{
			return parseGetCallStatus(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	/**
	 * Same active call request again, read for the Call type label, with None as the result when
	 * the label is absent.
	 */
	public String getCallType(String userName, String password) throws MaxwellException {
		String soap_body = 
		"<sdk:getStatus>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <request>\n"+
         "     \n"+
         	"         <!--Zero or more repetitions:-->\n"+
            "            <options>\n"+
               "               <name>active call</name>\n"+
               "               <value></value>\n"+
               "               <dataType>null</dataType>\n"+
            "            </options>\n"+
         "         </request>\n"+
      "      </sdk:getStatus>";
		String response = soapRequest(soap_body, "getStatus");
		try{
			return parseGetCallType(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	/**
	 * Asks for the iridium option group and parses the value after Iridium signal strength as an
	 * int, returning -1 if it is missing; a non-numeric value makes parseInt throw, and that
	 * exception is wrapped in MaxwellException.
	 */
	public int getSignalStrength(String userName, String password) throws MaxwellException {
		String soap_body = 
		"<sdk:getStatus>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <request>\n"+
         "     \n"+
         	"         <!--Zero or more repetitions:-->\n"+
            "            <options>\n"+
               "               <name>iridium</name>\n"+
               "               <value></value>\n"+
               "               <dataType>null</dataType>\n"+
            "            </options>\n"+
         "         </request>\n"+
      "      </sdk:getStatus>";
		String response = soapRequest(soap_body, "getStatus");
		try{
			return parseGetSignalStrength(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	/**
	 * Same iridium request, returning the text after the Iridium registration label, or unknown
	 * when the label is absent.
	 */
	public String getRegistration(String userName, String password) throws MaxwellException {
		String soap_body = 
		"<sdk:getStatus>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <request>\n"+
         "     \n"+
         	"         <!--Zero or more repetitions:-->\n"+
            "            <options>\n"+
               "               <name>iridium</name>\n"+
               "               <value></value>\n"+
               "               <dataType>null</dataType>\n"+
            "            </options>\n"+
         "         </request>\n"+
      "      </sdk:getStatus>";
		String response = soapRequest(soap_body, "getStatus");
		try{
			return parseGetRegistration(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	/**
	 * Requests the power option group and reads the Wi-fi status label from the reply; the result
	 * is true only when that value equals true in any letter case, and false otherwise or when the
	 * label is absent.
	 */
	public boolean getWifiStatus(String userName, String password) throws MaxwellException {
		String soap_body = 
		"<sdk:getStatus>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <request>\n"+
         "     \n"+
         	"         <!--Zero or more repetitions:-->\n"+
            "            <options>\n"+
               "               <name>power</name>\n"+
               "               <value></value>\n"+
               "               <dataType>null</dataType>\n"+
            "            </options>\n"+
         "         </request>\n"+
      "      </sdk:getStatus>";
		String response = soapRequest(soap_body, "getStatus");
		try{
			return parseGetWifiStatus(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	
	/**
	 * Requests the option named all and fills one MaxwellStatus from all six labels parseAllStatus
	 * knows, in a single round trip.
	 */
	public MaxwellStatus getAllStatus(String userName, String password) throws MaxwellException {
		String soap_body = 
		"<sdk:getStatus>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <request>\n"+
         "     \n"+
         	"         <!--Zero or more repetitions:-->\n"+
            "            <options>\n"+
               "               <name>all</name>\n"+
               "               <value></value>\n"+
               "               <dataType>null</dataType>\n"+
            "            </options>\n"+
         "         </request>\n"+
      "      </sdk:getStatus>";
		String response = soapRequest(soap_body, "getStatus");
		try{
			return parseAllStatus(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	/**
	 * Sends a performTask request with taskID 2 whose set state option is 1 for on and 0 for off,
	 * together with fixed firewall and DNS options, and returns the responseCode from the reply,
	 * or -1 if the reply has none.
	 */
	public int toggleInternetConnection(String userName, String password, boolean on) throws MaxwellException {
		String onstr = "0";
		if(on) onstr = "1";
		
		// The host and port placed in the firewall exceptions come from a fresh UserAccount: its
		// server index selects an entry of Config.CONFIG_HOSTS, whose server IP becomes the host.
		UserAccount userAccount = new UserAccount();
		  String hostname = Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip();		
		  
		  //Firewall exceptions string
		  String exceptionString = hostname+"-"+userAccount.getPort()+"-all" +";all-"+3119+"-all" +";all-"+3120+"-all" +";all-"+3121+"-all";
		  // Entries are joined by semicolons and each has three dash-separated parts; with host h
		  // and port 5000 the string reads h-5000-all;all-3119-all;all-3120-all;all-3121-all.
		  Log.d("@@@", "Firewall Exception string->"+exceptionString);

		
		// All options go in one requestList: set state carries onstr, the firewall-allow and DNS
		// options always send false, and the exception string built above fills Firewall
		// exceptions.
		String soap_body = 
		"<sdk:performTask>\n"+ 
         "         <userCredentials>\n"+
             "            <userName>"+escapeXml(userName)+"</userName>\n"+
             "            <password>"+escapeXml(password)+"</password>\n"+
         "         </userCredentials>\n"+
         "         <taskList>\n"+
            "            <!--1 or more repetitions:-->\n"+
            "            <requestList>\n"+
               "               <taskID>2</taskID>\n"+
               "               <!--Zero or more repetitions:-->\n"+
               "               <options>\n"+
                  "                  <name>set state</name>\n"+
                  "                  <value>"+onstr+"</value>\n"+
                  "                  <dataType>boolean</dataType>\n"+
               "               </options>\n"+
               "               <options>\n"+
                   "                   <name>Firewall allow all traffic</name>\n"+
                   "                   <value>false</value>\n"+
                   "                   <dataType>boolean</dataType>\n"+
               "               </options>\n"+
               "               <options>\n"+
                   "                   <name>Firewall exceptions</name>\n"+
                   "                   <value>"+exceptionString+"</value>\n"+
                   "                   <dataType>string</dataType>\n"+
               "               </options>\n"+
               "               <options>\n"+
                   "                   <name>Enable DNS forwarding</name>\n"+
                   "                   <value>false</value>\n"+
                   "                   <dataType>boolean</dataType>\n"+
               "               </options>\n"+
            "            </requestList>\n"+
         "         </taskList>\n"+
      "      </sdk:performTask>";
		// The action name is appended to the SOAPAction header inside soapRequest, so it must
		// match the body's sdk element.
		String response = soapRequest(soap_body, "performTask");
		try{
			return parsePerformTaskResponse(response);
		}catch(Exception e){
			e.printStackTrace();
			throw new MaxwellException(e);
		}
	}
	
	/**
	 * Writes three settings in one setSettings call: tag FC gets dnsstr, FA gets the inverted
	 * onstr and FB gets the exception list. For dns true and on true the body carries FC=1 and
	 * FA=0. The result holds the reply's error codes in the order the error elements appear.
	 */
	public int[] setFirewall(String userName, String password, boolean dns, boolean on, String exceptions) throws MaxwellException {
		String onstr = "1"; //this is opposite, 0=on, 1=off
		if(on) onstr = "0"; //this is opposite, 0=on, 1=off
		
		String dnsstr = "0";
		if(dns) dnsstr = "1";
		
		if(exceptions==null) exceptions="1.1.1.1-9999-udp"; //default entry when none given
		
		String soap_body = 
				" <sdk:setSettings>\n"+ 
		        "         <userCredentials>\n"+
		        "            <userName>"+escapeXml(userName)+"</userName>\n"+
		        "            <password>"+escapeXml(password)+"</password>\n"+
		        "         </userCredentials>\n"+
		        "         <setList>\n"+
		        "            <!--Zero or more repetitions:-->\n"+
		        "            <setRequests>\n"+
		        "               <tag>FC</tag>\n"+
		        "                  <value>"+dnsstr+"</value>\n"+
		        "            </setRequests>\n"+
		        "            <setRequests>\n"+
		        "               <tag>FA</tag>\n"+
		        "                  <value>"+onstr+"</value>\n"+
		        "            </setRequests>\n"+
		         "             <setRequests>\n"+
			        "               <tag>FB</tag>\n"+
			        "       \t    <value>"+escapeXml(exceptions)+"</value>\n"+
			    "            </setRequests>\n"+
		        "         </setList>\n"+
		        "      </sdk:setSettings>";
				String response = soapRequest(soap_body, "setSettings");
				try{
					return parseSetSettingsResponse(response);
				}catch(Exception e){
					e.printStackTrace();
					throw new MaxwellException(e);
				}
	}
	
	/**
	 * Sends a single setSettings request under tag ND with the escaped phone text and returns the
	 * same three-slot error array; slots with no matching error element in the reply stay -1.
	 */
	public int[] setPhone(String userName, String password, String phone) throws MaxwellException {
		
		String soap_body = 
				" <sdk:setSettings>\n"+ 
		        "         <userCredentials>\n"+
		        "            <userName>"+escapeXml(userName)+"</userName>\n"+
		        "            <password>"+escapeXml(password)+"</password>\n"+
		        "         </userCredentials>\n"+
		        "         <setList>\n"+
		        "            <setRequests>\n"+
		        "               <tag>ND</tag>\n"+
		        "                  <value>"+escapeXml(phone)+"</value>\n"+
		        "            </setRequests>\n"+
		        "         </setList>\n"+
		        "      </sdk:setSettings>";
				String response = soapRequest(soap_body, "setSettings");
				try{
					return parseSetSettingsResponse(response);
				}catch(Exception e){
					e.printStackTrace();
					throw new MaxwellException(e);
				}
	}
	
	/**
	 * Collects the text of each error element, in document order, into a three-slot array that
	 * starts as -1, -1, -1; a reply with errors 0 and 5 yields 0, 5, -1.
	 */
	private int[] parseSetSettingsResponse(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final int[] status = {-1, -1, -1};
		
		DefaultHandler handler = new SoapHandler() 
		{
			// Index of the next slot to fill; it only grows, so a fourth error element overruns
			// the array and the resulting exception becomes MaxwellException in the caller.
			private int index = 0;
			// Set by an error start tag and cleared after the next text chunk is parsed, so only
			// the first chunk after each error tag is read.
			private boolean errorField;
			
			public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        {
				if (qName.equalsIgnoreCase("error")) 
	            {
					errorField = true;
	            } 
	            
			}
			
			public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        {
				String value = new String(ch, start, length); 
		        if(errorField)
		        {
		        	// If the error element is empty, the next chunk is whatever text follows it,
		        	// and non-numeric text makes parseInt throw.
		        	status[index] = Integer.parseInt(value);
		        	index++;
		        	errorField = false;
		        }
			}
			
		};
		
		// SoapHandler.startElement and characters run first and then call the Impl hooks
		// overridden here.
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return status;
	}
	

	
	/**
	 * Returns the integer from the responseCode element, or -1 when none appears; if several
	 * appear, each overwrites the one before, so the last one wins.
	 */
	private int parsePerformTaskResponse(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		// One-slot array so the anonymous handler can write the result that this method returns.
		final int[] status = {-1};
		
		DefaultHandler handler = new SoapHandler() 
		{
			private boolean responseCodeField;
			
			public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        {
				if (qName.equalsIgnoreCase("responseCode")) 
	            {
					responseCodeField = true;
	            } 
	            
			}
			
			public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        {
				String value = new String(ch, start, length); 
		        if(responseCodeField )
		        {
		        	status[0] = Integer.parseInt(value);
		        	responseCodeField  = false;
		        }
			}
			
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return status[0];
	}
	
	/**
	 * Pairs a label with the value that follows it. Text equal to Internet connection status arms
	 * statusField, the next value start tag arms valueField, and the first text chunk after that
	 * is parsed as the result. For <name>Internet connection status</name><value>1</value> the
	 * result is 1.
	 */
	private int parseGetStatusResponse(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final int[] status = {-1};
		
		
		
		DefaultHandler handler = new SoapHandler() 
		{
			private boolean statusField;
			private boolean valueField;
		   
		    public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        { 
		           
	            // The statusField condition keeps value elements of other options from being read,
	            // since only the value element after the matching label sets valueField.
	            if (qName.equalsIgnoreCase("value") && statusField ) 
	            { 
	               valueField = true;
	            } 
	        } 
		    
	        public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        { 
	           String value = new String(ch, start, length); 
	           // The comparison is against a whole characters chunk, so the label is recognized
	           // only when the parser delivers it as exactly one chunk with no surrounding
	           // whitespace.
	           if (value.equals("Internet connection status"))
	           {
	               statusField = true;                
	           }
	           else if(valueField )
	           {
	        	   status[0] = Integer.parseInt(value);
	        	   // Clearing both flags keeps later value elements in the reply from overwriting
	        	   // the result.
	        	   statusField = false;
	        	   valueField = false;
	           }
	       } 
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return status[0];
	}
	
	/**
	 * Same label-then-value scan as parseGetStatusResponse, keyed on Call status and keeping the
	 * text as is; idle is the result when the label never appears.
	 */
	private String parseGetCallStatus(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final String[] status = {"idle"};
		
		
		
		DefaultHandler handler = new SoapHandler() 
		{
			private boolean statusField;
			private boolean valueField;
		   
		    public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        { 
		           
	            if (qName.equalsIgnoreCase("value") && statusField ) 
	            { 
	               valueField = true;
	            } 
	        } 
		    
	        public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        { 
	           String value = new String(ch, start, length); 
	           if (value.equals("Call status"))
	           {
	               statusField = true;                
	           }
	           else if(valueField )
	           {
	        	   status[0] = value;
	        	   statusField = false;
	        	   valueField = false;
	           }
	       } 
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return status[0];
	}
	
	/**
	 * Same scan keyed on Call type, defaulting to None.
	 */
	private String parseGetCallType(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final String[] callType = {"None"};

		DefaultHandler handler = new SoapHandler() 
		{
			private boolean statusField;
			private boolean valueField;
		   
		    public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        { 
		           
	            if (qName.equalsIgnoreCase("value") && statusField ) 
	            { 
	               valueField = true;
	            }
	        } 
		    
	        public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        { 
	           String value = new String(ch, start, length); 
	           if (value.equals("Call type"))
	           {
	               statusField = true;                
	           }
	           else if(valueField )
	           {
	        	   callType[0] = value;
	        	   statusField = false;
	        	   valueField = false;
	           }
	       } 
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return callType[0];
	}
	
	/**
	 * Same scan keyed on Iridium signal strength with an int result defaulting to -1; a
	 * non-numeric value throws from parseInt.
	 */
	private int parseGetSignalStrength(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final int[] status = {-1};

		DefaultHandler handler = new SoapHandler() 
		{
			private boolean statusField;
			private boolean valueField;
		   
		    public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        { 
		           
	            if (qName.equalsIgnoreCase("value") && statusField ) 
	            { 
	               valueField = true;
	            } 
	        } 
		    
	        public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        { 
	           String value = new String(ch, start, length); 
	           if (value.equals("Iridium signal strength"))
	           {
	               statusField = true;                
	           }
	           else if(valueField )
	           {
	        	   status[0] = Integer.parseInt(value);
	        	   statusField = false;
	        	   valueField = false;
	           }
	       } 
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return status[0];
	}
	
	/**
	 * Same scan keyed on Iridium registration, defaulting to unknown.
	 */
	private String parseGetRegistration(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final String[] status = {"unknown"};

		DefaultHandler handler = new SoapHandler() 
		{
			private boolean statusField;
			private boolean valueField;
		   
		    public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        { 
		           
	            if (qName.equalsIgnoreCase("value") && statusField ) 
	            { 
	               valueField = true;
	            } 
	        } 
		    
	        public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        { 
	           String value = new String(ch, start, length); 
	           if (value.equals("Iridium registration"))
	           {
	               statusField = true;                
	           }
	           else if(valueField )
	           {
	        	   status[0] = value;
	        	   statusField = false;
	        	   valueField = false;
	           }
	       } 
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return status[0];
	}
	
	/**
	 * Same scan keyed on Wi-fi status; the value maps to true only for the text true in any letter
	 * case.
	 */
	private boolean parseGetWifiStatus(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final boolean[] status = {false};

		DefaultHandler handler = new SoapHandler() 
		{
			private boolean statusField;
			private boolean valueField;
		   
		    public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        { 
		           
	            if (qName.equalsIgnoreCase("value") && statusField ) 
	            { 
	               valueField = true;
	            } 
	        } 
		    
	        public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        { 
	           String value = new String(ch, start, length); 
	           if (value.equals("Wi-fi status"))
	           {
	               statusField = true;                
	           }
	           else if(valueField )
	           {
	        	   if (value.equalsIgnoreCase("true")) {
	        	   	status[0] = true;
	           	   }
				   else {
	        	   	status[0] = false;
				   }
	        	   statusField = false;
	        	   valueField = false;
	           }
	       } 
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return status[0];
	}
	
	/**
	 * Runs the label-then-value scan for six labels at once, each with its own pair of flags, and
	 * copies each value into the matching MaxwellStatus setter; a field whose label is absent
	 * keeps whatever MaxwellStatus sets on construction.
	 */
	private MaxwellStatus parseAllStatus(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		
		final MaxwellStatus maxwellStatus = new MaxwellStatus();

		DefaultHandler handler = new SoapHandler() 
		{
			private boolean internetConnectionStatusField;
			private boolean internetConnectionStatusValueField;
			private boolean callStatusField;
			private boolean callStatusValueField;
			private boolean callTypeField;
			private boolean callTypeValueField;
			private boolean signalStrengthField;
			private boolean signalStrengthValueField;
			private boolean registrationField;
			private boolean registrationValueField;
			private boolean wifiStatusField;
			private boolean wifiStatusValueField;
		   
		    // Only one label flag is expected to be set at a time, because each is cleared when
		    // its value is read; if two were set, the earliest branch in this chain would take the
		    // value element.
		    public void startElementImpl(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException 
	        { 
		           
	    	if (qName.equalsIgnoreCase("value") && internetConnectionStatusField ) 
            { 
               internetConnectionStatusValueField = true;
            } 
    		else if (qName.equalsIgnoreCase("value") && callStatusField ) 
			{ 
			   callStatusValueField = true;
			}
    		else if (qName.equalsIgnoreCase("value") && callTypeField) 
			{ 
			   callTypeValueField = true;
			}
    		else if (qName.equalsIgnoreCase("value") && signalStrengthField) 
			{ 
			   signalStrengthValueField = true;
			}
    		else if (qName.equalsIgnoreCase("value") && registrationField) 
			{ 
			   registrationValueField = true;
			}
    		else if (qName.equalsIgnoreCase("value") && wifiStatusField) 
			{ 
			   wifiStatusValueField = true;
			} 
	        } 
		    
	        public void charactersImpl(char ch[], int start, int length) throws SAXException 
	        { 
	           String value = new String(ch, start, length); 
	           // Label checks come before value checks, so a value chunk whose text equals one of
	           // the labels would be taken as a label.
	           if (value.equals("Internet connection status"))
	           {
	        	   internetConnectionStatusField = true;                
	           }
	           else if (value.equals("Call status"))
	           {
	        	   callStatusField = true;                
	           }
	           else if (value.equals("Call type"))
	           {
	        	   callTypeField = true;                
	           }
	           else if (value.equals("Iridium signal strength"))
	           {
	        	   signalStrengthField = true;                
	           }
	           else if (value.equals("Iridium registration"))
	           {
	        	   registrationField = true;                
	           }
	           else if (value.equals("Wi-fi status"))
	           {
	        	   wifiStatusField = true;                
	           }
	           else if(internetConnectionStatusValueField )
	           {
	        	   // Internet connection status and signal strength go through parseInt, so
	        	   // non-numeric text in either makes the whole parse fail.
	        	   maxwellStatus.setInternetConnectionStatus(Integer.parseInt(value));
	        	   internetConnectionStatusField = false;
	        	   internetConnectionStatusValueField = false;
	           }
	           else if(callStatusValueField )
	           {
	        	   maxwellStatus.setCallStatus(value);
	        	   callStatusField = false;
	        	   callStatusValueField = false;
	           }
	           else if(callTypeValueField )
	           {
	        	   maxwellStatus.setCallType(value);
	        	   callTypeField = false;
	        	   callTypeValueField = false;
	           }
	           else if(signalStrengthValueField )
	           {
	        	   maxwellStatus.setSignalStrength(Integer.parseInt(value));   
	        	   signalStrengthField = false;
	        	   signalStrengthValueField = false;
	           }
	           else if(registrationValueField )
	           {
	        	   maxwellStatus.setRegistration(value);
	        	   registrationField = false;
	        	   registrationValueField = false;
	           }
	           else if(wifiStatusValueField )
	           {
	        	   // Boolean.parseBoolean gives true only for true in any letter case, matching
	        	   // parseGetWifiStatus.
	        	   maxwellStatus.setWifiStatus(Boolean.parseBoolean(value));
	        	   wifiStatusField = false;
	        	   wifiStatusValueField = false;
	           }
	       } 
		};
		
		saxParser.parse(new InputSource(new StringReader(xml)), handler);
		
		return maxwellStatus;
	}
	
	
	/**
	 * Wraps soap_body in an envelope that declares the soapenv and sdk prefixes the bodies use,
	 * posts it with a SOAPAction header ending in the action name, and returns the whole response
	 * text. Every exception, including a malformed URL or a timeout, is rethrown as
	 * MaxwellException.
	 */
	private String soapRequest(String soap_body, String action) throws MaxwellException {
		try{
			System.out.println("URL -->"+soap_url);
			URL url = new URL(soap_url);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("SOAPAction", "http://192.168.0.1/sdk/"+action);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The read timeout applies to each blocking read, not to the whole response, so a slow
			// reply that keeps trickling in can take longer than one minute in total.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"http://192.168.0.1/sdk/\">"
					+"\n   <soapenv:Header/>\n"
					+"   <soapenv:Body>\n"
					+soap_body
					+"   </soapenv:Body>\n"
					+"</soapenv:Envelope>";

			//the password is masked before logging
			System.out.println("SENDING XML -->"+xml.replaceAll("(?s)<password>.*?</password>", "<password>***</password>"));

			//send the soap request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			// writeBytes writes one byte per char of the envelope.
			wr.writeBytes(xml);
			wr.flush();
			// Closing the output before asking for the input completes the request body so the
			// server can answer.
			wr.close();

			//get the response
			InputStream is = connection.getInputStream();
			// For an HTTP status of 400 or above, the getInputStream call above throws, so such a
			// reply arrives as MaxwellException and never reaches the parsers.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer lines = new StringBuffer();
			while((line=bufferedReader.readLine())!=null){
				// readLine drops line terminators and a newline is appended after each line, so
				// CRLF replies come back with plain newlines and a non-empty reply always ends in
				// a newline.
				lines.append(line).append("\n");
			}
			System.out.println(lines.toString().length()+": SOAP RESPONSE:\n"+lines);


			return lines.toString();

		}catch(Exception e){
			throw new MaxwellException(e);
		}
	}



	/**
	 * Base SAX handler for the parsers: it tracks a SOAP faultstring and a text buffer itself,
	 * then forwards each start tag and text chunk to the Impl hooks that the anonymous subclasses
	 * override; endElement only forwards.
	 */
	private class SoapHandler extends DefaultHandler {
		private boolean faultField = false;
	    /**
	     * Holds the first text chunk after a faultstring start tag; it stays null when the reply
	     * has no fault.
	     */
	    final String[] fault = {null};
		/**
		 * Reset to an empty builder at every start tag, so it holds all text since the most recent
		 * start tag, including text after any end tags that follow it; it is null until the first
		 * element.
		 */
		protected StringBuilder buf = null;
		public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException 
        {
			if (qName.equalsIgnoreCase("faultstring")) 
            {
               faultField = true;
            } 
			// The buffer is reset before the hook runs, so startElementImpl sees an empty buffer
			// for the new element.
			buf = new StringBuilder();
			startElementImpl(uri, localName, qName, attributes);
        }
		
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			endElementImpl(uri, localName, qName);
        }
		
        public void characters(char ch[], int start, int length) throws SAXException 
        {
	           if(faultField )
	           {
	        	   fault[0] = new String(ch, start, length);
	        	   faultField = false;
	           }
	           if (buf != null) {
                   // Only the chars from start to start+length belong to this chunk; the rest of
                   // ch is the parser's own buffer.
                   for (int i = start; i < start + length; i++) {
                   	buf.append(ch[i]);
                   }
               }
	           charactersImpl(ch, start, length);
	     }
        
        //external entities are never loaded
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
        {
        	// Returning an empty source makes any external entity reference expand to nothing
        	// instead of opening its system ID.
        	return new InputSource(new StringReader(""));
        }
        
        /**
         * No-op hooks let subclasses override only what they need; the anonymous parsers here
         * override the start and text hooks and leave endElementImpl empty.
         */
        public void startElementImpl(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {}
        
        public void endElementImpl(String uri, String localName, String qName) throws SAXException {}
        
        public void charactersImpl(char ch[], int start, int length) throws SAXException {}
	}
}
