/*
 * Derives a hex key identifier from a public key as the SHA-1 digest of its encoding. The
 * certificate overloads all take the certificate's public key and go through computeId(PublicKey),
 * so a certificate and its bare public key give the same identifier.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.spongycastle.util.encoders.Hex;

/**
 * 证书/密钥对标识：公钥的 SHA-1 摘要（十六进制）。
 * SM2 公钥按未压缩点计算，所以同一密钥的各种公钥对象得到相同的标识。
 */
public class CertificateIdUtil {

    public static String getKeyId(PublicKey publicKey) {
        return computeId(publicKey);
    }

    public static String getKeyId(X509Certificate certificate) {
        return computeId(certificate.getPublicKey());
    }

    public static String computeId(X509Certificate certificate) {
        return computeId(certificate.getPublicKey());
    }

    public static String getId(X509Certificate certificate) {
        return computeId(certificate.getPublicKey());
    }

    public static String computeId(PublicKey publicKey) {
        byte[] keyData;
        // Spongycastle EC keys hash only the uncompressed point 0x04||X||Y (65 bytes on a 256-bit
        // curve), not the full SubjectPublicKeyInfo from getEncoded, so the ID does not depend on
        // how the key's parameters are encoded.
        if (publicKey instanceof org.spongycastle.jce.interfaces.ECPublicKey) {
            keyData = ((org.spongycastle.jce.interfaces.ECPublicKey) publicKey).getQ().getEncoded(false);
        } else {
            // Any other key type, such as RSA, hashes its standard getEncoded bytes, normally
            // X.509 SubjectPublicKeyInfo DER.
            keyData = publicKey.getEncoded();
        }
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(keyData));
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a MessageDigest every Java platform must provide, so this checked exception
            // is turned into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
