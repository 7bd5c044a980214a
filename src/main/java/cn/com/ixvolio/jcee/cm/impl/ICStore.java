/*
 * Declares the operations of a certificate store: open, close and save; look up certificates and
 * their issuers; import and delete certificates and private keys; export private keys as strings;
 * and create PKCS#10 requests for RSA and SM2 keys. Only signatures are given here. The checked
 * exceptions show that open can fail with either StoreException or StoreOpenException, and that
 * exports can fail with CipherException. Lookups return ICertificate, so callers get the wrapper
 * with its key operations rather than a bare X509Certificate.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.crypto.CipherException;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.cm.exception.StoreOpenException;

import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.x509.Extension;

public interface ICStore {
    /**
     * Callers must handle both exception types declared here.
     */
    public abstract void open() throws StoreException, StoreOpenException;

    public abstract void close();

    public abstract void save();

    public abstract ICertificate getCertificate(String id) throws StoreException;

    public abstract ICertificate getCertificate(X509Certificate certificate) throws StoreException;

    /**
     * Same lookup by id, plus a boolean whose effect is left to implementations.
     */
    public abstract ICertificate getCertificate(String id, boolean flag) throws StoreException;

    /**
     * The no-argument form returns a List of ICertificate rather than a single entry.
     */
    public abstract List<ICertificate> getCertificate() throws StoreException;

    public abstract ICertificate getIssuerCertificate(X509Certificate certificate) throws StoreException;

    public abstract ICertificate getIssuerCertificate(String id) throws StoreException, CertificateException;

    /**
     * Three export forms take all keys, a chosen array of ids, or one id. Each returns a String
     * and may fail with CipherException.
     */
    public abstract String exportPrivateKeys() throws CertificateException, CipherException;

    public abstract String exportPrivateKeys(String[] ids) throws CertificateException, CipherException;

    public abstract String exportPrivateKey(String id) throws CertificateException, CipherException;

    public abstract void importPrivateKey(String alias, String privateKey, String pin, boolean flag) throws StoreException, CertificateException;

    public abstract void importCertificate(X509Certificate certificate) throws CertificateException, StoreException;

    public abstract void importCertificate(ICertificate certificate) throws CertificateException, StoreException;

    /**
     * These three overloads differ in whether a pin is passed and whether the time is a Date or a
     * long.
     */
    public abstract void importCertificateAndPrivateKey(X509Certificate certificate, String privateKey, String pin, Date date) throws CertificateException, StoreException;

    public abstract void importCertificateAndPrivateKey(X509Certificate certificate, String privateKey, String pin, long time) throws CertificateException, StoreException;

    public abstract void importCertificateAndPrivateKey(X509Certificate certificate, String privateKey, Date date) throws CertificateException, StoreException;

    /**
     * The only import that also declares KeyOperationException; it takes the key as a byte array
     * together with an IPrivateKey.
     */
    public abstract void importCertificateAndEnvelopedPrivateKey(X509Certificate certificate, byte[] envelopedKey, IPrivateKey privateKey, String pin, Date date) throws CertificateException, StoreException, KeyOperationException;

    public abstract void deleteCertificate(String id) throws StoreException;

    public abstract void deleteCertificate(X509Certificate certificate) throws StoreException;

    public abstract void deleteCertificate(AbstractCertificate certificate) throws StoreException;

    public abstract void updatePrivateKey(IPrivateKey privateKey) throws InvalidKeyException, StoreException;

    /**
     * RSA request overloads narrow from subject, extensions, alias, pin and key length down to
     * subject, alias and pin.
     */
    public abstract PKCS10CertificationRequest createRSAPKCS10(String subject, List<Extension> extensions, String alias, String pin, int keyLength) throws StoreException;

    public abstract PKCS10CertificationRequest createRSAPKCS10(String subject, String alias, String pin, int keyLength) throws StoreException;

    public abstract PKCS10CertificationRequest createRSAPKCS10(String subject, String alias, String pin) throws StoreException;

    /**
     * This overload takes a concrete CertificateImpl instead of an alias.
     */
    public abstract PKCS10CertificationRequest createPKCS10(String subject, String pin, CertificateImpl certificate) throws StoreException;

    public abstract PKCS10CertificationRequest createPKCS10(String subject, String alias, String pin) throws StoreException;

    public abstract PKCS10CertificationRequest createPKCS10(String subject, String algorithm, String alias, String pin) throws StoreException;

    public abstract PKCS10CertificationRequest createSM2PKCS10(String subject, List<Extension> extensions, String alias, String pin) throws StoreException;

    public abstract PKCS10CertificationRequest createSM2PKCS10(String subject, String alias, String pin) throws StoreException;
}
