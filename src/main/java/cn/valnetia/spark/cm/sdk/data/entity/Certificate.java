/*
 * Wraps a library certificate object for display. Each getter reads live from the wrapped
 * certificate. Encoding or fingerprint failures come back as null instead of exceptions. Two extra
 * fields, the double flag and the encryption certificate ID, are plain state that callers set.
 * They are the only data that survives Java serialization.
 */
package cn.valnetia.spark.cm.sdk.data.entity;

import cn.com.ixvolio.jcee.cm.impl.AbstractCertificate;
import cn.com.ixvolio.jcee.cm.impl.ICertificate;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

/**
 * 证书信息，对外展示用；私钥运算经 getX509Certificate() 进行
 */
public class Certificate implements Serializable {

    /**
     * Transient, so a deserialized copy holds null here, and every getter that delegates to it
     * cannot be used on such a copy.
     */
    private final transient AbstractCertificate x509Certificate;

    private boolean isDouble = false;

    private String encCertId;

    public Certificate(ICertificate certificate) {
        // The cast throws ClassCastException when the given ICertificate is not an
        // AbstractCertificate.
        this.x509Certificate = (AbstractCertificate) certificate;
    }

    public AbstractCertificate getX509Certificate() {
        return x509Certificate;
    }

    public String getId() {
        return x509Certificate.getID();
    }

    /**
     * 证书名称（CN）
     */
    public String getName() {
        return x509Certificate.getCertificateName();
    }

    public String getAlias() {
        return x509Certificate.getAlias();
    }

    public String getSubject() {
        try {
            // A CertificateEncodingException is swallowed, so callers must handle a null subject;
            // getIssuer below follows the same rule.
            return x509Certificate.getSubjectDN();
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    public String getIssuer() {
        try {
            return x509Certificate.getIssuerDN();
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * 序列号，十六进制大写
     */
    public String getSerialNumber() {
        // Radix-16 text upper-cased with no zero padding, so a serial number of 255 becomes FF.
        return x509Certificate.getSerialNumber().toString(16).toUpperCase();
    }

    public Date getNotBefore() {
        return x509Certificate.getX509Certificate().getNotBefore();
    }

    public Date getNotAfter() {
        return x509Certificate.getX509Certificate().getNotAfter();
    }

    /**
     * SHA1 指纹
     */
    public String getFingerPrint() {
        try {
            // Any exception from the digest yields null, so null means the fingerprint could not
            // be computed.
            return x509Certificate.getFingerprint("SHA1");
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isPrivateKeyAccessible() {
        return x509Certificate.isPrivateKeyAccessible();
    }

    public boolean isDouble() {
        return isDouble;
    }

    public void setDouble(boolean isDouble) {
        this.isDouble = isDouble;
    }

    public String getEncCertId() {
        return encCertId;
    }

    public void setEncCertId(String encCertId) {
        this.encCertId = encCertId;
    }
}
