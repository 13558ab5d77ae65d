// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by any
// registry here). Written from the Sdk_PortType callers: bodyOut (a SoapObject) is written as the body
// element, each property as a child element named by getPropertyInfo (a Vector as repeated <item>s);
// the reply body is read back into SoapObjects (children by position) and SoapPrimitives (leaf text).
package org.ksoap2.serialization;

import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The reply's result: the single child of the response element, or the response element itself. */
	public Object getResponse() {
		// With several results this stub returns the whole response object; ksoap2 returns them as
		// a Vector, and null when there are none.
		if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() == 1) {
			return ((SoapObject) bodyIn).getProperty(0);
		}
		return bodyIn;
	}

	@Override
	protected String writeBody() {
		StringBuilder sb = new StringBuilder();
		if (bodyOut instanceof SoapObject) {
			SoapObject so = (SoapObject) bodyOut;
			write(sb, so.getName(), so.getNamespace(), so);
		}
		return sb.toString();
	}

	@Override
	protected void readBody(Element element) {
		bodyIn = read(element);
	}

	private static void write(StringBuilder sb, String name, String namespace, Object value) {
		if (name == null || name.length() == 0) {
			name = "item";
		}
		sb.append('<').append(name);
		if (namespace != null && namespace.length() > 0) {
			sb.append(" xmlns=\"").append(escape(namespace)).append('"');
		}
		sb.append('>');
		if (value instanceof SoapObject) {
			SoapObject so = (SoapObject) value;
			for (int i = 0; i < so.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				so.getPropertyInfo(i, null, info);
				write(sb, info.name, null, so.getProperty(i));
			}
		} else if (value instanceof Vector) {
			for (Object item : (Vector) value) {
				write(sb, "item", null, item);
			}
		} else if (value != null) {
			sb.append(escape(value.toString()));
		}
		sb.append("</").append(name).append('>');
	}

	private static Object read(Element element) {
		String namespace = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
		SoapObject so = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				if (so == null) {
					so = new SoapObject(namespace, element.getLocalName());
				}
				so.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		return so != null ? so : new SoapPrimitive(namespace, element.getLocalName(), element.getTextContent());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
