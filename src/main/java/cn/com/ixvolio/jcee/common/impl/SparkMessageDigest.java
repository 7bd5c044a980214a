package cn.com.ixvolio.jcee.common.impl;

import cn.com.ixvolio.jcee.common.impl.ecc.sm3.SM3Digest;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECPoint;

/**
 * 对消息摘要操作进行封装，支持国密SM3算法
 */
public abstract class SparkMessageDigest {

	/**
	 * The identifier this instance was built with. initPublicKey and initUserID check it.
	 */
	private String algoIdentifier;

	/**
	 * hashType 0 to 4 use a provider MessageDigest and 10 uses SM3Digest. Only the field for the
	 * chosen type is set, and the other stays null.
	 */
	private static class MessageDigestImpl extends SparkMessageDigest {
		private final int SHA1 = 0;
		private final int MD5 = 1;
		private final int SHA256 = 2;
		private final int SHA384 = 3;
		private final int SHA512 = 4;
		private final int SM3 = 10;
		private int hashType;

		private MessageDigest rsaMessageDigest;
		private SM3Digest sm3MessageDigest;

		public MessageDigestImpl(final int algoIdentifier, final String oid)
				throws NoSuchAlgorithmException {
			// This puts the Spongy Castle provider, registered as "SC", first on every
			// construction. insertProviderAt does not add it again once it is installed.
			Security.insertProviderAt(new BouncyCastleProvider(), 1);

			hashType = algoIdentifier;
			super.algoIdentifier = oid;
			try {
				switch (hashType) {
				case SHA1:
				case MD5:
				case SHA256:
				case SHA384:
				case SHA512:
					// The provider is asked by the identifier string itself, e.g.
					// "2.16.840.1.101.3.4.2.1" for hashType 2, not by the int code.
					rsaMessageDigest = MessageDigest.getInstance(
							oid, "SC");
					break;
				case SM3:
					sm3MessageDigest = new SM3Digest();
					break;
				default:
					rsaMessageDigest = MessageDigest.getInstance("SHA1", "SC");
					break;
				}
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}
		}

		public void engineUpdate(final byte[] b) {
			if (hashType == SM3) {
				sm3MessageDigest.update(b, 0, b.length);
			} else {
				rsaMessageDigest.update(b);
			}
		}

		/**
		 * Valid only for hashType 10, because sm3MessageDigest is null otherwise.
		 */
		public void engineInitUserID(final ECPoint publicKey) {

				sm3MessageDigest.addId(publicKey.getAffineXCoord()
						.toBigInteger(), publicKey.getAffineYCoord()
						.toBigInteger());

		}

		public void engineInitUserID(final ECPoint publicKey, final byte[] userId) {
			sm3MessageDigest.addId(publicKey.getAffineXCoord().toBigInteger(),
					publicKey.getAffineYCoord().toBigInteger(), userId);
		}

		public byte[] engineDigest() {
			if (hashType == SM3) {
				// SM3 output is always 32 bytes.
				byte[] c = new byte[32];
				sm3MessageDigest.doFinal(c, 0);
				return c;
			} else {
				return rsaMessageDigest.digest();
			}
		}

		public byte[] engineDigest(byte[] b) {
			if (hashType == SM3) {
				byte[] c = new byte[32];
				sm3MessageDigest.update(b, 0, b.length);
				sm3MessageDigest.doFinal(c, 0);
				return c;
			} else {
				return rsaMessageDigest.digest(b);
			}
		}

		public void engineReset() {
			if (hashType == SM3)
				sm3MessageDigest.reset();
			else
				rsaMessageDigest.reset();
		}
	}

