/*
 * Robolectric tests that run the certificate manager singleton end to end against SdkTestCa.
 * startApp configures the SDK. issue() opens a user's store, has a CSR signed by the test CA and
 * imports the sign/encryption pair. Each test then signs, verifies, encrypts, seals envelopes,
 * changes or exhausts PINs, deletes, or breaks the store on disk. The manager and the files dir
 * persist between tests, so every user ID is prefixed with this instance's run value, and issue()
 * leaves its response in issued for re-import. Asynchronous service calls are awaited by polling
 * while idling the main looper.
 */
package cn.valnetia.spark.cm.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Cipher;
import cn.valnetia.gmcore.cls.SM2Operator;
import cn.valnetia.spark.cm.sdk.business.crypto.TokenPrivateKey;
import cn.valnetia.spark.cm.sdk.business.service.CertificateService;
import cn.valnetia.spark.cm.sdk.callback.CertListCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.DataProcessResponse;
import cn.valnetia.spark.cm.sdk.data.response.InitResponse;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;
import cn.valnetia.spark.cm.sdk.data.response.OnlineIssueResponse;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.EnvelopedData;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.RecipientInfo;

@RunWith(RobolectricTestRunner.class)
public class CertificateManagerSdkTest {
    private static final String PIN = "123456";
    /**
     * One instance is shared by every test, and initialize switches which user's store it works
     * on.
     */
    private final CertificateManager cm = CertificateManager.getInstance();
    /** The files dir outlives a test, so each test works with users of its own. */
    private final String run = Long.toString(System.nanoTime());
    /**
     * Holds the last response from SdkTestCa.issue, as set by issue().
     * certificateWithoutKeyImportsAsNotAccessible re-imports it without the key.
     */
    private OnlineIssueResponse issued;

    @Before
    public void startApp() {
        // What the app's start does before any certificate work.
        MobileCertificateManager.getInstance().initConfig(RuntimeEnvironment.getApplication(), "test-app", 1, "key", "secret");
    }

    /** Initializes the user's store, then CSR -> test CA -> import with the enveloped encryption key. */
    private Certificate issue(String userId, String cn) throws Exception {
        // initialize must succeed before a request can be created. A ret of 0 means success, and
        // the response message serves as the assertion's failure text.
        assertTrue(cm.initialize(run + userId).isSuccess());
        ObjectResponse csr = cm.createCertificateRequest("CN=" + cn + ",O=Test", null, PIN, null, "SM2");
        assertEquals(csr.getMessage(), 0, csr.getRet());
        issued = SdkTestCa.issue(((PKCS10CertificationRequest) csr.getObject()).toBase64String());
        ObjectResponse imported = cm.importCertificateWithKey(issued, PIN);
        assertEquals(imported.getMessage(), 0, imported.getRet());
        // The imported sign and encryption certificates must appear as exactly one dual entry.
        List<Certificate> dual = cm.getDualCertificates();
        assertEquals(1, dual.size());
        return dual.get(0);
    }

