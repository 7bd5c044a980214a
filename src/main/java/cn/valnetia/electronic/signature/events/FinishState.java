/*
 * Carrier with one boolean, false until setFinished(true) is called.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 文档签署完成
 */
public class FinishState {
    private boolean finished;

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
