/*
 * Real-name authentication reply: data holds a boolean valid, read through isValid, and a string
 * reason alongside it.
 */
package cn.valnetia.electronic.signature.network.response;

public class RealNameAuthResponse extends BaseResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Primitive, so a DataBean without it set reports false.
         */
        private boolean valid;
        private String reason;

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }
}
