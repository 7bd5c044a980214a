/*
 * Drives the three PKI screens under Robolectric the way an outside app would, with a fresh stub
 * environment for each test. Tests that need a certificate first issue a dual certificate through
 * the stub server and the certificate SDK. Each screen then gets an explicit intent carrying an
 * action, a type and name/value extras. The run helper opens it, presses submit until it either
 * finishes or shows its own PIN dialog, types the PIN if one is given, and parses the JSON in the
 * result's data extra. Results chain: a sign run's signature and certificate become a verify run's
 * extras, and encrypt or seal output becomes the ciphertext of the matching decrypt or open run.
 */
package cn.valnetia.electronic.signature.view.activity.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.bean.RevokeCallbackData;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CertIssueCallback;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.CertIssueResponse;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.view.dialog.PinInputDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.data.response.OnlineIssueResponse;
import cn.valnetia.stub.server.Accounts;

/** Another app starts the PKI screens for a result and reads the JSON they return. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyPkiTest {
    /**
     * Set on the key pair when the CSR is created and later typed into the PIN dialog; tests that
     * pass "000000" rely on it being different from this value.
     */
    private static final String PIN = "123456";
    private static final String PHONE = "13900000015";
    private static final String SIGN = "cn.valnetia.electronic.signature.action.PKI_SIGN";
    private static final String VERIFY = "cn.valnetia.electronic.signature.action.PKI_SIGN_VERIFY";
    private static final String CRYPT = "cn.valnetia.electronic.signature.action.PKI_ENCRYPT_DECRYPT";
    /**
     * Created anew in setUp and stopped in tearDown; its server object holds the account and CA
     * state that issueDualCertificate reads and changes.
     */
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        // What the splash screen sets once the app has started.
        EApplication.setSplashShown(true);
        // A new process: the SDK's singletons (kept across tests) open this test's store again.
        CertificateManager.getInstance().initialize("earlier-test");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The user's dual certificate as the certificate screen gets it: paid application, CSR, issue, import. */
    private void issueDualCertificate() throws Exception {
        // The steps run in a fixed order: log in, mark the account verified, apply for a
        // certificate, mark its order paid, then create the CSR and issue. issueCert is only
        // called after markPaid has returned true for that certificate's order.
        Accounts.User user = app.loggedIn(PHONE, "abc12345");
        app.server.accounts().setVerified(PHONE, "张三", "110101199003077777");
        String token = PrefProvider.getUserPref().getToken();
        // One-element arrays let the anonymous callbacks hand their response back to this method;
        // waitFor then polls until the slot is filled.
        CommonResponse[] applied = new CommonResponse[1];
        CertificateApi.getInstance().commitPersonalRegisterInfo(null, token, new CommonCallback() {
            @Override
            public void onSuccess(CommonResponse response, int id) {
                applied[0] = response;
            }
        });
        assertTrue(AppRun.waitFor(() -> applied[0] != null));
        // Takes the first certificate id the CA stub lists for this user, then looks up its order
        // id so that order can be marked paid.
        String certId = app.server.ca().certIds(user.id).get(0);
        assertTrue(app.server.ca().markPaid(app.server.ca().orderIdOf(certId)));

        CertificateManager cm = CertificateManager.getInstance();
        // Initializes the SDK again with the stored device id, in place of the value used in
        // setUp, before any key is created.
        assertTrue(cm.initialize(PrefProvider.getUserPref().getDeviceId()).isSuccess());
        // Creates an SM2 key protected by PIN and returns its PKCS#10 request, cast from the
        // untyped result object; its Base64 form goes into the issue body together with certId.
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) cm.createCertificateRequest("CN=张三,C=CN", null, PIN, null, "SM2").getObject();
        JsonObject json = new JsonObject();
        json.addProperty("certId", certId);
        json.addProperty("pkcs10", csr.toBase64String());
        CertIssueResponse[] issued = new CertIssueResponse[1];
        CertificateApi.getInstance().issueCert(null, token, json.toString(), new CertIssueCallback() {
            @Override
            public void onSuccess(CertIssueResponse response, int id) {
                issued[0] = response;
            }
        });
        assertTrue(AppRun.waitFor(() -> issued[0] != null));
        // A code of 0 means the certificate was issued; JUnit shows the server's message if the
        // assertion fails.
        assertEquals(issued[0].getMessage(), 0, issued[0].getCode());
        // Repacks the issue response into the SDK's online-issue form: ret 0, the encryption
        // certificate and its private key, and the signature certificate. importCertificateWithKey
        // takes these with the same PIN used for the CSR.
        OnlineIssueResponse info = new OnlineIssueResponse();
        info.setRet(0);
        info.setEncCert(issued[0].getData().getEncryptionCert());
        info.setEncKey(issued[0].getData().getEncryptionPrivateKey());
        info.setSignCert(issued[0].getData().getSignatureCert());
        assertEquals(0, cm.importCertificateWithKey(info, PIN).getRet());
        assertEquals(1, cm.getDualCertificates().size());
    }

    /**
     * Extras must come as name/value pairs, read two at a time: ("data", "x") puts data=x. The app
     * name and the operation type are always added first.
     */
    private static Intent intent(String action, Class<? extends Activity> screen, String type, String... extras) {
        Intent intent = new Intent(action).setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        intent.putExtra("appName", "记账本").putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Confirms once the screen's service is ready: until a dialog of its own shows or it closes. */
    private static void confirm(Activity activity) {
        // Remembers the dialog that was latest before this screen could show one, so that a new
        // dialog can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Each poll clicks submit while no new dialog is showing. Clicks made before the
            // screen is ready are simply repeated on the next poll until the screen either
            // finishes or shows a dialog.
            if (latest == before || !latest.isShowing()) {
                activity.findViewById(R.id.btn_submit).performClick();
            }
            latest = ShadowDialog.getLatestDialog();
            // instanceof binds tighter than && and && tighter than ||, so this reads: the screen
            // is finishing, or the latest dialog is a PinInputDialog that is showing.
            return activity.isFinishing() || latest instanceof PinInputDialog && latest.isShowing();
        }));
    }

    /** Opens the screen as another app does, confirms, enters the PIN if asked; the result JSON. */
    private static RevokeCallbackData run(Class<? extends Activity> screen, Intent intent, String pin) {
        // setup() carries the screen through create, start and resume before any button is
        // pressed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity activity = controller.get();
        confirm(activity);
        // A null pin skips this step, for operations that finish without asking for one.
        if (pin != null) {
            // The PIN is only typed and no button is pressed; the wait below relies on the dialog
            // acting on the typed text.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof PinInputDialog);
            ((EditText) dialog.findViewById(R.id.dialog_input)).setText(pin);
        }
        assertTrue(AppRun.waitFor(activity::isFinishing));
        // Failed operations also return RESULT_OK, as the wrong-PIN runs show; success or failure
        // is read only from the JSON.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A finished screen is destroyed, as the system does.
        controller.pause().stop().destroy();
        // The result intent is still readable on the shadow after the screen is destroyed.
        return JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("data"), RevokeCallbackData.class);
    }

    private static RevokeCallbackData sign(String type, String data, boolean attach, String pin) {
        // attach is added as a boolean extra next to the string data; every sign run passes its
        // pin through to run.
        return run(PkiSignatureActivity.class, intent(SIGN, PkiSignatureActivity.class, type, "data", data).putExtra("attach", attach), pin);
    }

    private static RevokeCallbackData verify(String type, String data, RevokeCallbackData signed, boolean attach) {
        // The signed result's signature and certificate become the verify screen's signature and
        // cert extras; verify runs with no PIN.
        return run(PkiSignatureVerifyActivity.class, intent(VERIFY, PkiSignatureVerifyActivity.class, type, "data", data,
                "signature", signed.getResult(), "cert", signed.getCert()).putExtra("attach", attach), null);
    }

    @Test
    public void pkcs1SignatureVerifiesAgainstItsCertificate() throws Exception {
        issueDualCertificate();
        // Signs with the correct PIN; the certificate returned alongside the signature is what
        // verify later checks against.
        RevokeCallbackData signed = sign("PKCS1", "转账 100 元", false, PIN);
        assertTrue(signed.getMessage(), signed.isSuccess());
        assertNotNull(signed.getCert());

        RevokeCallbackData verified = verify("PKCS1_VERIFY", "转账 100 元", signed, false);
        assertTrue(verified.isSuccess());
        assertEquals("success", verified.getMessage());
        // The same signature over changed text still ends the screen normally, but reports
        // isSuccess false with the message "failed".
        RevokeCallbackData changed = verify("PKCS1_VERIFY", "转账 900 元", signed, false);
        assertFalse(changed.isSuccess());
        assertEquals("failed", changed.getMessage());
    }

    @Test
    public void pkcs7AttachedAndDetachedSignaturesVerify() throws Exception {
        issueDualCertificate();
        RevokeCallbackData attached = sign("PKCS7", "合同正文", false, PIN);
        assertTrue(attached.getMessage(), attached.isSuccess());
        assertTrue(verify("PKCS7_VERIFY", "合同正文", attached, false).isSuccess());

        // The "attach" extra travels to the SDK's detachedSign: true gives a signature without the text.
        RevokeCallbackData detached = sign("PKCS7", "合同正文", true, PIN);
        assertTrue(detached.getMessage(), detached.isSuccess());
        // A detached signature leaves out the signed text, so its encoding is shorter than the
        // attached one over the same text.
        assertTrue(detached.getResult().length() < attached.getResult().length());
        assertTrue(verify("PKCS7_VERIFY", "合同正文", detached, true).isSuccess());
        // One added character in the text is enough to fail verification of the detached
        // signature.
        RevokeCallbackData changed = verify("PKCS7_VERIFY", "合同正文!", detached, true);
        assertFalse(changed.isSuccess());
        assertEquals("failed", changed.getMessage());
    }

    @Test
    public void wrongPinOrNoCertificateSignsNothing() throws Exception {
        // Stores a user id before any certificate is issued, so submit leads to the no-certificate
        // alert instead of a PIN dialog.
        PrefProvider.getUserPref().saveUserId("no-certificate-user");
        ActivityController<PkiSignatureActivity> controller = Robolectric.buildActivity(PkiSignatureActivity.class,
                intent(SIGN, PkiSignatureActivity.class, "PKCS1", "data", "x")).setup();
        Activity screen = controller.get();
        Dialog before = ShadowDialog.getLatestDialog();
        // Clicks submit until a new dialog appears, then passes only once that dialog's message is
        // the no-certificate text.
        assertTrue(AppRun.waitFor(() -> {
            Dialog alert = ShadowDialog.getLatestDialog();
            if (alert == before) {
                screen.findViewById(R.id.btn_submit).performClick();
                return false;
            }
            return "没有证书".equals(((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        }));
        // Cancelling from the alert still sets a result intent, and its JSON reports failure.
        screen.findViewById(R.id.btn_cancel).performClick();
        RevokeCallbackData cancelled = JSON.parseObject(shadowOf(screen).getResultIntent().getStringExtra("data"), RevokeCallbackData.class);
        assertFalse(cancelled.isSuccess());
        controller.pause().stop().destroy();

        issueDualCertificate();
        // With a certificate now issued, a wrong PIN reaches the key and gives a failed result
        // whose message starts with the PIN-error text.
        RevokeCallbackData wrong = sign("PKCS1", "x", false, "000000");
        assertFalse(wrong.isSuccess());
        assertTrue(wrong.getMessage(), wrong.getMessage().startsWith("PIN码错误"));
    }

    @Test
    public void encryptThenDecryptAndSealThenOpen() throws Exception {
        issueDualCertificate();
        // Public-key encryption asks for no PIN; its result is passed as the ciphertext of a
        // DECRYPT run, which needs the PIN and must give back the original text.
        RevokeCallbackData encrypted = run(PkiEncryptDecryptEnvelopActivity.class,
                intent(CRYPT, PkiEncryptDecryptEnvelopActivity.class, "PUBLIC_ENCRYPT", "data", "密码 42"), null);
        assertTrue(encrypted.getMessage(), encrypted.isSuccess());
        RevokeCallbackData decrypted = run(PkiEncryptDecryptEnvelopActivity.class,
                intent(CRYPT, PkiEncryptDecryptEnvelopActivity.class, "DECRYPT", "ciphertext", encrypted.getResult()), PIN);
        assertEquals("密码 42", decrypted.getResult());

        // Sealing an envelope works the same way: it needs no PIN, and opening the result with the
        // PIN must return the sealed text.
        RevokeCallbackData sealed = run(PkiEncryptDecryptEnvelopActivity.class,
                intent(CRYPT, PkiEncryptDecryptEnvelopActivity.class, "SEAL_ENVELOPE", "data", "信封内容"), null);
        assertTrue(sealed.getMessage(), sealed.isSuccess());
        RevokeCallbackData opened = run(PkiEncryptDecryptEnvelopActivity.class,
                intent(CRYPT, PkiEncryptDecryptEnvelopActivity.class, "OPEN_ENVELOPE", "ciphertext", sealed.getResult()), PIN);
        assertEquals("信封内容", opened.getResult());
        // Opening the same envelope with a wrong PIN completes the screen but reports failure.
        RevokeCallbackData wrongPin = run(PkiEncryptDecryptEnvelopActivity.class,
                intent(CRYPT, PkiEncryptDecryptEnvelopActivity.class, "OPEN_ENVELOPE", "ciphertext", sealed.getResult()), "000000");
        assertFalse(wrongPin.isSuccess());
    }
}
