/*
 * Backs an electronic receipt screen. It reads the saved user's email, loads receipt details for
 * an order, and sends or modifies a receipt. sendReceipt and modifyReceipt check the same four
 * inputs in the same order, showing a centre toast and stopping at the first failure, then post a
 * JSON body through OrderApi. On code 0 each posts a ResultState on EventBus, shows a toast and
 * finishes the activity; 401 sends the user to login, and other codes show the server message in
 * an error alert. Each request carries a tag so detachView can cancel it.
 */
package cn.valnetia.electronic.signature.presenter;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.events.ResultState;
import cn.valnetia.electronic.signature.network.api.OrderApi;
import cn.valnetia.electronic.signature.network.callback.BillCallback;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.BillResponse;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.RegexUtils;
import com.google.gson.JsonObject;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

import cn.valnetia.zensatra.base.library.http.RequestCanceller;

public class ReceiptPresenter extends BasePresenter<BillView> {

    public ReceiptPresenter() {

        super(false);

    }

    /**
     * 获取用户邮箱
     */
    public String getUserEmail() {

        // Looks up the stored UserInfo for the current user id; when none is stored the result is
        // null.
        String userId = PrefProvider.getUserPref().getUserId();

        UserInfo info = PrefProvider.getUserPref().getUserInfo(userId);

        if (info != null) {

            return info.getEmail();

        }

        return null;
    }

    /**
     * 发送电子发票
     * @param orderId orderId
     * @param consumer consumer
     * @param consumerTax consumerTax
     * @param email email
     */
    public void sendReceipt(String orderId, String consumer, String consumerTax, String email) {

        // A null order id returns silently, with no toast, unlike the field checks below.
        if (orderId == null) return;

        // Checks run as consumer, tax number, email present, then email format; e.g. an empty
        // consumer with a badly formed email only shows the consumer prompt.
        if (GeneralUtils.isNullOrEmpty(consumer)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_input_consumer));

            return;

        }

        if (GeneralUtils.isNullOrEmpty(consumerTax)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_input_consumer_tax));

            return;

        }

        if (GeneralUtils.isNullOrEmpty(email)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_input_email));

            return;

        }

        if (!RegexUtils.isEmail(email)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_not_email));

            return;

        }

        String token = PrefProvider.getUserPref().getToken();

        // The loading view is shown only after every check has passed.
        view.showLoading(context.getString(R.string.string_sending_bill));

        // The email goes into the body under the key "mailTo", next to orderId, consumer and
        // consumerTax.
        JsonObject object = new JsonObject();

        object.addProperty("orderId", orderId);
        object.addProperty("consumer", consumer);
        object.addProperty("consumerTax", consumerTax);
        object.addProperty("mailTo", email);

        // The body is sent as a JSON string, tagged "receipt_tag" for cancellation.
        OrderApi.getInstance().sendBill("receipt_tag", token, object.toString(), new CommonCallback() {

            @Override
            public void onFailure(Call call, Exception exception, int id) {

                // A transport failure shows the generic server error alert; any exception from the
                // view is swallowed.
                try {

                    view.showErrorAlert(context.getString(R.string.string_server_error));

                } catch (Exception ignored) {}

            }

            @Override
            public void onSuccess(CommonResponse response, int id) {

                try {

                    view.hideLoading();

                    // The ResultState is posted before the activity finishes, so other subscribers
                    // learn the receipt was sent.
                    if (response.getCode() == 0) {

                        // 广播，通知操作完成
                        ResultState state = new ResultState();
                        state.setDone(true);
                        EventBus.getDefault().post(state);

                        ToastUtil.showBottomToast(context, context.getString(R.string.string_send_success));

                        view.finishActivity();

                    } else if (response.getCode() == 401) {// token过期的处理

                        view.skipToLogin();

                    } else {

                        view.showErrorAlert(response.getMessage());

                    }
                } catch (Exception ignored) {}

            }

        });

    }

    /**
     * 加载发票详情
     * @param orderId orderId
     */
    public void loadReceiptDetail(String orderId) {

        // A null order id sends no request.
        if (orderId == null) return;

        String token = PrefProvider.getUserPref().getToken();

        OrderApi.getInstance().getBillDetail("receipt_detail_tag", token, orderId, new BillCallback() {

            @Override
            public void onFailure(Call call, Exception exception, int id) {

                try {

                    view.showErrorAlert(context.getString(R.string.string_server_error));

                } catch (Exception ignored) {}

            }

            @Override
            public void onSuccess(BillResponse response, int id) {

                try {

                    // On success the loading view is hidden and the detail data goes to the view.
                    if (response.getCode() == 0) {

                        view.hideLoading();

                        view.refreshData(response.getData());

                    } else if (response.getCode() == 401) {// token过期的处理

                        view.skipToLogin();

                    } else {

                        view.showErrorAlert(response.getMessage());

                    }

                } catch (Exception ignored) {}

            }

        });

    }

    /**
     * 修改发票信息
     * @param orderId orderId
     * @param consumer consumer
     * @param consumerTax consumerTax
     * @param email email
     */
    public void modifyReceipt(String orderId, String consumer, String consumerTax, String email) {

        // Same checks and order as sendReceipt; a null order id returns with no message.
        if (orderId == null) return;

        if (GeneralUtils.isNullOrEmpty(consumer)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_input_consumer));

            return;

        }

        if (GeneralUtils.isNullOrEmpty(consumerTax)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_input_consumer_tax));

            return;

        }

        if (GeneralUtils.isNullOrEmpty(email)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_input_email));

            return;

        }

        if (!RegexUtils.isEmail(email)) {

            ToastUtil.showCenterToast(context, context.getString(R.string.string_not_email));

            return;

        }

        String token = PrefProvider.getUserPref().getToken();

        // The same "sending" loading text as sendReceipt is shown.
        view.showLoading(context.getString(R.string.string_sending_bill));

        JsonObject object = new JsonObject();

        object.addProperty("orderId", orderId);
        object.addProperty("consumer", consumer);
        object.addProperty("consumerTax", consumerTax);
        object.addProperty("mailTo", email);

        // Same JSON body as sendReceipt, sent to the modify endpoint under its own tag.
        OrderApi.getInstance().modifyBill("receipt_modify_tag", token, object.toString(), new CommonCallback() {

            @Override
            public void onFailure(Call call, Exception exception, int id) {

                try {

                    view.showErrorAlert(context.getString(R.string.string_server_error));

                } catch (Exception ignored) {}

            }

            @Override
            public void onSuccess(CommonResponse response, int id) {

                try {

                    view.hideLoading();

                    // Success posts the same ResultState as sending, but shows the modify-success
                    // toast.
                    if (response.getCode() == 0) {

                        // 广播，通知操作完成
                        ResultState state = new ResultState();
                        state.setDone(true);
                        EventBus.getDefault().post(state);

                        ToastUtil.showBottomToast(context, context.getString(R.string.string_modify_success));

                        view.finishActivity();

                    } else if (response.getCode() == 401) {// token过期的处理

                        view.skipToLogin();

                    } else {

                        view.showErrorAlert(response.getMessage());

                    }
                } catch (Exception ignored) {}

            }

        });

    }

    @Override
    public void detachView() {

        // Cancels the send and detail requests by tag before the base detach.
        RequestCanceller.getInstance().cancel("receipt_tag");
        RequestCanceller.getInstance().cancel("receipt_detail_tag");

        super.detachView();
    }
}
