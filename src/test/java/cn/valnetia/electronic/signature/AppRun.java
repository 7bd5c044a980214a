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
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.valnetia.electronic.signature.account.PrefProvider;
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
        server = new StubServer();
        server.start();
        System.setProperty(HttpManager.SERVER_SETTING, server.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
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