    /** The user's token folder, as CertificateStore lays it out. */
    private File device(String userId) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "unitid" + File.separator + run + userId);
    }

    /** Whether the SM2-wrapped content key of an envelope has an X or Y shorter than 32 bytes. */
    private static boolean shortCoordinate(String envelope) {
        // Unwraps the Base64 CMS envelope down to its first recipient and parses that recipient's
        // encrypted key as an SM2Cipher.
        KeyTransRecipientInfo info = (KeyTransRecipientInfo) RecipientInfo.getInstance(EnvelopedData.getInstance(
                ContentInfo.getInstance(Base64Codec.decode(envelope)).getContent()).getRecipientInfos().getObjectAt(0)).getInfo();
        SM2Cipher key = SM2Cipher.getInstance(info.getEncryptedKey().getOctets());
        // BigInteger.toByteArray is minimal and signed. A 32-byte coordinate comes out as 33 bytes
        // when its top bit is set, 32 bytes normally, and 31 or fewer when it starts with a zero
        // byte. A length under 32 therefore marks a leading zero.
        return key.getXCoordinate().getValue().toByteArray().length < 32
                || key.getYCoordinate().getValue().toByteArray().length < 32;
    }

    private static void await(AtomicReference<?> result) throws InterruptedException {
        // Polls up to 200 times at 20 ms intervals, about 4 seconds in all, idling the main looper
        // each round so results posted there get delivered. On timeout it returns with the
        // reference still null, and the caller's assertions then fail.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static CertListCallback into(AtomicReference<List<Certificate>> result) {
        return new CertListCallback() {
            @Override
            public void onData(List<Certificate> certificates) {
                result.set(certificates);
            }

            @Override
            public void onError(String message) {
                // An error callback fails the test by throwing from inside the callback.
                throw new AssertionError(message);
            }
        };
    }

    @Test
    public void issuedPairImportsAsOneDualCertificate() throws Exception {
        Certificate cert = issue("alice", "alice");
        assertTrue(cert.isDouble());
        // The dual entry's own ID is expected to equal its encryption certificate ID.
        assertEquals(cert.getId(), cert.getEncCertId());
        assertEquals("alice", cert.getName());
        assertTrue(cert.isPrivateKeyAccessible());
        ObjectResponse enc = cm.queryCertificate(cert.getEncCertId(), false);
        assertEquals(0, enc.getRet());
        // Querying by the encryption ID must return a certificate, which is then checked through
        // its key usage.
        assertTrue(((Certificate) enc.getObject()).getX509Certificate().hasKeyUsage(new int[]{16}));
        // Both values of the last flag are expected to list the one certificate.
        assertEquals(1, ((List<?>) cm.listCertificates(false, null, true).getObject()).size());
        assertEquals(1, ((List<?>) cm.listCertificates(false, null, false).getObject()).size());
    }

    @Test
    public void certificateWithoutKeyImportsAsNotAccessible() throws Exception {
        issue("alice", "alice");
        assertTrue(cm.initialize(run + "bob").isSuccess());
        // issued still holds alice's certificates. Importing them into bob's store without the key
        // gives a dual entry whose private key cannot be reached.
        assertEquals(0, cm.importCertificate(issued).getRet());
        List<Certificate> dual = cm.getDualCertificates();
        assertEquals(1, dual.size());
        assertTrue(dual.get(0).isDouble());
        assertFalse(dual.get(0).isPrivateKeyAccessible());
        OnlineIssueResponse unreadable = new OnlineIssueResponse();
        // A sign certificate that cannot be parsed makes importCertificate report -1.
        unreadable.setSignCert("not a certificate");
        assertEquals(-1, cm.importCertificate(unreadable).getRet());
    }

    @Test
    public void pkcs1AndPkcs7SignaturesVerify() throws Exception {
        Certificate cert = issue("alice", "alice");
        String certB64 = cert.getX509Certificate().toBase64String();
        DataProcessResponse p1 = cm.signPkcs1(cert, "hello", PIN);
        assertEquals(p1.getMessage(), 0, p1.getRet());
        assertTrue(cm.verifySignature(p1.getResult(), "hello", certB64));
        // The same PKCS#1 signature is also checked by SdkTestCa with SpongyCastle's SM2Signer,
        // independently of the SDK's own verify.
        assertTrue(SdkTestCa.verify(certB64, "hello".getBytes(), p1.getResult()));
        assertFalse(cm.verifySignature(p1.getResult(), "hello!", certB64));
        DataProcessResponse login = cm.signWithPrivateKey(cert.getId(), "challenge", PIN);
        assertTrue(SdkTestCa.verify(certB64, "challenge".getBytes(), login.getResult()));
        // Extracts the signing certificate's raw public-key point, which hashWithZ mixes into the
        // digest.
        byte[] point = new org.spongycastle.cert.X509CertificateHolder(cert.getX509Certificate().getX509Certificate()
                .getEncoded()).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // signDigest signs a ready-made hash, while SdkTestCa.verify hashes the raw text with ID
        // itself. This check therefore passes only if hashWithZ produces the same Z-prefixed SM3
        // digest that SM2Signer computes.
        DataProcessResponse digest = cm.signDigest(cert, SM2Operator.hashWithZ(point, "digest".getBytes()), "SM3", PIN);
        assertTrue(SdkTestCa.verify(certB64, "digest".getBytes(), digest.getResult()));
        // The app signs repeatedly with the certificate it picked once.
        for (String text : new String[]{"first", "second"}) {
            // Signing twice with the same Certificate object checks that one signature leaves it
            // usable for the next.
            DataProcessResponse p7 = cm.signPkcs7Data(cert, text, PIN, false);
            assertEquals(p7.getMessage(), 0, p7.getRet());
            assertTrue(text, cm.verifyPkcs7Signature(text, p7.getResult(), false));
        }
        // The renewal CSR must carry a valid self-signature, because SdkTestCa.issue throws on one
        // that fails verification.
        ObjectResponse renewal = cm.recreateCertificateRequest(cert, PIN);
        assertEquals(renewal.getMessage(), 0, renewal.getRet());
        assertNotNull(SdkTestCa.issue(((PKCS10CertificationRequest) renewal.getObject()).toBase64String()));
    }

    @Test
    public void wrongPinCountsDownThenLocks() throws Exception {
        Certificate cert = issue("alice", "alice");
        // One wrong PIN fails with -1 but does not lock the key yet.
        DataProcessResponse wrong = cm.signPkcs1(cert, "hello", "000000");
        assertEquals(-1, wrong.getRet());
        assertTrue(wrong.getMessage(), wrong.getMessage().contains("5次"));
        TokenPrivateKey key = (TokenPrivateKey) cert.getX509Certificate().getPrivateKey();
        assertFalse(key.isPinLocked());
        assertTrue(key.changePin(PIN, PIN).isSuccess());
        // Six more wrong PINs must leave the key locked. After that even the right PIN signs
        // nothing, and changePin reports the lock.
        for (int i = 0; i < 6; i++) {
            cm.signPkcs1(cert, "hello", "000000");
        }
        assertTrue(key.isPinLocked());
        assertEquals(-1, cm.signPkcs1(cert, "hello", PIN).getRet());
        assertTrue(key.changePin(PIN, PIN).isLocked());
    }

    @Test
    public void encryptDecryptAndEnvelopeRoundTrip() throws Exception {
        Certificate cert = issue("alice", "alice");
        DataProcessResponse enc = cm.encryptWithPublicKey(cert.getEncCertId(), "secret text");
        assertEquals(enc.getMessage(), 0, enc.getRet());
        // Encryption needs only the public key. Decryption needs the PIN, and a wrong PIN gives
        // -1.
        assertEquals("secret text", cm.decryptData(cert.getEncCertId(), enc.getResult(), PIN).getResult());
        assertEquals(-1, cm.decryptData(cert.getEncCertId(), enc.getResult(), "000000").getRet());
        Certificate encCert = (Certificate) cm.queryCertificate(cert.getEncCertId(), false).getObject();
        DataProcessResponse sealed = cm.sealEnvelope(encCert, "envelope body");
        assertEquals(sealed.getMessage(), 0, sealed.getRet());
        DataProcessResponse opened = cm.openEnvelope(encCert, sealed.getResult(), PIN);
        assertEquals(opened.getMessage(), "envelope body", opened.getResult());
        // About one envelope in 256 wraps its key with a coordinate that has a leading zero byte.
        do {
            // Each pass seals with fresh randomness, so the loop ends as soon as an envelope's
            // wrapped key has a short coordinate. Opening that envelope then exercises the shorter
            // encoding.
            sealed = cm.sealEnvelope(encCert, "envelope body");
        } while (!shortCoordinate(sealed.getResult()));
        opened = cm.openEnvelope(encCert, sealed.getResult(), PIN);
        assertEquals(opened.getMessage(), "envelope body", opened.getResult());
    }

    @Test
    public void updatedPinSignsAndOldPinFails() throws Exception {
        Certificate cert = issue("alice", "alice");
        // Changing the PIN requires the current one. Afterwards only the new PIN signs and
        // decrypts, and the old PIN can no longer change it.
        assertEquals(0, cm.updatePin(cert.getId(), PIN, "654321").getRet());
        assertEquals(0, cm.signPkcs1(cert, "hello", "654321").getRet());
        assertEquals(-1, cm.signPkcs1(cert, "hello", PIN).getRet());
        assertEquals("secret", cm.decryptData(cert.getEncCertId(),
                cm.encryptWithPublicKey(cert.getEncCertId(), "secret").getResult(), "654321").getResult());
        assertEquals(-1, cm.updatePin(cert.getId(), PIN, "111111").getRet());
    }

    @Test
    public void deleteRemovesAndUsersStayApart() throws Exception {
        Certificate alice = issue("alice", "alice");
        issue("bob", "bob");
        // Switching back to alice shows only her certificate. Deleting it empties her store but
        // leaves bob's untouched.
        assertTrue(cm.initialize(run + "alice").isSuccess());
        List<Certificate> list = cm.getDualCertificates();
        assertEquals(1, list.size());
        assertEquals("alice", list.get(0).getName());
        assertEquals(0, cm.deleteCertificate(alice.getId()).getRet());
        assertTrue(cm.getDualCertificates().isEmpty());
        assertTrue(cm.initialize(run + "bob").isSuccess());
        assertEquals("bob", cm.getDualCertificates().get(0).getName());
    }

    @Test
    public void initServiceAndCertificateListDeliverOnMainLooper() throws Exception {
        AtomicReference<InitResponse> init = new AtomicReference<>();
        // initService reports through a callback, and init::set stores the response for await to
        // find.
        MobileCertificateManager.getInstance().initService(run + "carol", init::set);
        AtomicReference<List<Certificate>> data = new AtomicReference<>();
        await(init);
        assertTrue(init.get().getMessage(), init.get().isSuccess());
        issue("carol", "carol");
        new CertificateService().getCertificateList(new CertListCallback() {
            @Override
            public void onData(List<Certificate> certificates) {
                // The list callback must run on the main looper, which await idles.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                data.set(certificates);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        await(data);
        assertEquals(1, data.get().size());
    }

    @Test
    public void eachCallOnOneServiceAnswersItsOwnCallback() throws Exception {
        Certificate cert = issue("dave", "dave");
        CertificateService service = new CertificateService();
        for (int i = 0; i < 2; i++) {
            AtomicReference<List<Certificate>> list = new AtomicReference<>();
            AtomicReference<List<Certificate>> one = new AtomicReference<>();
            // Two requests in flight on one service must each reach their own callback. The loop
            // repeats this to check that the service can be reused.
            service.getCertificateList(into(list));
            service.getSignatureCertificate(cert.getId(), into(one));
            await(list);
            await(one);
            assertEquals(1, list.get().size());
            assertEquals(cert.getId(), one.get().get(0).getId());
        }
    }

    @Test
    public void storeThatFailsToOpenStaysUninitialized() throws Exception {
        issue("alice", "alice");
        File bob = device("bob");
        assertTrue(bob.createNewFile()); // a plain file where the user's token folder belongs
        // initialize is expected to fail on both attempts. The manager must then report itself
        // uninitialized, even though alice's store was open before.
        assertFalse(cm.initialize(run + "bob").isSuccess());
        assertFalse(cm.initialize(run + "bob").isSuccess());
        assertFalse(cm.isInitialized());
    }

    @Test
    public void unreadableTokenReportsFailures() throws Exception {
        Certificate cert = issue("alice", "alice");
        Certificate encCert = (Certificate) cm.queryCertificate(cert.getEncCertId(), false).getObject();
        // The envelope is sealed while the token folder is still readable.
        byte[] envelope = Base64Codec.decode(cm.sealEnvelope(encCert, "envelope body").getResult());
        File alice = device("alice");
        // Moves alice's token folder aside and leaves a plain file in its place, so later key
        // operations find no readable token.
        assertTrue(alice.renameTo(new File(alice.getPath() + ".moved")) && alice.createNewFile());
        TokenPrivateKey key = (TokenPrivateKey) cert.getX509Certificate().getPrivateKey();
        // changePin reports the failure in its result, while envelopeOpen signals it by throwing
        // StoreException.
        assertFalse(key.changePin(PIN, PIN).isSuccess());
        try {
            encCert.getX509Certificate().envelopeOpen(envelope, PIN);
            fail();
        } catch (StoreException expected) {
        }
    }
}
