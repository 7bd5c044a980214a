/*
 * Carries out private-key operations on a hardware token through SKF-style device, application and
 * container objects. Signing, digest signing, ECC decryption, envelope opening and PIN changes
 * each call openApplication, open the container named by CertificateStore, call the token with the
 * caller's PIN and then closeSession. The application and container fields are state shared across
 * calls: the application is cached and only reopened once it has been closed. Token failures
 * become StoreException or KeyOperationException messages, often built from the PIN retry count
 * read back from the container.
 */
package cn.valnetia.spark.cm.sdk.business.crypto;

import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.cm.impl.IPrivateKey;
import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Signature;
import cn.com.ixvolio.jcee.common.impl.pkcs7.EnvelopedDataGenerator;
import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCSignatureBlob;
import cn.valnetia.gmcore.cls.ILocalApplication;
import cn.valnetia.gmcore.cls.ILocalContainer;
import cn.valnetia.gmcore.cls.ILocalDevice;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;
import cn.valnetia.spark.cm.sdk.data.response.PinUpdateResponse;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;

import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;

public class TokenPrivateKey implements IPrivateKey {
    /**
     * Tag passed to LogUtils.e for every log line written by this class.
     */
    private static final String logTag = "cn.valnetia.spark.cm.sdk.business.b.c";
    private String keyId;

    private String algorithm;

    /**
     * Token device from which the application is enumerated, created or opened; it is set only by
     * the constructor.
     */
    private ILocalDevice device = null;

    /**
     * Cached between calls. closeSession closes it but keeps the reference, so the next
     * openApplication checks isOpened and reopens it instead of enumerating again.
     */
    private ILocalApplication application = null;

    /**
     * Reassigned by each operation from the container name in CertificateStore; the catch blocks
     * read it afterwards to fetch the PIN retry count.
     */
    private ILocalContainer container = null;

    /**
     * algorithm decides the path in sign, digestSign and decrypt: "RSA" there yields a null
     * result, and any other value uses the token's ECC calls.
     */
    public TokenPrivateKey(ILocalDevice device, String algorithm) {
        this.device = device;
        this.algorithm = algorithm;
    }

    /**
     * Reports outcomes by exception. SAR_OK returns normally, a wrong PIN throws
     * KeyOperationException with the remaining tries, and any other code throws StoreException
     * with the code's text. Once the container is open, the session is closed before each exit.
     */
    @Deprecated
    @Override
    public void updatePin(String oldPin, String newPin) throws KeyOperationException, StoreException {
        try {
            openApplication();
        } catch (StoreException e) {
            LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
            throw e;
        }
        // An open failure is only logged; the null check below decides what happens next.
        try {
            container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
        } catch (SecureCoreException e) {
            LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
        }
        if (container == null) {

            // The log text says the container does not exist; the thrown message says unknown
            // error.
            LogUtils.e(TokenPrivateKey.logTag, "容器不存在");
            this.closeSession();
            throw new StoreException("未知错误");
        }

        // changeSignKeyPIN returns a ResultCode rather than throwing, so outcomes are dispatched
        // by comparing codes.
        ResultCode result_code = container.changeSignKeyPIN(oldPin, newPin);
        if (result_code == ResultCode.SAR_OK) {
            this.closeSession();
            LogUtils.e(TokenPrivateKey.logTag, "PIN码更新成功");
            return;
            //Pin码输入错误
        } else if (ResultCode.SAR_PININCORRECT == result_code) {
            // The retry count comes back as a byte array whose first byte is the number of tries
            // left; e.g. 2 gives a message saying two chances remain. If the read fails, the
            // message falls back to the result code text.
            byte[] pinRetryNum = null;
            try {
                pinRetryNum = container.GetPINRetryNum();
            } catch (SecureCoreException e) {
                e.printStackTrace();
            }
            KeyOperationException exception;
            if (pinRetryNum != null) {
                exception = new KeyOperationException("PIN码错误，您还有" + pinRetryNum[0] + "次机会");
            } else {
                exception = new KeyOperationException(result_code.toString());
            }
            this.closeSession();
            throw exception;
        } else {
            this.closeSession();
            throw new StoreException(result_code.toString());
        }
    }

