/*
 * Holds one PKCS#5 PBES2-encrypted private key as Base64 text and decrypts it again with the
 * caller's pin for every operation: signing, PKCS#7 signing, asymmetric encryption and decryption,
 * opening enveloped data and unwrapping enveloped key blobs. The key algorithm is fixed at
 * construction from the public key: RSA when its algorithm name is "RSA", SM2 for anything else.
 * loadPrivateKey is the single decryption point. For SM2 it also refreshes the shared ecPublicKey
 * field, which signing and pin updates read afterwards. updatePin re-encrypts the key under a new
 * pin and sets the flag reported by hasPinUpdated.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.common.impl.InitializationFailedException;
import cn.com.ixvolio.jcee.common.impl.SparkCipher;
import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.asn1.SM2BCPrivateKey;
import cn.com.ixvolio.jcee.common.impl.ecc.cipher.SM4SymmetricCipher;
import cn.com.ixvolio.jcee.common.impl.key.PKCS5PBES2;
import cn.com.ixvolio.jcee.common.impl.key.PublicKeyBuilder;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;
import cn.com.ixvolio.jcee.common.impl.key.struct.EnvelopedRSAKeyBlob;
import cn.com.ixvolio.jcee.common.impl.key.struct.EnvelopedSM2KeyBlob;
import cn.com.ixvolio.jcee.common.impl.pkcs7.EnvelopedDataGenerator;
import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * 保存在存储介质上的密钥对象
 */
public class PrivateKeyImpl implements IPrivateKey {
	/**
	 * 用于算法为椭圆曲线的公钥
	 */
	private BCECPublicKey ecPublicKey;

	/**
	 * 经过PKCS#5保护的私钥内容，存在时需要base64编码
	 */
	private String encryptedKey = null;
	/**
	 * 标记私钥的保护码是否发生了更新
	 */
	private boolean pinUpdated = false;
	/**
	 * Either "RSA" or "SM2". The constructor sets it, and every branch that picks a cipher,
	 * signature or key parser reads it.
	 */
	private String algorithm = null;
	/**
	 * 密钥对的唯一标识符
	 */
	private String keyId;
	/**
	 * 标记私钥条目最后一次更新时间
	 */
	private String lastUpdateTime;

	/**
	 * SHA1WITHRSA for RSA keys, SM3WITHSM2 otherwise; only read through getAlgorithmIdentifier.
	 */
	private AlgorithmIdentifier algorithmIdentifier;
	/**
	 * Set only by the certificate constructor; null when the object was built from a bare public
	 * key.
	 */
	private X509Certificate certificate;

	private PrivateKeyImpl() {
	}

	/**
	 * Any public key whose algorithm name is not exactly "RSA" is treated as SM2, for example one
	 * reporting "EC".
	 */
	protected PrivateKeyImpl(PublicKey publicKey, String base64PrivateKey, String lastUpdateTime) {
		this.encryptedKey = base64PrivateKey;
		// The key id comes from the public key, so it matches the id CertificateImpl checked for
		// the same entry.
		this.keyId = CertificateIdUtil.getKeyId(publicKey);
		this.lastUpdateTime = lastUpdateTime;
		if (publicKey.getAlgorithm().equals("RSA")) {
			algorithm = "RSA";
			algorithmIdentifier = SHA1WITHRSA;
		} else {
			algorithm = "SM2";
			algorithmIdentifier = SM3WITHSM2;
		}
	}

	protected PrivateKeyImpl(X509Certificate certificate, String base64PrivateKey, String lastUpdateTime) {
		// Delegates so that the algorithm and key id come from the certificate's public key, then
		// keeps the certificate itself.
		this(certificate.getPublicKey(), base64PrivateKey, lastUpdateTime);
		this.certificate = certificate;
	}

