// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (not served by any registry here).
// Written from the callers in com.zalvania.xgate.network.maxwell.sdk: a SOAP 1.1 envelope that
// wraps the body written by its subclass and hands the reply's body element back to it.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The XML of the body's content, from bodyOut. */
	protected abstract String writeBody();

	/** Sets bodyIn from the first element inside the reply's Body. */
	protected abstract void readBody(Element element);

	public String write() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\">"
				+ "<SOAP-ENV:Body>" + writeBody() + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/** Parses a reply envelope; a SOAP Fault is thrown as an IOException carrying its faultstring. */
	public void parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
		}
		if (body == null) {
			throw new IOException("SOAP reply has no Body");
		}
		bodyIn = null;
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				if (ENV.equals(e.getNamespaceURI()) && "Fault".equals(e.getLocalName())) {
					Node fault = e.getElementsByTagName("faultstring").item(0);
					// A fault is thrown here as a plain IOException; ksoap2 keeps it as a
					// SoapFault in bodyIn and throws it from getResponse.
					throw new IOException("SOAP fault: " + (fault == null ? e.getTextContent() : fault.getTextContent()));
				}
				readBody(e);
				return;
			}
		}
	}
}
