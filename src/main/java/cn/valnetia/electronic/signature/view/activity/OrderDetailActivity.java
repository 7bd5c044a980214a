/*
 * Shows the details of one order and offers buttons to send or change its bill. initViews hides
 * the content and both buttons, and initData then creates the presenter and asks it to load the
 * order named by the "order_id" extra. The presenter answers through refreshData, which reveals
 * the content, fills the text fields and picks which buttons to show from the order's status. On a
 * click, the current order is read back from the presenter. The screen then either opens
 * ReceiptActivity with an "order_id" and a "bill_update" flag, or asks the presenter to fetch an
 * email.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.ResourceIds;
import cn.valnetia.electronic.signature.bean.OrderDetailInfo;
import cn.valnetia.electronic.signature.presenter.OrderDetailPresenter;
import cn.valnetia.electronic.signature.presenter.OrderDetailView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

import com.elven.util.library.util.ActivityUtils;

public class OrderDetailActivity extends BaseActivity<OrderDetailPresenter> implements OrderDetailView {

    private AppCompatTextView shopNameTV;/**商家名称**/
    private AppCompatTextView statusTV;/**订单状态**/
    private AppCompatTextView goodNameTV;/**商品名称**/
    private AppCompatTextView goodPriceTV;/**商品价格**/
    private AppCompatTextView orderNumTV;/**订单编号**/
    private AppCompatTextView sellerOrderNumTV;/**商家订单编号**/
    private AppCompatTextView dateTimeTV;/**订单日期**/
    private Button sendBtn;
    private Button modifyBtn;
    /**
     * Container for all order fields; it stays invisible until refreshData receives a non-null
     * order, so an empty form is never shown.
     */
    private View rootView;
    @Override
    public void initViews(Context context, View view) {
        shopNameTV = findViewById(ResourceIds.shop_name);
        statusTV = findViewById(ResourceIds.status);
        goodNameTV = findViewById(ResourceIds.good_name);
        goodPriceTV = findViewById(ResourceIds.good_price);
        orderNumTV = findViewById(ResourceIds.order_num);
        sellerOrderNumTV = findViewById(ResourceIds.seller_num);
        dateTimeTV = findViewById(ResourceIds.order_date);
        sendBtn = findViewById(ResourceIds.commit_btn);
        modifyBtn = findViewById(ResourceIds.modify_btn);
        rootView = findViewById(ResourceIds.content_layout);
        // Both buttons start GONE so they take no space; refreshData alone decides whether they
        // appear, based on the order status.
        rootView.setVisibility(View.INVISIBLE);
        sendBtn.setVisibility(View.GONE);
        modifyBtn.setVisibility(View.GONE);
    }

    @Override
    public void initListeners() {
        sendBtn.setOnClickListener(this);
        modifyBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);
        // The presenter must be created and attached before loadOrderDelayed, so its results reach
        // this activity through the OrderDetailView callbacks.
        presenter = new OrderDetailPresenter(this);
        presenter.attachView(this);
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is requested and the content layout stays invisible; a missing
        // "order_id" key passes null to the presenter.
        if (bundle != null) {
            String orderId = bundle.getString("order_id");
            presenter.loadOrderDelayed(orderId);
        }
    }

    /**
     * A null view or null text leaves the field's current text as it is. Otherwise the text layout
     * is precomputed by PrecomputedTextCompat on its default executor (the null argument), and the
     * TextView applies the result when it is next measured.
     */
    private void setText(AppCompatTextView textView, String text) {
        if (textView == null || text == null) {
            return;
        }
        textView.setTextFuture(PrecomputedTextCompat.getTextFuture(
                text,
                textView.getTextMetricsParamsCompat(),
                null));
    }

    @Override
    public String getName() {
        return getString(R.string.string_order_detail);
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void showErrorAlert(String errorMsg) {
        mLayerHelper.showAlert(1, null, errorMsg, getString(R.string.string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    /**
     * A null order changes nothing, so the screen keeps whatever it showed before.
     */
    @Override
    public void refreshData(OrderDetailInfo orderDetail) {
        if (orderDetail != null) {
            rootView.setVisibility(View.VISIBLE);
            setText(shopNameTV, orderDetail.getSellerName());
            try {
                // Each status maps to a label and button state: "COMPLETE" shows send, and shows
                // modify only when isCanUpdate is true; "WAITING_FOR_DELIVERY", "OBLIGATIONS" and
                // any other value hide both. A null status makes the string switch throw; the
                // catch then leaves the label and buttons unchanged while the fields below still
                // fill.
                switch (orderDetail.getStatus()) {
                    case "COMPLETE":
                        setText(statusTV, getString(R.string.string_complete));
                        sendBtn.setVisibility(View.VISIBLE);
                        if (orderDetail.isCanUpdate()) {
                            modifyBtn.setVisibility(View.VISIBLE);
                        } else {
                            modifyBtn.setVisibility(View.GONE);
                        }
                        break;
                    case "WAITING_FOR_DELIVERY":
                        setText(statusTV, getString(R.string.string_payed));
                        sendBtn.setVisibility(View.GONE);
                        modifyBtn.setVisibility(View.GONE);
                        break;
                    case "OBLIGATIONS":
                        setText(statusTV, getString(R.string.string_order_pending_pay));
                        sendBtn.setVisibility(View.GONE);
                        modifyBtn.setVisibility(View.GONE);
                        break;
                    default:
                        setText(statusTV, getString(R.string.string_unknown_status));
                        sendBtn.setVisibility(View.GONE);
                        modifyBtn.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception ignored) {
            }
            // These fields are set after the status block whatever its outcome, so a bad status
            // never blocks the rest of the order.
            setText(orderNumTV, orderDetail.getCode());
            setText(sellerOrderNumTV, orderDetail.getBizId());
            setText(goodNameTV, orderDetail.getGoodsName());
            setText(goodPriceTV, orderDetail.getTotalPrice());
            setText(dateTimeTV, orderDetail.getDate());
        }
    }


    @Override
    public void skipToLogin() {
        // LoginActivity is started first, and ActivityUtils then finishes the open activities, so
        // the login screen is what remains.
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The order comes from the presenter, not from the views, and is null before loading has
        // finished; both helpers ignore a null order.
        OrderDetailInfo order = presenter.getOrderDetail();
        switch (v.getId()) {
            case ResourceIds.commit_btn:
                sendBill(order);
                break;
            case ResourceIds.modify_btn:
                modifyBill(order);
                break;
            default:
                break;
        }
    }

    private void sendBill(OrderDetailInfo order) {
        if (order != null) {
            // On the first send the user goes to ReceiptActivity with bill_update false; after
            // that, the presenter fetches the email for the order id instead.
            if (order.isFirst()) {
                Bundle bundle = new Bundle();
                bundle.putCharSequence("order_id", order.getOrderId());
                bundle.putBoolean("bill_update", false);
                startActivity(ReceiptActivity.class, bundle);
            } else {
                presenter.fetchEmail(order.getOrderId());
            }
        }
    }

    private void modifyBill(OrderDetailInfo order) {
        // isCanUpdate is checked again here, even though the modify button only appears when it is
        // true. ReceiptActivity is opened with bill_update true to mark an edit.
        if (order != null && order.isCanUpdate()) {
            Bundle bundle = new Bundle();
            bundle.putCharSequence("order_id", order.getOrderId());
            bundle.putBoolean("bill_update", true);
            startActivity(ReceiptActivity.class, bundle);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_order_detail;
    }

    @Override
    public int getToolBarId() {
        return ResourceIds.toolbar;
    }
}
