/*
 * Tests the certificate list against the in-process server. It covers applying for a personal
 * certificate, which lands in the unsigned tab with its order button, and deleting it back to the
 * empty state. It also covers issuing a paid one, which lands in the issued tab, and the CA
 * refusing a tampered certificate request sent straight through the API. Each test builds its own
 * user and screen through CertSteps, and tearDown destroys those screens before stopping the
 * server.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Base64;

import okhttp3.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CertIssueCallback;
import cn.valnetia.electronic.signature.network.response.CertIssueResponse;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.OrderActivity;
import cn.valnetia.electronic.signature.view.activity.SignatureActivity;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;

/** The certificate list: apply, pay, delete, issue, and which entries land in which tab. */
@RunWith(RobolectricTestRunner.class)
public class CertListJobsTest {
    private AppRun app;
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

    @Test
    public void applyThenPayButtonThenDeleteBackToEmpty() throws Exception {
        CertActivity screen = steps.certScreen("13900000001", "张三");
        // With no entries the screen shows its empty image and hides the tab menu.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.default_image).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.menu_layout).getVisibility());

        // applyPersonal posts the passed real-name check itself, then waits for one CA entry for
        // the user and one list row.
        String certId = steps.applyPersonal(screen);
        assertEquals("ISSUE_OBLIGATIONS", app.server.ca().statusOf(certId));
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.rbtn_unsignd)).isChecked());
        View row = CertSteps.row(screen, 0);
        assertEquals("张三", CertSteps.text(row, R.id.cert_name));
        // An unpaid entry hides the issue button and offers only the order button tapped next.
        assertEquals(View.GONE, row.findViewById(R.id.issue_btn).getVisibility());
        row.findViewById(R.id.go_to_order).performClick();
        // The tap only records the started activity without opening it, so the list screen stays
        // in front for the delete.
        assertEquals(OrderActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        row.findViewById(R.id.delete_cert).performClick();
        // Delete asks for confirmation first; afterwards the CA has dropped both the entry and its
        // order, and the empty image returns.
        CertSteps.confirm();
        assertTrue(AppRun.waitFor(() -> app.server.ca().statusOf(certId) == null
                && screen.findViewById(R.id.default_image).getVisibility() == View.VISIBLE));
        assertNull(app.server.ca().orderIdOf(certId));
    }

    /** The stand-in CA issues only from a PKCS#10 whose signature verifies with its own key. */
    @Test
    public void caRefusesCsrWithBrokenSignature() throws Exception {
        CertActivity screen = steps.certScreen("13900000007", "吴九");
        String certId = steps.applyPersonal(screen);
        // Paying first puts the entry in the state issuing starts from, so the refusal below can
        // only come from the request itself.
        assertTrue(app.server.ca().markPaid(app.server.ca().orderIdOf(certId)));
        ObjectResponse csr = CertificateManager.getInstance().createCertificateRequest("CN=吴九,C=CN", null, CertSteps.PIN, null, "SM2");
        byte[] der = Base64.getDecoder().decode(((PKCS10CertificationRequest) csr.getObject()).toBase64String());
        // The last element of a PKCS#10 DER encoding is its signature, so flipping one bit three
        // bytes from the end spoils the signature alone.
        der[der.length - 3] ^= 1;
        String[] reply = new String[1];
        // The request goes straight to the API with the saved token, bypassing the screens;
        // whichever callback runs writes its outcome into reply for the poll below.
        CertificateApi.getInstance().issueCert("t", PrefProvider.getUserPref().getToken(),
                "{\"certId\":\"" + certId + "\",\"pkcs10\":\"" + Base64.getEncoder().encodeToString(der) + "\"}",
                new CertIssueCallback() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        reply[0] = String.valueOf(e);
                    }

                    @Override
                    public void onSuccess(CertIssueResponse response, int id) {
                        reply[0] = response.getCode() + " " + response.getMessage();
                    }
                });
        assertTrue(AppRun.waitFor(() -> reply[0] != null));
        // The server answers with code 1 and a message rather than failing the call, and the entry
        // stays paid but unissued.
        assertEquals("1 证书请求无效", reply[0]);
        assertEquals("ISSUE_PAID", app.server.ca().statusOf(certId));
    }

    @Test
    public void paidEntryIssuesWithPinAndListsAsIssued() throws Exception {
        CertActivity screen = steps.certScreen("13900000002", "李四");
        // issued applies, pays, pulls to refresh, types the PIN twice and waits until the issued
        // tab lists the one certificate.
        Certificate cert = steps.issued(screen);
        // The part of the certificate name before "@" is the user's verified name.
        assertEquals("李四", cert.getName().split("@")[0]);
        assertTrue(cert.isPrivateKeyAccessible());
        assertTrue(AppRun.waitFor(() -> ((android.widget.RadioButton) screen.findViewById(R.id.rbtn_signed)).isChecked()
                && CertSteps.rowCount(screen) == 1));
        assertEquals(cert.getSerialNumber(), CertSteps.text(CertSteps.row(screen, 0), R.id.serial_num));
        // the handwritten-signature offer follows a personal certificate
        CertSteps.confirm();
        assertEquals(SignatureActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
