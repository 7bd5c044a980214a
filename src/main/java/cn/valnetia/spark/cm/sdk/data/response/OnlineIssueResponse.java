/*
 * Carries three string payloads besides the inherited code and message. It has only the implicit
 * no-argument constructor, so ret starts at 0 and every payload is filled through setters. Any
 * payload that is never set stays null.
 */
package cn.valnetia.spark.cm.sdk.data.response;

/**
 * 在线签发结果：签名证书、加密证书与数字信封保护的加密私钥（均为 Base64）
 */
public class OnlineIssueResponse extends BaseResponse {

    private String signCert;

    private String encCert;

    private String encKey;

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }
}
