/*
 * Payment reply whose data is a single string payload.
 */
package cn.valnetia.electronic.signature.network.response;

public class OrderPayResponse extends BaseResponse {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