    /**
     * Counterpart of updatePin that does not throw: every outcome is written into a
     * PinUpdateResponse. If openApplication fails, the response carries only that exception's
     * message.
     */
    public PinUpdateResponse changePin(String oldPin, String newPin){
        PinUpdateResponse response = new PinUpdateResponse();
        try {
            openApplication();
        } catch (StoreException e) {
            LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
            response.setMessage(e.getMessage());
            return response;
        }
        try {
            container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
        } catch (SecureCoreException e) {
            LogUtils.e(TokenPrivateKey.logTag, e.toString() + "");
            // The exception text is kept as the message. If container is then null, the response
            // returns with success false and that message.
            response.setMessage(e.toString());
        }
        if (container == null) {
            LogUtils.e(TokenPrivateKey.logTag, "容器不存在");
            this.closeSession();
            response.setSuccess(false);
            return response;
        }

        ResultCode result_code = container.changeSignKeyPIN(oldPin, newPin);
        if (ResultCode.SAR_OK == result_code) {
            response.setSuccess(true);
            response.setMessage(result_code.toString());
            //Pin码输入错误
        } else if (ResultCode.SAR_PININCORRECT == result_code) {
            byte[] pinRetryNum = null;
            try {
                pinRetryNum = container.GetPINRetryNum();
            } catch (SecureCoreException e) {
                e.printStackTrace();
            }
            if (pinRetryNum != null) {
                response.setSuccess(false);
                response.setMessage("PIN码错误，您还有" + pinRetryNum[0] + "次机会");
            } else {
                response.setMessage(result_code.toString());
                response.setSuccess(false);
            }
        } else if (ResultCode.SAR_PINLOCKED == result_code) {
            //Pin码被锁定
            response.setLocked(true);
            // For a locked PIN only locked and message are set; success keeps the response's
            // initial value.
            response.setMessage(result_code.toString());
        } else {
            response.setSuccess(false);
            response.setMessage(result_code.toString());
        }
        // Single close point for every branch after the container opened, since none of the
        // branches above return.
        this.closeSession();
        return response;
    }

    /**
     * Locked means the retry count is missing or its first byte is zero or less. The byte is
     * signed, so stored values from 128 up also read as locked. Any failure becomes
     * StoreException, and the session is closed in finally.
     */
    public boolean isPinLocked() throws StoreException {
        try {
            openApplication();
        } catch (StoreException e) {
            // An openApplication failure is only logged; the block below still runs, and any
            // exception there becomes StoreException.
            LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
        }
        try {
            container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
            byte[] pinRetryNum = container.GetPINRetryNum();
            if (pinRetryNum == null || pinRetryNum[0] <= 0) {
                return true;
            } else {
                return false;
            }
        } catch (SecureCoreException e) {
            throw new StoreException(e.toString());
        } catch (Exception e) {
            throw new StoreException(e.getMessage());
        } finally {
            closeSession();
        }
    }

    @Override
    public boolean verifyPin(String pin) {
        return false;
    }

    /**
     * Hashes and signs data on the token with SKF_ECCHashAndSignData and returns R and S encoded
     * as an SM2Signature. A non-OK code throws StoreException with the code text. A
     * SecureCoreException yields a retry-count message while tries remain, e.g. first byte 3 gives
     * three chances left, and otherwise the original exception text.
     */
    @Override
    public byte[] sign(byte[] data, String pin) throws StoreException {
        byte[] result = null;
        ECCSignatureBlob signatureBlob = new ECCSignatureBlob();
        try {
            openApplication();
            try {
                container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
            } catch (SecureCoreException e) {
                LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
            }
            if ("RSA".equalsIgnoreCase(getAlgorithm())) {
                // RSA signing is not supported; the result stays null
            } else {
                ResultCode resp = container.SKF_ECCHashAndSignData(pin, data, signatureBlob);
                if (resp == ResultCode.SAR_OK) {
                    result = new SM2Signature(signatureBlob.getR(), signatureBlob.getS()).getEncoded();
                } else {
                    this.closeSession();
                    throw new StoreException(resp.toString());
                }
            }
        } catch (SecureCoreException e) {
            byte[] pinRetryNum;
            try {
                pinRetryNum = container.GetPINRetryNum();
            } catch (SecureCoreException e1) {
                // If even the retry count cannot be read, the message says only that the PIN was
                // wrong.
                throw new StoreException("PIN码错误");
            }
            if (pinRetryNum[0] > 0) {
                throw new StoreException("PIN码错误，您还有" + pinRetryNum[0] + "次机会");
            } else {
                throw new StoreException(e.toString());
            }
        } catch (Exception e) {
            // Any other exception is rewrapped as StoreException carrying only its message.
            LogUtils.e(TokenPrivateKey.logTag, "" + e.getMessage());
            throw new StoreException("" + e.getMessage());
        } finally {
            // Runs on every exit, including after the explicit close in the non-OK branch.
            this.closeSession();
        }
        return result;
    }

