/*
 * Reads subject and authority key identifiers from X.509 certificates and derives key identifiers
 * from public keys. getSubjectOrAuthorityKeyIdentifier unwraps an extension value by choosing an
 * ASN.1 layout from the value's byte length. If that lookup fails, the subject lookup falls back
 * to hashing the certificate's public key; the authority lookup has no fallback. The hash is SHA-1
 * over the key bits of a SubjectPublicKeyInfo. getSubjectPublicKeyInfo builds that structure
 * itself for SM2 keys and parses it from the key encoding for other keys. main is a standalone
 * check that parses an embedded certificate and prints a flag read from one of its extensions.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Boolean;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x9.X9ECPoint;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.x509.extension.X509ExtensionUtil;

public class CertificateExtensionUtil {
	/**
	 * Parses the string with CertificateBuilder, then behaves like the X509Certificate overload.
	 */
	public static byte[] getAuthorityKeyIdentifier(String base64Cert) throws IOException, CertificateException {
		return getAuthorityKeyIdentifier(CertificateBuilder.buildCertificate(base64Cert));
	}

	/**
	 * No fallback here. When the extension is absent, getSubjectOrAuthorityKeyIdentifier throws
	 * IOException.
	 */
	public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException {
		return getSubjectOrAuthorityKeyIdentifier(cert, X509Extensions.AuthorityKeyIdentifier.getId());
	}

	public static byte[] getSubjectKeyIdentifier(String base64Cert) throws IOException, CertificateException {
		return getSubjectKeyIdentifier(CertificateBuilder.buildCertificate(base64Cert));
	}

	/**
	 * The broad catch covers a missing extension (IOException) and unexpected layouts
	 * (ClassCastException or ASN.1 parse errors). Each of these falls back to the SHA-1 hash of
	 * the public key.
	 */
	public static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException {
		try {
			return getSubjectOrAuthorityKeyIdentifier(cert, X509Extensions.SubjectKeyIdentifier.getId());
		} catch (Exception e) {
			return getKeyIdentifier(cert.getPublicKey());
		}
	}

	public static SubjectPublicKeyInfo getSubjectPublicKeyInfo(PublicKey publicKey) throws InvalidKeyException {
		try {
			SubjectPublicKeyInfo spki = null;
			// The name must be exactly "SM2". Only SM2BCPublicKey and BCECPublicKey expose the
			// point Q here, so other SM2 key classes are rejected.
			if (publicKey.getAlgorithm().equals("SM2")) {
				ECPoint point = null;
				if ((publicKey instanceof SM2BCPublicKey)) {
					SM2BCPublicKey key = (SM2BCPublicKey) publicKey;
					point = key.getQ();
				} else if ((publicKey instanceof BCECPublicKey)) {
					BCECPublicKey key = (BCECPublicKey) publicKey;
					point = key.getQ();
				} else {
					throw new InvalidKeyException("unsupported sm2 public key: " + publicKey.getClass().getName());
				}
				spki = buildSM2SubjectPublicKeyInfo(point);
			} else {
				// For every other algorithm, getEncoded is parsed as DER and cast to the
				// SubjectPublicKeyInfo SEQUENCE.
				ASN1InputStream inputStream = new ASN1InputStream(publicKey.getEncoded());
				ASN1Sequence seq = (ASN1Sequence) inputStream.readObject();
				spki = SubjectPublicKeyInfo.getInstance(seq);
			}
			return spki;
		} catch (Exception e) {
			throw new InvalidKeyException("fail to get subject public key info,cause:" + e.getMessage());
		}
	}

	private static SubjectPublicKeyInfo buildSM2SubjectPublicKeyInfo(ECPoint point) {
		// Rebuilds the point on ECDomainParametersHelper's curve from its affine X and Y.
		// X9ECPoint then encodes it uncompressed, so the same key gives the same bytes whichever
		// key class supplied it.
		X9ECPoint x9ECPoint = new X9ECPoint(ECDomainParametersHelper.getECCurve().createPoint(
				point.getXCoord().toBigInteger(), point.getYCoord().toBigInteger(), false));
		// X9ECPoint's primitive form is an OCTET STRING, and its contents become the
		// SubjectPublicKeyInfo key bits.
		ASN1OctetString x9Params = (ASN1OctetString) x9ECPoint.toASN1Primitive();
		return new SubjectPublicKeyInfo(
				SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, x9Params.getOctets());
	}

	/**
	 * Hashes only the BIT STRING contents of the key, not the algorithm identifier, giving a
	 * 20-byte SHA-1 value. Wrapping it in DEROctetString and calling getOctets returns those same
	 * 20 bytes.
	 */
	public static byte[] getKeyIdentifier(SubjectPublicKeyInfo keyInfo) throws IOException {
		try {
			Digest digest = new SHA1Digest();
			byte[] resBuf = new byte[digest.getDigestSize()];
			byte[] bytes = keyInfo.getPublicKeyData().getBytes();
			digest.update(bytes, 0, bytes.length);
			digest.doFinal(resBuf, 0);
			return new DEROctetString(resBuf).getOctets();
		} catch (Exception e) {
			throw new IOException("failed to get subject key identifier", e);
		}
	}

	/**
	 * Builds the SubjectPublicKeyInfo first, then hashes exactly as the other overload does. An
	 * InvalidKeyException from the build is rethrown as IOException.
	 */
	public static byte[] getKeyIdentifier(PublicKey pubKey) throws IOException {
		try {
			SubjectPublicKeyInfo keyInfo = getSubjectPublicKeyInfo(pubKey);
			Digest digest = new SHA1Digest();
			byte[] resBuf = new byte[digest.getDigestSize()];
			byte[] bytes = keyInfo.getPublicKeyData().getBytes();
			digest.update(bytes, 0, bytes.length);
			digest.doFinal(resBuf, 0);
			return new DEROctetString(resBuf).getOctets();
		} catch (Exception e) {
			throw new IOException("failed to get subject key identifier", e);
		}
	}

	// The encoded length of the extension value decides how the identifier is unwrapped
	public static byte[] getSubjectOrAuthorityKeyIdentifier(X509Certificate cert, String oid) throws IOException {
		// getExtensionValue returns the extension's DER OCTET STRING that wraps the encoded
		// extension value, or null when the extension is absent.
		byte[] keyIdentifierExtensionValue = cert.getExtensionValue(oid);
		DEROctetString keyIdentifier = null;
		if (keyIdentifierExtensionValue == null) {
			throw new IOException("certificate has no extension " + oid);
		}

		switch (keyIdentifierExtensionValue.length) {
		// Parses the outer OCTET STRING, then parses its contents as an OCTET STRING holding the
		// identifier directly.
		case 24:
			keyIdentifier = (DEROctetString) DEROctetString
					.fromByteArray(((ASN1OctetString) ASN1Primitive.fromByteArray(keyIdentifierExtensionValue))
							.getOctets());
			break;
		// Parses the outer OCTET STRING's contents as a SEQUENCE whose first element is a
		// [0]-tagged identifier.
		case 26: {
			ASN1Primitive pKeyIdentifier = ASN1Primitive.fromByteArray(keyIdentifierExtensionValue);
			DLSequence dlSequence = (DLSequence) ASN1Primitive.fromByteArray(((ASN1OctetString) pKeyIdentifier)
					.getOctets());
			keyIdentifier = (DEROctetString) ((DERTaggedObject) dlSequence.getObjectAt(0)).getObject();
			break;
		}
		// Parses the raw value as a SEQUENCE and reads element 1 as an OCTET STRING. The contents
		// of that element are parsed again as an OCTET STRING.
		case 31: {
			DLSequence dlSequence = (DLSequence) ASN1Primitive.fromByteArray(keyIdentifierExtensionValue);
			keyIdentifier = (DEROctetString) DEROctetString
					.fromByteArray(((DEROctetString) dlSequence.getObjectAt(1)).getOctets());
			break;
		}
		// Parses the raw value as a SEQUENCE. Element 1's contents are parsed as a second
		// SEQUENCE, and its [0]-tagged first element is the identifier.
		case 33: {
			DLSequence dlSequence = (DLSequence) ASN1Primitive.fromByteArray(keyIdentifierExtensionValue);
			dlSequence = (DLSequence) ASN1Primitive.fromByteArray(((DEROctetString) dlSequence.getObjectAt(1))
					.getOctets());
			keyIdentifier = (DEROctetString) ((DERTaggedObject) dlSequence.getObjectAt(0)).getObject();
			break;
		}
		default:
			// Any other length is tried first as a bare SEQUENCE. On ClassCastException it is
			// tried as an OCTET STRING wrapping either an OCTET STRING (a subject key identifier
			// that is not 20 bytes long) or a SEQUENCE. The SEQUENCE forms take element 0 as the
			// [0]-tagged identifier, so a value whose first element is not tagged fails with
			// ClassCastException.
			try {
				DLSequence seq = (DLSequence) ASN1Primitive.fromByteArray(keyIdentifierExtensionValue);
				keyIdentifier = (DEROctetString) ((DERTaggedObject) seq.getObjectAt(0)).getObject();
			} catch (ClassCastException e) {
				ASN1Primitive pKeyIdentifier = ASN1Primitive.fromByteArray(keyIdentifierExtensionValue);
				ASN1Primitive inner = ASN1Primitive.fromByteArray(((ASN1OctetString) pKeyIdentifier).getOctets());
				if (inner instanceof DEROctetString) {
					keyIdentifier = (DEROctetString) inner;
				} else {
					DLSequence seq2 = (DLSequence) inner;
					keyIdentifier = (DEROctetString) ((DERTaggedObject) seq2.getObjectAt(0)).getObject();
				}
			}
		}

		// Every branch either assigns keyIdentifier or throws, so it is set here.
		return keyIdentifier.getOctets();
	}

	/**
	 * Parses the hard-coded Base64 certificate through CertificateConverter and reads one
	 * extension as a SEQUENCE. It prints whether element 0 is the ASN.1 BOOLEAN TRUE.
	 */
	public static void main(String[] args) throws Exception {
		String base64Cert = "MIIDwjCCAyugAwIBAgINAIxL8x1B2SQBp2/PmTANBgkqhkiG9w0BAQUFADB5MQswCQYDVQQGEwJDTjEQMA4GA1UEBxMHSmlhbmdTdTESMBAGA1UEChMJU1lBTiBUZWNoMRAwDgYDVQQLEwdTdXBwb3J0MQ8wDQYDVQQDEwZURVNUQ0ExITAfBgNVBC0TGDEyOTE5NTgyMjVVNEQwMUI3RDE0NzlGQzAeFw0xNDA1MjgxNjAwMDBaFw0xNzAzMTcxNjAwMDBaMIGDMQswCQYDVQQGEwJDTjEKMAgGA1UEKhMBRDEiMCAGBFUELRETGEU3NkVCQjUxN0EyNThDNjJEMERGNUYxMTENMAsGA1UEChMEU3lhbjEMMAoGA1UECxMDRGV2MScwJQYDVQQDHh4AQQBuAGQAcgBvAGkAZAAgAEEAcABwACBfAFPRgAUwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBALxunjkTFtOooqlkOgRwVZfboUA8EzWUVZ0pHditWiwnVhfNXVkKxO7gCE1B+U3DoDXZi/ucDF2sWxWma+WDbx5ZMT93MGM04xzzXZXCBpW4U4HqXPCvl1AlklzVEVd0RJu6Umv4KzLMX9PrBz92viuOEuLSwEW7ZCgxN6da3q+zAgMBAAGjggFBMIIBPTAJBgNVHRMEAjAAMCEGCWCGSAGG+EIBDQQUFhJORVRPTkUgY2VydGlmaWNhdGUwHQYDVR0OBBYEFFS3Ma82RwXVJ5n61/YpIgTmldxzMIGrBgNVHSMEgaMwgaCAFD4pkAnZzjs2p40h/JpErSWetk11oX2kezB5MQswCQYDVQQGEwJDTjEQMA4GA1UEBxMHSmlhbmdTdTESMBAGA1UEChMJU1lBTiBUZWNoMRAwDgYDVQQLEwdTdXBwb3J0MQ8wDQYDVQQDEwZURVNUQ0ExITAfBgNVBC0TGDEyOTE5NTgyMjVVNEQwMUI3RDE0NzlGQ4IJALXgqD3TaX8zMAsGA1UdDwQEAwIE8DAzBgNVHSUELDAqBggrBgEFBQcDAgYIKwYBBQUHAwQGCCsGAQUFBwMIBgorBgEEAYI3CgMEMA0GCSqGSIb3DQEBBQUAA4GBAB8Qt44gKykohOmEa023UezvNaz5Ne1ugk0Lali5GC1HKQu8StQcR1pzaJXvpm+o73HWk8M1L1CDoJpQfq60vdbnundCZe+zmPTXPsTyoNiNxw3NTJ0reVRG7r4LFX1en/Zs6uaAIU2EiC4S4vEAHckzN3Oj3Bfa0azW5PakW3X2";
		X509Certificate cert = CertificateConverter.fromBase64(base64Cert);
		ASN1Sequence seq = (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(cert
				.getExtensionValue("2.5.29.19"));
		boolean isCa = false;
		// An empty sequence prints "not ca" and ends the JVM without printing the flag.
		if (seq.size() < 1) {
			System.out.println("not ca");
			System.exit(0);
		}
		ASN1Encodable asn1EncodablePc = seq.getObjectAt(0);
		// isCa can become true only here; in every other case false is printed.
		if ((asn1EncodablePc instanceof ASN1Boolean)) {
			isCa = asn1EncodablePc.equals(ASN1Boolean.TRUE);
		} else {
			asn1EncodablePc = seq.getObjectAt(1);
			if ((asn1EncodablePc instanceof ASN1Boolean)) {
				Boolean.valueOf(asn1EncodablePc.equals(ASN1Boolean.TRUE));
			}
		}
		System.out.println(isCa);
	}
}