	/**
	 * Generates a MessageDigest object that implements the specified digest
	 * algorithm.
	 * 
	 * @param algoIdentifier
	 *            the object identifier of the requested digest algorithm
	 *            (SHA1, MD5, SHA256, SHA384, SHA512 or SM3).
	 * @return the message digest.
	 * @exception NoSuchAlgorithmException
	 *                if the specified algorithm is not supported.
	 * @exception NullPointerException
	 *                if the specified algorithm is null.
	 */
	public static SparkMessageDigest getInstance(final String algoIdentifier)
			throws NoSuchAlgorithmException {
		if (algoIdentifier == null) {
			throw new NullPointerException();
		}

		int algoId = 0;

		// Example: "2.16.840.1.101.3.4.2.1" maps to 2 and "1.2.156.10197.1.401" to 10. Any other
		// string throws.
		if (algoIdentifier.equals("1.3.14.3.2.26")) {
			algoId = 0;
		} else if (algoIdentifier.equals("1.2.840.113549.2.5")) {
			algoId = 1;
		} else if (algoIdentifier.equals("2.16.840.1.101.3.4.2.1")) {
			algoId = 2;
		} else if (algoIdentifier.equals("2.16.840.1.101.3.4.2.2")) {
			algoId = 3;
		} else if (algoIdentifier.equals("2.16.840.1.101.3.4.2.3")) {
			algoId = 4;
		} else if (algoIdentifier
				.equals("1.2.156.10197.1.401")) {
			algoId = 10;

		} else {
			throw new NoSuchAlgorithmException("algorithm " + algoIdentifier
					+ " not supported");
		}

		return new MessageDigestImpl(algoId, algoIdentifier);
	}

	/**
	 * Initialise the message digest with public key info for sm3 hash
	 * 
	 * @param publicKey
	 *            the signer's public key
	 * @throws InvalidAlgorithmParameterException
	 *             if the algorithm is not sm3
	 */
	public void initPublicKey(final ECPoint publicKey)
			throws InvalidAlgorithmParameterException {
		// This must be the SM3 identifier because engineInitUserID uses sm3MessageDigest.
		if (!algoIdentifier
				.equals("1.2.156.10197.1.401")) {
			throw new InvalidAlgorithmParameterException(
					"Wrong algorithm! this method only for sm3 hash");
		}

		this.engineInitUserID(publicKey);
	}

	/**
	 * Initialise the message digest with public key info for sm3 hash
	 * 
	 * @param publicKey
	 *            the signer's public key
	 * @param userID
	 *            the signer's identification info
	 * @throws InvalidAlgorithmParameterException
	 *             if the algorithm is not sm3
	 */
	public void initUserID(final ECPoint publicKey, final byte[] userID)
			throws InvalidAlgorithmParameterException {
		if (!algoIdentifier
				.equals("1.2.156.10197.1.401")) {
			throw new InvalidAlgorithmParameterException(
					"Wrong algorithm! this method only for sm3 hash");
		}

		this.engineInitUserID(publicKey, userID);
	}

	/**
	 * Updates the digest using the specified bytes.
	 * 
	 * @param b
	 *            the bytes with which to update the digest.
	 */
	public void update(final byte[] b) {
		engineUpdate(b);
	}

	/**
	 * Completes the hash computation.
	 * 
	 * @return the array of bytes for the resulting hash value.
	 */
	public byte[] digest() {
		return engineDigest();
	}

	/**
	 * Updates the digest with the given bytes and completes the hash
	 * computation.
	 * 
	 * @param b
	 *            the last bytes to update the digest with.
	 * @return the array of bytes for the resulting hash value.
	 */
	public byte[] digest(final byte[] b) {
		return engineDigest(b);
	}

	/**
	 * Resets the digest for further use.
	 */
	public void reset() {
		engineReset();
	}

	/**
	 * Returns the algorithm identifier that this instance was created
	 * with.
	 * 
	 * @return the algorithm identifier.
	 */
	public String getAlgorithmIdentifier() {
		return algoIdentifier;
	}

	public String toString() {
		return "MESSAGE DIGEST " + algoIdentifier;
	}

	public abstract byte[] engineDigest(final byte[] b);

	public abstract byte[] engineDigest();

	public abstract void engineUpdate(final byte[] b);

	public abstract void engineInitUserID(final ECPoint publicKey);

	public abstract void engineInitUserID(final ECPoint publicKey,
			final byte[] userID);

	public abstract void engineReset();
}
