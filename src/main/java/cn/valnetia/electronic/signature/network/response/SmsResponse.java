/*
 * SMS reply whose data object holds an integer resultcode, separate from the envelope's code; the
 * same shape as PasswordResponse.
 */
package cn.valnetia.electronic.signature.network.response;

public class SmsResponse extends BaseResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Primitive, so it reads 0 until set.
         */
        private int resultcode;

        public int getResultcode() {
            return resultcode;
        }

        public void setResultcode(int resultcode) {
            this.resultcode = resultcode;
        }
    }
}
