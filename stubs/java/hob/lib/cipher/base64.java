package hob.lib.cipher;

import java.util.Base64;

/**
 * Replacement for the base64 class of an outside library that can't be had here.
 * It holds only the members the passthrough calls and hands the work on to java.util.Base64.
 * 
 */
public class base64 {
	
	/**
	 * Decodes the given base64 text. Line breaks and other white space are skipped.
	 * @param strp_data The base64 text to decode.
	 * @param inp_options The options of the outside library; this replacement takes none.
	 * @return The decoded bytes.
	 * @throws IllegalArgumentException Is thrown if the text isn't base64.
	 */
	public static byte[] decode(String strp_data, int inp_options) {
		return Base64.getDecoder().decode(strp_data.replaceAll("\\s", ""));
	}
	
	/**
	 * Encodes the given bytes as base64 text.
	 * @param byrrp_data The bytes to encode.
	 * @return The base64 text.
	 */
	public static String encodeBytes(byte[] byrrp_data) {
		return Base64.getEncoder().encodeToString(byrrp_data);
	}
}
