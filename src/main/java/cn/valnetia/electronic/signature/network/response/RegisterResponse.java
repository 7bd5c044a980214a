/*
 * Registration reply whose data object carries one string, customerId.
 */
package cn.valnetia.electronic.signature.network.response;

public class RegisterResponse extends BaseResponse {
    /**
     * Null after a failed parse, so check it before reading customerId.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String customerId;

        public String getCustomerId() {
            return customerId;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }
    }
}
