/*
 * Loads one order's details for the detail screen, lets the user mail the order's bill to an email
 * address, and reloads the order when a finished ResultState event arrives. loadOrderDelayed posts
 * a DelayedLoadTask that calls fetchOrderDetail after half a second. A successful response is kept
 * in orderDetail, which both getOrderDetail and the event reload read. fetchEmail asks the server
 * for a stored address and then opens an input dialog prefilled with it; the dialog's OK button
 * leads to sendBill. A response with code 401 sends the view to login. detachView cancels tagged
 * requests and pending posts before the base detach runs.
 */
package cn.valnetia.electronic.signature.presenter;

import android.os.Handler;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.dialog.CustomAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.bean.OrderDetailInfo;
import cn.valnetia.electronic.signature.events.ResultState;
import cn.valnetia.electronic.signature.network.api.OrderApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.callback.EmailCallback;
import cn.valnetia.electronic.signature.network.callback.OrderDetailResponseParser;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.network.response.GetEmailResponse;
import cn.valnetia.electronic.signature.network.response.OrderDetailResponse;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.view.activity.OrderDetailActivity;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.network.RequestCanceller;

import com.elven.util.library.util.RegexUtils;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import okhttp3.Call;

/**
 * @description 订单详情
 */

public class OrderDetailPresenter extends BasePresenter<OrderDetailView> {

    /**
     * 订单数据
     */
    private OrderDetailInfo orderDetail;
    /**
     * 处理第一次加载
     */
    private boolean firstLoad = true;
    /**
     * Created lazily on the first delayed load. The no-argument Handler binds to the calling
     * thread's Looper, so loadOrderDelayed must run on a thread that has one, such as the main
     * thread.
     */
    private Handler handler;
    /**
     * Holds only the most recently posted task; detachView clears any other posts through
     * removeCallbacksAndMessages.
     */
    private DelayedLoadTask loadTask;
    /**
     * Host for the bill dialog in showBillDialog, while the dialog's strings come from context.
     */
    private OrderDetailActivity activity;

    public OrderDetailPresenter(OrderDetailActivity activity) {
        super(true);
        this.activity=activity;
    }

    public OrderDetailInfo getOrderDetail() {
        return orderDetail;
    }

    /**
     * @param orderId
     * @description 延迟加载订单详情
     */
    public void loadOrderDelayed(String orderId) {
        if (handler == null) {
            handler = new Handler();
        }
        // Each call posts a new task and leaves any earlier one queued, so two calls within 500 ms
        // fetch twice.
        loadTask = new DelayedLoadTask(this, orderId);
        handler.postDelayed(loadTask, 500);
    }

