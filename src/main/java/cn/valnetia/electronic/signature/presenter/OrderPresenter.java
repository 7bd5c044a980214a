/*
 * Drives an order list screen and its payment flow. Orders are fetched page by page from OrderApi
 * and pushed to the OrderListView. payOrder asks the server for payment info, and payWithAlipay
 * hands it to the Alipay PayTask on a worker thread. The result comes back as an AlipayEvent on
 * EventBus, which onEventMainThread receives; a "9000" status notifies the server through
 * confirmPayBack, whose callback reloads page one after 500 ms. The shared isPaying flag, set only
 * on payment success, makes the next list response post a VerifyState instead of hiding the
 * loading view, and detachView cancels every request by its tag.
 */
package cn.valnetia.electronic.signature.presenter;

import android.os.Handler;
import android.text.TextUtils;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.events.VerifyState;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.OrderApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.callback.OrderCallback;
import cn.valnetia.electronic.signature.network.callback.OrderPayResponseParser;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.network.response.OrderPayResponse;
import cn.valnetia.electronic.signature.network.response.OrderResponse;
import cn.valnetia.electronic.signature.pay.alipay.AlipayEvent;
import cn.valnetia.electronic.signature.pay.alipay.PayResult;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.view.activity.OrderActivity;
import cn.valnetia.widget.ToastUtil;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import cn.valnetia.zensatra.base.library.http.RequestCanceller;

public class OrderPresenter extends BasePresenter<OrderListView> {

    /**
     * 刷新任务
     */
    private RefreshTask refreshTask;

    /**
     * 延时刷新用的Handler
     */
    private Handler handler;

    /**
     * 当前分页
     */
    private int page = 1;

    /**
     * 分页大小
     */
    private int pageSize = 10;

    /**
     * OrderActivity
     */
    private OrderActivity activity;

    /**
     * 标示订单状态
     */
    private boolean isPaying = false;

    public OrderPresenter(OrderActivity activity) {

        super(true);

        // The activity is kept because PayTask needs it as its constructor argument and it
        // supplies the fallback failure text in onEventMainThread.
        this.activity = activity;

    }

    /**
     * 自动刷新
     */
    public void startAutoRefresh() {

        // Resetting the page here lets a later loadNextPage continue with page 2 after the auto
        // refresh has loaded page one.
        page = 1;

        if (handler == null) {

            // A Handler built with no arguments binds to the Looper of the calling thread, so
            // RefreshTask later runs on that thread.
            handler = new Handler();

        }

        // A fresh task is made on each call; detachView's removeCallbacksAndMessages(null) also
        // clears any earlier task still pending.
        refreshTask = new RefreshTask(this);

        handler.postDelayed(refreshTask, 500);

    }

    /**
     * refresh order
     */
    public void refreshOrders() {

        // Clearing the flag makes a manual refresh hide the loading view rather than post a
        // VerifyState.
        isPaying = false;

        page = 1;

        // Page one is requested with a fixed size of 10, matching pageSize, so the next
        // loadNextPage asks for page 2.
        requestOrders("1", "10", false);

    }

    /**
     * load next page data
     */
    public void loadNextPage() {

        isPaying = false;

        // The page is advanced before the request, e.g. after a refresh page is 1 and this call
        // requests "2" with size "10".
        page++;

        requestOrders(page + "", pageSize + "", true);

    }

    /**
     * load orders
     * @param pageNo 当前页
     * @param size 分页的大小
     */
    private void requestOrders(String pageNo, String size, final boolean isLoadMore) {

        final String token = PrefProvider.getUserPref().getToken();

        // The "request_order" tag is what detachView cancels.
        OrderApi.getInstance().getOrderList("request_order", pageNo, size, token, new OrderCallback() {

            @Override
            public void onFailure(Call call, Exception exception, int id) {

                // Any exception thrown while updating the view is swallowed, so the callback never
                // propagates it.
                try {

                    view.showNoData(context.getString(R.string.string_try_pull_order));
                    view.showSnackBarTip(context.getString(R.string.string_service_error));

                    // After a payment, a VerifyState with verified true tells subscribers the
                    // post-payment refresh has ended; the flag is cleared first so only this first
                    // response posts it.
                    if (isPaying) {

                        isPaying = false;

                        VerifyState state = new VerifyState();

                        state.setVerified(true);

                        // 广播，通知刷新结束
                        EventBus.getDefault().post(state);

                    } else {

                        view.hideLoading();
                    }

                } catch (Exception ignored) {}

            }

            @Override
            public void onSuccess(OrderResponse response, int id) {

                try {

                    if (isPaying) {

                        isPaying = false;

                        VerifyState state = new VerifyState();

                        state.setVerified(true);

                        // 广播，通知刷新结束
                        EventBus.getDefault().post(state);

                    } else {

                        view.hideLoading();

                    }

                    // Code 0 is success, 401 means the token expired and sends the user to login,
                    // and any other code shows the server's message.
                    if (response.getCode() == 0) {


                        if (isLoadMore) {

                            // When loading more, a null or empty page shows a "no more" toast and
                            // leaves the list as it is; a refresh passes the data to the view even
                            // when it is null or empty.
                            if (response.getData() == null || response.getData().isEmpty()) {

                                ToastUtil.showBottomToast(context, context.getString(R.string.string_no_more));

                            } else {

                                view.loadMore(response.getData());

                            }

                        } else {

                            view.refreshData(response.getData());

                        }

                    } else if (response.getCode() == 401) {//token过期的处理

                        view.skipToLogin();

                    } else {

                        view.showNoData(context.getString(R.string.string_try_pull_order));
                        view.showSnackBarTip(response.getMessage());

                    }

                } catch (Exception ignored) {}

            }

        });

    }

