// Stand-in for the Base64 library that no registry here serves: the one call NewsService makes,
// handed on to java.util.Base64.
package it.sauronsoftware.base64;

import java.nio.charset.Charset;

public class Base64 {

	/**
	 * Decodes Base64 text (line breaks allowed) and reads the bytes in the given charset.
	 */
	public static String decode(String src, String charset) {
		return new String(java.util.Base64.getMimeDecoder().decode(src), Charset.forName(charset));
	}
}
