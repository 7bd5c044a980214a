/*
 * Wraps a certificate whose private key is held on a device and exposes it both as the SDK's
 * certificate type and as a content signer for ASN.1 builders. Signing, decryption and envelope
 * opening go through a TokenPrivateKey built in the constructors. Non-RSA public encryption opens
 * an application and a container on the device, encrypts there and closes both again. As a content
 * signer, bytes written to getOutputStream collect in a buffer that getSignature signs with the
 * PIN stored by setSignPin or pkcs7, so that PIN must be set before a builder asks for the
 * signature.
 */
package cn.valnetia.spark.cm.sdk.business.crypto;

import cn.com.ixvolio.jcee.cm.exception.KeyInaccessibleException;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.cm.impl.AbstractCertificate;
import cn.com.ixvolio.jcee.cm.impl.IPrivateKey;
import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.com.ixvolio.jcee.cm.impl.SignatureOutputStream;
import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil;
import cn.com.ixvolio.jcee.common.impl.utils.DNStringUtil;
import cn.com.ixvolio.jcee.exception.JCEEException;
import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.cls.ILocalApplication;
import cn.valnetia.gmcore.cls.ILocalContainer;
import cn.valnetia.gmcore.cls.ILocalDevice;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;
import cn.valnetia.gmcore.utils.StringUtils;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.crypto.digests.MD5Digest;
import org.spongycastle.operator.ContentSigner;

/**
 * 	证书封装类
 */
@SuppressWarnings("deprecation")
public class DeviceContentSigner extends AbstractCertificate implements ContentSigner {

    /**
     * Only the constructors assign this, and both set a TokenPrivateKey built from the device and
     * getAlgorithm; pkcs7 and envelopeOpen rely on that when they cast it.
     */
    private IPrivateKey privateKey;

    /**
     * Used by openApplication to enumerate, create or open applications, and by publicEncrypt to
     * run the external ECC encryption.
     */
    private ILocalDevice device = null;

    /**
     * Set by openApplication and closed by closeResources; the reference is kept after closing, so
     * the next openApplication takes the isOpened branch and reopens it by name.
     */
    private ILocalApplication application = null;

    /**
     * Opened by publicEncrypt inside the current application and closed together with it in
     * closeResources.
     */
    private ILocalContainer container = null;

    /**
     * Collects every byte written through getOutputStream. getSignature signs the whole buffer
     * and empties it for the next signature.
     */
    private ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

    /**
     * Null until setSignPin or pkcs7 sets it; getSignature passes it unchanged to pkcs1.
     */
    private String signPin;

    private static final String logTag = "cn.valnetia.spark.cm.sdk.business.b.d";

    public DeviceContentSigner(X509Certificate cert, ILocalDevice device) {
        super();
        // The certificate is stored before getAlgorithm is read to build the private key.
        this.setCertificate(cert);
        this.device = device;

        // This constructor always marks the private key as accessible; the other constructor takes
        // the flag from its caller.
        this.privateKeyAccessible = true;
        privateKey = new TokenPrivateKey(device, getAlgorithm());
    }

    public DeviceContentSigner(X509Certificate cert, boolean privateKeyAccessible,
            ILocalDevice device) {
        super();
        this.setCertificate(cert);
        this.device = device;

        this.privateKeyAccessible = privateKeyAccessible;
        privateKey = new TokenPrivateKey(device, getAlgorithm());
    }

    /**
     * Only records the PIN later used by getSignature.
     */
    public void setSignPin(String signPin) {
        this.signPin = signPin;
    }

    @Override
    public byte[] pkcs1(String input, String pin) throws KeyOperationException,
            SignatureException, KeyInaccessibleException, StoreException {
        // getBytes uses the platform default charset to turn the text into the bytes that are
        // signed.
        return pkcs1(input.getBytes(), pin);
    }

    @Override
    public byte[] pkcs1(byte[] input, String pin) throws KeyOperationException,
            SignatureException, KeyInaccessibleException, StoreException {
        return privateKey.sign(input, pin);
    }

    @Override
    public byte[] pkcs1Digest(byte[] input, String keyAlgorithm, String pin)
            throws KeyOperationException, StoreException, SignatureException,
            KeyInaccessibleException {
        return privateKey.digestSign(input, keyAlgorithm, pin);
    }

