/*
 * Derives hex fingerprints and subject text from X.509 certificates. The String overloads turn
 * Base64 text into a certificate through CertificateBuilder and pass it to the certificate
 * overloads. Both certificate overloads feed one private helper, which digests the DER encoding
 * with the named algorithm and hex-encodes the result. getSubjectItem decodes the certificate the
 * same way and returns the subject DN name, and main registers BouncyCastleProvider before running
 * it on a sample certificate.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.util.DigestUtil;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.util.encoders.Hex;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.x509.extension.X509ExtensionUtil;

/**
 * <p> 证书工具类 </p>
 *
 */
public class CertificateUtil {

	/**
	 * 获取证书MD5指纹
	 * @param content Base64证书
	 * @return MD5指纹
	 * @throws CertificateException 证书错误
	 */
	public static String getMD5FingerPrint(String content) throws CertificateException{
		// Decoding failures surface as the declared CertificateException before any digest is
		// computed.
		X509Certificate certificate = CertificateBuilder.buildCertificate(content);
		return getMD5FingerPrint(certificate);
	}

	/**
	 * 获取证书SHA1指纹
	 * @param content Base64证书
	 * @return SHA1指纹
	 * @throws CertificateException 证书错误
	 */
	public static String getSHA1FingerPrint(String content) throws CertificateException{
		X509Certificate certificate = CertificateBuilder.buildCertificate(content);
		return getSHA1FingerPrint(certificate);
	}
	
	/**
	 * 获取证书MD5指纹
	 * @param certificate 证书
	 * @return MD5指纹
	 * @throws CertificateException 证书错误
	 */
	public static String getMD5FingerPrint(X509Certificate certificate) throws CertificateException{
		return getFingerPrint(certificate, "MD5");
	}

	/**
	 * 获取证书SHA1指纹 
	 * @param certificate 证书
	 * @return SHA1指纹
	 * @throws CertificateException 证书错误
	 */
	public static String getSHA1FingerPrint(X509Certificate certificate) throws CertificateException{
		return getFingerPrint(certificate, "SHA1");
	}

	/**
	 * The fingerprint covers the whole DER encoding from getEncoded, so one certificate gives the
	 * same value whatever text form it arrived in. Hex.toHexString writes two lowercase digits per
	 * byte, so an MD5 result is 32 characters and a SHA1 result is 40, with no separators.
	 */
	private static String getFingerPrint(X509Certificate certificate, String algorithm) throws CertificateException{
        // Stays null when DigestUtil throws NoSuchAlgorithmException, because the catch below
        // discards it; callers then receive null rather than an exception.
        String fingerPrint = null;
        try {
            // getEncoded can throw CertificateEncodingException, a subclass of
            // CertificateException, which is not caught here and propagates to the caller.
            byte[] encodedCert = certificate.getEncoded();
            fingerPrint = Hex.toHexString(DigestUtil.digest(encodedCert, algorithm));
        } catch (NoSuchAlgorithmException e) {
        }
        return fingerPrint;
    }

	public static String getSubjectItem(String subItemName,String content)
			throws CertificateException {
		X509Certificate certificate = CertificateBuilder.buildCertificate(content);
		
		// The result is the whole subject DN string from getSubjectDN().getName(), not a single
		// attribute.
		String subject =  certificate.getSubjectDN().getName();
		
		X509ExtensionUtil.getIssuerAlternativeNames(certificate);
		
		return subject;
	}
	 public static void main(String[] args) throws Exception {
			// Adds the provider to the JVM-wide Security list before decoding, so JCA lookups made
			// along the way can use its algorithms.
			Security.addProvider(new BouncyCastleProvider());
			String content = getSubjectItem(",", "MIIESDCCA7GgAwIBAgINAKSNzbZT9xB6OL1VezANBgkqhkiG9w0BAQUFADB5MQswCQYDVQQGEwJDTjEQMA4GA1UEBxMHSmlhbmdTdTESMBAGA1UEChMJU1lBTiBUZWNoMRAwDgYDVQQLEwdTdXBwb3J0MQ8wDQYDVQQDEwZURVNUQ0ExITAfBgNVBC0TGDEyOTE5NTgyMjVVNEQwMUI3RDE0NzlGQzAeFw0xNDAzMTcxNjAwMDBaFw0xOTAxMDQxNjAwMDBaMIGFMQswCQYDVQQGEwJDTjENMAsGA1UEKhMEVVNFUjEiMCAGBFUELRETGDg3NzMzRkZDRkNGQUQ4ODRFQTdBNDBGNzEOMAwGA1UEChMFU3BhcmsxDjAMBgNVBAsTBVNwYXJrMSMwIQYDVQQDHhoAUwBwAGEAcgBrACBtS4vVdShiNwAoTgAAKTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK394PCE77lRHdg3kGqqSEc8Txyo4+6ClhCA6kCmcLbK74LhElkXtYcGTyqBgv+fO6iCnHkchQYsjZFnDjuhMuHhQBXE3AT5AF49dmnvijW394waxx7N/muD2Yp8K3x2SsdAJYcC3rcdCz86vrktCzu6nxYUJpASfRGwrY7U0ZdPVLXk17aH2c/NP2J517Hi5GJOtr+V4d5DlDv3n6pVF3XFC96jd5UBDqs/jTBWb1TRv3dowqUOXi1BOic2uZPI9cueQMCc9r5oeJPDUHqa/8KWfGE5FpFMQxjg1MZDcsCn4hvxgQ2EvSwMJwkgttzKk1+EyUCNMUxoKVav9r3rUjUCAwEAAaOCAUEwggE9MAkGA1UdEwQCMAAwIQYJYIZIAYb4QgENBBQWEk5FVE9ORSBjZXJ0aWZpY2F0ZTAdBgNVHQ4EFgQUeYjF3MRgUDdqaFvbXF8nhABHukkwgasGA1UdIwSBozCBoIAUPimQCdnOOzanjSH8mkStJZ62TXWhfaR7MHkxCzAJBgNVBAYTAkNOMRAwDgYDVQQHEwdKaWFuZ1N1MRIwEAYDVQQKEwlTWUFOIFRlY2gxEDAOBgNVBAsTB1N1cHBvcnQxDzANBgNVBAMTBlRFU1RDQTEhMB8GA1UELRMYMTI5MTk1ODIyNVU0RDAxQjdEMTQ3OUZDggkAteCoPdNpfzMwCwYDVR0PBAQDAgTwMDMGA1UdJQQsMCoGCCsGAQUFBwMCBggrBgEFBQcDBAYIKwYBBQUHAwgGCisGAQQBgjcKAwQwDQYJKoZIhvcNAQEFBQADgYEAZQTlKDK03hCLt6gR5Hb+HLgjUHQR+LN8V7eVdGH3u4ZnOutyg5KYJ8HtJl8JJQwXQA+HP7ILtamDNFueAEbxXB9xogo1kEMPtuzG6KfBAcP6QSoxxLwICBLzJM2yhRVvXTrcCMB6QVD2Sb8+PWapqQLOuhpx184DbrCRYUfHFn0=");
			System.out.print(content);
		  }

}
