package cn.valnetia.electronic.signature.config;

//证书类型
public enum CertificateType {

    /**
     * Reordering these constants changes their ordinal() values.
     */
    PERSONAL_CERT,//个人证书
    ENTERPRISE_CERT//企业证书

}
