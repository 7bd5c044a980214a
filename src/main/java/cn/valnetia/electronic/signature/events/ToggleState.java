/*
 * Carrier with one boolean, false until setChecked(true) is called.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 证书列表需刷新
 */
public class ToggleState {
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
