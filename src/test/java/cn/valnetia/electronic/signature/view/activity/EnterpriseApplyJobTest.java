/*
 * Drives the enterprise certificate application through the screens and checks the result both on
 * screen and in the CA records of the server held by AppRun. setUp logs a user in and marks that
 * user as verified before any screen is opened. The first test fills the form, adds the
 * authorization image by camera, previews and deletes it, then re-adds it from the album, adds the
 * licence by camera, and commits. The second test seeds a refused application through the API
 * client and reopens it with the re-edit button. It then checks that a commit without the licence
 * is stopped in the app, while a complete commit puts the same certificate back under audit.
 */
package cn.valnetia.electronic.signature.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.stub.server.Accounts;

/** The enterprise certificate application: form, two images by camera or album, sent for audit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnterpriseApplyJobTest {
    /**
     * All three fields are recreated for each test in setUp. user is the account whose certificate
     * ids the assertions read from the server.
     */
    private AppRun app;
    private ApplyScreens screens;
    private Accounts.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        screens = new ApplyScreens();
        user = app.loggedIn("13900000020", "abc12345");
        // Sets the verified name and ID number on the server for this phone before the home screen
        // is opened.
        app.server.accounts().setVerified(user.phone, "张三", "110105199003071239");
    }

    @After
    public void tearDown() {
        // Screens are closed before the app stops, which is the reverse of the order they were
        // created in setUp.
        screens.close();
        app.stop();
    }

    /** Opens the enterprise form from the certificate screen's "+" menu. */
    private static EnterpriseActivity openForm(CertActivity certs) throws Exception {
        ((ViewGroup) certs.mHeader).getChildAt(1).performClick();
        // The header's second child opens a menu dialog, and the entry whose text equals the
        // enterprise-certificate string is clicked in that dialog.
        ApplyScreens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                certs.getString(R.string.string_enterprise_cert));
        return (EnterpriseActivity) AppRun.follow();
    }

    /** Picks an image for one slot: 0 the camera, 1 the album (a JPEG on the device). */
    private static void addImage(EnterpriseActivity form, int uploadId, int source) throws Exception {
        // Tapping an upload slot opens a list dialog, and the item index passed as source is
        // clicked.
        form.findViewById(uploadId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        if (source == 0) {
            // Camera path: the started camera activity is followed, and shootInto delivers its
            // picture back to the form.
            ApplyScreens.shootInto(form, AppRun.follow());
        } else {
            // Album path: the pick intent is only read from the application shadow and never
            // launched, so the result must be injected by hand below.
            Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // A 300×200 solid blue bitmap is saved as a JPEG at quality 90. The file sits under
            // the form's cache dir and is overwritten on each album pick.
            Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            File photo = new File(form.getCacheDir(), "album.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Answers the pick request with RESULT_OK and the file's Uri as data, the shape of a
            // gallery result.
            shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
    }

    /**
     * Sets only the seller code, company name and credit number; the images are added separately
     * by addImage.
     */
    private static void fill(EnterpriseActivity form) {
        ((EditText) form.findViewById(R.id.seller_code)).setText("examplecorp");
        ((EditText) form.findViewById(R.id.company_name)).setText("测试科技有限公司");
        ((EditText) form.findViewById(R.id.social_credit_number)).setText("91350100M000100Y43");
    }

    @Test
    public void applicationWithCameraAndAlbumImagesAwaitsAudit() throws Exception {
        CertActivity certs = ApplyScreens.certificates(ApplyScreens.home());
        EnterpriseActivity form = openForm(certs);
        fill(form);
        addImage(form, R.id.enterprise_auth_upload, 0);
        // The picked image is handled asynchronously, so the test polls until the presenter holds
        // a path.
        assertTrue(AppRun.waitFor(() -> form.presenter.getAuthorizationPath() != null));
        // previewed full screen, then deleted and picked again from the album
        form.findViewById(R.id.enterprise_auth_image).performClick();
        ImagePreviewActivity preview = (ImagePreviewActivity) AppRun.follow();
        // The preview loads its drawable asynchronously too, hence the wait.
        assertTrue(AppRun.waitFor(() -> ((ImageView) preview.findViewById(R.id.photo_view)).getDrawable() != null));
        form.findViewById(R.id.enterprise_auth_delete).performClick();
        // Deleting clears the path at once, so this is asserted without waiting.
        assertNull(form.presenter.getAuthorizationPath());
        addImage(form, R.id.enterprise_auth_upload, 1);
        addImage(form, R.id.enterprise_license_upload, 0);
        assertTrue(AppRun.waitFor(() -> form.presenter.getAuthorizationPath() != null && form.presenter.getLicensePath() != null));

        form.findViewById(R.id.btn_commit).performClick();
        assertTrue(AppRun.waitFor(form::isFinishing));
        assertEquals(form.getString(R.string.string_enterprise_up_success), ShadowToast.getTextOfLatestToast());
        // This user has made only this one application, so index 0 is its certificate.
        String certId = app.server.ca().certIds(user.id).get(0);
        assertEquals("AUDITING", app.server.ca().statusOf(certId));
        // the certificate screen refetches its list and shows the application under audit
        assertTrue(AppRun.waitFor(() -> certs.presenter.getImportableCerts().size() == 1));
        assertEquals("测试科技有限公司", certs.presenter.getImportableCerts().get(0).getCommonName());
    }

    /** An application sent to the server by the app's own client, then refused by the CA. */
    private String refusedApplication() {
        // A 40×30 PNG encoded with java.util.Base64 serves as both the authorization and the
        // licence image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.getEncoder().encodeToString(png.toByteArray());
        String body = "{\"companyName\":\"旧名称有限公司\",\"socialCreditNumber\":\"91350100M000100Y43\","
                + "\"authorizationImageBase64\":\"" + image + "\",\"companyLicenceImageBase64\":\"" + image + "\"}";
        // The callback is empty and ignores the answer, so success is detected by polling the
        // server for a new certificate id.
        CertificateApi.getInstance().commitRegisterInfo("seed", PrefProvider.getUserPref().getAccessToken(), body,
                new CommonCallback() {
                });
        assertTrue(AppRun.waitFor(() -> !app.server.ca().certIds(user.id).isEmpty()));
        String certId = app.server.ca().certIds(user.id).get(0);
        // Refusing sets the status to AUDIT_REFUSE, which the test later checks is unchanged by a
        // rejected commit.
        app.server.ca().refuse(certId);
        return certId;
    }

    @Test
    public void refusedApplicationIsSentAgainAndAMissingImageIsRefused() throws Exception {
        String certId = refusedApplication();
        CertActivity certs = ApplyScreens.certificates(ApplyScreens.home());
        // The re-edit button exists only once the list has loaded, so the test waits for it to be
        // both present and shown.
        assertTrue(AppRun.waitFor(() -> certs.findViewById(R.id.re_edit) != null && certs.findViewById(R.id.re_edit).isShown()));
        certs.findViewById(R.id.re_edit).performClick();
        EnterpriseActivity form = (EnterpriseActivity) AppRun.follow();
        // The form reopened from a refused application is prefilled with the company name sent in
        // the seeded body.
        assertEquals("旧名称有限公司", ((EditText) form.findViewById(R.id.company_name)).getText().toString());
        ((EditText) form.findViewById(R.id.social_credit_number)).setText("91350100M000100Y43");
        addImage(form, R.id.enterprise_auth_upload, 0);
        assertTrue(AppRun.waitFor(() -> form.presenter.getAuthorizationPath() != null));
        form.findViewById(R.id.btn_commit).performClick();
        // With no licence image, commit shows the licence prompt toast and sends nothing: the
        // server status stays AUDIT_REFUSE.
        assertEquals(form.getString(R.string.string_input_enterprise_license), ShadowToast.getTextOfLatestToast());
        assertEquals("AUDIT_REFUSE", app.server.ca().statusOf(certId));

        addImage(form, R.id.enterprise_license_upload, 0);
        assertTrue(AppRun.waitFor(() -> form.presenter.getLicensePath() != null));
        form.findViewById(R.id.btn_commit).performClick();
        assertTrue(AppRun.waitFor(form::isFinishing));
        // A resubmission reuses the refused certificate id: its status returns to AUDITING and no
        // second id is created.
        assertEquals("AUDITING", app.server.ca().statusOf(certId));
        assertEquals(1, app.server.ca().certIds(user.id).size());
    }
}
