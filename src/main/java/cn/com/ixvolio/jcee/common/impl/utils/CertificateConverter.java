/*
 * Converts X.509 certificates between PEM text, Base64 text or bytes, DER bytes and
 * X509Certificate objects. The Base64 and PEM readers end in fromBinary. fromBinary returns an
 * SM2X509Certificate when the subject public key algorithm is EC and otherwise uses the JDK's
 * X.509 CertificateFactory. fromPEMString strips the armour and passes the Base64 body back
 * through fromBase64.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.codec.PemCodec;
import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.X509CertificateHolder;

public class CertificateConverter {

	public static String toPEMString(String pemCert) throws IOException {
		return PemCodec.formatPem(pemCert, 1);
	}

	public static String toPEMString(X509Certificate cert) throws CertificateEncodingException {
		return PemCodec.encode(cert);
	}

	public static String toBase64String(X509Certificate cert) throws CertificateEncodingException {
		return Base64Codec.encode(cert.getEncoded());
	}

	public static X509Certificate fromBase64(String base64String) throws CertificateException {
		// Trimming first removes surrounding whitespace and line breaks before decoding.
		return fromBinary(Base64Codec.decode(base64String.trim()));
	}

	public static X509Certificate fromBase64(byte[] cert) throws CertificateException {
		return fromBinary(Base64Codec.decodeBytes(cert));
	}

	public static X509Certificate fromBinary(byte[] cert) throws CertificateException {
		try {
			X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(cert);
			AlgorithmIdentifier publicKeyAlgId = x509CertificateHolder.getSubjectPublicKeyInfo().getAlgorithm();
			// EC public keys are handled as SM2 certificates
			if ("1.2.840.10045.2.1".equals(publicKeyAlgId.getAlgorithm().getId()))
				return new SM2X509Certificate(x509CertificateHolder.toASN1Structure());
		} catch (IOException e) {
			// A structure that cannot be parsed is reported as CertificateException, and only the
			// message text is kept.
			throw new CertificateException("failed to parse certificate");
		}
		// Certificates with non-EC keys are parsed a second time from the same bytes by
		// CertificateFactory.
		return fromInputStream(new ByteArrayInputStream(cert));
	}

	public static X509Certificate fromInputStream(InputStream certIs) throws CertificateException {
		if (certIs == null)
			throw new IllegalArgumentException("input stream cannot be null");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(certIs);
	}

	public static X509Certificate fromPEMString(String pemCert) throws CertificateException {
		// Removing every CR and LF turns the body into one continuous Base64 string before
		// splitting.
		String pem = pemCert.trim().replace("\n", "").replace("\r", "");
		if (!pem.contains("-----BEGIN CERTIFICATE-----")) {
			throw new IllegalArgumentException("invalid pem certificate");
		}
		// For "-----BEGIN CERTIFICATE-----MIIB...-----END CERTIFICATE-----" the split gives "",
		// "BEGIN CERTIFICATE", "MIIB..." and "END CERTIFICATE". Trailing empty strings are
		// dropped, so there are 4 parts and the body is at index 2. Text after the END marker or a
		// second certificate changes the count and is rejected.
		String[] arr = pem.split("-----");
		if (4 != arr.length) {
			throw new IllegalArgumentException("invalid pem certificate");
		}
		return fromBase64(arr[2]);
	}

}
