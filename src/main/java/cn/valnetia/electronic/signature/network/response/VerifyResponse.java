/*
 * Signature verification reply. data holds a list of ValidInfosBean entries, each pairing a
 * boolean validation flag with a certificate object and a signature-info object. Every field below
 * the flag is a string, so dates and fingerprints arrive as text, and nothing here parses or
 * checks them.
 */
package cn.valnetia.electronic.signature.network.response;

import java.util.List;

public class VerifyResponse extends BaseResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Null until set; callers should check it and its size before indexing.
         */
        private List<ValidInfosBean> validInfos;

        public List<ValidInfosBean> getValidInfos() {
            return validInfos;
        }

        public void setValidInfos(List<ValidInfosBean> validInfos) {
            this.validInfos = validInfos;
        }

        public static class ValidInfosBean {
            /**
             * Primitive boolean read through isValidation, so an entry always reports true or
             * false.
             */
            private boolean validation;
            /**
             * The certificate and signature info objects may each be null; check before reading
             * their fields.
             */
            private CertificateBean certificate;
            private SignatureInfoBean signatureInfo;

            public boolean isValidation() {
                return validation;
            }

            public void setValidation(boolean validation) {
                this.validation = validation;
            }

            public CertificateBean getCertificate() {
                return certificate;
            }

            public void setCertificate(CertificateBean certificate) {
                this.certificate = certificate;
            }

            public SignatureInfoBean getSignatureInfo() {
                return signatureInfo;
            }

            public void setSignatureInfo(SignatureInfoBean signatureInfo) {
                this.signatureInfo = signatureInfo;
            }

            /**
             * Certificate details: cn, algorithm, fingerprint and a notBefore/notAfter validity
             * window, all strings.
             */
            public static class CertificateBean {
                private String cn;
                private String algorithm;
                private String fingerprint;
                /**
                 * notBefore and notAfter stay as text, so any comparison with the current time
                 * needs parsing first, with a format this class does not define.
                 */
                private String notBefore;
                private String notAfter;

                public String getCn() {
                    return cn;
                }

                public void setCn(String cn) {
                    this.cn = cn;
                }

                public String getAlgorithm() {
                    return algorithm;
                }

                public void setAlgorithm(String algorithm) {
                    this.algorithm = algorithm;
                }

                public String getFingerprint() {
                    return fingerprint;
                }

                public void setFingerprint(String fingerprint) {
                    this.fingerprint = fingerprint;
                }

                public String getNotBefore() {
                    return notBefore;
                }

                public void setNotBefore(String notBefore) {
                    this.notBefore = notBefore;
                }

                public String getNotAfter() {
                    return notAfter;
                }

                public void setNotAfter(String notAfter) {
                    this.notAfter = notAfter;
                }
            }

            /**
             * Signature details: uniqueName, signDate and reason, all kept as raw strings.
             */
            public static class SignatureInfoBean {
                private String uniqueName;
                /**
                 * Like the certificate dates, signDate is not parsed here.
                 */
                private String signDate;
                /**
                 * Shares its name with the reason in RealNameAuthResponse but lives in a separate
                 * nested class.
                 */
                private String reason;

                public String getUniqueName() {
                    return uniqueName;
                }

                public void setUniqueName(String uniqueName) {
                    this.uniqueName = uniqueName;
                }

                public String getSignDate() {
                    return signDate;
                }

                public void setSignDate(String signDate) {
                    this.signDate = signDate;
                }

                public String getReason() {
                    return reason;
                }

                public void setReason(String reason) {
                    this.reason = reason;
                }
            }
        }
    }
}
