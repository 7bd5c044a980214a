/*
 * In-memory form of a certificate store: a map of certificate entries, a map of protected
 * private-key entries, and two string values vpubcode and vprvcode. The getters return the maps
 * themselves, so callers add and remove entries through them directly.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * 证书存储文件的内容
 */
class CertificateStoreEntity {
    /**
     * Keyed by a string ID; a HashMap, so iteration order is not defined.
     */
    private Map<String, X509CertificateEntity> certificates = new HashMap<String, X509CertificateEntity>();
    /**
     * Same kind of string key as certificates, holding entries whose value is the PBES2-protected
     * key.
     */
    private Map<String, PrivateKeyEntity> privatekeys = new HashMap<String, PrivateKeyEntity>();
    private String vpubcode;
    private String vprvcode;

    public Map<String, X509CertificateEntity> getCertificates() {
        return certificates;
    }

    public Map<String, PrivateKeyEntity> getPrivatekeys() {
        return privatekeys;
    }

    public String getVpubcode() {
        return vpubcode;
    }

    public void setVpubcode(String vpubcode) {
        this.vpubcode = vpubcode;
    }

    public String getVprvcode() {
        return vprvcode;
    }

    public void setVprvcode(String vprvcode) {
        this.vprvcode = vprvcode;
    }
}
