package com.dravira.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends ksoap2's HttpTransportSE so that call can request gzip and unpack it. call serializes
 * the envelope, sets the SOAP headers, posts the data, and scans the response headers for gzip
 * encoding. It then reads from the input stream, or from the error stream when opening the input
 * fails, and optionally copies the body for debugging. Finally it parses the result into the
 * envelope and returns the response headers.
 */
public final class ASMHttpTransportSE extends HttpTransportSE {

	public ASMHttpTransportSE(String url) {
		super(url);
	}

	@Override
	public final List call(String soapAction, SoapEnvelope envelope,
			List headers) throws IOException, XmlPullParserException {

		// A null action is sent as the literal two quote marks.
		if (soapAction == null)
			soapAction = "\"\"";

		byte[] requestData = createRequestData(envelope);
		requestDump = debug ? new String(requestData) : null;
		responseDump = null;
		ServiceConnection connection = getServiceConnection();

		connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");

		// Only non-1.2 envelopes get a SOAPAction header, because SOAP 1.2 uses the
		// application/soap+xml content type instead.
		if (envelope.version != SoapEnvelope.VER12) {
			connection.setRequestProperty("SOAPAction", soapAction);
		}

		if (envelope.version == SoapEnvelope.VER12) {
			connection.setRequestProperty("Content-Type",
					"application/soap+xml;charset=utf-8");
		} else {
			connection.setRequestProperty("Content-Type",
					"text/xml;charset=utf-8");
		}

		connection.setRequestProperty("Accept-Encoding", "gzip");
		connection.setRequestProperty("Content-Length", ""
				+ requestData.length);
		// Caller headers are set after the defaults, so a matching key replaces the default value.
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				HeaderProperty hp = (HeaderProperty) headers.get(i);
				connection.setRequestProperty(hp.getKey(), hp.getValue());
			}
		}

		connection.setRequestMethod("POST");
		OutputStream os = connection.openOutputStream();
		os.write(requestData, 0, requestData.length);
		os.flush();
		os.close();
		InputStream is;
		List retHeaders = null;
		boolean gZippedContent = false;

		try {
			retHeaders = connection.getResponseProperties();
			for (int i = 0; i < retHeaders.size(); i++) {
				HeaderProperty hp = (HeaderProperty) retHeaders.get(i);
				if (hp.getKey() != null
						&& hp.getKey().equalsIgnoreCase("Content-Encoding")
						&& hp.getValue().equalsIgnoreCase("gzip")) {
					gZippedContent = true;
					break;
				}
			}

			if (gZippedContent)
				is = getUnZippedInputStream(connection.openInputStream());
			else
				is = connection.openInputStream();
		} catch (IOException e) {
			// An error reply such as a SOAP fault is still parsed from the error stream. If there
			// is no error stream, the connection is closed and the original exception is rethrown.
			if (gZippedContent)
				is = getUnZippedInputStream(connection.getErrorStream());
			else
				is = connection.getErrorStream();

			if (is == null) {
				connection.disconnect();
				throw e;
			}
		}

		// Reads the whole body into memory for responseDump and then wraps the bytes again, so
		// parseResponse still sees the full content.
		if (debug) {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] buf = new byte[256];

			while (true) {
				int rd = is.read(buf, 0, 256);

				if (rd == -1)
					break;

				bos.write(buf, 0, rd);
			}

			bos.flush();
			buf = bos.toByteArray();
			responseDump = new String(buf);
			is.close();
			is = new ByteArrayInputStream(buf);
		}

		parseResponse(envelope, is);

		return retHeaders;

	}

	/**
	 * Reuses the stream when it is already a GZIPInputStream, and otherwise wraps it in one.
	 */
	private final InputStream getUnZippedInputStream(InputStream gzippedStream)
			throws IOException {
		try {
			return (GZIPInputStream) gzippedStream;
		} catch (ClassCastException e) {
			return new GZIPInputStream(gzippedStream);
		}
	}
}