    @Override
    public byte[] pkcs7(String input, boolean isDetached, String pin) throws StoreException {
        return pkcs7(input.getBytes(), isDetached, pin);
    }

    @Override
    public byte[] pkcs7(byte[] input, boolean isDetached, String pin) throws StoreException {
        // Stores pin as signPin because this object goes into signPkcs7, and its own
        // getSignature signs with signPin.
        setSignPin(pin);
        return ((TokenPrivateKey) privateKey).signPkcs7(input, isDetached, pin,
                getX509Certificate(), this, null);
    }

    @Override
    public byte[] publicEncrypt(String input) throws JCEEException {
        return publicEncrypt(input.getBytes());
    }

    @Override
    public byte[] publicEncrypt(byte[] input) throws JCEEException {
        byte[] result = null;

        try {
            // Makes sure the application field is set and open before a container is opened inside
            // it.
            this.openApplication();

            // 打开容器
            try {
                // The container name comes from the CertificateStore singleton, which also
                // supplies the application name.
                container = application.SKF_OpenContainer(CertificateStore.getInstance()
                        .getContainerName());
            } catch (SecureCoreException e) {
                LogUtils.e(logTag, "publicEncrypt" + e.toString());
            }

            // 仅非RSA算法做加密，RSA时返回null
            if (!"RSA".equalsIgnoreCase(getAlgorithm())) {
                // SM2加密
                ECCCipherBlob cipBlob = new ECCCipherBlob();
                ECCPublicKeyBlob publicKeyBlob = new ECCPublicKeyBlob();
                // The public key is exported with the false argument, and a null or empty export
                // is rejected before it is parsed into a blob.
                byte[] export = container.SKF_ExportPublicKey(false);
                if (export == null || export.length == 0) {
                    throw new StoreException("public key export failed");
                }
                publicKeyBlob.readFromByteArray(export);
                // Encryption runs on the device with the exported key; any result other than
                // SAR_OK becomes a StoreException carrying the code's text.
                ResultCode resultCode = device.SKF_ExtECCEncrypt(publicKeyBlob, input, cipBlob);
                if (resultCode != ResultCode.SAR_OK) {
                    throw new StoreException("" + resultCode.toString());
                }

                result = cipBlob.toByteArray();
            }
        } catch (Exception e) {
            // Every failure, including the StoreExceptions thrown above, is rewrapped as a
            // JCEEException that keeps only the message.
            throw new JCEEException("" + e.getMessage());
        } finally {
            // Runs on success and failure alike, closing the container and the application.
            closeResources();
        }

        return result;
    }

    @Override
    public byte[] privateDecrypt(String input, String pin) throws KeyOperationException,
            KeyInaccessibleException, StoreException {
        // Unlike pkcs1(String), the text is Base64-decoded first, so callers must pass Base64 of
        // the ciphertext.
        return privateDecrypt(Base64Codec.decode(input), pin);
    }

    @Override
    public byte[] privateDecrypt(byte[] input, String pin) throws KeyOperationException,
            KeyInaccessibleException, StoreException {
        return privateKey.decrypt(input, pin);
    }

    @Override
    public byte[] envelopeSeal(byte[] data) throws JCEEException {
        return super.envelopeSeal(data);
    }

    @Override
    public byte[] envelopeOpen(byte[] envelope, String pin) throws KeyInaccessibleException,
            StoreException, KeyOperationException {
        return ((TokenPrivateKey) privateKey).openEnvelope(envelope, pin, getX509Certificate());
    }

    @Override
    public IPrivateKey getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public PKCS10CertificationRequest recreatePKCS10(String subject, String pin) {
        // The certificate's own subject DN is the default; only a non-null, non-empty subject
        // replaces it, so null or "" both keep the certificate's DN.
        String parsedSubject = this.certificate.getSubjectDN().getName();
        if (subject != null && !"".equals(subject)) {
            parsedSubject = subject;
        }

        // getSignature below reads the result back from this same SignatureOutputStream, so the stream and
        // the signer must share it.
        final SignatureOutputStream stream = new SignatureOutputStream(this, pin);
        ContentSigner signer = new ContentSigner() {

            @Override
            public OutputStream getOutputStream() {
                return stream;
            }

            @Override
            public byte[] getSignature() {
                byte[] signature = null;
                try {
                    signature = stream.sign();
                } catch (SignatureException e) {
                    e.printStackTrace();
                }
                return signature;
            }

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return null;
            }
        };

