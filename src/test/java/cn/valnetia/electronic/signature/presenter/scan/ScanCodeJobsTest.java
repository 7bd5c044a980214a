/*
 * Starts the app from its splash screen under Robolectric with native graphics and opens the scan
 * screen from the home screen's scan icon. QR codes rendered with ZXing are fed in as an album
 * pick, and the test follows whatever screen or dialog the app produces. Exchange codes are
 * confirmed and given a PIN, after which the stub CA and CertificateManager hold the pair. Dosign
 * codes start the signing screen with extras, and pki codes open PkiActivity, whose submit reaches
 * the stub's callback URLs. Other text goes to the illegal page or is refused. Every built
 * activity is kept in screens so finished ones are destroyed before the next is followed.
 */
package cn.valnetia.electronic.signature.presenter.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.view.activity.MainActivity;
import cn.valnetia.electronic.signature.view.activity.PkiActivity;
import cn.valnetia.electronic.signature.view.activity.ScanCodeActivity;
import cn.valnetia.electronic.signature.view.activity.ScanIllegalActivity;
import cn.valnetia.electronic.signature.view.activity.ScanSignatureActivity;
import cn.valnetia.electronic.signature.view.activity.SplashActivity;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.stub.server.Accounts;
import cn.valnetia.stub.server.StubServer;

