/*
 * Result holder for one liveness check: a boolean and two strings.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 活体检测结果：title 为最佳人脸图片 base64，content 为错误信息
 */
public class SelectableItem {
    /**
     * Starts false; title and content start null and are set independently of it.
     */
    private boolean selected;
    private String title;
    private String content;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
