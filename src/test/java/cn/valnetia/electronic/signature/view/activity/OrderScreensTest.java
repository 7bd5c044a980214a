/*
 * Drives the order list, payment, order detail and invoice screens with Robolectric, seeding
 * orders through the app's own API clients. Each check then reads both the views and the server's
 * CA records. Every personal or enterprise application creates one certificate id plus an order.
 * completedOrder also marks that order paid and issues its certificate from a locally made SM2
 * request, which leaves an order shown as completed. Helpers find views by type or text inside
 * dialogs, simulate vertical drags on the refresh layout, and advance the shadow clock 600 ms
 * before a tap so the app's fast-click guard accepts it. tearDown turns the PayTask paid switch
 * back off, because one test turns it on.
 */
package cn.valnetia.electronic.signature.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;

import cn.valnetia.electronic.signature.network.api.OrderApi;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.adapter.OrderAdapter;
import cn.valnetia.electronic.signature.bean.OrderInfo;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.smartrefreshlibrary.layout.SmartRefreshLayout;
import cn.valnetia.stub.server.Accounts;

/** Orders, payment and invoices through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screens set text through PrecomputedText, which needs real text metrics
public class OrderScreensTest {
    /**
     * Both are recreated per test: app owns the server, and user is the account whose certificate
     * ids and orders are inspected.
     */
    private AppRun app;
    private Accounts.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        user = app.loggedIn("13900000013", "abc12345");
        app.server.accounts().setVerified("13900000013", "张三", "110101199003070011");
        EApplication.setSplashShown(true); // what the splash screen sets at start
        FastClickUtil.isFastClick(); // the guard's last tap is static: start each test from now
    }

    @After
    public void tearDown() {
        // Resets the paid answer so a later test starts with payments reported as unpaid.
        PayTask.setPaidForTests(false);
        app.stop();
    }

    /** Applies as the app does; each application opens an order. */
    private void applyPersonal() {
        // The new id is read at index before, so ids are taken to be appended in order. The wait
        // also requires that id to have an order id, since the order appears with the application.
        int before = app.server.ca().certIds(user.id).size();
        // The empty callback ignores the response, so the wait below polls the server instead.
        CertificateApi.getInstance().commitPersonalRegisterInfo("t", token(), new CommonCallback() { });
        assertTrue(AppRun.waitFor(() -> app.server.ca().certIds(user.id).size() > before
                && app.server.ca().orderIdOf(app.server.ca().certIds(user.id).get(before)) != null));
    }

    private void applyEnterprise(int n) throws Exception {
        // A 4×4 all-black PNG built with javax ImageIO is used for both image fields.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String b64 = Base64.getEncoder().encodeToString(png.toByteArray());
        JsonObject json = new JsonObject();
        json.addProperty("companyName", "测试公司" + n);
        // Pads n to ten digits after a fixed eight-character prefix, so each call gets its own
        // 18-character number: n = 3 gives 913100000000000003.
        json.addProperty("socialCreditNumber", String.format("91310000%010d", n));
        json.addProperty("authorizationImageBase64", b64);
        json.addProperty("companyLicenceImageBase64", b64);
        json.addProperty("sellerCode", "examplecorp");
        int before = app.server.ca().certIds(user.id).size();
        CertificateApi.getInstance().commitRegisterInfo("t", token(), json.toString(), new CommonCallback() { });
        assertTrue(AppRun.waitFor(() -> app.server.ca().certIds(user.id).size() > before
                && app.server.ca().orderIdOf(app.server.ca().certIds(user.id).get(before)) != null));
    }

    /** A personal order paid (as a payment notice does) and its certificate issued: the order is complete. */
    private String completedOrder() throws Exception {
        applyPersonal();
        // Index 0 is correct only because this is the user's first application in the test.
        String certId = app.server.ca().certIds(user.id).get(0);
        String orderId = app.server.ca().orderIdOf(certId);
        // markPaid settles the order directly on the server, as a payment notice would, without
        // going through PayTask.
        assertTrue(app.server.ca().markPaid(orderId));
        CertificateManager cm = CertificateManager.getInstance();
        assertTrue(cm.initialize(user.id).isSuccess());
        // Builds a PKCS#10 request for CN=张三 with PIN 123456 and algorithm SM2; its Base64 form is
        // sent to issueCert.
        ObjectResponse csr = cm.createCertificateRequest("CN=张三", null, "123456", null, "SM2");
        JsonObject json = new JsonObject();
        json.addProperty("certId", certId);
        json.addProperty("pkcs10", ((PKCS10CertificationRequest) csr.getObject()).toBase64String());
        CertificateApi.getInstance().issueCert("t", token(), json.toString(), new CommonCallback() { });
        // Issuing is asynchronous: the test waits until the server reports ISSUED, which the
        // detail screen then shows as 已完成.
        assertTrue(AppRun.waitFor(() -> "ISSUED".equals(app.server.ca().statusOf(certId))));
        return orderId;
    }

    private static OrderDetailActivity openDetail(String orderId) {
        // The detail screen reads the order id from the order_id extra and loads that order
        // itself.
        OrderDetailActivity detail = AppRun.open(OrderDetailActivity.class, new Intent().putExtra("order_id", orderId));
        // content_layout becomes visible only after the order has loaded, so its fields can be
        // read once this wait returns.
        assertTrue(AppRun.waitFor(() -> detail.findViewById(R.id.content_layout).isShown()));
        return detail;
    }

    /** The first view of a type (with that text, if given) under a view, depth first. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, the view is cast to TextView, so T must then be a TextView type. The
        // search is pre-order and returns null if nothing matches.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the resend dialog (not the loading one) opened after the given dialog; returns its email field. */
    private static EditText emailDialog(Dialog previous) {
        // The loading dialog has no EditText, so requiring one skips past it. Requiring a dialog
        // other than previous skips the last resend dialog, and null accepts any dialog.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null) != null));
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null);
    }

    private static void send() {
        // Clicks the 发送 button of the latest dialog; if no such view exists, find returns null and
        // this throws.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "发送").performClick();
    }

    /** A tap after a pause, so the double-tap guard lets it through. */
    private static void tap(View view) {
        // Moving the shadow clock ahead puts this tap outside the guard's window after the last
        // accepted tap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        view.performClick();
    }

    private static String token() {
        return PrefProvider.getUserPref().getToken();
    }

    private static void drag(View layout, float fromY, float toY) {
        // Sends down, two moves (to the midpoint, then the end) and up, 50 ms apart, at x = 100.
        // drag(400, 50) passes 400 → 225 → 50 and pulls up to load more, while 50 → 400 pulls down
        // to refresh.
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
        // Returns null when no dialog has been shown or the latest one is hidden, so waits on a
        // message cannot match a closed dialog.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean shown(CertActivity certs, int id) {
        View view = certs.findViewById(id);
        // Returns false both when the view is not in the layout and when it is not visible.
        return view != null && view.isShown();
    }

    private static View payButton(RecyclerView list) {
        // The row for position 0 can be null until the list has laid it out; callers wait on this
        // returning non-null.
        View row = list.getLayoutManager().findViewByPosition(0);
        return row == null ? null : row.findViewById(R.id.pay_btn);
    }

    private static RecyclerView list(OrderActivity screen) {
        return screen.findViewById(R.id.order_list_view);
    }

    @Test
    public void orderListShowsEmptyStateThenPagesRefreshAndLoadMore() throws Exception {
        // No application has been made yet, so the first load is empty and shows the 暂无订单 state.
        OrderActivity screen = AppRun.open(OrderActivity.class, new Intent());
        View noData = screen.findViewById(R.id.no_data_layout);
        assertTrue(AppRun.waitFor(() -> noData.getVisibility() == View.VISIBLE));
        assertEquals("暂无订单", text(screen.getWindow().getDecorView(), R.id.no_data_desc));

        // Ten enterprise orders plus one personal make 11, one more than the 10 rows the first
        // page is asserted to hold.
        for (int i = 1; i <= 10; i++) {
            applyEnterprise(i);
        }
        applyPersonal();
        // Tapping the empty-state layout reloads the list.
        noData.performClick();
        RecyclerView list = list(screen);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0));
        View first = list.getLayoutManager().findViewByPosition(0);
        // The personal order, made last, is in row 0, so the newest order is listed first and
        // still awaits payment.
        assertEquals("个人证书", text(first, R.id.cert_type));
        assertEquals("待支付", text(first, R.id.order_status_tv));
        assertEquals(View.VISIBLE, first.findViewById(R.id.pay_btn).getVisibility());

        list.scrollToPosition(9);
        // This wait is not asserted; it only gives the scroll time to reach the end before the
        // pull.
        AppRun.waitFor(() -> !list.canScrollVertically(1));
        SmartRefreshLayout refresh = screen.findViewById(R.id.refreshLayout);
        drag(refresh, 400, 50);
        // Pulling up past the end loads the next page, which adds the one remaining order.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 11));

        list.scrollToPosition(0);
        AppRun.waitFor(() -> !list.canScrollVertically(-1));
        drag(refresh, 50, 400);
        // Pulling down refreshes back to the first page, so the count returns from 11 to 10.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));

        // an order the server will not take payment for: its refusal is what the pay-result dialog says
        assertTrue(AppRun.waitFor(() -> list.getLayoutManager().findViewByPosition(1) != null));
        // Row 1 is an unaudited enterprise order. The server refuses payment, and its refusal text
        // becomes the dialog message.
        tap(list.getLayoutManager().findViewByPosition(1).findViewById(R.id.pay_btn));
        assertTrue(AppRun.waitFor(() -> "申请审核通过后方可支付".equals(dialogMessage())));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void rowMovedByANewerOrderOpensItsOwnOrderAndARowWithoutStatusOffersNoPayment() throws Exception {
        applyPersonal();
        OrderActivity screen = AppRun.open(OrderActivity.class, new Intent());
        RecyclerView list = list(screen);
        assertTrue(AppRun.waitFor(() -> payButton(list) != null));
        // Keeps the order bound to row 0 before a newer order pushes it down the list.
        OrderInfo older = ((OrderAdapter) list.getAdapter()).getOrderInfos().get(0);
        applyEnterprise(1);
        // Calls the refresh handler directly instead of dragging.
        screen.onRefresh(screen.findViewById(R.id.refreshLayout));
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getLayoutManager().findViewByPosition(1) != null));
        tap(list.getLayoutManager().findViewByPosition(1));
        // After the refresh the older order is in row 1. Tapping that row must start the detail
        // screen with the older order's id, not the id the row showed before.
        assertEquals(older.getOrderId(), shadowOf(screen).getNextStartedActivity().getExtras().getCharSequence("order_id").toString());

        // a recycled row that last offered payment, bound to an order the server sent without a status
        RecyclerView.Adapter rows = new OrderAdapter(null, new ArrayList<>(Arrays.asList(older, new OrderInfo())));
        // Creates one holder, with list as parent and view type 0, and binds it twice to act like
        // a recycled row.
        RecyclerView.ViewHolder row = rows.createViewHolder(list, 0);
        rows.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.pay_btn).getVisibility());
        rows.bindViewHolder(row, 1);
        // An OrderInfo with no fields set hides the pay button left visible by the previous bind
        // and clears the status text.
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.pay_btn).getVisibility());
        assertEquals("", text(row.itemView, R.id.order_status_tv));
    }

    @Test
    public void payIsRefusedWhileBillingAnswersUnpaidAndMarksTheOrderPaidWhenItPays() throws Exception {
        applyPersonal();
        String certId = app.server.ca().certIds(user.id).get(0);
        CertActivity certs = AppRun.open(CertActivity.class, new Intent());
        // The certificate screen shows the go-to-order button for the unpaid application.
        assertTrue(AppRun.waitFor(() -> shown(certs, R.id.go_to_order)));
        certs.findViewById(R.id.go_to_order).performClick();
        OrderActivity screen = (OrderActivity) AppRun.follow();
        RecyclerView list = list(screen);
        assertTrue(AppRun.waitFor(() -> payButton(list) != null && payButton(list).isShown()));
        tap(payButton(list));
        // By default PayTask reports unpaid, so a 未支付 dialog appears and the server keeps the
        // status ISSUE_OBLIGATIONS.
        assertTrue(AppRun.waitFor(() -> "未支付".equals(dialogMessage())));
        assertEquals("ISSUE_OBLIGATIONS", app.server.ca().statusOf(certId));
        // button2 is the dialog's negative button; it closes the dialog so the row can be tapped
        // again.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();

        PayTask.setPaidForTests(true);
        tap(payButton(list));
        // With PayTask reporting paid, the dialog offers to download the certificate, and the row
        // switches to 已支付 with its pay button hidden.
        assertTrue(AppRun.waitFor(() -> "支付成功，是否立即下载证书？".equals(dialogMessage())));
        assertTrue(AppRun.waitFor(() -> "已支付".equals(text(list.getLayoutManager().findViewByPosition(0), R.id.order_status_tv))));
        assertEquals(View.INVISIBLE, list.getLayoutManager().findViewByPosition(0).findViewById(R.id.pay_btn).getVisibility());
        assertEquals("ISSUE_PAID", app.server.ca().statusOf(certId));

        // button1, the positive button, finishes the order screen and brings the certificate
        // screen to show its issue button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(AppRun.waitFor(() -> shown(certs, R.id.issue_btn)));
    }

    @Test
    public void orderDetailShowsFieldsOpensTheFormFirstThenResendsToTheStoredEmail() throws Exception {
        String orderId = completedOrder();
        OrderActivity orders = AppRun.open(OrderActivity.class, new Intent());
        assertTrue(AppRun.waitFor(() -> payButton(list(orders)) != null));
        // There is a single order, so row 0 is the completed one.
        tap(list(orders).getLayoutManager().findViewByPosition(0));
        OrderDetailActivity detail = (OrderDetailActivity) AppRun.follow();
        assertTrue(AppRun.waitFor(() -> detail.findViewById(R.id.content_layout).isShown()));
        View root = detail.getWindow().getDecorView();
        assertEquals("examplecorp", text(root, R.id.shop_name));
        assertEquals("已完成", text(root, R.id.status));
        assertEquals("个人高级证书（1年）", text(root, R.id.good_name));
        assertEquals("60.00", text(root, R.id.good_price));
        assertTrue(text(root, R.id.order_num).endsWith(orderId));
        // The modify button stays hidden while the order has no invoice.
        assertEquals(View.GONE, detail.findViewById(R.id.modify_btn).getVisibility());

        // With no invoice yet, commit opens the receipt form for this order; only the started
        // intent is checked, and the form is not followed.
        detail.findViewById(R.id.commit_btn).performClick();
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(orderId, form.getStringExtra("order_id"));

        JsonObject bill = new JsonObject();
        bill.addProperty("orderId", orderId);
        bill.addProperty("consumer", "张三");
        bill.addProperty("consumerTax", "-");
        bill.addProperty("mailTo", "old@example.com");
        boolean[] sent = new boolean[1];
        // The bill is sent through the API client; the flag is set only when the response code is
        // 0.
        OrderApi.getInstance().sendBill("t", token(), bill.toString(), new CommonCallback() {
            @Override
            public void onSuccess(CommonResponse response, int id) {
                sent[0] = response.getCode() == 0;
            }
        });
        assertTrue(AppRun.waitFor(() -> sent[0]));

        // A fresh detail screen is needed so it loads the order again, now with an invoice; commit
        // then opens the resend-email dialog instead of the form.
        OrderDetailActivity again = openDetail(orderId);
        again.findViewById(R.id.commit_btn).performClick();
        EditText email = emailDialog(null);
        assertEquals("old@example.com", email.getText().toString());
        email.setText("not-an-email");
        // The first dialog is kept so that the next wait skips it and waits for a new one.
        Dialog first = ShadowDialog.getLatestDialog();
        send();
        // The format check runs before any request is sent, so the toast is already there without
        // waiting.
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

        again.findViewById(R.id.commit_btn).performClick();
        emailDialog(first).setText("new@example.com");
        Dialog second = ShadowDialog.getLatestDialog();
        send();
        // The send is asynchronous, so the test waits for the success toast.
        assertTrue(AppRun.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast())));

        again.findViewById(R.id.commit_btn).performClick();
        // The next resend dialog is prefilled with the address just sent to, so the address stored
        // on the server was updated.
        assertEquals("new@example.com", emailDialog(second).getText().toString());
    }

    @Test
    public void receiptFormSendsThenLoadsAndModifiesTheInvoiceAndTheDetailRefreshes() throws Exception {
        String orderId = completedOrder();
        OrderDetailActivity detail = openDetail(orderId);
        detail.findViewById(R.id.commit_btn).performClick();
        ReceiptActivity form = (ReceiptActivity) AppRun.follow();
        form.findViewById(R.id.commit_btn).performClick();
        // An empty consumer field stops the commit with the consumer prompt toast.
        assertEquals(form.getString(R.string.string_input_consumer), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.consumer_et)).setText("示例科技有限公司");
        ((EditText) form.findViewById(R.id.consumer_tax_et)).setText("91310000000000000X");
        ((EditText) form.findViewById(R.id.email_et)).setText("bill@example.com");
        form.findViewById(R.id.commit_btn).performClick();
        assertTrue(AppRun.waitFor(form::isFinishing));
        // When the receipt form finishes, the detail screen refreshes and shows the modify button
        // because an invoice now exists.
        assertTrue(AppRun.waitFor(() -> detail.findViewById(R.id.modify_btn).isShown()));

        detail.findViewById(R.id.modify_btn).performClick();
        ReceiptActivity modify = (ReceiptActivity) AppRun.follow();
        EditText consumer = modify.findViewById(R.id.consumer_et);
        // The modify form loads the stored invoice asynchronously, so the test waits for the
        // consumer field to be filled.
        assertTrue(AppRun.waitFor(() -> "示例科技有限公司".equals(consumer.getText().toString())));
        assertEquals("91310000000000000X", ((EditText) modify.findViewById(R.id.consumer_tax_et)).getText().toString());
        assertEquals("bill@example.com", ((EditText) modify.findViewById(R.id.email_et)).getText().toString());
        consumer.setText("示例集团");
        modify.findViewById(R.id.commit_btn).performClick();
        assertTrue(AppRun.waitFor(modify::isFinishing));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.modify_btn).performClick();
        ReceiptActivity reopened = (ReceiptActivity) AppRun.follow();
        // Reopening the modify form loads the changed consumer name from the server.
        assertTrue(AppRun.waitFor(() -> "示例集团".equals(((EditText) reopened.findViewById(R.id.consumer_et)).getText().toString())));
    }
}