/** A QR code picked from the album on the scan screen, by its tag: exchange, dosign, pki, anything else. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCodeJobsTest {
    /**
     * The same value is typed when an exchange sets the PIN and when pki signing later asks for
     * it.
     */
    private static final String PIN = "123456";
    private AppRun app;
    private Accounts.User user;
    /**
     * Built on the first scanner() call and reused, so every later scan starts from the same home
     * screen.
     */
    private MainActivity main;
    /**
     * Kept in creation order; tearDown finishes them newest first.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        user = app.loggedIn("13900000014", "abc12345");
    }

    @After
    public void tearDown() {
        // Finishes every screen newest first; closeFinished then destroys each finished screen
        // that has not yet been destroyed.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).get().finish();
        }
        closeFinished();
        app.stop();
    }

    @Test
    public void exchangeIssuesTheDisplacedPairAndImportsIt() throws Exception {
        exchange("EX0001", "7f3a9c21d4e8", "CN=置换证书一,C=CN");
        // Expects one certificate id on the server and one dual entry in the local manager, marked
        // as a double pair.
        assertEquals(1, app.server.ca().certIds(user.id).size());
        assertEquals(1, CertificateManager.getInstance().getDualCertificates().size());
        assertTrue(CertificateManager.getInstance().getDualCertificates().get(0).isDouble());
    }

    @Test
    public void exchangeIsRefusedWhileTheServerListsACertificate() throws Exception {
        exchange("EX0001", "7f3a9c21d4e8", "CN=置换证书一,C=CN");
        ScanCodeActivity scanner = scanner();
        scan(scanner, "{\"tag\":\"exchange\",\"certId\":\"EX0002\",\"key\":\"b81e44c07a5d\",\"subject\":\"CN=二\"}");
        assertTrue(AppRun.waitFor(() -> alertShows(scanner.getString(R.string.string_scan_displace_tip))));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppRun.waitFor(scanner::isFinishing));
        assertEquals(scanner.getString(R.string.string_can_not_displace), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.server.ca().certIds(user.id).size());
    }

    @Test
    public void exchangeLostOnTheNetworkClosesTheScreen() throws Exception {
        ScanCodeActivity scanner = scanner();
        scan(scanner, "{\"tag\":\"exchange\",\"certId\":\"EX0001\",\"key\":\"7f3a9c21d4e8\",\"subject\":\"CN=一\"}");
        assertTrue(AppRun.waitFor(() -> alertShows(scanner.getString(R.string.string_scan_displace_tip))));
        // The issue route is swapped for a 500 reply only after the confirm alert shows, so the
        // failure hits the issue call made after the PIN.
        app.server.route("POST", "/api/biz/sign/biz/cert/issue", r -> StubServer.Reply.status(500, "down"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        typePin();
        assertTrue(AppRun.waitFor(scanner::isFinishing));
        assertEquals(scanner.getString(R.string.string_server_error), ShadowToast.getTextOfLatestToast());
        // Nothing was issued, so the server lists no certificate for the user.
        assertTrue(app.server.ca().certIds(user.id).isEmpty());
    }

    @Test
    public void dosignOpensTheSigningScreenWithFilePagesAndNote() throws Exception {
        ScanCodeActivity scanner = scanner();
        scan(scanner, "{\"tag\":\"dosign\",\"fileId\":\"F42\",\"start\":\"2\",\"end\":\"3\",\"note\":\"合同\"}");
        Intent[] started = new Intent[1];
        // Polls because the start happens after decoding; the one-element array lets the lambda
        // pass the intent out.
        assertTrue(AppRun.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        Intent next = started[0];
        assertEquals(ScanSignatureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("F42", next.getStringExtra("bill_id"));
        assertEquals("2", next.getStringExtra("start_page"));
        assertEquals("3", next.getStringExtra("end_page"));
        assertEquals("合同", next.getStringExtra("note"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void pkiLoginSendsTheChallengeToTheCallback() throws Exception {
        // The stub records which user answered this challenge once the app posts to the login
        // callback.
        String challenge = app.server.pki().issueLoginChallenge();
        PkiActivity pki = pki(new JSONObject().put("tag", "pki").put("action", 0).put("data", challenge)
                .put("callback", app.server.pki().loginCallbackUrl()));
        pki.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppRun.waitFor(() -> app.server.pki().loginUserOf(challenge) != null));
        assertEquals(user.id, app.server.pki().loginUserOf(challenge));
        assertTrue(AppRun.waitFor(() -> alertShows(pki.getString(R.string.string_login_success))));
    }

    @Test
    public void pkiSignaturesOfEachDataTypeVerifyAtTheCallback() throws Exception {
        exchange("EX0002", "b81e44c07a5d", "CN=置换证书二,C=CN");
        String text = "确认支付 100 元";
        String base64 = Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
        // Computes the 32-byte SM3 digest of the UTF-8 text through an anonymous subclass, so
        // update and doFinal run in one expression; the digest is then Base64-encoded for the type
        // 4 case.
        String digest = Base64.getEncoder().encodeToString(
                new org.spongycastle.crypto.digests.SM3Digest() {
                    byte[] of(byte[] in) {
                        update(in, 0, in.length);
                        byte[] out = new byte[32];
                        doFinal(out, 0);
                        return out;
                    }
                }.of(text.getBytes("UTF-8")));
        // Each row is {action, data type, value}: action 1 with types 1, 2 and 4, and action 2
        // with types 1 and 2, each paired with the text, Base64 or digest value built above.
        Object[][] cases = {{1, 1, text}, {1, 2, base64}, {1, 4, digest}, {2, 1, text}, {2, 2, base64}};
        for (Object[] c : cases) {
            // The request id is built from action and type, for example R11 or R22, so each case
            // is checked separately at the callback.
            String requestId = "R" + c[0] + c[1];
            JSONObject data = new JSONObject().put("type", c[1]).put("description", "支付确认").put("value", c[2]);
            PkiActivity pki = pki(new JSONObject().put("tag", "pki").put("action", c[0]).put("operationType", 1)
                    .put("confirm", true).put("data", data.toString()).put("requestid", requestId)
                    .put("callback", app.server.pki().signatureCallbackUrl()));
            pki.findViewById(R.id.btn_submit).performClick();
            typePin();
            assertTrue(requestId, AppRun.waitFor(() -> app.server.pki().signatureVerified(requestId) != null));
            // signatureVerified stays null until the callback arrives and then holds the
            // verification result. The wait above checks arrival; this assertion checks the
            // signature verified.
            assertTrue(requestId, app.server.pki().signatureVerified(requestId));
            assertTrue(AppRun.waitFor(() -> alertShows(pki.getString(R.string.string_operation_success))));
            // Pressing the success alert's button must finish the pki screen before the next case
            // scans again.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            assertTrue(pki.isFinishing());
        }
    }

    @Test
    public void pkiBase64DataThatIsNoBase64EndsWithAnAlert() throws Exception {
        exchange("EX0001", "7f3a9c21d4e8", "CN=置换证书一,C=CN");
        // Type 2 with a value that is not Base64 must end in an alert instead of a signature, so
        // the callback never records R12.
        JSONObject data = new JSONObject().put("type", 2).put("description", "支付确认").put("value", "不是编码");
        PkiActivity pki = pki(new JSONObject().put("tag", "pki").put("action", 1).put("operationType", 1)
                .put("confirm", true).put("data", data.toString()).put("requestid", "R12")
                .put("callback", app.server.pki().signatureCallbackUrl()));
        pki.findViewById(R.id.btn_submit).performClick();
        typePin();
        assertTrue(AppRun.waitFor(() -> alertShows("不支持的数据类型")));
        assertNull(app.server.pki().signatureVerified("R12"));
    }

    @Test
    public void textThatIsNoJsonShowsOnTheIllegalPageAndAnUnknownTagIsRefused() throws Exception {
        ScanCodeActivity scanner = scanner();
        // A URL is not JSON, so its raw text must show on the illegal page instead of being
        // matched by tag.
        scan(scanner, "https://example.com/hello");
        Activity page = follow();
        assertTrue(page instanceof ScanIllegalActivity);
        assertEquals("https://example.com/hello", ((TextView) page.findViewById(R.id.content_tv)).getText().toString());

        ScanCodeActivity again = scanner();
        scan(again, "{\"tag\":\"other\"}");
        assertTrue(AppRun.waitFor(again::isFinishing));
        assertEquals(again.getString(R.string.string_can_not_match), ShadowToast.getTextOfLatestToast());
        // The refused tag must start no further screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The exchange path: confirm, set the PIN, the server's pair imported under it. */
    private void exchange(String id, String key, String subject) throws Exception {
        ScanCodeActivity scanner = scanner();
        scan(scanner, new JSONObject().put("tag", "exchange").put("certId", id).put("key", key)
                .put("subject", subject).toString());
        assertTrue(AppRun.waitFor(() -> alertShows(scanner.getString(R.string.string_scan_displace_tip))));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        typePin();
        assertTrue(AppRun.waitFor(scanner::isFinishing));
        assertEquals(scanner.getString(R.string.string_displace_success), ShadowToast.getTextOfLatestToast());
    }

    /** The scan screen as the home screen's scan icon opens it, the app started from its launcher. */
    private ScanCodeActivity scanner() throws Exception {
        // The splash is started with ACTION_MAIN as the launcher would do, and follow then takes
        // the home screen it starts.
        if (main == null) {
            open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            main = (MainActivity) follow();
            // Waits until the home layout carries the scan icon before clicking it.
            assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.scan_image) != null));
        }
        main.findViewById(R.id.scan_image).performClick();
        return (ScanCodeActivity) follow();
    }

    /** Picks a PNG of a QR code of text from the album, as the system's picker answers. */
    private static void scan(ScanCodeActivity scanner, String text) throws Exception {
        // The 400x400 matrix uses UTF-8 as its character set so the non-ASCII values in the codes
        // survive decoding.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400,
                java.util.Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap qr = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Copies the matrix pixel by pixel: set modules become black and all others white.
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // nanoTime keeps the file name of each scan distinct within a test.
        File file = new File(scanner.getCacheDir(), "album-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Runs one second of looper time so delayed work posted by the scan screen has run before
        // the album button is searched for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The album button is found by its text anywhere in the window.
        textView(scanner.getWindow().getDecorView(), scanner.getString(R.string.string_album)).performClick();
        // The request must be ACTION_PICK. If the same intent is also queued on the application's
        // started list, it is removed there so follow does not take it for the next screen.
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && Intent.ACTION_PICK.equals(started.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Answers the pick with RESULT_OK and a file URI, as the system picker would.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * setup takes the activity through create, start and resume. The controller is kept so the
     * screen can be destroyed later, and AppRun.shot is called on the new screen.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        AppRun.shot(controller.get());
        return controller.get();
    }

    /** As AppRun.follow, with the screens that finished taken down first, as the system does. */
    @SuppressWarnings("unchecked")
    private Activity follow() throws ClassNotFoundException {
        // Finished screens are destroyed first so their teardown runs before the next screen is
        // built.
        closeFinished();
        Intent[] next = new Intent[1];
        // Returns null if no start arrives within waitFor's limit; otherwise it builds the class
        // named by the intent, using that intent.
        if (!AppRun.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            return null;
        }
        return open((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
    }

    private void closeFinished() {
        for (ActivityController<? extends Activity> controller : screens) {
            // Only screens that are finishing and not yet destroyed are taken down, so repeated
            // calls never destroy a controller twice.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private PkiActivity pki(JSONObject code) throws Exception {
        // Each pki code is scanned on a new scan screen opened from the home screen.
        scan(scanner(), code.toString());
        return (PkiActivity) follow();
    }

    /** Types the PIN into the PIN dialog showing now. */
    private static void typePin() {
        EditText[] input = new EditText[1];
        // Waits for a showing dialog with an empty PIN field, so a field already filled by an
        // earlier PIN is never typed into again.
        assertTrue(AppRun.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            input[0] = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_input);
            return input[0] != null && input[0].getText().length() == 0;
        }));
        input[0].setText(PIN);
        // Waits until the dialog closes or its field is cleared; the result is not asserted.
        AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() || input[0].getText().length() == 0);
    }

    private static boolean alertShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True when the latest dialog is showing and its window contains a TextView with exactly
        // this text.
        return d != null && d.isShowing() && textView(d.getWindow().getDecorView(), text) != null;
    }

    /**
     * Breadth-first search from root; returns the first TextView whose text equals text exactly,
     * or null when none matches.
     */
    private static TextView textView(View root, String text) {
        List<View> views = new ArrayList<>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return null;
    }
}