    /**
     * Same flow as sign, but SKF_ECCSignData signs an already computed digest, so the token does
     * no hashing. Unlike sign, a SecureCoreException always yields the retry-count message, even
     * when the count is 0.
     */
    @Override
    public byte[] digestSign(byte[] digest, String prefix, String pin) throws KeyOperationException, StoreException, SignatureException {
        byte[] result = null;
        ECCSignatureBlob signatureBlob = new ECCSignatureBlob();
        try {
            openApplication();
            try {
                container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
            } catch (SecureCoreException e) {
                LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
            }
            if ("RSA".equalsIgnoreCase(getAlgorithm())) {
                // RSA signing is not supported; the result stays null
            } else {
                ResultCode resp = container.SKF_ECCSignData(pin, digest, signatureBlob);
                if (resp == ResultCode.SAR_OK) {
                    result = new SM2Signature(signatureBlob.getR(), signatureBlob.getS()).getEncoded();
                } else {
                    throw new StoreException("" + resp.toString());
                }
            }
        } catch (SecureCoreException e) {
            byte[] pinRetryNum;
            try {
                pinRetryNum = container.GetPINRetryNum();
            } catch (SecureCoreException e1) {
                throw new StoreException("PIN码错误");
            }
            throw new StoreException("PIN码错误，您还有" + pinRetryNum[0] + "次机会");
        } catch (Exception e) {
            throw new StoreException("" + e.getMessage());
        } finally {
            this.closeSession();
        }
        return result;
    }

    /**
     * The token call with the PIN must return SAR_OK before the PKCS#7 is built. pkcs7Sign then
     * produces it with the passed ContentSigner over data, with signCertificate as signer, chain
     * as included certificates and detach passed through. Exceptions are mapped as in sign.
     */
    public byte[] signPkcs7(byte[] data, boolean detach, String pin, X509Certificate signCertificate, ContentSigner signer, List<X509Certificate> chain) throws StoreException {
        byte[] result = null;
        try {
            openApplication();
            try {
                container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
            } catch (SecureCoreException e) {
                LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
            }
            ECCSignatureBlob signatureBlob = new ECCSignatureBlob();
            ResultCode resp = container.SKF_ECCHashAndSignData(pin, data, signatureBlob);
            if (resp == ResultCode.SAR_OK) {
                PKCS7Signature pkcs7Signature = new PKCS7Signature();
                pkcs7Signature.addSigner(signCertificate);
                pkcs7Signature.addCertificates(chain);
                pkcs7Signature.update(data);
                result = pkcs7Signature.pkcs7Sign(signer, detach).getEncoded();
            } else {
                throw new StoreException("" + resp.toString());
            }
        } catch (SecureCoreException e) {
            byte[] pinRetryNum;
            try {
                pinRetryNum = container.GetPINRetryNum();
            } catch (SecureCoreException e1) {
                throw new StoreException("PIN码错误");
            }
            if (pinRetryNum[0] > 0) {
                throw new StoreException("PIN码错误，您还有" + pinRetryNum[0] + "次机会");
            } else {
                throw new StoreException(e.toString());
            }
        } catch (Exception e) {
            throw new StoreException("" + e.getMessage());
        } finally {
            closeSession();
        }
        return result;
    }

    @Override
    public byte[] pkcs7Sign(byte[] data, boolean detach, String pin, X509Certificate signCertificate, List<X509Certificate> chain) throws KeyOperationException, StoreException, SignatureException {
        return new byte[0];
    }

    /**
     * Parses encryptData into an ECCCipherBlob with readFromByteArray and decrypts it in the
     * container with the PIN. The RSA test here is case-sensitive, unlike sign. A container open
     * failure throws at once, a parse failure throws "decryption failure", and a token failure
     * throws the retry-count message, or the original text if the count cannot be read.
     */
    @Override
    public byte[] decrypt(byte[] encryptData, String pin) throws StoreException {
        byte[] data = null;
        if ("RSA".equals(getAlgorithm())) {
            // RSA decryption is not supported; returns null
        } else {
            openApplication();
            try {
                container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
            } catch (SecureCoreException e) {
                throw new StoreException("" + e.getMessage());
            }
            ECCCipherBlob eccCipherBlob = new ECCCipherBlob();
            boolean parsed = eccCipherBlob.readFromByteArray(encryptData);
            if (!parsed) {
                this.closeSession();
                throw new StoreException("decryption failure");
            }
            try {
                data = container.SKF_ECCDecrypt(pin, eccCipherBlob);
            } catch (SecureCoreException e) {
                byte[] pinRetryNum;
                try {
                    pinRetryNum = container.GetPINRetryNum();
                } catch (SecureCoreException e1) {
                    this.closeSession();
                    throw new StoreException(e.toString());
                }
                this.closeSession();
                throw new StoreException("PIN码错误，您还有" + pinRetryNum[0] + "次机会");
            }
            // Closed here only on the success path; the failure branches after the parse each
            // close before throwing.
            this.closeSession();
        }
        return data;
    }