    /**
     * order pay
     * @param orderId order id
     */
    public void payOrder(final String orderId) {

        // The loading view is shown before the request and hidden by the failure path or by later
        // steps.
        view.showLoading(context.getString(R.string.string_paying));

        String token = PrefProvider.getUserPref().getToken();

        OrderApi.getInstance().orderPay("request_order_pay", token, orderId, new OrderPayResponseParser() {

            @Override
            public void onFailure(Call call, Exception exception, int id) {

                try {

                    view.hideLoading();
                    view.showSnackBarTip(context.getString(R.string.string_get_order_pay_info_failed));

                } catch (Exception ignored) {}

            }

            @Override
            public void onSuccess(OrderPayResponse response, int id) {

                try {

                    if (response.getCode() == 0) {//请求支付信息成功

                        // The response data is the payment info string handed to the SDK.
                        payWithAlipay(orderId, response.getData());

                    } else if (response.getCode() == 401) {// token过期

                        view.skipToLogin();

                    } else {// 请求失败

                        // Code 1 means the pay request failed.
                        showPayResult(1, response.getMessage());

                    }

                } catch (Exception ignored) {

                    // If handling the response throws, the loading view is still hidden.
                    view.hideLoading();

                }

            }

        });

    }

    /**
     * 支宝支付
     */
    private void payWithAlipay(final String orderId, final String payInfo) {

        // A null or empty payment string only shows a tip and never starts the SDK.
        if (GeneralUtils.isNotNullOrEmpty(payInfo)) {

            // payV2 blocks until the payment UI returns, so it runs on the thread pool, not the UI
            // thread.
            ThreadPool.getInstance().execute(new Runnable() {

                @Override
                public void run() {

                    PayTask alipay = new PayTask(activity);

                    Map<String, String> result = alipay.payV2(payInfo, true);

                    Logger.i(result.toString());

                    AlipayEvent event = new AlipayEvent();

                    event.setOrderId(orderId);

                    event.setResult(result);

                    // 广播
                    EventBus.getDefault().post(event);

                }

            });

        } else {

            view.showSnackBarTip(context.getString(R.string.string_order_info_can_not_null));

        }

    }

    /**
     * 支付后回调
     * @param event event
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AlipayEvent event) {

        // Events without a result map are ignored.
        if (event != null && event.getResult() != null) {

            // 支付宝返回此次支付结果及加签
            PayResult result = new PayResult(event.getResult());

            // 获取返回结果
            String resultInfo = result.getResult();

            // 获取支付结果状态信息
            String resultStatus = result.getResultStatus();

            // 支付成功
            if (TextUtils.equals(resultStatus, "9000")) {

                // The flag is set before confirmPayBack so that the refresh it starts posts a
                // VerifyState.
                isPaying = true;

                confirmPayBack(event.getOrderId());

                // Code 2 means payment succeeded.
                showPayResult(2, context.getString(R.string.string_pay_success_go_to_issue));

            } else {// 各种失败

                String memo = result.getMemo();

                // A null memo falls back to the generic failure text; code 3 means payment failed.
                memo = memo == null ? activity.getString(R.string.string_pay_failed) : memo;

                showPayResult(3, memo);

            }

        }

    }

    /**
     * 通知后台此次支付结束
     *
     * @param orderId orderId
     */
    private void confirmPayBack(String orderId) {

        String token = PrefProvider.getUserPref().getToken();

        OrderApi.getInstance().payBack("request_order_pay_back", orderId, token, new CommonCallback() {

            @Override
            public void onFailure(Call call, Exception exception, int id) {

                // Both outcomes of the pay-back call start the auto refresh, so the list reloads
                // even if the server notification fails.
                Logger.e(exception, "支付", "");

                // 开始自动加载
                startAutoRefresh();

            }

            @Override
            public void onSuccess(CommonResponse response, int id) {

                // 开始自动加载
                startAutoRefresh();

            }

        });

    }

    /**
     * 显示支付结果
     * @param code 1支付请求失败2支付成功3支付失败
     * @param msg 提示信息
     */
    private void showPayResult(int code, String msg) {

        view.showPayResultAlert(code, msg);

    }

    @Override
    public void detachView() {

        // Removing pending callbacks stops a queued RefreshTask from sending a request after
        // detach.
        if (handler != null) {

            try {

                handler.removeCallbacks(refreshTask);

                handler.removeCallbacksAndMessages(null);

            } catch (Exception ignored) {}

        }

        // These are the three tags used by requestOrders, payOrder and confirmPayBack.
        RequestCanceller.getInstance().cancel("request_order");

        RequestCanceller.getInstance().cancel("request_order_pay");

        RequestCanceller.getInstance().cancel("request_order_pay_back");

        super.detachView();

    }

    /**
     * 刷新任务
     */
    private static class RefreshTask implements Runnable {

        private OrderPresenter presenter;

        /**
         * The task is a static class holding the presenter in a field.
         */
        public RefreshTask(OrderPresenter presenter) {

            this.presenter = presenter;

        }

        @Override
        public void run() {

            // Calls the private requestOrders directly for page one with size 10, keeping isPaying
            // unchanged so a post-payment refresh still posts VerifyState.
            presenter.requestOrders("1", "10", false);

        }

    }

}
