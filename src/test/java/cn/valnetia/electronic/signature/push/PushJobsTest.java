/*
 * Exercises the push integration through PushAgent's deliver and deliverClick and the stub server,
 * under Robolectric with a fresh AppRun per test. Registration must report the device token saved
 * in the push_agent preferences to the server for the logged-in user, and opening the home screen
 * must store the user id as alias_Common. A notification message must post the custom layout for
 * builder id 1 and a standard notification for 0. Custom messages and go_custom clicks must toast
 * their custom text, and WXEntryActivity must be finishing right after setup.
 */
package cn.valnetia.electronic.signature.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.FragmentSwitcher;
import cn.valnetia.electronic.signature.view.activity.MainActivity;
import cn.valnetia.electronic.signature.wxapi.WXEntryActivity;
import cn.valnetia.stub.server.Accounts;

/** Push registration, messages and clicks as the push service hands them to the app; the WeChat entry screen. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private AppRun app;
    /**
     * The Robolectric application, used for preferences, the notification manager and PushAgent.
     */
    private Application context;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Builds a message with a fixed body text; display_type and builder_id select how it is shown,
     * and custom carries the payload text.
     */
    private static UMessage message(String displayType, int builderId, String title, String custom) {
        UMessage message = new UMessage();
        message.display_type = displayType;
        message.builder_id = builderId;
        message.title = title;
        message.text = "请及时查看";
        message.custom = custom;
        return message;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the home screen's texts are measured for real
    public void registrationReportsTheDeviceTokenAndHomeSetsTheAlias() throws Exception {
        // The app registered at its start; the service answers with the session of an earlier login stored.
        Accounts.User user = app.loggedIn("13900000016", "abc12345");
        // Registration answers asynchronously, so the test waits until the server holds a token
        // for the user and then compares it with the token saved in preferences.
        assertTrue(AppRun.waitFor(() -> app.server.accounts().deviceTokenOf(user.id) != null));
        assertEquals(context.getSharedPreferences("push_agent", Context.MODE_PRIVATE).getString("device_token", null),
                app.server.accounts().deviceTokenOf(user.id));

        EApplication.setSplashShown(true);
        // What a home screen left open by an earlier test would have done on its destroy.
        FragmentSwitcher.getInstance().clear();
        AppRun.open(MainActivity.class, new Intent());
        // The alias is written asynchronously after the home screen opens, so this polls the
        // preferences for the user id.
        assertTrue(AppRun.waitFor(() -> user.id.equals(
                context.getSharedPreferences("push_agent", Context.MODE_PRIVATE).getString("alias_Common", null))));
    }

    @Test
    public void notificationMessagePostsCustomOrDefaultNotification() {
        PushAgent.getInstance(context).deliver(message("notification", 1, "合同待签署", null));
        PushAgent.getInstance(context).deliver(message("notification", 0, "发票已开具", null));
        // Waits for both notifications. Index 0 is then expected to be the first delivery, builder
        // id 1, carrying the custom content view.
        assertTrue(AppRun.waitFor(() -> shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() == 2));
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();

        Notification custom = posted.get(0);
        assertNotNull(custom.contentView);
        assertEquals(R.layout.push_notification_view, custom.contentView.getLayoutId());
        // Applying the RemoteViews into a throwaway parent gives a real view whose title and text
        // can be read back.
        android.view.View view = custom.contentView.apply(context, new FrameLayout(context));
        assertEquals("合同待签署", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("请及时查看", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
        // Builder id 0 gives a standard notification, so its title is read from the extras instead
        // of a custom view.
        assertEquals("发票已开具", posted.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void customMessageAndCustomClickShowTheirText() {
        PushAgent.getInstance(context).deliver(message("custom", 0, null, "证书即将到期"));
        assertTrue(AppRun.waitFor(() -> "证书即将到期".equals(ShadowToast.getTextOfLatestToast())));

        UMessage clicked = message("notification", 0, "通知", "打开订单 42");
        // With after_open set to go_custom, the click must toast the message's custom text.
        clicked.after_open = "go_custom";
        PushAgent.getInstance(context).deliverClick(clicked);
        assertTrue(AppRun.waitFor(() -> "打开订单 42".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void weChatEntryScreenOpensAndCloses() {
        // The entry screen must already be finishing once setup has run it to resumed.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
