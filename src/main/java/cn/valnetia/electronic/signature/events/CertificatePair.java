/*
 * Holds two SDK Certificate references side by side. Both start as null, the setters store the
 * given objects as they are, and nothing here ties the two together or checks that both are
 * present.
 */
package cn.valnetia.electronic.signature.events;

import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

/**
 * 签名证书与加密证书
 */
public class CertificatePair {
    private Certificate signCert;
    private Certificate encryptCert;

    public Certificate getSignCert() {
        return signCert;
    }

    public void setSignCert(Certificate signCert) {
        this.signCert = signCert;
    }

    public Certificate getEncryptCert() {
        return encryptCert;
    }

    public void setEncryptCert(Certificate encryptCert) {
        this.encryptCert = encryptCert;
    }
}