    @Override
    public byte[] encrypt(byte[] in, String algorithm, String pin) throws KeyOperationException, StoreException {
        return new byte[0];
    }

    /**
     * cert selects the recipient info. pin is the PIN that SM2InputDecryptor passes to the token
     * to recover the content key.
     */
    public byte[] openEnvelope(byte[] encryptData, String pin, X509Certificate cert) throws KeyOperationException, StoreException {
        // The generator is bound to the recipient given by cert before the token session opens.
        // envelopeOpen runs through the SM2InputDecryptor built on the container opened here, so
        // that container must be open before the call.
        EnvelopedDataGenerator edg = null;
        try {
            edg = new EnvelopedDataGenerator();
            edg.initRecipient(cert);
            openApplication();
            try {
                container = this.application.SKF_OpenContainer(CertificateStore.getInstance().getContainerName());
            } catch (SecureCoreException e) {
                LogUtils.e(TokenPrivateKey.logTag, e.getMessage() + "");
            }
            return edg.envelopeOpen(encryptData, new SM2InputDecryptor(null, container, pin));
        } catch (Exception e) {
            // Without a container no retry count can be read, so the original exception text is
            // thrown.
            if (container == null) {
                throw new StoreException(e.toString());
            }
            byte[] pinRetryNum;
            try {
                pinRetryNum = container.GetPINRetryNum();
            } catch (SecureCoreException e1) {
                this.closeSession();
                throw new StoreException(e.toString());
            }
            this.closeSession();
            // e.g. a first byte of 1 gives one chance left; 0 or less gives the original exception
            // text.
            if (pinRetryNum[0] > 0) {
                throw new StoreException("PIN码错误，您还有" + pinRetryNum[0] + "次机会");
            } else {
                throw new StoreException(e.toString());
            }
        } finally {
            // Also runs after the explicit closes above, so closeSession can be called twice on a
            // failure.
            this.closeSession();
        }
    }

    @Override
    public byte[] envelopeOpen(byte[] encData, String pin) throws KeyOperationException, StoreException {
        return new byte[0];
    }

    @Override
    public byte[] decryptEnvelopedPrivateKey(String algorithm, byte[] envelopedData, String password) throws KeyOperationException, StoreException {
        return new byte[0];
    }

    @Override
    public byte[] decryptEnvelopedPrivateKey(String algorithm, ASN1Sequence sequence, String password) throws KeyOperationException, StoreException {
        return new byte[0];
    }

    @Override
    public String getKeyID() {
        return this.keyId;
    }

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return null;
    }

    @Override
    public String getLastUpdateTime() {
        return "0";
    }

    @Override
    public boolean hasPinUpdated() {
        return false;
    }

    /**
     * 打开应用
     */
    public void openApplication() throws StoreException {
        // A failure to open or create the application throws; a failure to reopen a closed one is
        // only logged.
        String appName = CertificateStore.getInstance().getApplicationName();
        // First use: enumerate the device's applications and match the name exactly. A missing
        // application is created, and an existing one is opened.
        if (this.application == null) {
            try {
                List<String> applicationList = new ArrayList<>();
                this.device.SKF_EnumApplication(applicationList);
                boolean contain = false;
                for (String result : applicationList) {
                    if (result.equals(appName)) {
                        contain = true;
                        break;
                    }
                }
                if (!contain) {
                    this.application = this.device.SKF_CreateApplication(appName);
                } else {
                    this.application = this.device.SKF_OpenApplication(appName);
                }
            } catch (SecureCoreException e) {
                LogUtils.e(TokenPrivateKey.logTag, "SKF_CreateApplication result ：" + e.toString());
                throw new StoreException(e.toString());
            }
        } else {
            //验证应用是否已经打开
            try {
                // Reached after closeSession has closed the cached application, which is then
                // reopened by name. A failure here is only logged, leaving the reference as it
                // was.
                boolean isOpened = this.application.isOpened();
                if (!isOpened) {
                    this.application = this.device.SKF_OpenApplication(appName);
                }
            } catch (SecureCoreException e) {
                LogUtils.e(TokenPrivateKey.logTag, "open application result:" + e.toString());
            }
        }
    }

    /**
     * Closes the container, then the application, without clearing either field. openApplication
     * relies on the kept application reference to detect a closed application through isOpened.
     */
    public void closeSession() {
        if (container != null) {
            container.SKF_CloseContainer();
        }
        if (application != null) {
            application.SKF_CloseApplication();
        }

    }

}
