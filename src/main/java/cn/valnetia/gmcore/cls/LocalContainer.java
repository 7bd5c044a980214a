/*
 * Keeps one SM2 signing key pair, an optional SM2 encryption key pair and two certificates in a
 * properties file, with each value hex-encoded under a fixed key. Every public method reloads the
 * file, works on the fresh Properties and writes the whole file back when something changed, so
 * the object holds no state beyond the file path. Private-key operations first pass checkPin,
 * which matches the PIN against a salted SM3 value, keeps the retry counter and derives the
 * 16-byte SM4 key that wraps each private key. SKF_GenECCKeyPair must run first, because it
 * creates the salt, PIN check and signing key that every PIN operation needs.
 */
package cn.valnetia.gmcore.cls;

import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.blob.ECCSignatureBlob;
import cn.valnetia.gmcore.data.Algorithm;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Hex;

/**
 * 软件密码模块的容器：一个文件，保存签名/加密密钥对与证书。私钥以 PIN 派生的 SM4 密钥加密保存，
 * PIN 连续错误 MAX_PIN_RETRY 次后锁定。
 */
public class LocalContainer implements ILocalContainer {

    /**
     * Written on key generation and after every correct PIN; GetPINRetryNum returns the current
     * count as a single byte.
     */
    public static final int MAX_PIN_RETRY = 6;

    /**
     * Property keys of the container file; each value is a hex string read through hex() and is
     * absent until first written.
     */
    private static final String SALT = "salt";
    private static final String PIN_CHECK = "pinCheck";
    private static final String RETRY = "retry";
    private static final String SIGN_PUB = "signPub";
    private static final String SIGN_PRI = "signPri";
    private static final String ENC_PUB = "encPub";
    private static final String ENC_PRI = "encPri";
    private static final String SIGN_CERT = "signCert";
    private static final String ENC_CERT = "encCert";

    /**
     * The only state the object holds; synchronized on each method keeps calls on one instance
     * from interleaving their load and store of this file.
     */
    private final File file;

    /**
     * The file need not exist yet; load() then returns empty Properties, so every lookup gives
     * null.
     */
    LocalContainer(File file) {
        this.file = file;
    }

