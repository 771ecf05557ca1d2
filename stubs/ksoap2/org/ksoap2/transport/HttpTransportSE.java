// Stand-in for org.ksoap2.transport.HttpTransportSE of the ksoap2 library: posts a SOAP envelope
// over HTTP and reads the answer (a Fault body with HTTP 500 included) into the envelope.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
	protected String url;
	protected int timeout = 20000;
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		call(soapAction, envelope, null);
	}

	/** Posts the envelope with the extra headers (HeaderProperty) and returns the response headers. */
	public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
		byte[] requestData = createRequestData(envelope);
		requestDump = debug ? new String(requestData, "UTF-8") : null;
		responseDump = null;
		ServiceConnection connection = getServiceConnection();
		if (envelope.version == SoapEnvelope.VER12) {
			connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
		} else {
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		}
		if (headers != null) {
			for (Object header : headers)
				connection.setRequestProperty(((HeaderProperty) header).getKey(), ((HeaderProperty) header).getValue());
		}
		// This stub sets no User-Agent header itself, while ksoap2's own HttpTransportSE sets one
		// on every call.
		connection.setRequestMethod("POST");
		OutputStream os = connection.openOutputStream();
		os.write(requestData);
		os.close();

		List retHeaders = connection.getResponseProperties();
		InputStream is;
		try {
			is = connection.openInputStream();
		} catch (IOException e) {
			is = connection.getErrorStream();
			if (is == null) {
				connection.disconnect();
				throw e;
			}
		}
		if (debug) {
			byte[] buf = is.readAllBytes();
			is.close();
			responseDump = new String(buf, "UTF-8");
			is = new ByteArrayInputStream(buf);
		}
		parseResponse(envelope, is);
		return retHeaders;
	}

	protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer writer = new KXmlSerializer();
		writer.setOutput(bos, "UTF-8");
		envelope.write(writer);
		writer.flush();
		return bos.toByteArray();
	}

	protected ServiceConnection getServiceConnection() throws IOException {
		return new ServiceConnectionSE(url, timeout);
	}

	protected void parseResponse(SoapEnvelope envelope, InputStream is) throws IOException, XmlPullParserException {
		XmlPullParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(is, null);
		envelope.parse(parser);
		is.close();
	}
}
