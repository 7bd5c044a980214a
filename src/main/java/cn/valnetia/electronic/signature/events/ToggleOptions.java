/*
 * Carrier for two independent boolean switches and a label string; both switches start false and
 * the label starts null.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 证书详情开关状态
 */
public class ToggleOptions {
    private boolean enabled;
    private boolean visible;
    /**
     * Plain text, not tied to either flag.
     */
    private String label;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
