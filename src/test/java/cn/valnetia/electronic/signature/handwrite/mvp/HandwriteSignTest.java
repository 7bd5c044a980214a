/*
 * Drives the handwritten-signature screen under Robolectric after CertSteps has issued a personal
 * certificate and the confirm step has opened the pad. The test checks several behaviours in
 * order: saving an empty pad only shows a toast, drawing enables clear, and clearing empties the
 * pad and disables save. It then checks that a colour picked from the dialog grid shows on the pen
 * colour button, and that saving a drawn stroke finishes the screen and leaves a PNG stamp for the
 * user on the stub server's CA. Each test gets a fresh AppRun and CertSteps.
 */
package cn.valnetia.electronic.signature.handwrite.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.cert.presenter.CertSteps;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.SignatureActivity;
import cn.valnetia.signature.library.view.SignaturePad;

/** The handwritten signature, drawn after the personal certificate is issued and bound to it on the server. */
@RunWith(RobolectricTestRunner.class)
public class HandwriteSignTest {
    /**
     * Created fresh per test; its server field is the stub server whose CA side is later asked for
     * the saved stamp.
     */
    private AppRun app;
    private CertSteps steps;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        steps = new CertSteps(app);
    }

    /**
     * steps is closed before app is stopped, the reverse of the order they are created in setUp.
     */
    @After
    public void tearDown() {
        steps.close();
        app.stop();
    }

    /**
     * Feeds one stroke of three touch events that share one down time, moving from (20,20) through
     * (60,50) to (120,80) over 80 ms. It then idles the main looper so UI updates posted by the
     * pad, such as enabling clear, have run before the caller asserts.
     */
    private static void draw(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 60, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 120, 80, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawnSignatureIsBoundWithThePersonalCertificate() throws Exception {
        CertActivity screen = steps.certScreen("13900000006", "周八");
        steps.issued(screen);
        CertSteps.confirm();
        // follow returns the screen started after confirm; the cast throws if that screen is not
        // the signature pad.
        SignatureActivity pad = (SignatureActivity) steps.follow();
        SignaturePad signaturePad = pad.findViewById(R.id.signature_pad);

        // Saving before anything is drawn must be refused with a toast instead of finishing the
        // screen.
        pad.findViewById(R.id.save_tv).performClick();
        assertEquals("签字板中无签字", ShadowToast.getTextOfLatestToast());
        draw(signaturePad);
        assertTrue(pad.findViewById(R.id.clear_tv).isEnabled());
        pad.findViewById(R.id.clear_tv).performClick();
        assertTrue(signaturePad.isEmpty());
        // After clearing, save is disabled again until something new is drawn.
        assertTrue(!pad.findViewById(R.id.save_tv).isEnabled());

        pad.findViewById(R.id.pen_color_tv).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        // Reaches the colour grid by position: the second child of the first child of the dialog's
        // content view. Any change to the dialog layout breaks this path.
        ViewGroup grid = (ViewGroup) ((ViewGroup) ((ViewGroup) colors.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        grid.getChildAt(2).performClick();
        // The third swatch's background is a GradientDrawable, and its default colour is what the
        // pen colour button must now show as a ColorDrawable.
        int chosen = ((android.graphics.drawable.GradientDrawable) grid.getChildAt(2).getBackground()).getColor().getDefaultColor();
        assertEquals(chosen, ((ColorDrawable) pad.findViewById(R.id.pen_color_tv).getBackground()).getColor());
        pad.findViewById(R.id.pen_big).performClick();
        draw(signaturePad);
        // No stamp exists before saving, so the file found afterwards must come from this save.
        assertNull(app.server.ca().stampOf(steps.user.id));
        pad.findViewById(R.id.save_tv).performClick();
        // Saving runs asynchronously; waitFor polls until the screen is finishing.
        assertTrue(AppRun.waitFor(pad::isFinishing));
        File stamp = app.server.ca().stampOf(steps.user.id);
        byte[] png = Files.readAllBytes(stamp.toPath());
        // 0x89 followed by 'P' opens the PNG file signature; masking with 0xff turns the signed
        // byte into the range 0 to 255 for comparison.
        assertEquals(0x89, png[0] & 0xff);
        assertEquals('P', png[1]);
    }
}
