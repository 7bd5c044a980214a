/*
 * Login-status reply whose data object holds one boolean, validity, read through isValidity.
 */
package cn.valnetia.electronic.signature.network.response;

public class LoginStatusResponse extends BaseResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * A primitive, so it is false until set and never null.
         */
        private boolean validity;

        public boolean isValidity() {
            return validity;
        }

        public void setValidity(boolean validity) {
            this.validity = validity;
        }
    }
}
