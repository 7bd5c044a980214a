/*
 * Builds RSA private keys from PKCS#8 DER through a KeyFactory, either the default one or one from
 * a provider named by the caller. Any failure becomes InvalidKeyException, for example bad
 * encoding, a non-RSA key, or an unknown algorithm or provider.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 由 PKCS#8 编码构造 RSA 私钥
 */
public final class RSAPrivateKeyGenerator {

	public static PrivateKey buildPrivateKey(byte[] keyData) throws InvalidKeyException {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyData));
		} catch (Exception e) {
			// Only the original exception's message goes into the new exception, and the cause is
			// not chained.
			throw new InvalidKeyException("failed to build rsa private key, cause: " + e.getMessage());
		}
	}

	public static PrivateKey buildPrivateKey(byte[] keyData, String provider) throws InvalidKeyException {
		try {
			// The named provider must be registered. If it is not, getInstance throws and the
			// error becomes InvalidKeyException like any other failure.
			return KeyFactory.getInstance("RSA", provider).generatePrivate(new PKCS8EncodedKeySpec(keyData));
		} catch (Exception e) {
			throw new InvalidKeyException("failed to build rsa private key, cause: " + e.getMessage());
		}
	}
}
