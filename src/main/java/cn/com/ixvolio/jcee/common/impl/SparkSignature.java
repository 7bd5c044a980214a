package cn.com.ixvolio.jcee.common.impl;

import cn.com.ixvolio.jcee.common.impl.ecc.SM2Signature;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;

/**
 * 对签名操作进行封装，支持RSA及国密SM2签名
 */
public class SparkSignature {

	/**
	 * The name this instance was created with. Each getInstance call returns a new object with its
	 * own keys and buffered data.
	 */
	private final String signatureAlgorithm;
	private ECPublicKey sm2PublicKey;

	/** the sm2 signature object */
	private SM2Signature sm2Signature = null;
	/** the rsa signature object */
	private Signature rsaSignature = null;

	private PrivateKey rsaPrivateKey = null;
	private byte[] data = null;

	private boolean isSM2Signature = false;

	private SparkSignature(final String signatureAlgorithm) throws NoSuchAlgorithmException {
		this.signatureAlgorithm = signatureAlgorithm;
		/*
		 * if not equals sm2 signature algorithm, use default rsa signature
		 * algorithm
		 */
		if (!(signatureAlgorithm.equalsIgnoreCase("ECDSASM2withSM3") || signatureAlgorithm
				.equalsIgnoreCase("1.2.156.10197.1.501"))) {
			rsaSignature = Signature.getInstance(signatureAlgorithm);
		} else {
			isSM2Signature = true;
			sm2Signature = new SM2Signature();
		}
	}

	/**
	 * Generates a signature object that implements the specified signature
	 * algorithm.
	 * 
	 * @param algorithm
	 *            the standard name of the requested signature algorithm.
	 * @return the signature object.
	 * @exception NoSuchAlgorithmException
	 *                if the specified algorithm is not available.
	 */
	public static SparkSignature getInstance(final String algorithm)
			throws NoSuchAlgorithmException {
		if (SparkAlgorithmIdentifier.hasAlgorithm(algorithm)) {
			return new SparkSignature(algorithm);
		} else {
			throw new NoSuchAlgorithmException("algorithm " + algorithm
					+ " is not supported");
		}
	}

	/**
	 * Update the message to sign/verify with the specified bytes.
	 * 
	 * @param b
	 *            the new (incremental) message to sign/verify.
	 * @exception SignatureException
	 *                if the engine is not initialised properly or an error
	 *                occurs during processing.
	 */
	public void update(final byte[] b) throws SignatureException {
		if (isSM2Signature)
			sm2Signature.update(b);
		else {
			rsaSignature.update(b);
			// Only the last chunk is kept, and digestSign uses it as the finished digest, so the
			// digest must arrive in a single update.
			this.data = b;
		}
	}

	/**
	 * Update the message to sign/verify with the specified bytes.
	 * 
	 * @param b
	 *            the large array of message.
	 * @param off
	 *            offset of the message to process.
	 * @param len
	 *            length of the message to process.
	 * @exception SignatureException
	 *                if the engine is not initialised properly or an error
	 *                occurs during processing.
	 * 
	 */
	public void update(final byte[] b, final int off, final int len)
			throws SignatureException {
		// Copies the slice so that data owns its bytes. A bad off or len throws from arraycopy,
		// and a negative len throws NegativeArraySizeException first.
		byte[] in = new byte[len];

		System.arraycopy(b, off, in, 0, len);

		if (isSM2Signature)
			sm2Signature.update(in);
		else {
			rsaSignature.update(in);
			this.data = in;
		}
	}

	/**
	 * Initialise the Ecc Signing digest with signer identity info
	 * 
	 * @param identity
	 *            the signer's identification info
	 */
	public void initUserID(final String identity) {
		// A null identity leaves the SM2 identity as it was, and RSA ignores the call.
		if (isSM2Signature)
			if (null != identity)
				sm2Signature.initUserID(identity);
	}

	/**
	 * Initialise the Ecc Signing digest after create a Instance with sm2 hash
	 * algorithm
	 * 
	 * @param identity
	 *            the signer's identification info
	 * @param publicKey
	 *            the signer's public key
	 */
	public void initUserID(final String identity, final ECPublicKey publicKey) {
		if (isSM2Signature) {
			if (null != identity)
				sm2Signature.initUserID(identity);
			// Stored even when null, and sign() then refuses to proceed.
			this.sm2PublicKey = publicKey;
		}
	}

	/**
	 * Initialise the signature for verification with the signer's certificate
	 * 
	 * @param cert
	 *            the signer's certificate
	 * @throws InvalidKeyException
	 *             if the key is invalid.
	 */
	public void initVerify(final Certificate cert) throws InvalidKeyException {
		if (isSM2Signature)
			sm2Signature.initVerify(cert);
		else
			rsaSignature.initVerify(cert);
	}

	/**
	 * Initialise the signature for verification with the signer's public key
	 * 
	 * @param publicKey
	 *            the signer's public key
	 * @throws InvalidKeyException
	 *             if the key is invalid.
	 */
	public void initVerify(final PublicKey publicKey) throws InvalidKeyException {
		if (isSM2Signature)
			sm2Signature.initVerify((ECPublicKey) publicKey);
		else
			rsaSignature.initVerify(publicKey);
	}

