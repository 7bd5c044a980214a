/*
 * Carrier for a certificate request: a keyGenerated flag, three strings and a PKCS#10 request
 * object from the JCE provider, all starting unset (false or null).
 */
package cn.valnetia.electronic.signature.events;

import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;

/**
 * 证书更新请求：email 为错误信息
 */
public class CertificateRequestInfo {
    /**
     * Defaults to false, so a fresh object reads as no key generated.
     */
    private boolean keyGenerated;
    private String email;
    private String commonName;
    /**
     * The setter stores the reference it is given, so later changes to that request object show
     * through getCsr.
     */
    private PKCS10CertificationRequest csr;
    private String organization;

    public boolean isKeyGenerated() {
        return keyGenerated;
    }

    public void setKeyGenerated(boolean keyGenerated) {
        this.keyGenerated = keyGenerated;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public PKCS10CertificationRequest getCsr() {
        return csr;
    }

    public void setCsr(PKCS10CertificationRequest csr) {
        this.csr = csr;
    }

    public String getOrganization() {
        return organization;
    }
}
