/*
 * Container level of the SKF hierarchy, holding a signing and an encryption key pair that the
 * export and certificate methods select with a sign flag. Key generation sets the PIN; signing,
 * decryption and import take it on each call, and GetPINRetryNum reports the attempts left.
 * SKF_CloseContainer ends use of the container.
 */
package cn.valnetia.gmcore.cls;

import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.blob.ECCSignatureBlob;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;

/**
 * SKF 容器接口。容器内有签名密钥对与加密密钥对，私钥运算需校验 PIN，
 * PIN 错误次数用尽后锁定。
 */
public interface ILocalContainer {

    /**
     * 设置 PIN 并在容器内生成签名密钥对，返回 0x04 || X || Y 格式的公钥
     */
    byte[] SKF_GenECCKeyPair(String pin) throws SecureCoreException;

    /**
     * 导入数字信封保护的加密密钥对：wrappedKey 是用签名公钥加密的对称密钥，
     * encryptedPrivateKey 是用该对称密钥（symAlgId 所指算法）加密的私钥
     */
    ResultCode SKF_ImportECCKeyPair(String pin, int symAlgId, ECCCipherBlob wrappedKey,
                                    byte[] encryptedPrivateKey, ECCPublicKeyBlob publicKey) throws SecureCoreException;

    /**
     * @param sign true 导出签名公钥，false 导出加密公钥
     */
    byte[] SKF_ExportPublicKey(boolean sign);

    ResultCode SKF_ImportCertificate(boolean sign, byte[] certificate);

    byte[] SKF_ExportCertificate(boolean sign);

    /**
     * Hashes the raw data itself, whereas SKF_ECCSignData signs a digest the caller has already
     * computed.
     */
    ResultCode SKF_ECCHashAndSignData(String pin, byte[] data, ECCSignatureBlob signature) throws SecureCoreException;

    ResultCode SKF_ECCSignData(String pin, byte[] digest, ECCSignatureBlob signature) throws SecureCoreException;

    byte[] SKF_ECCDecrypt(String pin, ECCCipherBlob cipherBlob) throws SecureCoreException;

    ResultCode changeSignKeyPIN(String oldPin, String newPin);

    /**
     * 剩余 PIN 重试次数，第一个字节有效
     */
    byte[] GetPINRetryNum() throws SecureCoreException;

    void SKF_CloseContainer();
}
