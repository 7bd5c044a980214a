package cn.valnetia.electronic.signature;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.account.UserPref;
import cn.valnetia.electronic.signature.util.FragmentSwitcher;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.stub.server.Accounts;
import cn.valnetia.stub.server.StubServer;
import cn.valnetia.zensatra.base.library.http.HttpManager;

/**
 * Runs the app under Robolectric as a user would: the stand-in server in-process, the server
 * setting pointing at it, the launcher's permissions granted; each screen reached is drawn to
 * target/screens/N-Name.png and its name printed.
 */
public final class AppRun {
    public final StubServer server;
    private static int shots;

    public AppRun() throws Exception {
        freshProcess();
        server = new StubServer();
        server.start();
        System.setProperty(HttpManager.SERVER_SETTING, server.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
    }

    /**
     * On a device every start is a new process; here statics outlive each test's application, so
     * the singletons bound to it, earlier screens' EventBus subscribers, the home screen's
     * fragments, the SDK's open store and the click clock start afresh.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        set(UserPref.class, null, "instance", null);
        set(EventBus.class, null, "defaultInstance", null);
        set(FastClickUtil.class, null, "lastClickTime", -1000L);
        set(CertificateManager.class, CertificateManager.getInstance(), "initialized", false);
        FragmentSwitcher.getInstance().clear();
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public void stop() {
        System.clearProperty(HttpManager.SERVER_SETTING);
        server.stop();
    }

    /** Stores the session the login screen stores after a password login. */
    public Accounts.User loggedIn(String phone, String password) {
        Accounts.User user = server.accounts().addUser(phone, password);
        PrefProvider.getUserPref().saveToken(server.accounts().login(user));
        PrefProvider.getUserPref().saveUserId(user.id);
        PrefProvider.getUserPref().savePhone(phone);
        return user;
    }

    /** Runs the main looper, its clock and real time on until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shot(activity);
        return activity;
    }

    /** Waits for the next screen the app starts, then opens it as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow() throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            return null;
        }
        return open((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
    }

    public static void shot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("screen: " + name);
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, ++shots + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
