// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2 library: writes a
// SoapObject as the SOAP 1.1 request body and reads the answer body back into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Parameters in the namespace of their method element, as .NET services expect. */
	public boolean dotNet;
	/** The request's method element, or null for an empty Body. */
	public Object bodyOut;
	/** The answer's first Body element read back, or the IOException for a SOAP Fault. */
	public Object bodyIn;
	private final Map<Class<?>, Object[]> mappings = new HashMap<Class<?>, Object[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** Values of the class are written by the marshal, typed as namespace:name. */
	public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
		mappings.put(clazz, new Object[] {namespace, name, marshal});
	}

	/** The first element of the method's answer (its Result), or null when there is none. */
	public Object getResponse() throws IOException {
		if (bodyIn instanceof IOException)
			throw (IOException) bodyIn;
		SoapObject body = (SoapObject) bodyIn;
		// This returns only the first child, while ksoap2 returns all of them in a Vector when
		// there are several.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	@Override
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", xsi);
		writer.setPrefix("d", xsd);
		writer.setPrefix("v", env);
		writer.startTag(env, "Envelope");
		if (headerOut != null) {
			writer.startTag(env, "Header");
			for (Element element : headerOut)
				element.write(writer);
			writer.endTag(env, "Header");
		}
		writer.startTag(env, "Body");
		if (bodyOut != null) {
			SoapObject body = (SoapObject) bodyOut;
			if (dotNet)
				writer.setPrefix("", body.namespace);
			writer.startTag(body.namespace, body.name);
			writeProperties(writer, body);
			writer.endTag(body.namespace, body.name);
		}
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
		String namespace = dotNet ? object.namespace : "";
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.names.get(i);
			Object value = object.values.get(i);
			Object[] mapping = value == null ? null : mappings.get(value.getClass());
			writer.startTag(namespace, name);
			if (value == null) {
				writer.attribute(xsi, "nil", "true");
			} else if (value instanceof SoapObject) {
				writeProperties(writer, (SoapObject) value);
			} else if (mapping != null) {
				writer.attribute(xsi, "type", writer.getPrefix((String) mapping[0], true) + ":" + mapping[1]);
				((Marshal) mapping[2]).writeInstance(writer, value);
			} else {
				writer.text(value.toString());
			}
			writer.endTag(namespace, name);
		}
	}

	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		if (parser.nextTag() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
			read(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		if (parser.nextTag() != XmlPullParser.START_TAG)
			return;
		boolean fault = "Fault".equals(parser.getName()) && env.equals(parser.getNamespace());
		// A Fault becomes a plain IOException here, while ksoap2 gives a SoapFault, which extends
		// IOException.
		bodyIn = read(parser);
		if (fault) {
			SoapObject detail = (SoapObject) bodyIn;
			bodyIn = new IOException(detail.getPropertySafelyAsString("faultcode") + ": "
					+ detail.getPropertySafelyAsString("faultstring"));
		}
	}

	/**
	 * Reads the element at the parser: null for xsi:nil, a SoapPrimitive for text only, else a
	 * SoapObject of its child elements (empty, "anyType{}", for an element with neither).
	 */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(xsi, "nil"));
		SoapObject object = new SoapObject(xsd, "anyType");
		StringBuilder text = new StringBuilder();
		for (int type = parser.next(); type != XmlPullParser.END_TAG; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				String child = parser.getName();
				object.addProperty(child, read(parser));
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
		if (nil)
			return null;
		return object.getPropertyCount() > 0 || text.length() == 0 ? object : new SoapPrimitive(namespace, name, text.toString());
	}
}
