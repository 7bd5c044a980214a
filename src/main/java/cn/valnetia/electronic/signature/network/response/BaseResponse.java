/*
 * Fields shared by most response classes here, which extend it and add their own data field.
 */
package cn.valnetia.electronic.signature.network.response;

/**
 * 服务器响应的公共部分：code 为 0 表示成功，message 为提示信息
 */
public class BaseResponse {
    /**
     * An int, so it reads 0 until set.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
