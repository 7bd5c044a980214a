/*
 * Runs the account jobs end to end on real screens, with the server held in app.server answering
 * requests. Each test types into views and clicks them, then waits through AppRun for the toast,
 * dialog or next screen the app produces, and reads the server's accounts and the stored UserPref
 * to check what really happened. A fresh AppRun is made before each test and stopped after it.
 * Screens move forward through AppRun.follow, and logIn clears the shared FragmentSwitcher before
 * every attempt, since finished screens stay alive.
 */
package cn.valnetia.electronic.signature.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.account.UserPref;
import cn.valnetia.electronic.signature.util.FragmentSwitcher;
import cn.valnetia.stub.server.Accounts;
import cn.valnetia.stub.server.StubServer;

/** Account jobs through the screens against the stand-in server: register, login, token check, passwords, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screens' precomputed text needs real text metrics
public class AccountJobsTest {
    /**
     * The phone the server already knows in most tests; tests that register use other numbers so
     * they start from an unknown user.
     */
    private static final String PHONE = "13800000000";
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Sets the text without key events; the id must name a TextView or subclass on that screen, or
     * the cast fails.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Polls until the latest toast is exactly text and reports AppRun.waitFor's answer, so an
     * earlier toast with other text does not end the wait.
     */
    private static boolean toastShows(String text) {
        return AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Only a showing dialog counts, and its text is read from the standard message view;
     * contentEquals compares as CharSequence, so styled text is matched by its characters.
     */
    private static boolean dialogShows(String text) {
        return AppRun.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && text.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText());
        });
    }

    /** Robolectric never destroys finished screens: drop the fragments an earlier home screen left. */
    private static void dropFinishedScreens() {
        FragmentSwitcher.getInstance().clear();
    }

    /** Starts the app from its launcher; returns the screen it goes on to. */
    private static Activity launch() throws Exception {
        AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // follow hands back the screen the splash screen starts, which is the login or the home
        // screen depending on the stored session.
        return AppRun.follow();
    }

    /** Logs in through the login screen (terms accepted); returns the home screen, or null with the toast left. */
    private static Activity logIn(String phone, String password) throws Exception {
        // Marks the terms as read, so the click goes to the server instead of opening the terms
        // page as in the password login test.
        PrefProvider.getUserPref().setRead(true);
        // Resetting the toast first means the wait below ends only on the answer to this login,
        // not on one left by an earlier step.
        ShadowToast.reset();
        dropFinishedScreens();
        LoginActivity login = AppRun.open(LoginActivity.class, null);
        type(login, R.id.username, phone);
        type(login, R.id.password, password);
        click(login, R.id.login_btn);
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Any toast other than the success one ends in null and leaves that toast for the caller
        // to check, as resetPasswordFromLogin does.
        return "登录成功".equals(ShadowToast.getTextOfLatestToast()) ? AppRun.follow() : null;
    }

    private static Activity mineTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.menu_bottom)).getTabAt(1).select();
        AppRun.waitFor(() -> main.findViewById(R.id.logout_btn) != null);
        return main;
    }

    @Test
    public void registerWithSmsCodeFromLogin() throws Exception {
        // An existing user makes the first send below refuse the number.
        app.server.accounts().addUser(PHONE, "abc12345");
        String phone = "13900000001";
        LoginActivity login = (LoginActivity) launch();
        click(login, R.id.register);
        RegisterActivity register = (RegisterActivity) AppRun.follow();

        type(register, R.id.reg_phone, PHONE);
        click(register, R.id.reg_smscode);
        assertTrue(toastShows("该用户已存在"));
        // No register code was recorded for the taken number, so the refusal came before any code
        // was sent.
        assertNull(app.server.accounts().lastSmsCode(PHONE, Accounts.SMS_REGISTER));

        type(register, R.id.reg_phone, phone);
        click(register, R.id.reg_smscode);
        assertTrue(toastShows("验证码发送成功"));
        String code = app.server.accounts().lastSmsCode(phone, Accounts.SMS_REGISTER);
        type(register, R.id.reg_vcode, code);
        type(register, R.id.reg_password, "abc12345");
        // A confirmation that differs by one character; the refusal is read at once without
        // waiting, so it is raised on the click itself.
        type(register, R.id.reg_password_commit, "abc12346");
        click(register, R.id.reg_regbutton);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

        type(register, R.id.reg_password_commit, "abc12345");
        // Picks a six-digit code that is sure to differ from the real one, whatever the server
        // sent.
        type(register, R.id.reg_vcode, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.reg_regbutton);
        assertTrue(dialogShows("验证码错误"));
        assertNull(app.server.accounts().user(phone));

        type(register, R.id.reg_vcode, code);
        click(register, R.id.reg_regbutton);
        assertTrue(AppRun.waitFor(register::isFinishing));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(app.server.accounts().user(phone));
        // Registering with the terms box checked accepts the terms: login does not send the user there.
        assertTrue(PrefProvider.getUserPref().isProtocolAccepted());
        // The register screen's result intent and code are handed to the login screen through its
        // shadow; login then shows the registered phone in its username field.
        Intent result = shadowOf(register).getResultIntent();
        assertEquals(4119, shadowOf(register).getResultCode());
        shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), 4119, result);
        assertEquals(phone, ((TextView) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void passwordLoginShowsTermsFirstThenStoresSessionAndOpensHome() throws Exception {
        Accounts.User user = app.server.accounts().addUser(PHONE, "abc12345");
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.username, PHONE);
        type(login, R.id.password, "wrong-pw");
        // The terms have not been read yet, so this first click opens the terms page and sends
        // nothing, wrong password or not.
        click(login, R.id.login_btn);
        Activity terms = AppRun.follow();
        assertTrue(terms instanceof WebViewActivity);
        assertEquals("http://203.0.113.10:21001/user/protocol", terms.getIntent().getStringExtra("url"));
        // the web view asks the server that the setting names for the page
        assertEquals(app.server.baseUrl() + "/user/protocol",
                shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Nothing was sent: no progress, and no answer from the server arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The terms page was shown, so the next login goes to the server.
        click(login, R.id.login_btn);
        assertTrue(toastShows("用户名或密码错误"));
        // A refused login stores no token.
        assertNull(PrefProvider.getUserPref().getToken());

        type(login, R.id.password, "abc12345");
        click(login, R.id.login_btn);
        assertTrue(AppRun.follow() instanceof MainActivity);
        UserPref pref = PrefProvider.getUserPref();
        // The session saved after a good login holds the server's user id, the phone and a token.
        assertEquals(user.id, pref.getUserId());
        assertEquals(PHONE, pref.getPhone());
        assertNotNull(pref.getToken());
        // The home screen's own check accepts the stored token: it stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No screen was started during those two seconds, so the home screen did not send the user
        // back to login.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unknownOrExpiredTokenGoesToLogin() throws Exception {
        // A token the server never issued: launching the app ends on the login screen.
        PrefProvider.getUserPref().saveToken("5f0c0ffee0000000000000000000dead");
        assertTrue(launch() instanceof LoginActivity);

        // A session the server now reports expired (its profile still answers): the home screen's own check.
        app.loggedIn(PHONE, "abc12345");
        JsonObject expired = new JsonObject();
        expired.addProperty("validity", false);
        // From here the token check answers that the token is no longer valid, while the other
        // routes keep answering normally.
        app.server.route("POST", "/api/up/userprofile/token/valid", request -> StubServer.Reply.ok(expired));
        // Opening the home screen directly runs its own token check, which now ends on the login
        // screen.
        AppRun.open(MainActivity.class, null);
        assertTrue(AppRun.follow() instanceof LoginActivity);
    }

    @Test
    public void resetPasswordFromLogin() throws Exception {
        app.server.accounts().addUser(PHONE, "abc12345");
        LoginActivity login = (LoginActivity) launch();
        click(login, R.id.password_forgot);
        PasswordResetActivity reset = (PasswordResetActivity) AppRun.follow();
        type(reset, R.id.reg_phone, PHONE);
        click(reset, R.id.reg_smscode);
        // while the code is on its way the button looks as disabled as it is
        assertEquals(0xff9e9e9e, ((GradientDrawable) reset.findViewById(R.id.reg_smscode).getBackground()).getColor().getDefaultColor());
        assertTrue(toastShows("验证码发送成功"));
        // The reset code is recorded apart from the register code, under Accounts.SMS_RESET.
        String code = app.server.accounts().lastSmsCode(PHONE, Accounts.SMS_RESET);
        type(reset, R.id.reg_password, "new-pw-1");
        type(reset, R.id.reg_password_commit, "new-pw-1");
        type(reset, R.id.reg_vcode, code.equals("000000") ? "111111" : "000000");
        click(reset, R.id.btn_commit);
        // The wrong code is refused in a dialog, not a toast.
        assertTrue(dialogShows("验证码错误"));

        type(reset, R.id.reg_vcode, code);
        click(reset, R.id.btn_commit);
        assertTrue(AppRun.waitFor(reset::isFinishing));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The old password no longer works and the new one opens the home screen, so the reset
        // reached the server.
        assertNull(logIn(PHONE, "abc12345"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(logIn(PHONE, "new-pw-1") instanceof MainActivity);
    }

    @Test
    public void changePasswordFromMineTab() throws Exception {
        app.loggedIn(PHONE, "abc12345");
        Activity main = mineTab((MainActivity) launch());
        click(main, R.id.password_modify);
        PasswordResetActivity change = (PasswordResetActivity) AppRun.follow();
        // From the mine tab the phone comes from the session and the field is locked, so nothing
        // is typed into it.
        assertFalse(change.findViewById(R.id.reg_phone).isEnabled());
        assertEquals(PHONE, ((TextView) change.findViewById(R.id.reg_phone)).getText().toString());
        click(change, R.id.reg_smscode);
        assertTrue(toastShows("验证码发送成功"));
        type(change, R.id.reg_vcode, app.server.accounts().lastSmsCode(PHONE, Accounts.SMS_RESET));
        type(change, R.id.reg_password, "new-pw-2");
        type(change, R.id.reg_password_commit, "new-pw-2");
        click(change, R.id.btn_commit);
        assertTrue(AppRun.waitFor(change::isFinishing));
        assertNull(logIn(PHONE, "abc12345"));
        assertTrue(logIn(PHONE, "new-pw-2") instanceof MainActivity);
    }

    @Test
    public void logoutFromMineTabClearsUserAndReturnsToLogin() throws Exception {
        app.loggedIn(PHONE, "abc12345");
        Activity main = mineTab((MainActivity) launch());
        click(main, R.id.logout_btn);
        // button1 is the alert's positive button: confirming the logout is what clears the
        // session.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppRun.follow() instanceof LoginActivity);
        assertNull(PrefProvider.getUserPref().getToken());
    }

    /** Clicks id after filling the fields (id, text pairs); returns the toast it gives. */
    private static String refusal(Activity screen, int id, Object... fields) {
        // Fields come as id and text pairs, so the array must have even length with an Integer id
        // before each String.
        for (int i = 0; i < fields.length; i += 2) {
            type(screen, (Integer) fields[i], (String) fields[i + 1]);
        }
        // With the toast cleared, the result is null when the click gives no toast at all.
        ShadowToast.reset();
        click(screen, id);
        // The toast is read right after the click without waiting, so only refusals raised on the
        // click itself are caught.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordInputChecksRefuseBeforeSending() throws Exception {
        String phone = "13900000002";
        LoginActivity login = (LoginActivity) launch();
        // Each refusal call types only the fields it lists and earlier text stays in place, so
        // every step changes one field toward a complete form.
        assertEquals("请输入用户名", refusal(login, R.id.login_btn, R.id.username, "", R.id.password, "abc12345"));
        assertEquals("请输入密码", refusal(login, R.id.login_btn, R.id.username, phone, R.id.password, ""));

        click(login, R.id.register);
        Activity register = AppRun.follow();
        int send = R.id.reg_smscode, commit = R.id.reg_regbutton;
        assertEquals("请输入手机号码", refusal(register, send, R.id.reg_phone, ""));
        // Ten digits: too short for a phone number.
        assertEquals("请输入正确的手机号码", refusal(register, send, R.id.reg_phone, "1380000000"));
        assertEquals("请输入验证码", refusal(register, commit, R.id.reg_phone, phone, R.id.reg_vcode, ""));
        assertEquals("请设置密码", refusal(register, commit, R.id.reg_vcode, "123456", R.id.reg_password, ""));
        assertEquals("密码不能少于6位", refusal(register, commit, R.id.reg_password, "12345"));
        assertEquals("请再次输入密码", refusal(register, commit, R.id.reg_password, "123456", R.id.reg_password_commit, ""));
        ((android.widget.CheckBox) register.findViewById(R.id.agree_license)).setChecked(false);
        assertEquals("请先阅读《用户协议及隐私申明》并同意", refusal(register, commit, R.id.reg_password_commit, "123456"));

        click(login, R.id.password_forgot);
        Activity reset = AppRun.follow();
        commit = R.id.btn_commit;
        // A full-length number that starts with 2 is refused as not a phone number.
        assertEquals("请输入正确的手机号码", refusal(reset, commit, R.id.reg_phone, "23800000000"));
        assertEquals("请输入验证码", refusal(reset, commit, R.id.reg_phone, PHONE, R.id.reg_vcode, ""));
        assertEquals("请输入新密码", refusal(reset, commit, R.id.reg_vcode, "123456", R.id.reg_password, ""));
        assertEquals("密码不能少于6位", refusal(reset, commit, R.id.reg_password, "12345"));
        assertEquals("两次输入的密码不一致", refusal(reset, commit, R.id.reg_password, "123456", R.id.reg_password_commit, "123465"));
        // No progress dialog appeared and no account was made, so none of the refused clicks sent
        // a request.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(app.server.accounts().user(phone));
    }

    @Test
    public void smsResultCodesInvalidPhoneAndTooFrequent() throws Exception {
        app.server.accounts().addUser(PHONE, "abc12345");
        click(launch(), R.id.password_forgot);
        Activity reset = AppRun.follow();
        // On the reset screen the send button passes a short number on, and the answer comes back
        // as a dialog.
        type(reset, R.id.reg_phone, "12345");
        click(reset, R.id.reg_smscode);
        assertTrue(dialogShows("手机号码无效"));

        // The button comes back when the app's 60 s countdown ends; the server counts real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 looper seconds the countdown has ended and the button takes clicks again.
        assertTrue(reset.findViewById(R.id.reg_smscode).isClickable());
        type(reset, R.id.reg_phone, PHONE);
        click(reset, R.id.reg_smscode);
        assertTrue(toastShows("验证码发送成功"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Another 61 looper seconds end the app's countdown, but little real time has passed for
        // the server, which refuses the second send as too frequent.
        click(reset, R.id.reg_smscode);
        assertTrue(dialogShows("验证码发送过于频繁，请稍后再试"));
    }

    @Test
    public void errorAfterTheUserClosedTheProgressShowsAnAlertWithItsButton() throws Exception {
        click(launch(), R.id.password_forgot);
        Activity reset = AppRun.follow();
        type(reset, R.id.reg_phone, "12345");
        click(reset, R.id.reg_smscode);
        ShadowDialog.getLatestDialog().cancel(); // the user taps beside the progress
        assertTrue(dialogShows("手机号码无效"));
        Dialog alert = ShadowDialog.getLatestDialog();
        // button2 is the alert's negative button; it must be visible and close the alert even
        // though the progress was cancelled before the answer came.
        View close = alert.findViewById(android.R.id.button2);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(alert.isShowing());
    }

    @Test
    public void unauthorizedAnswerOnTheHomeScreenGoesToLogin() throws Exception {
        app.loggedIn(PHONE, "abc12345");
        // The profile request answers 401 while the rest of the session still works, so launch
        // first reaches the home screen and the failed profile load then sends the user to login.
        app.server.route("GET", "/api/up/userprofile/common/profile/info",
                request -> StubServer.Reply.fail(401, "登录已失效，请重新登录"));
        assertTrue(launch() instanceof MainActivity);
        assertTrue(AppRun.follow() instanceof LoginActivity);
    }
}
