/*
 * Carrier with a single boolean that stays false until setVerified(true) is called.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 订单已支付
 */
public class VerifyState {
    private boolean verified;

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