    /**
     * Reloads the shown order when a finished ResultState arrives on the main thread. Before a
     * detail response has succeeded there is no order to reload, and the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultState state) {
        if (state != null && state.isDone() && orderDetail != null) {
            fetchOrderDetail(orderDetail.getOrderId());
        }
    }

    private void fetchOrderDetail(String orderId) {
        // Only the first fetch shows the loading tip, so reloads triggered by ResultState run
        // without one. hideLoading is called only on a code-0 response.
        if (firstLoad) {
            firstLoad = false;
            view.showLoading("Loading...");
        }
        String token = PrefProvider.getUserPref().getToken();
        // The "order_detail" tag lets detachView cancel this request; sendBill uses the same tag.
        OrderApi.getInstance().getOrderDetail("order_detail", orderId, token,
                new OrderDetailResponseParser() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Any exception thrown while showing the alert is caught and dropped, as
                        // in the other callbacks here.
                        try {
                            view.showErrorAlert(context.getString(R.string.string_server_error));
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void parse(OrderDetailResponse response, int id) {
                        try {
                            // The data is stored before refreshData runs, so a later ResultState
                            // event reloads this order's id.
                            if (response.getCode() == 0) {
                                view.hideLoading();
                                orderDetail = response.getData();
                                view.refreshData(orderDetail);
                            } else {
                                // Code 401 sends the user to login; any other nonzero code shows
                                // the server's message.
                                if (response.getCode()==401) {
                                    view.skipToLogin();
                                }else {
                                    view.showErrorAlert(response.getMessage());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    public void fetchEmail(final String orderId) {
        // Null shows the loading state with no tip text.
        view.showLoading(null);
        String token = PrefProvider.getUserPref().getToken();
        OrderApi.getInstance().getBillMessage("get_email", token, orderId, new EmailCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request still opens the dialog with a null prefill, so the user can
                // type an address.
                try {
                    view.hideLoading();
                    showBillDialog(orderId, null);//用户邮箱为空
                } catch (Exception ignore) {
                }
            }

            @Override
            public void parse(GetEmailResponse response, int id) {
                try {
                    view.hideLoading();
                    // Code 0 prefills the dialog with the returned data. Code 401 goes to login,
                    // and any other code only hides loading without opening a dialog.
                    if (response.getCode() == 0) {
                        showBillDialog(orderId, (response != null) ? response.getData() : null);
                    } else {
                        if (response.getCode()==401) {
                            view.skipToLogin();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void showBillDialog(final String orderId, String inputEmail) {
        CustomAlertDialog dialog = new CustomAlertDialog(activity, null, CustomAlertDialog.DIALOG_THEME.HAS_TITLE_TWO_INPUT);
        dialog.showDialog();
        dialog.setTitle(context.getString(R.string.string_open_bill));
        dialog.setContent(context.getString(R.string.string_generate_bill_tip));
        dialog.setOKText(context.getString(R.string.string_send));
        dialog.setCancelText(context.getString(R.string.string_cancel));
        // The prefill is null when the email lookup failed.
        dialog.setEditText(inputEmail);
        dialog.setAlertDialogListener(new CustomAlertDialog.AlertDialogListener() {
            @Override
            public void clickOk(String text, int type) {
                // Null text gets a prompt here; empty or malformed text is caught by sendBill's
                // own checks.
                if (text == null) {
                    ToastUtil.showBottomToast(context, context.getString(R.string.string_input_email_please));
                    return;
                }
                sendBill(orderId, text);
            }

            @Override
            public void clickCancel(int type) {

            }

            @Override
            public void singleOk(String text, int type) {

            }
        });
    }

    public void sendBill(String orderId, String inputEmail) {
        if (orderId == null) {
            return;
        }
        if (GeneralUtils.isNullOrEmpty(inputEmail)) {
            ToastUtil.showCenterToast(context, context.getString(R.string.string_input_email));
            return;
        } else if (!RegexUtils.isEmail(inputEmail)) {
            ToastUtil.showCenterToast(context, context.getString(R.string.string_not_email));
            return;
        }
        String token = PrefProvider.getUserPref().getToken();
        view.showLoading(context.getString(R.string.string_sending_bill));
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("orderId", orderId);
        jsonObject.addProperty("emailTo", inputEmail);
        // Shares the "order_detail" tag with the detail fetch, so detachView cancels this request
        // as well.
        OrderApi.getInstance().reSendBill("order_detail", token, jsonObject.toString(),
                new CommonCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        try {
                            view.showErrorAlert(context.getString(R.string.string_server_error));
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void parse(CommonResponse response, int id) {
                        try {
                            // On code 0 loading is hidden and a bottom toast reports success; the
                            // order is not reloaded.
                            if (response.getCode() == 0) {
                                view.hideLoading();
                                ToastUtil.showBottomToast(context, context.getString(R.string.string_send_success));
                            } else {
                                if (response.getCode()==401) {
                                    view.skipToLogin();
                                }else {
                                    view.showErrorAlert(response.getMessage());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }


    @Override
    public void detachView() {
        // Cancels in-flight requests by tag before the view is released. The "order_detail" tag
        // covers both the detail fetch and sendBill.
        RequestCanceller.getInstance().cancel("order_detail");
        RequestCanceller.getInstance().cancel("get_email");
        RequestCanceller.getInstance().cancel("order_detail");
        if (handler != null) {
            try {
                // removeCallbacks drops the latest DelayedLoadTask, and
                // removeCallbacksAndMessages(null) drops every other pending post on this handler,
                // including tasks from earlier loadOrderDelayed calls.
                handler.removeCallbacks(loadTask);
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
            }
        }
        // The base detach runs last, once no delayed fetch is still pending.
        super.detachView();
    }

    /**
     * @description 延迟加载
     */
    private static class DelayedLoadTask implements Runnable {
        private OrderDetailPresenter presenter;
        private String orderId;

        public DelayedLoadTask(OrderDetailPresenter presenter, String orderId) {
            this.presenter = presenter;
            this.orderId = orderId;
        }

        @Override
        public void run() {
            presenter.fetchOrderDetail(orderId);
        }
    }
}
