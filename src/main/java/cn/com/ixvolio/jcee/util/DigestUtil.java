package cn.com.ixvolio.jcee.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.util.encoders.Hex;

/**
 * 摘要工具
 */
public final class DigestUtil {

	/**
	 * 字符串的 SHA-256 摘要（十六进制），用作存储的完整性校验码
	 */
	public static String digest(String data) {
		try {
			return Hex.toHexString(digest(data.getBytes(StandardCharsets.UTF_8), "SHA-256"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		if ("SHA1".equalsIgnoreCase(algorithm)) {
			algorithm = "SHA-1";
		}
		return MessageDigest.getInstance(algorithm).digest(data);
	}
}
