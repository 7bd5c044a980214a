/*
 * Adds one result string to the ret code and message. All three values are fixed at construction,
 * because result has no setter.
 */
package cn.valnetia.spark.cm.sdk.data.response;

/**
 * 签名、加解密等数据处理结果，result 为处理后的数据（多为 Base64）
 */
public class DataProcessResponse extends BaseResponse {

    private String result;

    public DataProcessResponse(int ret, String message, String result) {
        super(ret, message);
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
