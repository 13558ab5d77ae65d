// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (not served by any registry here).
// Written from the Sdk_PortType callers: call() POSTs the envelope to the URL as SOAP 1.1 and parses
// the reply into the envelope; with debug set, the request and reply XML are kept in the dumps.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {

	public String url;
	public int timeout;
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		String request = envelope.write();
		requestDump = debug ? request : null;
		responseDump = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			// A SOAP fault comes with HTTP 500; its body is parsed like any reply.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			byte[] reply;
			try {
				reply = in.readAllBytes();
			} finally {
				in.close();
			}
			if (debug) {
				responseDump = new String(reply, StandardCharsets.UTF_8);
			}
			envelope.parse(new ByteArrayInputStream(reply));
		} finally {
			connection.disconnect();
		}
	}
}
