/*
 * Reports a PIN change as two independent flags, success and locked, plus a message. Both flags
 * default to false, and nothing here ties one to the other, so callers check each separately.
 */
package cn.valnetia.spark.cm.sdk.data.response;

public class PinUpdateResponse {

    private boolean success;

    private boolean locked;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
