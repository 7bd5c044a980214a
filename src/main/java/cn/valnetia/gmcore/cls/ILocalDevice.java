/*
 * Device level of the SKF hierarchy: enumerates, creates and opens applications by name, and runs
 * encryption and signature verification with an external public key, which need no application.
 * Enumeration appends names to the caller's list.
 */
package cn.valnetia.gmcore.cls;

import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.blob.ECCSignatureBlob;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;

import java.util.List;

/**
 * SKF 设备接口
 */
public interface ILocalDevice {

    void SKF_EnumApplication(List<String> applicationNames) throws SecureCoreException;

    ILocalApplication SKF_CreateApplication(String applicationName) throws SecureCoreException;

    ILocalApplication SKF_OpenApplication(String applicationName) throws SecureCoreException;

    /**
     * 使用外部公钥做 SM2 加密
     */
    ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob publicKey, byte[] plainText, ECCCipherBlob cipherBlob);

    /**
     * 使用外部公钥对原文（SM3 含 Z 值）验证 SM2 签名
     */
    ResultCode SKF_ECCHashAndVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob signature);
}
