/*
 * Issues a personal certificate through CertSteps and then logs in with it from the login screen.
 * The test switches to certificate login, waits for the certificate list dialog, picks its only
 * entry and types the PIN into the dialog that follows. The login screen must then finish, with a
 * new token and the issuing user's id stored in the user preferences.
 */
package cn.valnetia.electronic.signature.mvp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.cert.presenter.CertSteps;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.LoginActivity;

/** Certificate login: challenge, choose the certificate, PIN, signature checked by the server. */
@RunWith(RobolectricTestRunner.class)
public class CertLoginTest {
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
    public void issuedCertificateLogsItsUserIn() throws Exception {
        CertActivity screen = steps.certScreen("13900000005", "孙七");
        steps.issued(screen);
        // Kept so the test can show that the certificate login replaced the token rather than
        // reusing the one held after issuing.
        String oldToken = PrefProvider.getUserPref().getToken();

        LoginActivity login = steps.open(LoginActivity.class, new Intent());
        login.findViewById(R.id.cert_login).performClick();
        login.findViewById(R.id.cert_login_btn).performClick();
        // The list is looked up on the latest dialog at each poll, so the wait covers both the
        // dialog not existing yet and the list not being visible yet.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cert_list) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cert_list).getVisibility() == View.VISIBLE));
        ListView certs = ShadowDialog.getLatestDialog().findViewById(R.id.cert_list);
        // Exactly one entry: the certificate issued above.
        assertEquals(1, certs.getAdapter().getCount());
        // Clicking position 0 with a null view opens the PIN dialog, which is then fetched as the
        // latest dialog.
        certs.performItemClick(null, 0, 0);
        Dialog pin = ShadowDialog.getLatestDialog();
        CertSteps.typePin(pin, CertSteps.PIN);
        assertTrue(AppRun.waitFor(login::isFinishing));
        assertNotEquals(oldToken, PrefProvider.getUserPref().getToken());
        assertEquals(steps.user.id, PrefProvider.getUserPref().getUserId());
    }
}
