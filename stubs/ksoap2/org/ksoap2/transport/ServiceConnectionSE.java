// Stand-in for org.ksoap2.transport.ServiceConnectionSE of the ksoap2 library: a ServiceConnection
// over java.net.HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;

public class ServiceConnectionSE implements ServiceConnection {
	private final HttpURLConnection connection;

	public ServiceConnectionSE(String url, int timeout) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
	}

	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	public void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	public OutputStream openOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	public List getResponseProperties() {
		List properties = new ArrayList();
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
			for (String value : field.getValue())
				properties.add(new HeaderProperty(field.getKey(), value));
		return properties;
	}

	public InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}

	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	public void disconnect() {
		connection.disconnect();
	}
}
