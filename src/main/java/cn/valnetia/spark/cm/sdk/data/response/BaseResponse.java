/*
 * Base result type holding a numeric ret code and a message that subclasses extend with payloads.
 * The no-argument constructor leaves ret at 0, which counts as success.
 */
package cn.valnetia.spark.cm.sdk.data.response;

/**
 * 接口返回基类，ret 为 0 表示成功
 */
public class BaseResponse {

    private int ret;

    private String message;

    public BaseResponse() {
    }

    public BaseResponse(int ret, String message) {
        this.ret = ret;
        this.message = message;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
