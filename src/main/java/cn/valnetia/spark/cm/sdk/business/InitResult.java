/*
 * Mutable result of an initialization step: a success flag, false by default, and a message, null
 * until set.
 */
package cn.valnetia.spark.cm.sdk.business;

public class InitResult {

    private boolean success;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
