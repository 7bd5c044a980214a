/*
 * Tests the mine tab of MainActivity using HomeTabTest's static helpers. setUp logs in a verified
 * user and opens the app. It waits until the home tab's verify entry is shown and disabled, which
 * means the verified profile has loaded, then selects tab 1 and keeps its MineFragment. Helpers
 * read text views, click after a second of idle time, flatten a dialog's text, and switch the
 * server's upgrade strategy before pressing check-upgrade. Tests cover the masked profile,
 * navigation from each entry, the NONE, UNFORCED and FORCED upgrade paths, and logout
 * confirmation.
 */
package cn.valnetia.electronic.signature.view.fragment;

import static cn.valnetia.electronic.signature.view.fragment.HomeTabTest.forgetScreens;
import static cn.valnetia.electronic.signature.view.fragment.HomeTabTest.fragment;
import static cn.valnetia.electronic.signature.view.fragment.HomeTabTest.nextStarted;
import static cn.valnetia.electronic.signature.view.fragment.HomeTabTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elven.util.library.util.EncryptUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.view.activity.AboutActivity;
import cn.valnetia.electronic.signature.view.activity.AvatarActivity;
import cn.valnetia.electronic.signature.view.activity.FingerprintActivity;
import cn.valnetia.electronic.signature.view.activity.LoginActivity;
import cn.valnetia.electronic.signature.view.activity.MainActivity;
import cn.valnetia.electronic.signature.view.activity.OrderActivity;
import cn.valnetia.electronic.signature.view.activity.PasswordResetActivity;
import cn.valnetia.electronic.signature.view.activity.ProfileEditActivity;
import cn.valnetia.electronic.signature.view.activity.SignatureActivity;

/** The mine tab of MainActivity: the profile it shows, its entries and the check for upgrade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class MineTabTest {
    static final String PHONE = "13800000012";
    private AppRun app;
    private MainActivity main;
    private MineFragment mine;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        app.loggedIn(PHONE, "abc12345");
        app.server.accounts().setVerified(PHONE, "张三", "110101199003071234");
        app.server.messages().setUpgradeStrategy("NONE");
        main = openMain();
        View verify = fragment(main, MainFragment.class, 0).getView().findViewById(R.id.verify_layout);
        // Waits for the verified state on the home tab so that the profile is loaded before the
        // mine tab reads it.
        assertTrue(AppRun.waitFor(() -> verify.getVisibility() == View.VISIBLE && !verify.isEnabled()));
        ((TabLayout) main.findViewById(R.id.menu_bottom)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        mine = fragment(main, MineFragment.class, 0);
    }

    @After
    public void tearDown() {
        forgetScreens();
        app.stop();
    }

    private String text(int id) {
        return ((TextView) mine.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // A second of idle time lets the fast-click guard pass between consecutive clicks and runs
        // work still pending from the previous step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mine.getView().findViewById(id).performClick();
    }

    /**
     * Collects each TextView's text depth-first, one per line, so a dialog's title, body and
     * buttons can be searched as one string; views of other kinds add nothing.
     */
    public static String dialogText(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(dialogText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private Dialog upgradeDialog(String strategy) {
        app.server.messages().setUpgradeStrategy(strategy);
        click(R.id.check_upgrade);
        // Passes only when the latest dialog is showing and contains the update-now text, so an
        // earlier dialog or a toast does not count.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("立即更新")));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mineShowsProfileAndOpensEntries() throws Exception {
        assertTrue(AppRun.waitFor(() -> text(R.id.name_tv).equals("张三")));
        // Shows the ID number with only its first four and last four characters, and the phone
        // number with its first three and last four digits.
        assertEquals("1101**********1234", text(R.id.credentials_tv));
        assertEquals("138****0012", text(R.id.phone_tv));

        int[] entries = {R.id.about_tv, R.id.order_tv, R.id.email_layout, R.id.account_information_avatar,
                R.id.password_modify, R.id.signature_setting, R.id.fingerprint_tv};
        Class<?>[] screens = {AboutActivity.class, OrderActivity.class, ProfileEditActivity.class, AvatarActivity.class,
                PasswordResetActivity.class, SignatureActivity.class, FingerprintActivity.class};
        // entries and screens are parallel arrays: clicking entries[i] must start screens[i].
        for (int i = 0; i < entries.length; i++) {
            click(entries[i]);
            assertEquals(screens[i], nextStarted());
        }
    }

    @Test
    public void upgradeNoneSaysSoUnforcedInstallsForcedDeclinedCloses() throws Exception {
        // Under the NONE strategy from setUp, the check only shows an up-to-date toast.
        click(R.id.check_upgrade);
        assertTrue(AppRun.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));

        Dialog dialog = upgradeDialog("UNFORCED");
        assertTrue(dialogText(dialog.getWindow().getDecorView()).contains("1. 签署页支持跳转到签名页"));
        // button1 is the dialog's positive button; for an unforced upgrade it downloads the
        // package and starts the installer.
        dialog.findViewById(android.R.id.button1).performClick();
        Intent[] install = new Intent[1];
        // The latest toast becomes the failure message, showing any download error if no install
        // screen starts.
        assertTrue(ShadowToast.getTextOfLatestToast(), AppRun.waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        // The downloaded file must match the server's package, comparing MD5 in lower case.
        assertEquals(app.server.messages().apkMd5(), EncryptUtils.encryptMD5File2String(apk).toLowerCase());
    }

    @Test
    public void upgradeDeclinedThenLogoutAsksAndLogsOut() throws Exception {
        // button2 declines the update; the logout dialog that follows must show the logout tip and
        // nothing about updating.
        upgradeDialog("UNFORCED").findViewById(android.R.id.button2).performClick();
        click(R.id.logout_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String asked = dialogText(dialog.getWindow().getDecorView());
        assertTrue(asked, asked.contains(main.getString(R.string.string_logout_tip)) && !asked.contains("更新"));
        // Confirming logout starts the login screen and removes the stored token.
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(LoginActivity.class, nextStarted());
        assertNull(PrefProvider.getUserPref().getToken());
    }

    @Test
    public void forcedUpgradeTakenThenLogoutCancelledKeepsTheApp() throws Exception {
        upgradeDialog("FORCED").findViewById(android.R.id.button1).performClick();
        // The download it starts answers on the main looper, whose finished install closes the
        // app; the clock passes the fast-click guard without running the looper.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Clicked directly rather than through click, which would idle the main looper and let the
        // finished install close the app.
        mine.getView().findViewById(R.id.logout_btn).performClick();
        // button2 cancels the logout, and the screen stays open after a forced upgrade was taken.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertFalse(main.isFinishing());
    }

    @Test
    public void nameTapBeforeTheProfileIsStoredDoesNothing() throws Exception {
        // Clears the stored profile as forgetScreens does; a tap on the name must then start no
        // screen.
        PrefProvider.getUserPref().asyncRemove(PrefProvider.getUserPref().getUserId());
        PrefProvider.getUserPref().saveUserInfo("-", null);
        // Earlier starts from setUp are cleared so that only a start caused by this tap would be
        // seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(R.id.name_tv);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forcedUpgradeDeclinedClosesTheApp() throws Exception {
        // Declining a forced upgrade finishes the main screen.
        upgradeDialog("FORCED").findViewById(android.R.id.button2).performClick();
        assertTrue(main.isFinishing());
    }
}
