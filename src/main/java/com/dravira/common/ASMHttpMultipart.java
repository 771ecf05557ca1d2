/*
 * Builds a multipart/form-data body in memory and sends it by POST with HTTP Basic credentials
 * taken from string resources. Builder adds each part as CRLF, a boundary line, part headers, a
 * blank line and the payload, and finish adds the closing boundary. build opens the connection,
 * sets the headers and hands over the bytes gathered so far. Callers then use writeMessage,
 * getResponse and disconnect, in that order.
 */
package com.dravira.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.kobjects.base64.Base64;

public class ASMHttpMultipart {

	public static class Builder {
		public static final String CONTENT_TYPE_FORM_DATA = "multipart/form-data";

		private final String boundary;
		private String contentType;
		private byte[] message;

		/**
		 * Only this public path sets message to an empty array. The private constructor alone
		 * would leave it null and break mergeArray.
		 */
		public Builder(String boundary) {
			this(CONTENT_TYPE_FORM_DATA, boundary);
			message = new byte[0];
		}

		private Builder(String contentType, String boundary) {
			this.contentType = contentType;
			this.boundary = boundary;
		}

		/**
		 * The text is encoded with the platform default charset.
		 */
		public void addText(String key, String text) {
			StringBuilder sb = new StringBuilder();
			sb.append("\r\n");
			sb.append("--").append(boundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"");
			sb.append("\r\n\r\n");
			sb.append(text);
			byte[] tb = sb.toString().getBytes();
			message = mergeArray(message, tb);
		}

		/**
		 * The file bytes are appended raw after the headers, and the part ends where the next
		 * part's leading CRLF begins.
		 */
		public void addFile(String key, String filename, byte[] ba) {
			StringBuilder sb = new StringBuilder();
			sb.append("\r\n");
			sb.append("--").append(boundary).append("\r\n");
			sb.append("Content-Type: application/octet-stream").append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"").append(filename).append("\"");
			sb.append("\r\n\r\n");
			byte[] tb = sb.toString().getBytes();
			message = mergeArray(message, tb);
			message = mergeArray(message, ba);
		}

		/**
		 * Boundary "xyz" adds "\r\n--xyz--\r\n". Call it before build, because build captures the
		 * bytes present at that moment.
		 */
		public void finish() {
			StringBuilder sb = new StringBuilder();
			sb.append("\r\n");
			sb.append("--").append(boundary).append("--").append("\r\n");
			byte[] tb = sb.toString().getBytes();
			message = mergeArray(message, tb);
		}

		/**
		 * Joins the two credential resources with ':' and Base64-encodes them. setDoOutput is
		 * needed before writeMessage can obtain an output stream.
		 */
		public ASMHttpMultipart build(Context context, URL url) throws IOException {
			String username = context.getString(R.string.WS_username) + ":" + context.getString(R.string.WS_password);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", contentType + "; boundary=" + boundary);
			conn.setRequestProperty("Authorization", "Basic " + Base64.encode(username.getBytes()));

			conn.setDoOutput(true);
			conn.setUseCaches(false);
			return new ASMHttpMultipart(conn, message);
		}

		public ASMHttpMultipart build(Context context, String urlpath) throws MalformedURLException, IOException {
			return build(context, new URL(urlpath));
		}

		/**
		 * Returns a new array and never changes its inputs. A built instance therefore keeps its
		 * bytes even if the builder goes on adding parts.
		 */
		private byte[] mergeArray(byte[] s1, byte[] s2) {
			int length1 = s1.length;
			int length2 = s2.length;
			byte[] sr = new byte[length1 + length2];
			System.arraycopy(s1, 0, sr, 0, length1);
			System.arraycopy(s2, 0, sr, length1, length2);
			return sr;
		}

		/**
		 * Decodes with the default charset, so binary file bytes may not read back as they were.
		 */
		@Override
		public String toString() {
			return new String(message);
		}
	}

	private byte[] message;
	private HttpURLConnection conn;

	private ASMHttpMultipart(HttpURLConnection conn, byte[] message) {
		this.conn = conn;
		this.message = message;
	}

	/**
	 * Sends the whole body and closes the stream. This must run before getResponse, which reads
	 * the server's reply.
	 */
	public void writeMessage() throws IOException {
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			out.write(message);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * On 200, every body line is kept with "\n" added, including after the last line. Any other
	 * code gives text such as "404 Not Found".
	 */
	public String getResponse() throws IOException {
		String response = conn.getResponseMessage();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			StringBuffer result = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String readLine;
			try {
				while ((readLine = reader.readLine()) != null)
					result.append(readLine + "\n");
			} finally {
				reader.close();
			}

			response = result.toString();
		} else {
			response = conn.getResponseCode() + " " + conn.getResponseMessage();
		}
		return response;
	}

	public void disconnect() {
		conn.disconnect();
	}

	public HttpURLConnection getHttpURLConnection() {
		return conn;
	}

}
