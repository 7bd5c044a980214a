package cn.valnetia.electronic.signature.config;

//证书各种使用类型
public enum PkiType {

    /**
     * Signing, verifying, encryption and envelope operations come in pairs; reordering changes
     * ordinal() values.
     */
    PKCS1,//p1签名
    PKCS7,//p7签名

    PKCS1_VERIFY,//p1签名验签
    PKCS7_VERIFY,//p7签名验签

    PUBLIC_ENCRYPT,//公钥加密
    DECRYPT,//私钥解密

    SEAL_ENVELOPE,//数字信封加密
    OPEN_ENVELOPE//数字信封解密

}
