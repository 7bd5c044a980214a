/*
 * Declares private-key operations that each take a PIN. They cover raw and digest signing, PKCS#7
 * signing with the signer certificate and chain, encryption, decryption and envelope opening. They
 * also cover decrypting an enveloped private key given as an ASN.1 sequence or as raw bytes. The
 * interface also fixes two signature algorithm identifiers: SHA-1 with RSA, built from its OID
 * with a NULL parameter as RSA identifiers carry, and SM3 with SM2, taken from
 * SparkAlgorithmIdentifier.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;

import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

public interface IPrivateKey {
    AlgorithmIdentifier SHA1WITHRSA = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.5"), DERNull.INSTANCE);
    AlgorithmIdentifier SM3WITHSM2 = SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM;

    byte[] sign(byte[] data, String pin) throws KeyOperationException, StoreException, SignatureException;

    byte[] pkcs7Sign(byte[] data, boolean detached, String pin, X509Certificate certificate, List<X509Certificate> chain) throws KeyOperationException, StoreException, SignatureException;

    byte[] encrypt(byte[] data, String algorithm, String pin) throws KeyOperationException, StoreException;

    byte[] decrypt(byte[] data, String pin) throws KeyOperationException, StoreException;

    byte[] decryptEnvelopedPrivateKey(String algorithm, ASN1Sequence envelopedKey, String pin) throws KeyOperationException, StoreException;

    byte[] decryptEnvelopedPrivateKey(String algorithm, byte[] envelopedKey, String pin) throws KeyOperationException, StoreException;

    byte[] envelopeOpen(byte[] envelope, String pin) throws KeyOperationException, StoreException;

    /**
     * Takes the current pin and the new one. hasPinUpdated reports a change.
     */
    void updatePin(String pin, String npin) throws KeyOperationException, StoreException;

    boolean hasPinUpdated();

    String getKeyID();

    String getAlgorithm();

    String getLastUpdateTime();

    AlgorithmIdentifier getAlgorithmIdentifier();

    byte[] digestSign(byte[] digest, String algorithm, String pin) throws KeyOperationException, StoreException, SignatureException;

    boolean verifyPin(String pin);
}
