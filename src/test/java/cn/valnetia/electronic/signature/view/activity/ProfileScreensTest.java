/*
 * Drives a logged-in account through screens reached from the home and mine tabs, against a local
 * stub server, and advances UI work through Robolectric's main looper. Before each test, setUp
 * logs in, stores a verified name and ID for the phone on the server, sets the upgrade strategy to
 * NONE, opens the main activity and waits for the home tab to settle; tearDown forgets screens and
 * stops the app. Helpers switch to the mine tab, click a view and return the activity it started,
 * read a view's text, and fetch the profile straight from the server. Most assertions poll with
 * AppRun.waitFor because server replies arrive asynchronously.
 */
package cn.valnetia.electronic.signature.view.activity;

import static cn.valnetia.electronic.signature.view.fragment.HomeTabTest.forgetScreens;
import static cn.valnetia.electronic.signature.view.fragment.HomeTabTest.fragment;
import static cn.valnetia.electronic.signature.view.fragment.HomeTabTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.adapter.MessageAdapter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.electronic.signature.view.fragment.MainFragment;
import cn.valnetia.electronic.signature.view.fragment.MineFragment;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.stub.server.Accounts;
import cn.valnetia.stub.server.StubServer;

/** Screens reached from the home and mine tabs: messages, about, profile edit, avatar, fingerprint, the older mine screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class ProfileScreensTest {
    /**
     * The same phone is used to log in and to store the verified identity, so the name and ID
     * shown later belong to the logged-in account.
     */
    private static final String PHONE = "13800000013";
    private AppRun app;
    private Accounts.User user;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        // The returned account's id keys the per-user preferences read later, such as the stored
        // user info and the fingerprint flag.
        user = app.loggedIn(PHONE, "abc12345");
        app.server.accounts().setVerified(PHONE, "李四", "110101199003071234");
        app.server.messages().setUpgradeStrategy("NONE");
        main = openMain();
        View verify = fragment(main, MainFragment.class, 0).getView().findViewById(R.id.verify_layout);
        // Waiting here means the home tab has already loaded the verified status before any test
        // touches it. A visible but disabled verify layout is the state the code waits for.
        assertTrue(AppRun.waitFor(() -> verify.getVisibility() == View.VISIBLE && !verify.isEnabled()));
    }

    @After
    public void tearDown() {
        forgetScreens();
        app.stop();
    }

    /**
     * Idling after selecting the second bottom tab lets the fragment change run before the
     * fragment is looked up.
     */
    private MineFragment mineTab() {
        ((TabLayout) main.findViewById(R.id.menu_bottom)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, MineFragment.class, 0);
    }

    private static Activity click(View view) throws Exception {
        // One second of main-looper time is run before the click so work already posted finishes
        // first. The result is whatever activity AppRun.follow reports as started by the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        return AppRun.follow();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void messagesPageRefreshAndEmpty() throws Exception {
        MessageActivity messages = (MessageActivity) click(fragment(main, MainFragment.class, 0).getView().findViewById(R.id.image_message));
        RecyclerView list = messages.findViewById(R.id.notice_list);
        View empty = messages.findViewById(R.id.no_data_layout);
        RefreshLayout pull = messages.findViewById(R.id.refreshLayout);
        // The first load shows 10 items and one load-more adds 2, so the server holds 12 messages
        // here.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
        messages.onLoadMore(pull);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 12));
        messages.onLoadMore(pull);
        // The condition never holds, so this call only lets time pass for the third load to
        // finish. Its result is ignored, and the count must still be 12.
        AppRun.waitFor(() -> false);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("an empty next page means no more, not an empty list", View.GONE, empty.getVisibility());
        app.server.messages().addMessage("新的公告");
        messages.onRefresh(pull);
        // After a refresh the list is back to one page of 10 with the new notice first, so a
        // refresh replaces the items instead of appending to them.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10
                && ((MessageAdapter) list.getAdapter()).getMessageInfoList().get(0).getContent().equals("新的公告")));
        app.server.messages().clearMessages();
        messages.onRefresh(pull);
        assertTrue(AppRun.waitFor(() -> empty.getVisibility() == View.VISIBLE));

        // a next page lost on the network is asked for again; an expired session goes to login
        String path = "/api/biz/ca/mkt/message/get-message-effective-page";
        // Records the currentPage sent by each request that reaches the failing route.
        List<String> asked = new ArrayList<>();
        app.server.route("POST", path, r -> {
            asked.add(StubServer.str(r.json(), "currentPage"));
            return StubServer.Reply.status(500, "down");
        });
        // Each failed load-more must show a dialog, which is dismissed through its button2. The
        // result "[2, 2]" shows that a failure does not advance the page number, so the retry asks
        // for page 2 again.
        for (int i = 1; i <= 2; i++) {
            messages.onLoadMore(pull);
            int n = i;
            assertTrue(AppRun.waitFor(() -> asked.size() == n && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()));
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        }
        assertEquals("[2, 2]", asked.toString());
        // A 401 reply to a refresh must make the app start LoginActivity; the poll below reads the
        // application's queue of started activities.
        app.server.route("POST", path, r -> StubServer.Reply.fail(401, "登录已失效，请重新登录"));
        messages.onRefresh(pull);
        assertTrue(AppRun.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        }));
    }

    @Test
    public void aboutShowsVersionName() throws Exception {
        Activity about = click(mineTab().getView().findViewById(R.id.about_tv));
        // The about screen fills in the version name after it opens, so the check polls instead of
        // reading the text once.
        assertTrue(AppRun.waitFor(() -> text(about, R.id.app_version_name).equals("2.1.0.0")));
    }

    /**
     * Sends the same headers the app builds from the stored token, so the test sees what the
     * server saved rather than what the UI shows.
     */
    private String serverProfile() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + "/api/up/userprofile/common/profile/info").openConnection();
        for (Map.Entry<String, String> h : RequestHeaders.createHeaders(PrefProvider.getUserPref().getToken()).entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void profileEditSendsValidEmailOnly() throws Exception {
        MineFragment mine = mineTab();
        Activity edit = click(mine.getView().findViewById(R.id.email_layout));
        ((TextView) edit.findViewById(R.id.et_content)).setText("not-an-email");
        // An address without a valid email form must raise the not-an-email toast, keep the screen
        // open and leave the server profile unchanged.
        edit.findViewById(R.id.submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(edit.getString(R.string.string_not_email), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertFalse(serverProfile().contains("not-an-email"));

        ((TextView) edit.findViewById(R.id.et_content)).setText("lisi@example.com");
        edit.findViewById(R.id.submit_btn).performClick();
        // A valid address closes the screen only after it is saved, and the saved address must
        // then show up in the server profile.
        assertTrue(AppRun.waitFor(edit::isFinishing));
        assertTrue(serverProfile(), serverProfile().contains("lisi@example.com"));
        // The edit screen was started for a result from the main activity. Handing its result code
        // and intent back is what lets the mine tab refresh its email field.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TextView email = mine.getView().findViewById(R.id.email_tv);
        assertTrue(AppRun.waitFor(() -> email.getText().toString().equals("lisi@example.com")));
    }

    @Test
    public void profileEditWithoutAKnownTypeClosesWithATip() throws Exception {
        // The edit screen does not accept "PHONE" as a profile type, so it finishes while being
        // created and shows the parameter tip.
        Activity edit = AppRun.open(ProfileEditActivity.class, new Intent().putExtra("profile_type", "PHONE"));
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.string_parameter_not_validate), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a solid-colour PNG of the given size. The file name includes the size, so pictures of
     * different sizes do not overwrite each other.
     */
    private static File picture(File dir, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = new File(dir, "picture" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Returns null until user info for this account has been stored.
     */
    private String portraitUrl() {
        UserInfo info = PrefProvider.getUserPref().getUserInfo(user.id);
        return info == null ? null : info.getPortraitUrl();
    }

    /**
     * Opens the source chooser through the toolbar's second child, then clicks the entry at
     * position in the dialog's first content group. The tests below use 0 for the camera and 1 for
     * the gallery.
     */
    private static void chooseSource(Activity avatar, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewGroup) avatar.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        ViewGroup content = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void avatarFromCameraShowsHereAndOnHome() throws Exception {
        ImageView homeAvatar = fragment(main, MainFragment.class, 0).getView().findViewById(R.id.avatar_image);
        Object homeBefore = homeAvatar.getDrawable();
        Activity avatar = click(mineTab().getView().findViewById(R.id.account_information_avatar));

        chooseSource(avatar, 0);
        ShadowActivity.IntentForResult camera = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals("me.zensatra.camera.camera.CameraActivity", camera.intent.getComponent().getClassName());
        // The camera screen must be asked to crop the picture it returns.
        assertTrue(camera.intent.getBooleanExtra("picture_crop", false));
        // The result comes back with code 17 and an image_path extra that points to a 120x120
        // picture. The uploaded portrait must keep its width of 120.
        shadowOf(avatar).receiveResult(camera.intent, 17,
                new Intent().putExtra("image_path", picture(avatar.getCacheDir(), 120, 120).getPath()));
        assertTrue(AppRun.waitFor(() -> portraitUrl() != null));
        try (InputStream in = new URL(portraitUrl()).openStream()) {
            assertEquals(120, BitmapFactory.decodeStream(in).getWidth());
        }
        ImageView shown = avatar.findViewById(R.id.image_view);
        assertTrue(AppRun.waitFor(() -> shown.getDrawable() != null));
        // The home tab's avatar must also change, which the test checks by comparing drawable
        // identity with the one captured before.
        assertTrue(AppRun.waitFor(() -> homeAvatar.getDrawable() != homeBefore));

        chooseSource(avatar, 1);
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        // Entry 1 starts a gallery pick through ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the picked picture is cropped to the square, compressed and uploaded; the mine tab shows it
        ImageView mineAvatar = mineTab().getView().findViewById(R.id.account_information_avatar);
        Object mineBefore = mineAvatar.getDrawable();
        String first = portraitUrl();
        // The picked picture is 200x100. The upload must be 100x100, so the square's side equals
        // the shorter edge.
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(avatar.getCacheDir(), 200, 100))));
        // The portrait URL must differ from the one stored by the camera upload before the new
        // image is read.
        assertTrue(AppRun.waitFor(() -> !first.equals(portraitUrl())));
        try (InputStream in = new URL(portraitUrl()).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(100, uploaded.getWidth());
            assertEquals(100, uploaded.getHeight());
        }
        assertTrue(AppRun.waitFor(() -> mineAvatar.getDrawable() != mineBefore));
    }

    @Test
    public void fingerprintSettingStoredPerAccount() throws Exception {
        // Turning on hardware detection in Robolectric's fingerprint shadow makes the screen show
        // its settings layout.
        FingerprintManager manager = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(manager)).setIsHardwareDetected(true);
        Activity screen = click(mineTab().getView().findViewById(R.id.fingerprint_tv));
        assertTrue(screen instanceof FingerprintActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_layout).getVisibility());
        ((CompoundButton) screen.findViewById(R.id.switch_button)).setChecked(true);
        assertEquals("指纹识别已开启", ShadowToast.getTextOfLatestToast());
        // The flag is stored under the account id followed by "fingerprint", so each account keeps
        // its own setting.
        assertTrue(PrefProvider.getUserPref().getBoolean(user.id + "fingerprint", false));
        // A freshly opened screen must read the stored flag and show the switch as on.
        Activity again = AppRun.open(FingerprintActivity.class, new Intent());
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_button)).isChecked());

        ((ShadowFingerprintManager) Shadow.extract(manager)).setIsHardwareDetected(false);
        Activity unsupported = AppRun.open(FingerprintActivity.class, new Intent());
        assertEquals(View.GONE, unsupported.findViewById(R.id.view_layout).getVisibility());
        assertEquals("您的手机不支持指纹识别功能，无法开启指纹识别", text(unsupported, R.id.app_introduce));
    }

    @Test
    public void olderMineScreenShowsTheMineTabData() throws Exception {
        Activity mine = AppRun.open(MineActivity.class, new Intent());
        assertTrue(AppRun.waitFor(() -> text(mine, R.id.name_tv).equals("李四")));
        // The 18-digit ID stored in setUp is shown with its first four and last four digits and
        // the 10 digits between them replaced by stars.
        assertEquals("1101**********1234", text(mine, R.id.credentials_tv));
    }
}