        // Builds the request from the chosen subject and the certificate's public key, with null
        // as the second argument, and signs it through the stream-backed signer above.
        CertificationRequest certificationRequest = PKCS10CertificateRequestBuilder
                .buildCertificationRequest(new X500Name(parsedSubject), null,
                        this.certificate.getPublicKey(), signer);

        return new PKCS10CertificationRequest(certificationRequest);
    }

    @Override
    public String getID() {
        String commonName = null;
        try {
            commonName = DNStringUtil
                    .getMapFromDN(CertificateStandardizedUtil.getSubject(this.certificate)).get("CN");

            LogUtils.e(logTag, "cnName:" + commonName);
            // The ID is the MD5 of the CN's default-charset bytes, a 16-byte digest rendered by
            // bytesToHexString, so the same CN always yields the same ID.
            MD5Digest md5 = new MD5Digest();
            byte[] digest = new byte[md5.getDigestSize()];
            byte[] bytes = commonName.getBytes();
            md5.update(bytes, 0, bytes.length);
            md5.doFinal(digest, 0);

            return StringUtils.bytesToHexString(digest);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when the subject cannot be encoded.
        return null;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean verifyPin(String pin) throws KeyInaccessibleException {
        return false;
    }

    @Override
    public byte[] privateEncrypt(byte[] formatted, String keyAlgorithm, String pin)
            throws KeyOperationException, KeyInaccessibleException, StoreException {
        return null;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        // The same fixed OID is returned for every signature, whatever getAlgorithm reports.
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
    }

    @Override
    public OutputStream getOutputStream() {
        // The same buffer is returned on every call, so all writes since the last getSignature are
        // signed together.
        return dataBuffer;
    }

    @Override
    public byte[] getSignature() {
        try {
            // Signs the whole buffer with signPin. Checked exceptions are wrapped because
            // ContentSigner.getSignature declares none.
            byte[] data = dataBuffer.toByteArray();
            // The buffer is reset before signing, so it is empty for the next signature even when
            // pkcs1 throws.
            dataBuffer.reset();
            return pkcs1(data, signPin);
        } catch (Exception e) {
            throw new RuntimeException("PhX509Certificate-getSignature:" + e.getMessage(), e);
        }
    }

    public void openApplication() throws StoreException {
        // The name is read from the CertificateStore singleton on every call, even when the
        // application is already open.
        String appName = CertificateStore.getInstance().getApplicationName();
        if (application == null) {
            // 获取设备应用
            List<String> listApplication = new ArrayList<String>();
            try {
                // Fills the list with the device's application names; the comparison below is
                // exact and case-sensitive.
                device.SKF_EnumApplication(listApplication);
                boolean isAppExist = false;
                for (String app : listApplication) {
                    if (app.equals(appName)) {
                        isAppExist = true;
                        break;
                    }
                }
                // A missing application is created and an existing one is opened; either way the
                // result goes into the shared field.
                if (!isAppExist) {
                    application = device.SKF_CreateApplication(appName);
                } else {
                    application = device.SKF_OpenApplication(appName);
                }
            } catch (SecureCoreException e) {
                // Errors are logged here and are not rethrown to the caller.
                LogUtils.e(logTag, "SKF_CreateApplication result ：" + e.toString());
            }
        } else {
            try {
                // An application that is held but closed, for example after closeResources, is
                // reopened by name.
                if (!application.isOpened()) {
                    application = device.SKF_OpenApplication(appName);
                }
            } catch (SecureCoreException e) {
                LogUtils.e(logTag, "open application result:" + e.toString());
            }
        }
    }

    public void closeResources() {
        // Each object is closed only if it was set; the fields keep their references afterwards.
        if (container != null) {
            container.SKF_CloseContainer();
        }
        if (application != null) {
            application.SKF_CloseApplication();
        }
    }
}
