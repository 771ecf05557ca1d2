/*
 * ksoap2 mapping that writes a Double as its toString text and, once registered on an envelope,
 * maps the XML Schema double type to Double.
 */
package com.dravira.ksoap2;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

/**
 *	Lets Double properties of a request travel as xsd:double.
 */
public class MarshalDouble implements Marshal {

	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		writer.text(instance.toString());
	}

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(envelope.xsd, "double", Double.class, this);
	}
}
