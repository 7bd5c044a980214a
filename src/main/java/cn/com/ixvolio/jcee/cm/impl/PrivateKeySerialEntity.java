/*
 * Export record that puts together a private-key entry, the certificate serial number in hex, and
 * a last-update time, all given once in the constructor.
 */
package cn.com.ixvolio.jcee.cm.impl;

/**
 * 导出的私钥条目：私钥、证书序列号（十六进制）、最后更新时间
 */
class PrivateKeySerialEntity {
    private PrivateKeyEntity privateKey;
    private String serialNumber;
    private String lastUpdateTime;

    PrivateKeySerialEntity(PrivateKeyEntity privateKey, String serialNumber, String lastUpdateTime) {
        this.privateKey = privateKey;
        this.serialNumber = serialNumber;
        this.lastUpdateTime = lastUpdateTime;
    }
}
