/*
 * Thin wrapper over spongycastle Base64. encode gives one line with no line breaks, and both
 * decode methods give the raw bytes.
 */
package cn.com.ixvolio.jcee.codec;

import org.spongycastle.util.encoders.Base64;

/**
 * Base64 编解码（解码时忽略空白字符）
 */
public final class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.toBase64String(data);
	}

	public static byte[] decode(String data) {
		return Base64.decode(data);
	}

	public static byte[] decodeBytes(byte[] data) {
		return Base64.decode(data);
	}
}
