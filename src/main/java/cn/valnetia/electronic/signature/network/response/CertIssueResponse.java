/*
 * Response whose data carries three strings: the encryption certificate, the encryption private
 * key and the signature certificate. The rest of the response fields come from BaseResponse.
 */
package cn.valnetia.electronic.signature.network.response;

public class CertIssueResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Getters and setters only, with no parsing or checks. Each string is returned exactly as it
     * was set, or null if it was never set.
     */
    public static class DataBean {
        private String encryptionCert;
        private String encryptionPrivateKey;
        private String signatureCert;

        public String getEncryptionCert() {
            return encryptionCert;
        }

        public void setEncryptionCert(String encryptionCert) {
            this.encryptionCert = encryptionCert;
        }

        public String getEncryptionPrivateKey() {
            return encryptionPrivateKey;
        }

        public void setEncryptionPrivateKey(String encryptionPrivateKey) {
            this.encryptionPrivateKey = encryptionPrivateKey;
        }

        public String getSignatureCert() {
            return signatureCert;
        }

        public void setSignatureCert(String signatureCert) {
            this.signatureCert = signatureCert;
        }
    }
}
