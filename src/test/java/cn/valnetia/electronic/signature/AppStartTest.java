/*
 * Starts the app from its launcher screen against the in-process server and checks which screen
 * comes next. With no saved session it is the login screen, and with a token the server issued it
 * is the home screen.
 */
package cn.valnetia.electronic.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.valnetia.electronic.signature.view.activity.LoginActivity;
import cn.valnetia.electronic.signature.view.activity.MainActivity;
import cn.valnetia.electronic.signature.view.activity.SplashActivity;

/** The app's start: the launcher, then login without a session or home with one the server accepts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * A fresh AppRun per test resets the process-wide singletons and starts its own server, which
     * tearDown stops and unsets.
     */
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void launcherWithoutSessionOpensLogin() throws Exception {
        AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // follow waits up to ten seconds for the next started activity and returns null if none
        // comes, which fails the instanceof check.
        Activity next = AppRun.follow();
        assertTrue(next instanceof LoginActivity);
        // The login button's label text is compared as shown, to prove the login layout was
        // actually inflated.
        assertEquals("登录", ((TextView) next.findViewById(R.id.login_btn)).getText().toString());
    }

    @Test
    public void launcherWithAcceptedTokenOpensHome() throws Exception {
        // Registers the user on the server and saves its token, id and phone before the launcher
        // runs, as a password login would.
        app.loggedIn("13800000000", "abc12345");
        AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.follow() instanceof MainActivity);
    }
}
