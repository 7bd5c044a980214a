package cn.com.ixvolio.jcee.common.impl.utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.util.encoders.Base64;

/**
 * 取证书主题/颁发者，格式为 "CN=..,O=.."（项间无空格）
 */
public class CertificateStandardizedUtil {

	public static String getSubject(String base64Certificate) throws CertificateEncodingException {
		return format(parse(Base64.decode(base64Certificate)).getSubject());
	}

	public static String getSubject(X509Certificate certificate) throws CertificateEncodingException {
		return format(parse(certificate.getEncoded()).getSubject());
	}

	public static String getIssuer(X509Certificate certificate) throws CertificateEncodingException {
		return format(parse(certificate.getEncoded()).getIssuer());
	}

	private static Certificate parse(byte[] der) throws CertificateEncodingException {
		try {
			return Certificate.getInstance(der);
		} catch (RuntimeException e) {
			throw new CertificateEncodingException("invalid certificate: " + e.getMessage());
		}
	}

	private static String format(X500Name name) {
		StringBuilder sb = new StringBuilder();
		for (RDN rdn : name.getRDNs()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType()) == null
					? rdn.getFirst().getType().getId()
					: BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType()));
			sb.append('=').append(org.spongycastle.asn1.x500.style.IETFUtils.valueToString(rdn.getFirst().getValue()));
		}
		return sb.toString();
	}
}
