/*
 * Wraps one stored certificate entry, either a full X.509 certificate or a bare public key, and
 * routes signing, decryption, envelope opening and PIN checks to a PrivateKeyImpl built from the
 * matching private key entry when one is supplied. The constructor decodes the stored value and
 * rejects it when the key id derived from the decoded key differs from the entry's id. It also
 * records whether a private key is reachable. Each private-key operation checks that flag first
 * and throws KeyInaccessibleException when it is not set. PKCS#7 signing and PKCS#10 regeneration
 * also need the full-certificate form, because they embed the certificate or use its subject and
 * public key.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.cm.exception.KeyInaccessibleException;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.RuntimeOperatorException;

/**
 * 基本证书对象
 */
public class CertificateImpl extends AbstractCertificate {
	/**
	 * 证书实体
	 */
	private X509CertificateEntity certificateEntity;
	/**
	 * 证书实体的状态
	 */
	private int status;
	/**
	 * 证书对应的密钥对
	 */
	private PrivateKeyImpl privateKey;

	/**
	 * A null privateKeyEntity leaves privateKey null and does not set the inherited
	 * privateKeyAccessible flag, so the private-key methods below throw KeyInaccessibleException
	 * for such an entry.
	 */
	public CertificateImpl(X509CertificateEntity certificateEntity, PrivateKeyEntity privateKeyEntity)
			throws StoreException {
		this.certificateEntity = certificateEntity;
		this.alias = certificateEntity.getAlias();
		this.setExtension(certificateEntity.getExtension());
		// 状态 1: 证书，0: 仅公钥
		if (certificateEntity.getStatus() == 1) {
			this.status = 1;
			try {
				// The stored value is Base64 text of the whole certificate; a parse failure
				// arrives as CertificateException and is rethrown as StoreException below.
				X509Certificate x509Certificate = CertificateConverter.fromBase64(certificateEntity.getValue());
				// The key id recomputed from the certificate must equal the entity id, so an entry
				// whose value and id disagree is refused instead of loaded.
				if (!CertificateIdUtil.getKeyId(x509Certificate).equals(certificateEntity.getId())) {
					throw new StoreException("invalid key id:" + certificateEntity.getId());
				}
				this.setCertificate(x509Certificate);
				if (privateKeyEntity != null) {
					this.privateKeyAccessible = true;
					// Built from the certificate, so the private key object also keeps the
					// certificate next to the key id derived from its public key.
					this.privateKey = new PrivateKeyImpl(x509Certificate, privateKeyEntity.getValue(),
							privateKeyEntity.getLastUpdateTime());
				}
			} catch (CertificateException e) {
				throw new StoreException(e);
			}
		} else if (certificateEntity.getStatus() == 0) {
			this.status = 0;
			// Here the value is a Base64 DER public key with no certificate, so setCertificate is
			// not called and the certificate-dependent features stay unavailable.
			byte[] der = Base64Codec.decode(certificateEntity.getValue());
			PublicKey publicKey = decodePublicKey(der);
			if (!CertificateIdUtil.getKeyId(publicKey).equals(certificateEntity.getId())) {
				throw new StoreException("invalid key id:" + certificateEntity.getId());
			}
			if (privateKeyEntity != null) {
				this.privateKeyAccessible = true;
				this.privateKey = new PrivateKeyImpl(publicKey, privateKeyEntity.getValue(),
						privateKeyEntity.getLastUpdateTime());
			}
		} else {
			// Any status other than 0 or 1 is refused.
			throw new StoreException("X509CertificateEntity is not a Certificate Entity");
		}
	}

	/**
	 * 使用私钥对数据进行PKCS#1签名
	 * @param dataBase64 待签名数据
	 * @param pin        私钥保护口令
	 */
	@Override
	public byte[] pkcs1(String dataBase64, String pin) throws KeyOperationException, SignatureException,
			KeyInaccessibleException, StoreException {
		// The string's bytes in the platform default charset are what gets signed.
		return signData(dataBase64.getBytes(), pin);
	}

	/**
	 * 摘要数字签名
	 */
	@Override
	public byte[] pkcs1Digest(byte[] data, String algID, String pin)
			throws KeyOperationException, StoreException, SignatureException, KeyInaccessibleException {
		if (!isPrivateKeyAccessible())
			throw new KeyInaccessibleException();
		// algID is forwarded unchanged; PrivateKeyImpl rejects digest signing for RSA keys.
		return getPrivateKey().digestSign(data, algID, pin);
	}

	/**
	 * 使用私钥对数据进行PKCS#1签名
	 */
	@Override
	public byte[] pkcs1(byte[] data, String pin)
			throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException {
		return signData(data, pin);
	}

	/**
	 * 使用私钥对数据进行PKCS#7签名
	 */
	@Override
	public byte[] pkcs7(String dataBase64, boolean isDetach, String pin)
			throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException {
		return signPkcs7(dataBase64.getBytes(), isDetach, pin);
	}

	/**
	 * 使用私钥对数据进行PKCS#7签名
	 */
	@Override
	public byte[] pkcs7(byte[] data, boolean isDetach, String pin)
			throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException {
		return signPkcs7(data, isDetach, pin);
	}

