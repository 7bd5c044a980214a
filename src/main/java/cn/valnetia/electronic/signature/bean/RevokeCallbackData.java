/*
 * Plain result record: a success flag plus result, cert and message strings, all set through
 * setters with no checks between them.
 */
package cn.valnetia.electronic.signature.bean;

/**
 * 返回给调用方应用的处理结果（JSON）
 */
public class RevokeCallbackData {
    /**
     * Defaults to false, so an object whose flag was never set reads as a failure.
     */
    private boolean success;
    private String result;
    private String cert;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
