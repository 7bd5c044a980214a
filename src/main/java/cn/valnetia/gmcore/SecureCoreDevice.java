/*
 * Implements the device interface on a directory: each subdirectory is an application, opened or
 * created as a LocalApplication over that subdirectory, with names checked by one helper before
 * any path is built. The two external-key operations need no application; they validate the blobs
 * and map SM2Operator outcomes to result codes instead of throwing.
 */
package cn.valnetia.gmcore;

import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.blob.ECCSignatureBlob;
import cn.valnetia.gmcore.cls.ILocalApplication;
import cn.valnetia.gmcore.cls.ILocalDevice;
import cn.valnetia.gmcore.cls.LocalApplication;
import cn.valnetia.gmcore.cls.SM2Operator;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 软件密码设备：以一个目录为设备存储，每个应用是其中一个子目录
 */
public class SecureCoreDevice implements ILocalDevice {

    private final File root;

    public SecureCoreDevice(File root) {
        this.root = root;
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    @Override
    public void SKF_EnumApplication(List<String> applicationNames) throws SecureCoreException {
        // list returns null when the root is not a readable directory, for example if creating it
        // above failed.
        String[] names = root.list();
        if (names == null) {
            throw new SecureCoreException(ResultCode.SAR_FAIL);
        }
        // Sorted so the enumeration order is stable; plain files in the root are skipped.
        Arrays.sort(names);
        for (String name : names) {
            if (new File(root, name).isDirectory()) {
                applicationNames.add(name);
            }
        }
    }

    @Override
    public ILocalApplication SKF_CreateApplication(String applicationName) throws SecureCoreException {
        File dir = applicationDir(applicationName);
        // Creating an application that already exists reuses its directory rather than failing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SecureCoreException(ResultCode.SAR_FAIL);
        }
        return new LocalApplication(dir);
    }

    @Override
    public ILocalApplication SKF_OpenApplication(String applicationName) throws SecureCoreException {
        File dir = applicationDir(applicationName);
        if (!dir.isDirectory()) {
            throw new SecureCoreException(ResultCode.SAR_APPLICATION_NOT_EXISTS);
        }
        return new LocalApplication(dir);
    }

    @Override
    public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob publicKey, byte[] plainText, ECCCipherBlob cipherBlob) {
        // Empty plaintext is rejected, and the key needs 32-byte X and Y coordinates.
        if (!ECCPublicKeyBlob.isValid(publicKey) || plainText == null || plainText.length == 0 || cipherBlob == null) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        try {
            // cipherBlob is passed in as the output; any exception from encryption becomes
            // SAR_FAIL.
            SM2Operator.encrypt(publicKey.toByteArray(), plainText, cipherBlob);
            return ResultCode.SAR_OK;
        } catch (Exception e) {
            return ResultCode.SAR_FAIL;
        }
    }

    @Override
    public ResultCode SKF_ECCHashAndVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob signature) {
        if (!ECCPublicKeyBlob.isValid(publicKey) || data == null || signature == null
                || signature.getR() == null || signature.getS() == null) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        byte[] q = publicKey.toByteArray();
        try {
            // Hashes the data together with the Z value from the same public key, then verifies;
            // false becomes SAR_FAIL, while an IllegalArgumentException from SM2Operator becomes
            // SAR_INVALIDPARAMERR.
            return SM2Operator.verify(q, SM2Operator.hashWithZ(q, data), signature)
                    ? ResultCode.SAR_OK : ResultCode.SAR_FAIL;
        } catch (IllegalArgumentException e) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
    }

    private File applicationDir(String applicationName) throws SecureCoreException {
        // A name containing the separator is refused so the application directory is a direct
        // child of the root.
        if (applicationName == null || applicationName.length() == 0 || applicationName.contains(File.separator)) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
        }
        return new File(root, applicationName);
    }
}