	/**
	 * 使用私钥对经过base64编码的数据进行解密
	 */
	@Override
	public byte[] privateDecrypt(String srcDataBase64, String pin)
			throws KeyOperationException, KeyInaccessibleException, StoreException {
		// Unlike the string overloads of pkcs1 and pkcs7, this overload Base64-decodes its input
		// before decrypting.
		byte[] srcBuf = Base64Codec.decode(srcDataBase64);
		return decryptData(srcBuf, pin);
	}

	/**
	 * 使用私钥对数据进行解密
	 */
	@Override
	public byte[] privateDecrypt(byte[] srcBuf, String pin)
			throws KeyOperationException, KeyInaccessibleException, StoreException {
		return decryptData(srcBuf, pin);

	}

	/**
	 * 使用私钥对数据进行加密
	 */
	@Override
	public byte[] privateEncrypt(byte[] plainBuf, String pin, String algorithm)
			throws KeyOperationException, KeyInaccessibleException, StoreException {
		if (!isPrivateKeyAccessible())
			throw new KeyInaccessibleException();
		// algorithm selects the RSA cipher transformation; PrivateKeyImpl ignores it for SM2 keys
		// and uses a default when it is null.
		return getPrivateKey().encrypt(plainBuf, pin, algorithm);
	}

	/**
	 * 将数字信封内容解密
	 */
	@Override
	public byte[] envelopeOpen(byte[] data, String pin) throws KeyInaccessibleException, StoreException, KeyOperationException {
		if (!isPrivateKeyAccessible())
			throw new KeyInaccessibleException();
		return getPrivateKey().envelopeOpen(data, pin);
	}

	@Override
	public boolean verifyPin(String pin) throws KeyInaccessibleException {
		if (!isPrivateKeyAccessible())
			throw new KeyInaccessibleException();
		return getPrivateKey().verifyPin(pin);
	}

	@Override
	public IPrivateKey getPrivateKey() {
		return this.privateKey;
	}

	@Override
	public int getStatus() {
		return status;
	}

	/**
	 * Builds a new PKCS#10 request for the imported certificate's public key, signed through this
	 * object's own pkcs1 path with the given pin.
	 */
	@Override
	public PKCS10CertificationRequest recreatePKCS10(String subject, String pin) {
		//如果没有数字签名，就无法生成证书申请
		if (this.certificate == null)
			throw new IllegalStateException("pkcs10 will not be recreated until a certificate imported");
		// Example: a subject of null or "" keeps the certificate's subject DN; any other string
		// replaces it and must be parsable by X500Name.
		String dn = this.certificate.getSubjectDN().getName();
		if (subject != null) {
			if (!"".equals(subject))
				dn = subject;
		}
		// The request builder writes the bytes to be signed into this stream, which buffers them.
		// Nothing is signed until getSignature is called, so both signer methods must share this
		// one stream.
		OutputStream output = new SignatureOutputStream(this, pin);
		ContentSigner signer = new ContentSigner() {
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return null;
			}

			@Override
			public OutputStream getOutputStream() {
				return output;
			}

			@Override
			public byte[] getSignature() {
				try {
					// sign() calls pkcs1 on this certificate, so a missing private key or a wrong
					// pin surfaces here. ContentSigner.getSignature cannot throw checked
					// exceptions, hence the RuntimeOperatorException wrapper.
					return ((SignatureOutputStream) output).sign();
				} catch (SignatureException e) {
					throw new RuntimeOperatorException(e.getMessage(), e);
				}
			}
		};

		// The request carries the certificate's public key, not one rebuilt from the private key.
		CertificationRequest certReq = PKCS10CertificateRequestBuilder.buildCertificationRequest(new X500Name(dn),
				null, this.certificate.getPublicKey(), signer);

		return new PKCS10CertificationRequest(certReq);
	}

	private byte[] signPkcs7(byte[] data, boolean detach, String pin)
			throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException {
		// Checks the entity status rather than the certificate field: a status-0 entry has no
		// certificate to embed as signer.
		if (certificateEntity.getStatus() == 0)
			throw new StoreException("pkcs7 will not work until a certificate imported");
		if (!isPrivateKeyAccessible())
			throw new KeyInaccessibleException();
		// null is passed as the chain, so only the signer certificate is supplied.
		return getPrivateKey().pkcs7Sign(data, detach, pin, this.certificate, null);
	}

	private byte[] decryptData(byte[] srcBuf, String pin)
			throws KeyOperationException, KeyInaccessibleException, StoreException {
		if (!isPrivateKeyAccessible())
			throw new KeyInaccessibleException();
		return getPrivateKey().decrypt(srcBuf, pin);
	}

	private byte[] signData(byte[] data, String pin)
			throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException {
		if (!isPrivateKeyAccessible())
			throw new KeyInaccessibleException();

		return getPrivateKey().sign(data, pin);
	}

	/**
	 * Tries RSA first by parsing der as X.509 SubjectPublicKeyInfo. Any exception there, not only
	 * a format mismatch, falls through to SM2 parsing. The entry fails with a StoreException only
	 * when SM2 parsing also rejects the bytes with InvalidKeyException.
	 */
	private PublicKey decodePublicKey(byte[] der) throws StoreException {
		PublicKey publicKey = null;
		try {
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(der);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
		} catch (Exception exception) {
			try {
				publicKey = new SM2BCPublicKey(der);
			} catch (InvalidKeyException e) {
				throw new StoreException("failed to derive public key");
			}
		}
		return publicKey;
	}

	@Override
	public boolean isConnected() {
		return true;
	}
}
