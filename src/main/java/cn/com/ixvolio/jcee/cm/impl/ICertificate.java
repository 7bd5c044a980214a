/*
 * Declares the view of a stored certificate: naming and identity queries, the encoded certificate,
 * public-key encryption and envelope sealing, and PIN-protected private-key work. That work covers
 * decryption, envelope opening, PKCS#1 signing of data or a digest, and PKCS#7 signing. The
 * PIN-taking methods declare KeyInaccessibleException and StoreException alongside
 * KeyOperationException. AbstractCertificate implements the public-key and query methods.
 * hasKeyUsage compares KeyUsage mask values.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.exception.KeyInaccessibleException;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.exception.JCEEException;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

public interface ICertificate {

    public String getCertificateName();

    public String getSubjectDN() throws CertificateEncodingException;

    public String getIssuerDN() throws CertificateEncodingException;

    public String getID();

    public String getAlias();

    public BigInteger getSerialNumber();

    public Map<String, Object> getExtension();

    public X509Certificate getX509Certificate();

    public String toBase64String() throws CertificateEncodingException;

    public boolean isPrivateKeyAccessible();

    public byte[] publicEncrypt(String plainText) throws JCEEException;

    public byte[] publicEncrypt(byte[] data) throws JCEEException;

    public byte[] envelopeSeal(byte[] data) throws JCEEException;

    public byte[] envelopeOpen(byte[] envelope, String pin) throws KeyInaccessibleException, StoreException, KeyOperationException;

    public byte[] privateDecrypt(String cipherText, String pin) throws KeyOperationException, KeyInaccessibleException, StoreException;

    public byte[] privateDecrypt(byte[] cipherText, String pin) throws KeyOperationException, KeyInaccessibleException, StoreException;

    public byte[] privateEncrypt(byte[] data, String algorithm, String pin) throws KeyOperationException, KeyInaccessibleException, StoreException;

    public byte[] pkcs1(String data, String pin) throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException;

    public byte[] pkcs1(byte[] data, String pin) throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException;

    public byte[] pkcs1Digest(byte[] digest, String algorithm, String pin) throws KeyOperationException, StoreException, SignatureException, KeyInaccessibleException;

    /**
     * The boolean chooses a detached or an attached PKCS#7 signature; the String and byte[]
     * overloads otherwise match.
     */
    public byte[] pkcs7(String data, boolean detached, String pin) throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException;

    public byte[] pkcs7(byte[] data, boolean detached, String pin) throws KeyOperationException, SignatureException, KeyInaccessibleException, StoreException;

    /**
     * Declares no checked exception, unlike the other PIN-taking methods.
     */
    public PKCS10CertificationRequest recreatePKCS10(String subject, String pin);

    public boolean hasKeyUsage(int[] keyUsages);

    /**
     * When the flag is true, AbstractCertificate requires keyCertSign before it reads basic
     * constraints.
     */
    public boolean isCA(boolean checkKeyUsage);

    public String getAlgorithm();

    public int getKeyLength();

    /**
     * Declares KeyInaccessibleException, whereas IPrivateKey.verifyPin declares no checked
     * exception.
     */
    public boolean verifyPin(String pin) throws KeyInaccessibleException;

    public IPrivateKey getPrivateKey();

    public boolean isConnected();

    public int getStatus();
}
