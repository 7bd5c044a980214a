/*
 * Plain mutable holder for a certificate's fields, with one getter and one setter per field and no
 * checks. A new instance has null strings and needPostpone set to false.
 */
package cn.valnetia.electronic.signature.bean;

public class CertificateInfo {
    /**
     * Every text field is a String stored exactly as given; this class parses, trims and validates
     * nothing.
     */
    private String certId;
    private String commonName;
    private String status;
    private String certificateType;
    private String subject;
    private String organizationUnit;
    /**
     * Kept as text, with no date format enforced.
     */
    private String notBefore;
    /**
     * The only non-String field; its getter uses the is-prefix, so tools that follow JavaBeans
     * conventions see a property named needPostpone.
     */
    private boolean needPostpone;
    private String sigCertificate;
    private String encCertificate;
    /**
     * Held as a plain String like the other fields; the getter returns the same reference that was
     * set.
     */
    private String encryptionPrivateKey;

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public boolean isNeedPostpone() {
        return needPostpone;
    }

    public void setNeedPostpone(boolean needPostpone) {
        this.needPostpone = needPostpone;
    }

    public String getSigCertificate() {
        return sigCertificate;
    }

    public void setSigCertificate(String sigCertificate) {
        this.sigCertificate = sigCertificate;
    }

    public String getEncCertificate() {
        return encCertificate;
    }

    public void setEncCertificate(String encCertificate) {
        this.encCertificate = encCertificate;
    }

    public String getEncryptionPrivateKey() {
        return encryptionPrivateKey;
    }

    public void setEncryptionPrivateKey(String encryptionPrivateKey) {
        this.encryptionPrivateKey = encryptionPrivateKey;
    }
}
