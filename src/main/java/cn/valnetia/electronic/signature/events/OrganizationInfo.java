/*
 * Carrier of six fields for a PKI result. Three are named in the class comment; the other three
 * are plain values, and no rule ties any of them together.
 */
package cn.valnetia.electronic.signature.events;

/**
 * PKI 运算结果：code 为状态信息，title 为证书 base64，name 为运算结果
 */
public class OrganizationInfo {
    /**
     * Region and remark are plain strings, null until set.
     */
    private String region;
    private String remark;
    /**
     * Starts false; nothing here links it to code or name.
     */
    private boolean selected;
    private String code;
    private String title;
    private String name;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
