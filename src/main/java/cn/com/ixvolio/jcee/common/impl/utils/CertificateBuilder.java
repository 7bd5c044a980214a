package cn.com.ixvolio.jcee.common.impl.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 由 Base64 编码构造证书
 */
public final class CertificateBuilder {

	public static X509Certificate buildCertificate(String base64Certificate) throws CertificateException {
		return CertificateConverter.fromBase64(base64Certificate);
	}
}