	/**
	 * 更新私钥的保护码
	 *
	 * @param oldPin 老的保护码
	 * @param newPin 新的保护码
	 */
	@Override
	public void updatePin(String oldPin, String newPin) throws KeyOperationException, StoreException {
		try {
			// Decrypting with oldPin verifies it. For SM2 it also fills ecPublicKey, which the
			// re-encoding below needs.
			PrivateKey privateKey = loadPrivateKey(oldPin);
			PKCS5PBES2 pkcs5pbes2 = new PKCS5PBES2();
			pinUpdated = true;
			if (getAlgorithm().equals("SM2")) {
				// SM2 keys are re-encoded together with their public key as SM2BCPrivateKey; RSA
				// keys keep their own encoding.
				SM2BCPrivateKey sm2PrivateKey =
						new SM2BCPrivateKey((BCECPrivateKey) privateKey, ecPublicKey);
				encryptedKey = Base64Codec.encode(
						pkcs5pbes2.encrypt(sm2PrivateKey.getEncoded(),
								newPin.toCharArray()));
			} else {
				encryptedKey = Base64Codec.encode(
						pkcs5pbes2.encrypt(privateKey.getEncoded(), newPin.toCharArray()));
			}
			// The timestamp is taken only after the re-encryption has succeeded.
			this.lastUpdateTime = DateTimeUtil.format(new Date());
		} catch (UnrecoverableKeyException e) {
			// loadPrivateKey reports any decoding, decryption or parsing failure as
			// UnrecoverableKeyException, so damaged key data is also reported here as a wrong pin.
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeySpecException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (Exception e) {
			throw new StoreException("failed to update pin", e);
		}
	}

	/**
	 * 判断私钥是否经过了重新设置保护码的操作
	 */
	@Override
	public boolean hasPinUpdated() {
		return pinUpdated;
	}

	/**
	 * 用该密钥对象对数据进行PKCS#1格式数字签名
	 *
	 * @param data 待签名数据
	 * @param pin  私钥保护口令
	 * @return PKCS#1格式数字签名
	 * @throws KeyOperationException private key or pin code is incorrect
	 * @throws StoreException        保存密钥的存储介质有问题
	 */
	@Override
	public byte[] sign(byte[] data, String pin) throws KeyOperationException, SignatureException, StoreException {
		try {
			byte[] signatureBytes;
			PrivateKey privateKey = loadPrivateKey(pin);
			// RSA signs with SHA1withRSA. SM2 signs with SM3 and passes the ecPublicKey that
			// loadPrivateKey has just refreshed, because SM2 signing mixes the signer's public key
			// into the digest.
			if (algorithm.equals("RSA")) {
				SparkSignature sig = SparkSignature.getInstance("SHA1withRSA");
				sig.initSign(privateKey);
				sig.update(data);
				signatureBytes = sig.sign();
			} else {
				SparkSignature sig = SparkSignature.getInstance("ECDSASM2withSM3");
				sig.initSign(privateKey);
				sig.update(data);
				signatureBytes = sig.sign(ecPublicKey);
			}
			return signatureBytes;
		} catch (UnrecoverableKeyException e) {
			// A corrupt stored key also lands here, because loadPrivateKey wraps every failure as
			// UnrecoverableKeyException.
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeySpecException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeyException e) {
			throw new KeyOperationException("failed to sign data", e);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Signs with ECDSASM2withSM3 through SparkSignature.digestSign, after decrypting the key with
	 * pin.
	 */
	@Override
	public byte[] digestSign(byte[] data, String digestAlgorithm, String pin)
			throws KeyOperationException, StoreException, SignatureException {
		try {
			PrivateKey privateKey = loadPrivateKey(pin);
			if (algorithm.equals("RSA")) {
				// This plain Exception is caught below and rethrown as StoreException.
				throw new Exception("ras digest sign not support now");
			} else {
				SparkSignature sparkSignature = SparkSignature.getInstance("ECDSASM2withSM3");
				sparkSignature.initSign(privateKey);
				sparkSignature.update(data);
				return sparkSignature.digestSign();
			}
		} catch (UnrecoverableKeyException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeySpecException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeyException e) {
			throw new KeyOperationException("failed to sign data", e);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public byte[] pkcs7Sign(byte[] data, boolean detach, String pin,
							X509Certificate certificate, List<X509Certificate> chain)
			throws KeyOperationException, StoreException, SignatureException {
		try {
			PrivateKey privateKey = loadPrivateKey(pin);
			PKCS7Signature sig = new PKCS7Signature();
			sig.initSign(privateKey);
			// The signer certificate comes from the argument, not from the certificate field of
			// this object.
			sig.addSigner(certificate);
			sig.addCertificates(chain);
			sig.update(data);
			return sig.sign();
		} catch (Exception e) {
			// Every failure, a wrong pin included, becomes a SignatureException that carries only
			// the cause's message.
			throw new SignatureException("failed to sign pkcs7, cause:" + e.getMessage());
		}
	}

	/**
	 * 解密数据
	 *
	 * @param srcData  待解密数据
	 * @param password 私钥保护口令
	 */
	@Override
	public byte[] decrypt(byte[] srcData, String password) throws KeyOperationException, StoreException {
		try {
			SparkCipher cipher;
			PrivateKey privateKey = loadPrivateKey(password);
			// The key algorithm, compared ignoring case, picks SM2 or RSA with PKCS#1 padding.
			if (algorithm.equalsIgnoreCase("SM2"))
				cipher = SparkCipher.getInstance("SM2");
			else
				cipher = SparkCipher.getInstance("RSA/None/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			cipher.update(srcData);
			return cipher.doFinal();
		} catch (UnrecoverableKeyException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeySpecException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (Exception e) {
			throw new StoreException("解密数据失败，错误原因：" + e.getMessage(), e);
		}
	}

	/**
	 * 用该私钥对象对数据进行加密
	 *
	 * @param plainBuf 待加密的数据
	 * @param pin      私钥保护口令
	 */
	@Override
	public byte[] encrypt(byte[] plainBuf, String pin, String algorithm) throws KeyOperationException, StoreException {
		try {
			PrivateKey privateKey = loadPrivateKey(pin);
			SparkCipher cipher;
			// The parameter algorithm shadows the field. The field decides the key type, and the
			// parameter only picks the RSA transformation; SM2 keys ignore it. Example: an RSA key
			// with algorithm null uses "RSA/None/PKCS1Padding".
			if (this.algorithm.equalsIgnoreCase("SM2")) {
				cipher = SparkCipher.getInstance("SM2");
			} else {
				if (algorithm == null) {
					algorithm = "RSA/None/PKCS1Padding";
				}
				cipher = SparkCipher.getInstance(algorithm);
			}
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			cipher.update(plainBuf);
			return cipher.doFinal();
		} catch (UnrecoverableKeyException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeySpecException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (Exception e) {
			throw new StoreException("加密数据失败，错误原因：" + e.getMessage(), e);
		}
	}

	@Override
	public byte[] envelopeOpen(byte[] data, String pin) throws KeyOperationException, StoreException {
		try {
			// EnvelopedDataGenerator handles the envelope format; this method supplies only the
			// decrypted private key.
			PrivateKey privateKey = loadPrivateKey(pin);
			EnvelopedDataGenerator envelopedDataGenerator = new EnvelopedDataGenerator();
			return envelopedDataGenerator.envelopeOpen(data, privateKey);
		} catch (UnrecoverableKeyException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (InvalidKeySpecException e) {
			throw new KeyOperationException("wrong pin code", e);
		} catch (Exception e) {
			throw new StoreException("解密数据失败，错误原因：" + e.getMessage(), e);
		}
	}

	/**
	 * First tries the bytes as a DER ASN1Sequence. Any exception in that attempt triggers a second
	 * unwrap with the raw bytes, including a StoreException from unwrapping an already parsed
	 * sequence. Only the result or failure of that second attempt reaches the caller.
	 */
	@Override
	public byte[] decryptEnvelopedPrivateKey(String algorithm, byte[] envelopedKey, String pin)
			throws KeyOperationException, StoreException {
		try {
			ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(envelopedKey);
			return unwrapEnvelopedKey(algorithm, asn1Sequence, pin);
		} catch (Exception e) {
			return unwrapEnvelopedKey(algorithm, envelopedKey, pin);
		}

	}

	@Override
	public byte[] decryptEnvelopedPrivateKey(String algorithm, ASN1Sequence asn1Sequence, String pin)
			throws KeyOperationException, StoreException {
		return unwrapEnvelopedKey(algorithm, asn1Sequence, pin);
	}

	/**
	 * keyBlob is either an ASN1Sequence or raw bytes, handed to the blob class's getInstance. The
	 * wrapped symmetric key is decrypted by decrypt with this private key, which is where pin is
	 * checked. That symmetric key then decrypts the enclosed private key with SM4 in ECB mode.
	 */
	private byte[] unwrapEnvelopedKey(String algorithm, Object keyBlob, String pin)
			throws KeyOperationException, StoreException {
		try {
			byte[] wrappedKey, encryptedPrivateKey;
			int symmAlgID;
			SM2BCPublicKey ecPublicKey = null;
			// An exact match on the parameter "SM2" selects the SM2 blob layout, which also
			// carries the public key; anything else is read as an RSA blob.
			if (algorithm.equals("SM2")) {
				EnvelopedSM2KeyBlob envelopedSM2KeyBlob = EnvelopedSM2KeyBlob.getInstance(keyBlob);
				wrappedKey = decrypt(envelopedSM2KeyBlob.getWrappedKey().getEncoded(), pin);
				encryptedPrivateKey = envelopedSM2KeyBlob.getEncryptedPrivateKey();
				symmAlgID = envelopedSM2KeyBlob.getSymmAlgID();
				ecPublicKey = envelopedSM2KeyBlob.getECPublicKey();
			} else {
				EnvelopedRSAKeyBlob envelopedRSAKeyBlob = EnvelopedRSAKeyBlob.getInstance(keyBlob);
				wrappedKey = decrypt(envelopedRSAKeyBlob.getWrappedKey(), pin);
				encryptedPrivateKey = envelopedRSAKeyBlob.getEncryptedData();
				symmAlgID = envelopedRSAKeyBlob.getSymmAlgID();
			}
			// Only symmetric algorithm id 1025 is accepted; any other id throws here and the
			// generic catch turns it into a StoreException.
			if (symmAlgID != 1025) {
				throw new NoSuchAlgorithmException("No such algorithm with id: " + symmAlgID);
			}
			SM4SymmetricCipher sm4Cipher = SM4SymmetricCipher.getInstance("ECB");
			sm4Cipher.init(0, wrappedKey);
			sm4Cipher.update(encryptedPrivateKey);
			byte[] keyBuffer;
			// doFinal runs exactly once in either branch. SM2 output is paired with the blob's
			// public key and re-encoded as SM2BCPrivateKey; RSA output is returned as decrypted.
			if (algorithm.equals("SM2")) {
				BCECPrivateKey privateKey = PrivateKeyBuilder.buildBCECPrivateKey(sm4Cipher.doFinal());
				BCECPublicKey publicKey = PublicKeyBuilder.buildBCECPublicKey(ecPublicKey);
				SM2BCPrivateKey sm2PrivateKey = new SM2BCPrivateKey(privateKey, publicKey);
				keyBuffer = sm2PrivateKey.getEncoded();
			} else {
				keyBuffer = sm4Cipher.doFinal();
			}
			return keyBuffer;
		} catch (InitializationFailedException e) {
			throw new StoreException("failed to decrypt " + algorithm +
					" enveloped key blob, cause: " + e.getMessage());
		} catch (Exception e) {
			throw new StoreException("fail to decrypt " + algorithm +
					" enveloped key blob, cause: " + e.getMessage());
		}
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	@Override
	public String getKeyID() {
		return this.keyId;
	}

	/**
	 * Decodes encryptedKey from Base64, decrypts it with PBES2 under pin and parses the PKCS#8
	 * bytes. RSA keys go through the "SC" provider; SM2 keys become a SparkECPrivateKey that also
	 * yields the public key. The decrypted private key is not stored in a field, so each call
	 * repeats this work.
	 */
	private PrivateKey loadPrivateKey(String pin) throws UnrecoverableKeyException, InvalidKeySpecException {
		PrivateKey result;
		try {
			byte[] encryptedPrivateKey = Base64Codec.decode(encryptedKey);
			PKCS5PBES2 pkcs5pbes2 = new PKCS5PBES2();
			byte[] pkcs8PrivateKey = pkcs5pbes2.decrypt(encryptedPrivateKey, pin.toCharArray());
			if (algorithm.equals("RSA")) {
				result = PrivateKeyBuilder.buildPrivateKey(pkcs8PrivateKey, "SC");
			} else {
				SparkECPrivateKey sparkECPrivateKey =
						PrivateKeyBuilder.buildSparkECPrivateKey(pkcs8PrivateKey);
				// sign and updatePin rely on this assignment happening before they read
				// ecPublicKey.
				ecPublicKey = sparkECPrivateKey.getECPublicKey();
				result = sparkECPrivateKey.getECPrivateKey();
			}
		} catch (Exception e) {
			// Every failure collapses into UnrecoverableKeyException with only the original
			// message.
			throw new UnrecoverableKeyException(e.getMessage());
		}
		return result;
	}

	/**
	 * After updatePin this is the ciphertext under the new pin.
	 */
	protected String getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * A pin counts as valid when the stored key decrypts and parses with it. Any exception yields
	 * false, so damaged key data also reads as a wrong pin.
	 */
	@Override
	public boolean verifyPin(String pin) {
		try {
			loadPrivateKey(pin);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getLastUpdateTime() {
		return this.lastUpdateTime;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

}