    @Override
    public synchronized byte[] SKF_GenECCKeyPair(String pin) throws SecureCoreException {
        // Rejected before anything is written, since both the PIN check value and the
        // key-encryption key are derived from the PIN's bytes.
        if (pin == null || pin.length() == 0) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
        }
        Properties props = load();
        // Each call draws a new 16-byte salt and overwrites the salt, PIN check, retry counter and
        // signing key pair already in the file.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        props.setProperty(SALT, Hex.toHexString(salt));
        // The check value is SM3(salt || PIN); kek() adds a "KEK" label to the hash input, so the
        // stored check value is not the key itself.
        props.setProperty(PIN_CHECK, Hex.toHexString(SM2Operator.sm3(salt, pin.getBytes())));
        props.setProperty(RETRY, String.valueOf(MAX_PIN_RETRY));
        byte[] d = SM2Operator.generatePrivateKey();
        byte[] q = SM2Operator.publicKeyOf(d);
        props.setProperty(SIGN_PUB, Hex.toHexString(q));
        // The 32-byte private key (two SM4 blocks) is stored encrypted under the PIN-derived key;
        // the public key is stored in clear as a 65-byte uncompressed point.
        props.setProperty(SIGN_PRI, Hex.toHexString(SM2Operator.sm4Ecb(true, kek(salt, pin), d)));
        store(props);
        return q;
    }

    @Override
    public synchronized ResultCode SKF_ImportECCKeyPair(String pin, int symAlgId, ECCCipherBlob wrappedKey,
                                                        byte[] encryptedPrivateKey, ECCPublicKeyBlob publicKey)
            throws SecureCoreException {
        // Parameters are checked before the PIN, so malformed input does not use up a retry.
        if (symAlgId != Algorithm.SGD_SM4_ECB_ID || !ECCCipherBlob.isValid(wrappedKey)
                || !ECCPublicKeyBlob.isValid(publicKey) || encryptedPrivateKey == null) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        Properties props = load();
        // A wrong or locked PIN surfaces here as a thrown SecureCoreException, not as a returned
        // code.
        byte[] kek = checkPin(props, pin);
        // The symmetric key arrives encrypted to the signing public key, so the signing private
        // key is needed to unwrap it.
        byte[] signKey = privateKey(props, SIGN_PRI, kek);
        if (signKey == null) {
            return ResultCode.SAR_KEYNOTFOUNTERR;
        }
        byte[] symKey;
        // Any SM2 decryption failure, such as a C3 hash mismatch, becomes SAR_ECCDECRYPTERR.
        try {
            symKey = SM2Operator.decrypt(signKey, wrappedKey);
        } catch (Exception e) {
            return ResultCode.SAR_ECCDECRYPTERR;
        }
        // SM4 needs a 16-byte key, and sm4Ecb does no padding, so the ciphertext must be whole
        // 16-byte blocks.
        if (symKey.length != 16 || encryptedPrivateKey.length == 0 || encryptedPrivateKey.length % 16 != 0) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        // For a 64-byte ciphertext, plain is 64 bytes and d below is taken from bytes 32 to 63.
        byte[] plain = SM2Operator.sm4Ecb(false, symKey, encryptedPrivateKey);
        // The private key is the last 32 bytes (a 64-byte field holds it right-aligned).
        byte[] d = Arrays.copyOfRange(plain, plain.length - 32, plain.length);
        // Deriving the public key from d and comparing it with the supplied one catches a wrong
        // symmetric key or corrupt ciphertext before anything is stored.
        byte[] q = publicKey.toByteArray();
        if (!Arrays.areEqual(SM2Operator.publicKeyOf(d), q)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        props.setProperty(ENC_PUB, Hex.toHexString(q));
        // Wrapped under the same PIN-derived key as the signing key, which is why a PIN change
        // rewraps both.
        props.setProperty(ENC_PRI, Hex.toHexString(SM2Operator.sm4Ecb(true, kek, d)));
        store(props);
        return ResultCode.SAR_OK;
    }

    @Override
    public synchronized byte[] SKF_ExportPublicKey(boolean sign) {
        // No PIN is needed; the result is null when that key pair was never generated or imported.
        return hex(load(), sign ? SIGN_PUB : ENC_PUB);
    }

    @Override
    public synchronized ResultCode SKF_ImportCertificate(boolean sign, byte[] certificate) {
        // Stored as given without parsing, replacing any earlier certificate in the same slot.
        if (certificate == null || certificate.length == 0) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        Properties props = load();
        props.setProperty(sign ? SIGN_CERT : ENC_CERT, Hex.toHexString(certificate));
        store(props);
        return ResultCode.SAR_OK;
    }

    @Override
    public synchronized byte[] SKF_ExportCertificate(boolean sign) {
        // Null when no certificate was imported into that slot.
        return hex(load(), sign ? SIGN_CERT : ENC_CERT);
    }

    @Override
    public synchronized ResultCode SKF_ECCHashAndSignData(String pin, byte[] data, ECCSignatureBlob signature)
            throws SecureCoreException {
        // The Z value needs the signing public key, so a missing key is reported before any PIN
        // check.
        byte[] q = hex(load(), SIGN_PUB);
        if (q == null || data == null) {
            return ResultCode.SAR_KEYNOTFOUNTERR;
        }
        // The nested call into another synchronized method is allowed because Java monitors are
        // reentrant; the PIN is checked inside SKF_ECCSignData.
        return SKF_ECCSignData(pin, SM2Operator.hashWithZ(q, data), signature);
    }

    @Override
    public synchronized ResultCode SKF_ECCSignData(String pin, byte[] digest, ECCSignatureBlob signature)
            throws SecureCoreException {
        // The digest length is checked before the PIN, so a bad digest does not cost a retry.
        if (digest == null || digest.length != Algorithm.SM3_HASH_LENGTH) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        Properties props = load();
        byte[] d = privateKey(props, SIGN_PRI, checkPin(props, pin));
        if (d == null) {
            return ResultCode.SAR_KEYNOTFOUNTERR;
        }
        // R and S are written into the caller's blob as 32 bytes each.
        SM2Operator.sign(d, digest, signature);
        return ResultCode.SAR_OK;
    }

    @Override
    public synchronized byte[] SKF_ECCDecrypt(String pin, ECCCipherBlob cipherBlob) throws SecureCoreException {
        Properties props = load();
        // The PIN is checked before the blob is validated, so a wrong PIN costs a retry even when
        // the blob is also invalid.
        byte[] d = privateKey(props, ENC_PRI, checkPin(props, pin));
        if (d == null) {
            throw new SecureCoreException(ResultCode.SAR_KEYNOTFOUNTERR);
        }
        if (!ECCCipherBlob.isValid(cipherBlob)) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
        }
        try {
            return SM2Operator.decrypt(d, cipherBlob);
        } catch (Exception e) {
            throw new SecureCoreException(ResultCode.SAR_ECCDECRYPTERR);
        }
    }

    @Override
    public synchronized ResultCode changeSignKeyPIN(String oldPin, String newPin) {
        if (newPin == null || newPin.length() == 0) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        Properties props = load();
        byte[] oldKek;
        try {
            // Unlike the other methods, PIN failures are returned as codes here; a correct old PIN
            // has already reset and stored the retry counter.
            oldKek = checkPin(props, oldPin);
        } catch (SecureCoreException e) {
            return e.getResultCode();
        }
        // The salt is kept and only the wrapping key changes, so each private key present is
        // decrypted with the old key and encrypted again with the new one.
        byte[] salt = hex(props, SALT);
        byte[] newKek = kek(salt, newPin);
        for (String name : new String[]{SIGN_PRI, ENC_PRI}) {
            byte[] d = privateKey(props, name, oldKek);
            if (d != null) {
                props.setProperty(name, Hex.toHexString(SM2Operator.sm4Ecb(true, newKek, d)));
            }
        }
        // The check value is updated after both keys are rewrapped, and a single store writes all
        // the changes together.
        props.setProperty(PIN_CHECK, Hex.toHexString(SM2Operator.sm3(salt, newPin.getBytes())));
        store(props);
        return ResultCode.SAR_OK;
    }

    @Override
    public synchronized byte[] GetPINRetryNum() throws SecureCoreException {
        Properties props = load();
        if (props.getProperty(PIN_CHECK) == null) {
            throw new SecureCoreException(ResultCode.SAR_KEYNOTFOUNTERR);
        }
        // A missing RETRY entry counts as 0, the same locked value checkPin assumes.
        return new byte[]{(byte) Integer.parseInt(props.getProperty(RETRY, "0"))};
    }

    /**
     * Nothing to release, since no stream or handle stays open between calls.
     */
    @Override
    public void SKF_CloseContainer() {
    }

    /**
     * Verifies the PIN. A wrong PIN uses up one retry; at zero retries the container is locked.
     * A correct PIN resets the counter and gives the key-encryption key.
     */
    private byte[] checkPin(Properties props, String pin) throws SecureCoreException {
        // A missing salt or check value means no key pair was ever generated.
        byte[] salt = hex(props, SALT);
        byte[] pinCheck = hex(props, PIN_CHECK);
        if (salt == null || pinCheck == null) {
            throw new SecureCoreException(ResultCode.SAR_KEYNOTFOUNTERR);
        }
        int retry = Integer.parseInt(props.getProperty(RETRY, "0"));
        // The lock is tested before the PIN is compared, so once the count reaches 0 even the
        // right PIN is refused until a new key pair resets it.
        if (retry <= 0) {
            throw new SecureCoreException(ResultCode.SAR_PINLOCKED);
        }
        // A null PIN counts as wrong. Example: with 2 retries left, a wrong PIN stores 1 and
        // throws SAR_PININCORRECT; the next wrong PIN stores 0 and throws SAR_PINLOCKED.
        if (pin == null || !MessageDigest.isEqual(SM2Operator.sm3(salt, pin.getBytes()), pinCheck)) {
            retry--;
            props.setProperty(RETRY, String.valueOf(retry));
            // Stored before throwing, so the decrement persists in the file and applies to any
            // other instance using it.
            store(props);
            throw new SecureCoreException(retry <= 0 ? ResultCode.SAR_PINLOCKED : ResultCode.SAR_PININCORRECT);
        }
        // The counter is written back only when it changed, which avoids rewriting the file on
        // every successful call.
        if (retry != MAX_PIN_RETRY) {
            props.setProperty(RETRY, String.valueOf(MAX_PIN_RETRY));
            store(props);
        }
        return kek(salt, pin);
    }

    /**
     * First 16 bytes of SM3(salt || "KEK" || PIN), matching the SM4 key size.
     */
    private static byte[] kek(byte[] salt, String pin) {
        return Arrays.copyOf(SM2Operator.sm3(salt, "KEK".getBytes(), pin.getBytes()), 16);
    }

    /**
     * Null when the entry is absent; the decrypted bytes are not verified here and rely on
     * checkPin having matched the PIN.
     */
    private static byte[] privateKey(Properties props, String name, byte[] kek) {
        byte[] encrypted = hex(props, name);
        return encrypted == null ? null : SM2Operator.sm4Ecb(false, kek, encrypted);
    }

    /**
     * Null for an absent key, otherwise the decoded bytes of the stored hex string.
     */
    private static byte[] hex(Properties props, String name) {
        String value = props.getProperty(name);
        return value == null ? null : Hex.decode(value);
    }

    /**
     * A missing file yields empty Properties, so the PIN operations report SAR_KEYNOTFOUNTERR;
     * read errors are only printed and the Properties object is still returned.
     */
    private Properties load() {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return props;
    }

    /**
     * Rewrites the whole file from props; write errors are printed, not thrown.
     */
    private void store(Properties props) {
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
