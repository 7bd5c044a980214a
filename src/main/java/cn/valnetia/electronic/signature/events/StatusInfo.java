/*
 * Result holder with a boolean and a message string, false and null until set.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 证书吊销结果
 */
public class StatusInfo {
    /**
     * Starts false, so an unset result reads as not enabled.
     */
    private boolean enabled;
    private String message;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
