/*
 * Store entry for one certificate or bare public key: ID, alias, encoded value and status, all
 * fixed at construction. extension is an optional map that stays null until setExtension is
 * called.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.util.Map;

/**
 * 存储的证书条目，status 1: 证书，0: 仅有公钥
 */
class X509CertificateEntity {
    private String id;
    private String alias;
    private String value;
    private int status;
    /**
     * The map passed to setExtension is kept and returned as the same object, not copied.
     */
    private Map<String, Object> extension;

    X509CertificateEntity(String id, String alias, String value, int status) {
        this.id = id;
        this.alias = alias;
        this.value = value;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, Object> getExtension() {
        return extension;
    }

    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }
}
