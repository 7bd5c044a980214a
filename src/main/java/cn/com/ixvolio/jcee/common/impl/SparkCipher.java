/*
 * One-shot asymmetric cipher that buffers all input and transforms it in doFinal. "SM2" in any
 * letter case uses spongycastle's SM2Engine on the sm2p256v1 curve; any other transformation goes
 * to a JCE Cipher. The order of calls is getInstance, then init, then any number of update calls,
 * then doFinal. Both init and doFinal empty the buffer, so the object can be run again after
 * doFinal. For SM2, the engine's raw C1||C2||C3 bytes are turned into and out of the DER SM2Cipher
 * structure.
 */
package cn.com.ixvolio.jcee.common.impl;

import cn.com.ixvolio.jcee.cm.crypto.CipherException;
import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Cipher;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.util.BigIntegers;

/**
 * 非对称加解密："SM2"（密文为 GM/T 0009 的 SM2Cipher DER 编码），或 RSA 变换（如 "RSA/None/PKCS1Padding"）
 */
public class SparkCipher {

	private final String transformation;
	/**
	 * Exactly one of rsaCipher and sm2Engine is set by getInstance, and that choice decides the
	 * path in init and doFinal.
	 */
	private Cipher rsaCipher;
	private SM2Engine sm2Engine;
	private boolean forEncryption;
	/**
	 * Collects update input. It is emptied by init and by doFinal, so data from an earlier
	 * operation never leaks into the next.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private SparkCipher(String transformation) {
		this.transformation = transformation;
	}

	public static SparkCipher getInstance(String transformation)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		SparkCipher cipher = new SparkCipher(transformation);
		if ("SM2".equalsIgnoreCase(transformation)) {
			cipher.sm2Engine = new SM2Engine();
		} else {
			// The JCE lookup throws NoSuchAlgorithmException or NoSuchPaddingException for
			// transformations the installed providers do not offer.
			cipher.rsaCipher = Cipher.getInstance(transformation);
		}
		return cipher;
	}

	/**
	 * @param mode Cipher.ENCRYPT_MODE 或 Cipher.DECRYPT_MODE
	 */
	public void init(int mode, Key key) throws InvalidKeyException {
		data.reset();
		// Any mode other than ENCRYPT_MODE counts as decryption for SM2. The RSA path passes the
		// mode straight to the JCE Cipher.
		forEncryption = mode == Cipher.ENCRYPT_MODE;
		if (rsaCipher != null) {
			rsaCipher.init(mode, key);
		} else if (forEncryption && key instanceof ECPublicKey) {
			// Encryption needs a spongycastle EC public key. A fresh SecureRandom supplies the
			// ephemeral key k for each encryption.
			sm2Engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(((ECPublicKey) key).getQ(),
					ECDomainParametersHelper.getECDomainParameters()), new SecureRandom()));
		} else if (!forEncryption && key instanceof ECPrivateKey) {
			// Decryption needs a spongycastle EC private key. Any other pairing, such as a private
			// key with ENCRYPT_MODE, falls to the exception below.
			sm2Engine.init(false, new ECPrivateKeyParameters(((ECPrivateKey) key).getD(),
					ECDomainParametersHelper.getECDomainParameters()));
		} else {
			throw new InvalidKeyException("unsupported key for " + transformation + ": " + key.getAlgorithm());
		}
	}

	public void update(byte[] input) {
		data.write(input, 0, input.length);
	}

	public byte[] doFinal() throws IllegalBlockSizeException, CipherException {
		// The buffer is copied and then emptied before processing, so it is empty even if the
		// transform fails.
		byte[] in = data.toByteArray();
		data.reset();
		try {
			if (rsaCipher != null) {
				return rsaCipher.doFinal(in);
			}
			return forEncryption ? sm2Encrypt(in) : sm2Decrypt(in);
		} catch (IllegalBlockSizeException e) {
			// IllegalBlockSizeException is rethrown as it is, for example for RSA input that is
			// too long. Every other failure is wrapped in CipherException.
			throw e;
		} catch (Exception e) {
			throw new CipherException(transformation + " cipher failed: " + e.getMessage(), e);
		}
	}

	// C1||C2||C3 from the engine becomes SM2Cipher{x, y, C3, C2}
	private byte[] sm2Encrypt(byte[] in) throws Exception {
		// The engine output is 65 bytes of C1 (0x04||x||y), then C2 with the same length as the
		// input, then the 32-byte SM3 hash C3. For a 16-byte input, c is 113 bytes and c2Len = 113
		// − 65 − 32 = 16.
		byte[] c = sm2Engine.processBlock(in, 0, in.length);
		int c2Len = c.length - 65 - 32;
		byte[] c2 = new byte[c2Len];
		byte[] c3 = new byte[32];
		System.arraycopy(c, 65, c2, 0, c2Len);
		System.arraycopy(c, 65 + c2Len, c3, 0, 32);
		// Byte 0 is the 0x04 uncompressed-point prefix and is skipped. The sign byte 1 makes each
		// 32-byte coordinate a non-negative integer.
		BigInteger x = new BigInteger(1, slice(c, 1, 32));
		BigInteger y = new BigInteger(1, slice(c, 33, 32));
		return new SM2Cipher(x, y, c3, c2).getEncoded();
	}

	private byte[] sm2Decrypt(byte[] in) throws Exception {
		// Parses the DER SM2Cipher. A malformed structure throws here and is wrapped as
		// CipherException by doFinal.
		SM2Cipher sm2Cipher = SM2Cipher.getInstance(in);
		byte[] c2 = sm2Cipher.getCipherText().getOctets();
		byte[] c3 = sm2Cipher.getHash().getOctets();
		// Rebuilds the engine's C1||C2||C3 layout: 65 bytes for the point, then C2, then C3.
		byte[] c = new byte[65 + c2.length + c3.length];
		c[0] = 0x04;
		// A DER INTEGER drops leading zero bytes, so each coordinate is padded back to exactly 32
		// bytes. A value that does not fit in 32 bytes throws, and doFinal wraps it.
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, sm2Cipher.getXCoordinate().getValue()), 0, c, 1, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, sm2Cipher.getYCoordinate().getValue()), 0, c, 33, 32);
		System.arraycopy(c2, 0, c, 65, c2.length);
		System.arraycopy(c3, 0, c, 65 + c2.length, c3.length);
		// The engine recomputes C3 and rejects the input if it does not match, and that failure
		// reaches the caller as CipherException.
		return sm2Engine.processBlock(c, 0, c.length);
	}

	private static byte[] slice(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}
}