	/**
	 * Initialize using the provided private signing key.
	 * 
	 * @param privateKey
	 *            the signer's private key
	 * @throws InvalidKeyException
	 *             if the key is invalid.
	 */
	public void initSign(final PrivateKey privateKey) throws InvalidKeyException {
		// Any failure, including the ClassCastException for a non-EC key, is rethrown as
		// InvalidKeyException carrying only the message.
		try {
			if (isSM2Signature)
				sm2Signature.initSign((ECPrivateKey) privateKey);
			else {
				rsaSignature.initSign(privateKey);
				// Kept for digestSign, which signs through Cipher rather than rsaSignature.
				this.rsaPrivateKey = privateKey;
			}
		} catch (Exception e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/**
	 * Verifies the passed-in signature byte array. The message to verify must
	 * first be provided using the 'update' methods.
	 * 
	 * @param signature
	 *            the signature bytes to be verified.
	 * @return true if the signature was verified, false if not.
	 * @exception SignatureException
	 *                if the engine is not initialised properly, the passed in
	 *                signature is improperly encoded or of the wrong type, or if
	 *                an error occurs during processing.
	 * @exception InvalidKeyException
	 *                if the key is invalid.
	 */
	public boolean verify(final byte[] signature) throws SignatureException,
			InvalidKeyException {
		if (isSM2Signature)
			return sm2Signature.verify(signature);
		else
			return rsaSignature.verify(signature);
	}

	/**
	 * Generate the signature for the signer supplied earlier.
	 * 
	 * @return an encoding of the signature.
	 * @exception SignatureException
	 *                if the engine is not initialised properly or an error
	 *                occurs during processing.
	 */
	public byte[] sign() throws SignatureException {

		if (isSM2Signature) {
			/*
			 * 入参必须要有公钥，需要先initUserID
			 */
			if (null == this.sm2PublicKey) {
				throw new InvalidParameterException(
						"ECPublicKey should be initialized first.");
			}
			return sm2Signature.sign(this.sm2PublicKey);
		} else
			return rsaSignature.sign();
	}

	/**
	 * Generate the Ecc Signing signature for the signer supplied earlier.
	 * 
	 * 
	 * @param signerPublicKey
	 *            仅用于国密算法签名使用
	 * @return the signature bytes
	 * @throws SignatureException
	 */
	public byte[] sign(ECPublicKey signerPublicKey) throws SignatureException {

		if (isSM2Signature)
			return sm2Signature.sign(signerPublicKey);
		else
			throw new InvalidParameterException(
					"sm2 signature engine do not support rsa algorithm");
	}

	public byte[] digestSign() throws SignatureException {
		return digestSign(false);
	}

	/**
	 * For RSA this needs initSign first and an update carrying the precomputed digest. No hashing
	 * happens here.
	 */
	public byte[] digestSign(boolean explicitPadding) throws SignatureException {
		if (isSM2Signature) {
			return sm2Signature.digestSign();
		} else {
			try {
				// explicitPadding picks the explicit PKCS1Padding transformation over the provider's default
				// for "RSA". Encrypting a DigestInfo with the private key under PKCS#1 padding
				// gives a PKCS#1 v1.5 signature.
				Cipher cipher = Cipher.getInstance(explicitPadding ? "RSA/None/PKCS1Padding"
						: "RSA");
				// Encrypt mode, applied with the private key.
				cipher.init(Cipher.ENCRYPT_MODE, rsaPrivateKey);

				// data must already be the digest for the chosen algorithm, e.g. 32 bytes for
				// SHA256withRSA.
				byte[] diBytes = this.getDigestInfo(this.data).getEncoded();
				cipher.update(diBytes);
				return cipher.doFinal();

			} catch (Exception e) {
				throw new SignatureException("签名失败，原因：" + e.getMessage());
			}
		}
	}

	private DigestInfo getDigestInfo(byte[] digestBytes)
			throws SignatureException {
		// Names are compared ignoring case. MD5 is recognised only as "MD5_WITH_RSA", so
		// "MD5withRSA" throws.
		String digestAlgoIdentifier = "1.3.14.3.2.26";
		if ("SHA1withRSA".equalsIgnoreCase(this.getAlgorithm()))
			digestAlgoIdentifier = "1.3.14.3.2.26";
		else if ("SHA256withRSA".equalsIgnoreCase(this.getAlgorithm()))
			digestAlgoIdentifier = "2.16.840.1.101.3.4.2.1";
		else if ("SHA384withRSA".equalsIgnoreCase(this.getAlgorithm()))
			digestAlgoIdentifier = "2.16.840.1.101.3.4.2.2";
		else if ("MD5_WITH_RSA".equalsIgnoreCase(this.getAlgorithm()))
			digestAlgoIdentifier = "1.2.840.113549.2.5";
		else if ("SHA512withRSA".equalsIgnoreCase(this.getAlgorithm()))
			digestAlgoIdentifier = "2.16.840.1.101.3.4.2.3";
		else {
			throw new SignatureException("目前不支持" + this.getAlgorithm() + "算法");
		}

		return new DigestInfo(new AlgorithmIdentifier(
				new ASN1ObjectIdentifier(digestAlgoIdentifier)), digestBytes);

	}

	public final String getAlgorithm() {
		return signatureAlgorithm;
	}

}
