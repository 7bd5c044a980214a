/*
 * Exercises an issued certificate through the certificate list and its detail screen, against the
 * in-process server's CA and the certificate SDK's local store. Each test first gets a signed-in
 * user with one issued certificate from CertSteps and dismisses the dialog shown after issuing. It
 * then works the screens by taps and PIN dialogs, checking results both in the UI and in the CA's
 * status for the certificate id. tearDown destroys the opened screens before stopping the server.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.CertDetailActivity;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

/** An issued certificate: its detail, PIN change, revoke, and renewal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertDetailJobsTest {
    /**
     * Differs from CertSteps.PIN so the tests can tell which PIN the key accepts after each
     * change.
     */
    private static final String NEW_PIN = "246801";
    private AppRun app;
    /**
     * Holds the test's user and the screens it opened; tearDown's close ends those screens.
     */
    private CertSteps steps;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        steps = new CertSteps(app);
    }

    @After
    public void tearDown() {
        steps.close();
        app.stop();
    }

    /**
     * Fills the latest dialog's old, new and confirm PIN fields and presses OK, then waits for the
     * dialog to close; it asserts nothing itself, so callers check the outcome by signing.
     */
    private static void changePin(String oldPin, String newPin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(cn.valnetia.spark.cm.sdk.R.id.dialog_certificate_pin_old)).setText(oldPin);
        ((EditText) dialog.findViewById(cn.valnetia.spark.cm.sdk.R.id.dialog_certificate_pin_new)).setText(newPin);
        ((EditText) dialog.findViewById(cn.valnetia.spark.cm.sdk.R.id.dialog_certificate_pin_confirm)).setText(newPin);
        dialog.findViewById(cn.valnetia.spark.cm.sdk.R.id.dialog_ok).performClick();
        // The waitFor result is ignored: if the dialog stays up past ten seconds the helper simply
        // returns.
        AppRun.waitFor(() -> false == dialog.isShowing());
    }

    /**
     * A return code of zero from a PKCS#1 signature over "x" is taken as proof that this PIN opens
     * the certificate's private key.
     */
    private static boolean signs(Certificate cert, String pin) {
        return CertificateManager.getInstance().signPkcs1(cert, "x", pin).getRet() == 0;
    }

    @Test
    public void detailShowsBothCertificatesChangesPinAndRevokes() throws Exception {
        CertActivity screen = steps.certScreen("13900000003", "王五");
        Certificate cert = steps.issued(screen);
        // The user has exactly one CA entry at this point, so index 0 is the certificate just
        // issued.
        String certId = app.server.ca().certIds(steps.user.id).get(0);
        // Presses the negative button of the dialog left showing after issuing; in
        // CertListJobsTest its confirm button opens the signature screen instead.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertTrue(AppRun.waitFor(() -> CertSteps.rowCount(screen) == 1));
        CertSteps.row(screen, 0).findViewById(R.id.check_detail).performClick();
        CertDetailActivity detail = (CertDetailActivity) steps.follow();
        // The detail fills in asynchronously, so the name field is polled before the other fields
        // are read.
        assertTrue(AppRun.waitFor(() -> "王五".equals(CertSteps.text(detail, R.id.name_tv))));
        assertTrue(CertSteps.text(detail, R.id.cert_subject_tv).contains(certId));
        assertEquals(cert.getSerialNumber(), CertSteps.text(detail, R.id.cert_serial_tv));
        assertEquals(detail.getString(R.string.label_certificate_keyusage_signature), CertSteps.text(detail, R.id.secret_key_tv));
        // An encryption certificate is shown beside the signing one, with a serial number of its
        // own.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.enc_cert_layout).getVisibility());
        assertEquals(detail.getString(R.string.label_certificate_keyusage_encrypt), CertSteps.text(detail, R.id.enc_secret_key_tv));
        assertNotEquals(CertSteps.text(detail, R.id.cert_serial_tv), CertSteps.text(detail, R.id.enc_cert_serial_tv));

        detail.findViewById(R.id.modify_pin_tv).performClick();
        // A wrong old PIN must leave the key unchanged: the original PIN still signs afterwards.
        changePin("000000", NEW_PIN);
        assertTrue(signs(cert, CertSteps.PIN));
        detail.findViewById(R.id.modify_pin_tv).performClick();
        // With the right old PIN the change succeeds, after which only the new PIN signs.
        changePin(CertSteps.PIN, NEW_PIN);
        assertEquals(detail.getString(R.string.string_modify_success), ShadowToast.getTextOfLatestToast());
        assertTrue(signs(cert, NEW_PIN));
        assertTrue(!signs(cert, CertSteps.PIN));

        // revoke: the PIN is checked before the server is asked
        detail.findViewById(R.id.revoke_btn).performClick();
        // Revoke opens a PIN entry dialog; polling for its input field waits until that dialog is
        // the latest one.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input) != null));
        CertSteps.typePin(ShadowDialog.getLatestDialog(), "000000");
        String revoking = detail.getString(R.string.string_revoking);
        // A wrong PIN ends in a message that is neither empty nor the in-progress text, and the CA
        // status staying ISSUED shows no revoke reached the server.
        assertTrue(AppRun.waitFor(() -> {
            android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().length() > 0 && !revoking.equals(message.getText().toString());
        }));
        assertEquals("ISSUED", app.server.ca().statusOf(certId));
        detail.findViewById(R.id.revoke_btn).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input) != null));
        CertSteps.typePin(ShadowDialog.getLatestDialog(), NEW_PIN);
        // With the right PIN the detail screen finishes itself, the CA marks the entry revoked and
        // the SDK's local store is emptied.
        assertTrue(AppRun.waitFor(() -> detail.isFinishing()));
        assertEquals("REVOKED", app.server.ca().statusOf(certId));
        assertTrue(CertificateManager.getInstance().getDualCertificates().isEmpty());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void renewalReplacesTheCertificateWithOneFromTheSameKey() throws Exception {
        CertActivity screen = steps.certScreen("13900000004", "赵六");
        Certificate old = steps.issued(screen);
        String certId = app.server.ca().certIds(steps.user.id).get(0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // Flags the entry as due for renewal on the CA; the pull that follows makes the list fetch
        // again so the row shows its apply button.
        app.server.ca().setNeedPostpone(certId);
        CertSteps.pullToRefresh(screen);
        assertTrue(AppRun.waitFor(() -> CertSteps.rowCount(screen) == 1
                && CertSteps.row(screen, 0).findViewById(R.id.apply_delay_btn).getVisibility() == View.VISIBLE));
        CertSteps.row(screen, 0).findViewById(R.id.apply_delay_btn).performClick();
        // Confirming the renewal request moves the entry to a status awaiting payment.
        CertSteps.confirm();
        // an entry awaiting the renewal payment stays under the issued tab, with its order button
        assertTrue(AppRun.waitFor(() -> "POSTPONE_OBLIGATIONS".equals(app.server.ca().statusOf(certId))
                && CertSteps.rowCount(screen) == 1
                && CertSteps.row(screen, 0).findViewById(R.id.go_to_order).getVisibility() == View.VISIBLE));
        // The holder of the awaiting-payment row is kept so it can be rebound later with the paid
        // data.
        RecyclerView.ViewHolder awaitingPayment = CertSteps.list(screen).getChildViewHolder(CertSteps.row(screen, 0));
        // markPaid must find and settle the renewal order on the server before the next refresh.
        assertTrue(app.server.ca().markPaid(app.server.ca().orderIdOf(certId)));
        CertSteps.pullToRefresh(screen);
        assertTrue(AppRun.waitFor(() -> CertSteps.rowCount(screen) == 1
                && CertSteps.row(screen, 0).findViewById(R.id.delay_btn).getVisibility() == View.VISIBLE));
        // the row that showed the order button, recycled for the paid renewal, shows only the renewal one
        ((RecyclerView.Adapter) CertSteps.list(screen).getAdapter()).bindViewHolder(awaitingPayment, 0);
        assertEquals(View.GONE, awaitingPayment.itemView.findViewById(R.id.go_to_order).getVisibility());
        assertEquals(View.VISIBLE, awaitingPayment.itemView.findViewById(R.id.delay_btn).getVisibility());
        CertSteps.row(screen, 0).findViewById(R.id.delay_btn).performClick();
        // A single PIN entry is typed for renewal, whereas issuing types it twice.
        CertSteps.typePin(ShadowDialog.getLatestDialog(), CertSteps.PIN);
        Certificate[] renewed = new Certificate[1];
        // Polled until the CA reports the entry issued again and the local store holds exactly one
        // certificate with a serial different from the old one; the array carries that certificate
        // out of the lambda.
        assertTrue(AppRun.waitFor(() -> {
            java.util.List<Certificate> local = CertificateManager.getInstance().getDualCertificates();
            renewed[0] = local.size() == 1 ? local.get(0) : null;
            return "ISSUED".equals(app.server.ca().statusOf(certId)) && renewed[0] != null
                    && !old.getSerialNumber().equals(renewed[0].getSerialNumber());
        }));
        // The renewed certificate's private key is accessible and still opens with the original
        // PIN.
        assertTrue(renewed[0].isPrivateKeyAccessible());
        assertTrue(signs(renewed[0], CertSteps.PIN));
    }
}
