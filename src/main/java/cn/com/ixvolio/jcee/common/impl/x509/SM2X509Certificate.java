package cn.com.ixvolio.jcee.common.impl.x509;

import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.jce.provider.X509CertificateObject;

/**
 * SM2 证书，公钥为 SM2BCPublicKey
 */
public class SM2X509Certificate extends X509CertificateObject {

	private final SM2BCPublicKey publicKey;

	public SM2X509Certificate(Certificate certificate) throws CertificateParsingException {
		super(certificate);
		try {
			this.publicKey = new SM2BCPublicKey(
					certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
		} catch (InvalidKeyException e) {
			throw new CertificateParsingException(e.getMessage());
		}
	}

	@Override
	public PublicKey getPublicKey() {
		return publicKey;
	}
}
