// Stand-in for org.ksoap2.SoapEnvelope of the ksoap2 library: SOAP version, namespaces and
// outgoing header elements; the subclass writes the request and reads the answer.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public int version;
	public Element[] headerOut;
	public String env;
	public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
	public String xsd = "http://www.w3.org/2001/XMLSchema";

	public SoapEnvelope(int version) {
		this.version = version;
		env = version == VER12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
	}

	/**
	 * This is abstract here, while ksoap2's own SoapEnvelope writes the whole envelope itself.
	 */
	public abstract void write(XmlSerializer writer) throws IOException;

	public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
