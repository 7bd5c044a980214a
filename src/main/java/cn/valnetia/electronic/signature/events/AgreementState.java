/*
 * Carrier with a single boolean that stays false until setAgreed(true) is called.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 企业证书申请已提交
 */
public class AgreementState {
    private boolean agreed;

    public boolean isAgreed() {
        return agreed;
    }

    public void setAgreed(boolean agreed) {
        this.agreed = agreed;
    }
}
