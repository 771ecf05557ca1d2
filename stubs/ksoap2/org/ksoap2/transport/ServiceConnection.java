// Stand-in for org.ksoap2.transport.ServiceConnection of the ksoap2 library: the HTTP connection
// a transport posts its request through.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Fewer methods than ksoap2's interface, which also has connect and getResponseCode.
 */
public interface ServiceConnection {

	void setRequestProperty(String key, String value) throws IOException;

	void setRequestMethod(String method) throws IOException;

	OutputStream openOutputStream() throws IOException;

	/** The response headers, a List of HeaderProperty. */
	List getResponseProperties() throws IOException;

	InputStream openInputStream() throws IOException;

	InputStream getErrorStream();

	void disconnect() throws IOException;
}
