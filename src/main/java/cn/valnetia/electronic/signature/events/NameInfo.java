/*
 * Carrier for a single string, null until set.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 头像地址已更新
 */
public class NameInfo {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
