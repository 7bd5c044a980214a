/*
 * Carrier with one boolean flag, false until setActive(true) is called.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 实名认证已通过
 */
public class ProgressState {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
