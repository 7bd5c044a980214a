package cn.valnetia.electronic.signature.cert.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.adapter.IssuedCertificateAdapter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.events.ProgressState;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.SplashActivity;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.MobileCertificateManager;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.stub.server.Accounts;

/** The steps a user takes on the certificate screens, shared by the certificate job tests. */
public final class CertSteps {
    public static final String PIN = "135790";
    public final AppRun app;
    public Accounts.User user;
    public String name;
    private static int users;

    public CertSteps(AppRun app) {
        this.app = app;
    }

    /**
     * A logged-in, real-name verified user with what the home tab keeps (the profile, the
     * certificate SDK started for the user), on the certificate screen.
     */
    public CertActivity certScreen(String phone, String name) throws Exception {
        this.name = name;
        // the app's start: the launcher, which goes on to the home screen by itself
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));
        // the SDK keeps its store in memory across tests: each test's user gets an id of its own,
        // past those that other tests' first users get
        int others = 20 + ++users;
        for (int i = 0; i < others; i++) {
            app.server.accounts().addUser("1370000" + String.format("%04d", i), "abc12345");
        }
        user = app.loggedIn(phone, "abc12345");
        app.server.accounts().setVerified(phone, name, "11010519491231002X");
        UserInfo info = new UserInfo();
        info.setId(user.id);
        info.setName(name);
        info.setStatus(1);
        PrefProvider.getUserPref().saveUserInfo(user.id, info);
        boolean[] ready = new boolean[1];
        MobileCertificateManager.getInstance().initService(user.id, r -> ready[0] = r.isSuccess());
        assertTrue(AppRun.waitFor(() -> ready[0]));
        CertActivity screen = open(CertActivity.class, new Intent());
        assertTrue(AppRun.waitFor(() -> list(screen).getVisibility() == View.VISIBLE && list(screen).getAdapter() != null
                && !list(screen).getAdapter().getClass().getName().contains("skeleton")
                || screen.findViewById(R.id.default_image).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.no_data_layout).getVisibility() == View.VISIBLE));
        return screen;
    }

    /** "+", personal certificate; the real-name screen opens, and the passed check that screen makes is posted here. */
    public String applyPersonal(CertActivity screen) throws Exception {
        tapToolbarAdd(screen);
        Dialog choose = ShadowDialog.getLatestDialog();
        ViewGroup items = (ViewGroup) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
        items.getChildAt(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cn.valnetia.electronic.signature.view.activity.RealNameWithFaceAuthActivity", next.getComponent().getClassName());
        ProgressState passed = new ProgressState();
        passed.setActive(true);
        EventBus.getDefault().post(passed);
        assertTrue(AppRun.waitFor(() -> app.server.ca().certIds(user.id).size() == 1 && rowCount(screen) == 1));
        return app.server.ca().certIds(user.id).get(0);
    }

    /** Applies, pays (test method), refreshes and issues with the PIN set twice. */
    public Certificate issued(CertActivity screen) throws Exception {
        String certId = applyPersonal(screen);
        assertTrue(app.server.ca().markPaid(app.server.ca().orderIdOf(certId)));
        pullToRefresh(screen);
        // a fetch empties the list while it is answered: the row is read only once it is back
        assertTrue(AppRun.waitFor(() -> "ISSUE_PAID".equals(app.server.ca().statusOf(certId)) && rowCount(screen) == 1
                && row(screen, 0).findViewById(R.id.issue_btn).getVisibility() == View.VISIBLE));
        row(screen, 0).findViewById(R.id.issue_btn).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        typePin(pin, PIN);
        typePin(pin, PIN);
        assertTrue(AppRun.waitFor(() -> "ISSUED".equals(app.server.ca().statusOf(certId))
                && CertificateManager.getInstance().getDualCertificates().size() == 1));
        // the app's own reload after issuing ends with the issued tab showing the one certificate;
        // a server change and a pull made before that could be overtaken by its older answer
        assertTrue(AppRun.waitFor(() -> rowCount(screen) == 1 && list(screen).getAdapter() instanceof IssuedCertificateAdapter));
        List<Certificate> local = CertificateManager.getInstance().getDualCertificates();
        return local.get(0);
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens a screen as AppRun.open does, kept so that close() ends it as the system would. */
    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        AppRun.shot(controller.get());
        return controller.get();
    }

    /** Waits for the next screen the app starts, then opens it. */
    @SuppressWarnings("unchecked")
    public Activity follow() throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        assertTrue(AppRun.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return open((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
    }

    /** Destroys the screens this test opened, so their presenters leave the event bus. */
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that finished itself may already be past these states
            }
        }
        opened.clear();
    }

    public static void pullToRefresh(Activity screen) {
        pull(screen.findViewById(R.id.refreshLayout));
    }

    /** Pulls a refresh layout down, as a user refreshes a list. */
    public static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 500, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.cert_list);
    }

    public static int rowCount(Activity screen) {
        RecyclerView list = list(screen);
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    /** The n-th row of the certificate list, laid out. */
    public static View row(Activity screen, int n) {
        RecyclerView list = list(screen);
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(n);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Types a full PIN into a PIN dialog, as its field hands it on once complete. */
    public static void typePin(Dialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps the header's "+" as a finger does: a touch to the window at the place it is drawn. */
    public static void tapToolbarAdd(Activity screen) {
        View add = ((ViewGroup) screen.findViewById(R.id.toolbar)).getChildAt(1);
        int[] at = new int[2];
        add.getLocationInWindow(at);
        float x = at[0] + add.getWidth() / 2f;
        float y = at[1] + add.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the confirm button of the alert dialog showing now. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
