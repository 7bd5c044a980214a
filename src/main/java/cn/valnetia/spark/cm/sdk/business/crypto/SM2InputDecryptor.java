package cn.valnetia.spark.cm.sdk.business.crypto;

import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Cipher;
import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.cls.ILocalContainer;
import cn.valnetia.gmcore.excep.SecureCoreException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.InputDecryptor;

/**
 * Parses an ASN.1 SM2 ciphertext from the stream and decrypts it inside the token container with
 * the given PIN. Returns null instead of throwing when the container is missing, parsing
 * fails or the token rejects the call.
 */
public class SM2InputDecryptor implements InputDecryptor {

    private AlgorithmIdentifier algorithmIdentifier;

    private ILocalContainer container = null;

    private String pin;

    private SM2InputDecryptor() {

    }

    public SM2InputDecryptor(AlgorithmIdentifier algorithmIdentifier, ILocalContainer container, String pin) {
        this.container = container;
        this.algorithmIdentifier = algorithmIdentifier;
        this.pin = pin;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    @Override
    public InputStream getInputStream(InputStream encIn) {
        try {
            if (container == null) {
                throw new IOException("container is null.");
            }
            SM2Cipher sm2Cipher = SM2Cipher.getInstance(IOUtils.toByteArray(encIn));
            ECCCipherBlob cipherBlob = new ECCCipherBlob();
            // BigInteger.toByteArray adds a leading sign byte when the top bit is set, giving 33
            // bytes, and drops leading zero bytes; the blob takes exactly 32.
            cipherBlob.setXCoordinate(trimTo32Bytes(sm2Cipher.getXCoordinate().getValue().toByteArray()));
            cipherBlob.setYCoordinate(trimTo32Bytes(sm2Cipher.getYCoordinate().getValue().toByteArray()));
            cipherBlob.setHASH(sm2Cipher.getHash().getOctets());
            cipherBlob.setCipher(sm2Cipher.getCipherText().getOctets());
            byte[] result = container.SKF_ECCDecrypt(pin, cipherBlob);
            return new ByteArrayInputStream(result);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the last 32 bytes, e.g. 33 bytes become bytes 1 to 32. Shorter arrays are padded with
     * leading zero bytes to 32.
     */
    private byte[] trimTo32Bytes(byte[] value) {
        if (value.length == 32) {
            return value;
        }
        byte[] result = new byte[32];
        System.arraycopy(value, Math.max(0, value.length - 32), result, Math.max(0, 32 - value.length), Math.min(32, value.length));
        return result;

    }
}
