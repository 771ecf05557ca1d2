// Stand-in for org.kobjects.base64.Base64 of the ksoap2 library: hands on to java.util.Base64.
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Throws IllegalArgumentException for text that is not Base64. */
	public static byte[] decode(String string) {
		return java.util.Base64.getDecoder().decode(string);
	}
}
