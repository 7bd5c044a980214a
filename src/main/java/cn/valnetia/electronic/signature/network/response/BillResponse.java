/*
 * Typed response whose data holds three strings: consumer, consumerTax and email. The other
 * response fields come from BaseResponse.
 */
package cn.valnetia.electronic.signature.network.response;

public class BillResponse extends BaseResponse {

    /**
     * Stays null until setData is called, so callers reading getData must handle null.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Plain holder with getters and setters and no validation. Any field that was never set stays
     * null.
     */
    public static class DataBean {
        private String consumer;
        private String consumerTax;
        private String email;

        public String getConsumer() {
            return consumer;
        }

        public void setConsumer(String consumer) {
            this.consumer = consumer;
        }

        public String getConsumerTax() {
            return consumerTax;
        }

        public void setConsumerTax(String consumerTax) {
            this.consumerTax = consumerTax;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
