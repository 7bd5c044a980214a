/*
 * Encodes a string as UTF-8 bytes and passes null through as null instead of throwing.
 */
package cn.com.ixvolio.jcee.codec;

import java.nio.charset.StandardCharsets;

public final class StringUtil {

	public static byte[] getBytes(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}
}
