/*
 * Carrier with one boolean, false until setDone is called.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 发票已提交
 */
public class ResultState {
    private boolean done;

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
