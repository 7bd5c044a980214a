/*
 * Walks a newly logged-in account through real-name verification against the stub server. setUp
 * logs in and creates ApplyScreens, whose helpers open home and the certificate list and answer
 * the camera screen. tearDown closes those screens before stopping the app. One test starts from
 * the certificate list's personal-certificate choice and goes through the ID photo, typed name and
 * number, and a face capture. It ends at a verified status and one certificate application. The
 * other test checks that an ID number differing only in its last digit is refused before any face
 * screen starts.
 */
package cn.valnetia.electronic.signature.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.liveness.FaceLivenessActivity;
import cn.valnetia.stub.server.Accounts;

/** The real-name check: ID card photo, OCR, typed name and number, face liveness, server check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealNameAuthJobTest {
    private AppRun app;
    private ApplyScreens screens;
    private Accounts.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        screens = new ApplyScreens();
        user = app.loggedIn("13900000010", "abc12345");
    }

    @After
    public void tearDown() {
        screens.close();
        app.stop();
    }

    @Test
    public void idPhotoThenFaceVerifiesAndAppliesPersonalCertificate() throws Exception {
        Activity main = ApplyScreens.home();
        TextView badge = main.findViewById(R.id.title_tv);
        CertActivity certs = ApplyScreens.certificates(main);
        ((android.view.ViewGroup) certs.mHeader).getChildAt(1).performClick();
        ApplyScreens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                certs.getString(R.string.string_personal_cert));
        RealNameWithFaceAuthActivity screen = (RealNameWithFaceAuthActivity) AppRun.follow();

        screen.findViewById(R.id.ocr_tv).performClick();
        // shootInto answers the camera screen that the OCR button opened and sends a picture back
        // to the verification screen.
        ApplyScreens.shootInto(screen, AppRun.follow());
        // the OCR stand-in reads no text: the screen says so and leaves the fields to the user
        assertTrue(AppRun.waitFor(() -> "未识别出姓名".equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) screen.findViewById(R.id.et_realname)).setText("张三");
        ((EditText) screen.findViewById(R.id.et_idNum)).setText("110105199003071239");
        // Submitting valid input starts the face liveness screen, which follow returns next.
        screen.findViewById(R.id.realname_submit).performClick();

        // the liveness stand-in completes with the first frame its camera delivers
        FaceLivenessActivity face = (FaceLivenessActivity) AppRun.follow();
        // The private camera field is read by reflection so a preview frame can be pushed through
        // Robolectric's camera shadow.
        Field field = FaceLivenessActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(face);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is width*height*3/2 bytes, the size of an NV21 preview frame; a 640x480
        // preview would take 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        assertTrue(AppRun.waitFor(screen::isFinishing));
        // After the check, the stored user info must have status 1, and the home title must show
        // the verified text.
        assertEquals(1, PrefProvider.getUserPref().getUserInfo(user.id).getStatus());
        assertEquals(main.getString(R.string.string_verified), badge.getText().toString());
        // the server took the face check (it takes personal applications from verified users only)
        assertTrue(AppRun.waitFor(() -> app.server.ca().certIds(user.id).size() == 1));
        // The single application the server holds for this user must be in the ISSUE_OBLIGATIONS
        // state.
        assertEquals("ISSUE_OBLIGATIONS", app.server.ca().statusOf(app.server.ca().certIds(user.id).get(0)));
    }

    @Test
    public void wrongIdNumberIsRefusedBeforeTheFaceCheck() throws Exception {
        ApplyScreens.home().findViewById(R.id.verify_layout).performClick();
        RealNameWithFaceAuthActivity screen = (RealNameWithFaceAuthActivity) AppRun.follow();
        ((EditText) screen.findViewById(R.id.et_realname)).setText("张三");
        ((EditText) screen.findViewById(R.id.et_idNum)).setText("110105199003071238");
        screen.findViewById(R.id.realname_submit).performClick();
        // The toast is read without idling, so the refusal happens at once during the click.
        assertEquals(screen.getString(R.string.string_invalidate_id_num), ShadowToast.getTextOfLatestToast());
        // No activity started means the face screen was never reached.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
