/*
 * Store entry for one private key: an ID, the protected key text, and an optional update time.
 * lastUpdateTime stays null until the setter is called.
 */
package cn.com.ixvolio.jcee.cm.impl;

/**
 * 存储的私钥条目，value 为经 PBES2 保护的私钥（Base64）
 */
class PrivateKeyEntity {
    private String id;
    private String value;
    private String lastUpdateTime;

    PrivateKeyEntity(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
