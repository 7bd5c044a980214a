/*
 * Carrier for a certificate application: two booleans, four strings and a PKCS#10 request object,
 * each set on its own with no checks between them.
 */
package cn.valnetia.electronic.signature.events;

import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;

/**
 * 证书申请：agreed 为个人证书，commonName 为证书 ID，organization 为 PIN，email 为错误信息，phone 为二维码 key
 */
public class SignRequest {
    /**
     * Separate from agreed; both start false until set.
     */
    private boolean signed;
    private boolean agreed;
    private String commonName;
    /**
     * Holds the request object by reference, so the one passed to setCsr is the one getCsr
     * returns.
     */
    private PKCS10CertificationRequest csr;
    private String organization;
    private String email;
    /**
     * Null until set, like the other strings.
     */
    private String phone;

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public void setAgreed(boolean agreed) {
        this.agreed = agreed;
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

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
