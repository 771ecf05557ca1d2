// Stand-in for org.ksoap2.serialization.Marshal of the ksoap2 library: writes values of a
// registered class as a typed XML Schema value.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public interface Marshal {

	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	void register(SoapSerializationEnvelope envelope);
}
