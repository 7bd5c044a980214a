/*
 * Reads an identity code stored in a certificate extension. getIdentityCode decodes a Base64
 * certificate through CertificateConverter and unwraps the extension value. It then walks the
 * inner sequence of (OID, octet string) entries until it finds the identity-code OID, returning
 * the octets as text, or null if none matches. Every failure is rethrown as CertificateException,
 * and main prints the code split into a two-character type and the remainder.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;

public class SheCACertificateExtensionUtil {

	/**
	 * OID of the extension that holds the entry sequence; IDENTITY_CODE_EXTENSION extends it by
	 * one arc and names the wanted entry.
	 */
	private static final String UNIQUE_EXTENSION = "1.2.156.1.8888";
	
	private static final String IDENTITY_CODE_EXTENSION = "1.2.156.1.8888.148";
	
	public static String getIdentityCode(String content) throws CertificateException {
		try {
			X509Certificate certificate = CertificateConverter.fromBase64(content);
			// getExtensionValue returns the DER encoding of an OCTET STRING that wraps the
			// extension value. That is why two unwrap steps follow: first the octet string, then
			// the sequence inside it.
			byte[] extensionData = certificate.getExtensionValue(UNIQUE_EXTENSION);
			
			DEROctetString oct = (DEROctetString)DEROctetString.fromByteArray(extensionData);
			ASN1Sequence asn1Seq = ASN1Sequence.getInstance(oct.getOctets());

			// Each entry must be a sequence whose first element is an OID and whose second is an
			// octet string; any other shape raises ClassCastException, which the catch converts.
			for(ASN1Encodable asn1Enc : asn1Seq) {
				ASN1Sequence entry = (ASN1Sequence)asn1Enc;
				String oid = ((ASN1ObjectIdentifier)entry.getObjectAt(0)).getId();
				
				// The first matching entry wins, and later entries with the same OID are never
				// read.
				if (oid.equals(IDENTITY_CODE_EXTENSION)) {
					DEROctetString value = (DEROctetString)entry.getObjectAt(1);
					// new String(byte[]) decodes with the platform default charset, so non-ASCII
					// codes depend on the JVM's setting.
					return new String(value.getOctets());
				}
			}

			// Null means the extension was parsed but held no identity-code entry.
			return null;
		}catch (Exception e) {
			// The original exception is kept as the cause.
			throw new CertificateException("获取身份信息失败，"+e.getMessage(),e);
		}
	}

	
	public static void main(String[] args) throws Exception {
		String identityCode = getIdentityCode("MIIFnTCCBIWgAwIBAgIQUUPJHGFT+MEA0bup1vCjTDANBgkqhkiG9w0BAQsFADAzMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxETAPBgNVBAMMCFNIRUNBIEcyMB4XDTE4MDEwNDA3NTEyOFoXDTE4MDQwNDE1NTk1OVowMDELMAkGA1UEBhMCQ04xCzAJBgNVBAMMAmRoMRQwEgYDVQQUEwsxODEyMDE3OTg1NzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMNZMccsFiTOs7vS4gDCStmzqLfZpXogH/b/SqH0431khiX3YWbMeGY8Q/tccs/bN4kfdGJ4VZxhiEf5v8ORvjud4UwGOJk4MMOn2cDYGdR4IRAeFsVRWFB+joI5/97M8sqw+U7+lywvlvC1jTACgliNfa9owrDRqG6Xn8XkyHdP06qedOCvT+68NefJIkKnsLl6jwjqtgBfKpWxAxuxkK4CRHO5ji/AjNOAyfbnAYXs7Z+X+gnaHYOfARLQi+SBe7JpTFQdmR2+faT8WQV/WCt4YpU35b6HE8Vf6b4wYUWWqty8reJvEk9z++wYoevnewC9gk+ygVY1yoQflcyuUC0CAwEAAaOCAq4wggKqMB8GA1UdIwQYMBaAFFaI3uMYQ4K3cqQm60SpYtCHxKwmMB0GA1UdDgQWBBQ2gmj9iGU+pgPbhc/NEmYmFTHdKTALBgNVHQ8EBAMCBsAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMEIGA1UdIAQ7MDkwNwYJKoEcAYbvOoEVMCowKAYIKwYBBQUHAgEWHGh0dHA6Ly93d3cuc2hlY2EuY29tL3BvbGljeS8wCQYDVR0TBAIwADB9BggrBgEFBQcBAQRxMG8wOAYIKwYBBQUHMAGGLGh0dHA6Ly9vY3NwMy5zaGVjYS5jb20vb2NzcC9zaGVjYS9zaGVjYS5vY3NwMDMGCCsGAQUFBzAChidodHRwOi8vbGRhcDIuc2hlY2EuY29tL3Jvb3Qvc2hlY2FnMi5kZXIwgdwGA1UdHwSB1DCB0TA1oDOgMYYvaHR0cDovL2xkYXAyLnNoZWNhLmNvbS9DQTIwMDExL1JBOTAzMS9DUkwxMS5jcmwwgZeggZSggZGGgY5sZGFwOi8vbGRhcDIuc2hlY2EuY29tOjM4OS9jbj1DUkwxMS5jcmwsb3U9UkE5MDMxLG91PUNBMjAwMTEsb3U9Y3JsLG89VW5pVHJ1c3Q/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdENsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50MIGOBgYqgRwBxTgEgYMwgYAwSQYIKoEcAcU4gRAEPWxkYXA6Ly9sZGFwMi5zaGVjYS5jb20vb3U9c2hlY2EgY2VydGlmaWNhdGUgY2hhaW4sbz1zaGVjYS5jb20wEQYIKoEcAcU4gRMEBTY2MDU1MCAGCCqBHAHFOIEUBBRTRjMyMDExMzE5OTIxMDI4MDQxMTANBgkqhkiG9w0BAQsFAAOCAQEAVcRvQBUpnVSY2COA6p7gcRTmkg9ZLty+4mQeklC+p1AnLMS3iSqSf86BAHfDHtCWV+vCLW42P4+Xc/Rvwd5/r/c0+KwsrTOocehQkor/NsizDif9bcqktNHKLLtuiD6+HQq4UxYiomqmbNJjjiYEg157NuNWWMK/G2x5huIikMAuaIyBl9+mJEyWMRd2uQAKLHnNDdxLWq+hJ/XWwv0cMTDuSCqfu9f2rdg/97EkZ17EnZVoCxnJ8Ou8DXoAnOf/DH8HTFtz7IJVGaoMDOZdimyCZCbwA2G/ODnj/HJGaODy/cO/QxqNC6JyqHXe4S4a53yAxxhClp2/nzRzmczobg==");
		// A non-null code shorter than two characters makes the first substring throw
		// StringIndexOutOfBoundsException.
		if (identityCode != null) {
			// 前两位为证件类型，其余为证件号码
			String identityType = identityCode.substring(0, 2);
			String code = identityCode.substring(2);
			System.out.println("identity type=" + identityType);
			System.out.println("identity code=" + code);
		}
	}
}
