package cn.valnetia.electronic.signature.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.smartrefreshlibrary.layout.SmartRefreshLayout;
import cn.valnetia.stub.server.Accounts;

/** Orders, payment and invoices through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderScreensTest {
    private AppRun app;
    private Accounts.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        user = app.loggedIn("13900000013", "abc12345");
        app.server.accounts().setVerified("13900000013", "张三", "110101199003070011");
        EApplication.setDebugEnabled(true); // what the splash screen sets at start
    }

    @After
    public void tearDown() {
        PayTask.setPaidForTests(false);
        app.stop();
    }

    /** Applies as the app does; each application opens an order. */
    private void applyPersonal() {
        int before = app.server.ca().certIds(user.id).size();
        CertificateApi.getInstance().commitPersonalRegisterInfo("t", token(), new CommonCallback() { });
        assertTrue(AppRun.waitFor(() -> app.server.ca().certIds(user.id).size() > before));
    }

    private void applyEnterprise(int n) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String b64 = Base64.getEncoder().encodeToString(png.toByteArray());
        JsonObject json = new JsonObject();
        json.addProperty("companyName", "测试公司" + n);
        json.addProperty("socialCreditNumber", String.format("91310000%010d", n));
        json.addProperty("authorizationImageBase64", b64);
        json.addProperty("companyLicenceImageBase64", b64);
        json.addProperty("sellerCode", "examplecorp");
        int before = app.server.ca().certIds(user.id).size();
        CertificateApi.getInstance().commitRegisterInfo("t", token(), json.toString(), new CommonCallback() { });
        assertTrue(AppRun.waitFor(() -> app.server.ca().certIds(user.id).size() > before));
    }

    private static String token() {
        return PrefProvider.getUserPref().getToken();
    }

    private static void drag(View layout, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static View payButton(RecyclerView list) {
        View row = list.getLayoutManager().findViewByPosition(0);
        return row == null ? null : row.findViewById(R.id.pay_btn);
    }

    private static RecyclerView list(OrderActivity screen) {
        return screen.findViewById(R.id.order_list_view);
    }

    @Test
    public void orderListShowsEmptyStateThenPagesRefreshAndLoadMore() throws Exception {
        OrderActivity screen = AppRun.open(OrderActivity.class, new Intent());
        View noData = screen.findViewById(R.id.no_data_layout);
        assertTrue(AppRun.waitFor(() -> noData.getVisibility() == View.VISIBLE));
        assertEquals("暂无订单", text(screen.getWindow().getDecorView(), R.id.no_data_desc));

        for (int i = 1; i <= 10; i++) {
            applyEnterprise(i);
        }
        applyPersonal();
        noData.performClick();
        RecyclerView list = list(screen);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0));
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("个人证书", text(first, R.id.cert_type));
        assertEquals("待支付", text(first, R.id.order_status_tv));
        assertEquals(View.VISIBLE, first.findViewById(R.id.pay_btn).getVisibility());

        list.scrollToPosition(9);
        AppRun.waitFor(() -> !list.canScrollVertically(1));
        SmartRefreshLayout refresh = screen.findViewById(R.id.refreshLayout);
        drag(refresh, 400, 50);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 11));

        list.scrollToPosition(0);
        AppRun.waitFor(() -> !list.canScrollVertically(-1));
        drag(refresh, 50, 400);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
    }

    @Test
    public void payIsRefusedWhileBillingAnswersUnpaidAndMarksTheOrderPaidWhenItPays() throws Exception {
        applyPersonal();
        String certId = app.server.ca().certIds(user.id).get(0);
        OrderActivity screen = AppRun.open(OrderActivity.class, new Intent());
        RecyclerView list = list(screen);
        assertTrue(AppRun.waitFor(() -> payButton(list) != null && payButton(list).isShown()));
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.pay_btn).performClick();
        assertTrue(AppRun.waitFor(() -> "未支付".equals(dialogMessage())));
        assertEquals("ISSUE_OBLIGATIONS", app.server.ca().statusOf(certId));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();

        PayTask.setPaidForTests(true);
        SystemClock.sleep(1000);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.pay_btn).performClick();
        assertTrue(AppRun.waitFor(() -> "支付成功，是否立即下载证书？".equals(dialogMessage())));
        assertTrue(AppRun.waitFor(() -> "已支付".equals(text(list.getLayoutManager().findViewByPosition(0), R.id.order_status_tv))));
        assertEquals(View.INVISIBLE, list.getLayoutManager().findViewByPosition(0).findViewById(R.id.pay_btn).getVisibility());
        assertEquals("ISSUE_PAID", app.server.ca().statusOf(certId));

        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());
        CertActivity certs = (CertActivity) AppRun.follow();
        assertTrue(AppRun.waitFor(() -> {
            View issue = certs.findViewById(R.id.issue_btn);
            return issue != null && issue.isShown();
        }));
    }
}
