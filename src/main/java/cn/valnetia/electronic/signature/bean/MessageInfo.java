/*
 * Plain holder of a message's id, content and updateTime, all Strings stored and returned exactly
 * as set, with no parsing or checks.
 */
package cn.valnetia.electronic.signature.bean;

public class MessageInfo {
    /**
     * All three fields start as null on a new instance.
     */
    private String id;
    private String content;
    private String updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
