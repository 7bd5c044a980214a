/*
 * Groups order and invoice requests behind one lazily created singleton. Every method runs the
 * same sequence: if the device is offline it shows a toast and calls onError with code -1;
 * otherwise it defaults a null tag, builds a request carrying token headers and passes the
 * ResultCallback to execute, reporting thrown exceptions as -100. The methods differ in how data
 * travels. Order paging and deletion build a small JSON body here, order lookups send the id as an
 * orderId query parameter, and invoice ids go into the URL path. Invoice send, resend and update
 * post a JSON string the caller already serialized.
 */
package cn.valnetia.electronic.signature.network.api;

import cn.valnetia.baselibrary.utils.NetworkUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.net.RequestCanceller;
import cn.valnetia.zensatra.base.library.net.callback.ResultCallback;

import com.google.gson.JsonObject;

import okhttp3.MediaType;

public class OrderApi {
    private OrderApi() {
    }

    /**
     * Loaded only on the first getInstance call, which makes creation lazy and limits it to one
     * instance under JVM class initialization rules.
     */
    private static class Holder {
        private static final OrderApi INSTANCE = new OrderApi();
    }

    /*-------------------------------------单例模式------------------------------*/
    public static OrderApi getInstance() {
        return Holder.INSTANCE;
    }
    /*-------------------------------------单例模式------------------------------*/


    /**
     * 获取订单列表
     *
     * @param tag
     * @param currentPage
     * @param pageSize
     * @param accessToken
     * @param call
     */
    public void getOrderList(String tag, String currentPage, String pageSize, String accessToken, ResultCallback call) {
        // The offline branch returns no request at all; the callback receives code -1 with a null
        // first argument.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            // Here the tag default and the JSON body are prepared before the try, so only the
            // request chain below is inside it.
            if (tag == null) {
                tag = "getOrderList";
            }
            // Both paging values are added as JSON strings, not numbers: currentPage "1" and
            // pageSize "10" give {"currentPage":"1","pageSize":"10"}.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("currentPage", currentPage);
            jsonObject.addProperty("pageSize", pageSize);

            try {
                RequestCanceller.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/order/user/info").content(jsonObject.toString())
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);

            } catch (Exception ex) {
                // Reached only when building or starting the request throws; reported as -100 so
                // callers can tell it from the offline -1.
                call.onError(null, ex, -100);
            }

        }
    }


    /**
     * 支付订单
     *
     * @param tag
     * @param accessToken
     * @param orderID
     * @param call
     */
    public void orderPay(String tag, String accessToken, String orderID, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "orderPay";
                }
                // The order id travels as the orderId query parameter of a GET, with no request
                // body.
                RequestCanceller.get().url("http://203.0.113.10:21001/api/biz/sign/biz/order/pay")
                        .addParam("orderId", orderID)
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }
    }


    /**
     * 退款
     *
     * @param tag
     * @param orderID
     * @param accessToken
     * @param call
     */
    public void payBack(String tag, String orderID, String accessToken, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "payBack";
                }
                // Same request shape as orderPay; only the endpoint path and the default tag
                // differ.
                RequestCanceller.get().url("http://203.0.113.10:21001/api/biz/sign/biz/order/back")
                        .addParam("orderId", orderID)
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }

    }

    /**
     * 删除订单
     *
     * @param tag
     * @param certID
     * @param accessToken
     * @param call
     */
    public void deleteOrder(String tag, String certID, String accessToken, ResultCallback call) {

        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            if (tag == null) {
                tag = "deleteOrder";
            }
            JsonObject jsonObject = new JsonObject();
            // The certID argument is sent under the key certId in the JSON body.
            jsonObject.addProperty("certId", certID);
            try {
                // This is the only call here that uses the DELETE builder, yet it still carries a
                // JSON body and media type.
                RequestCanceller.delete().url("http://203.0.113.10:21001/api/biz/sign/biz/order/delete").content(jsonObject.toString())
                        .headers(RequestHeaders.createHeaders(accessToken))
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }
    }

    /**
     * 获取订单详情页数据
     *
     * @param tag
     * @param orderID
     * @param accessToken
     * @param call
     */
    public void getOrderDetail(String tag, String orderID, String accessToken, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "orderDetail";
                }
                // A GET with orderId as a query parameter, like orderPay, against the order info
                // path.
                RequestCanceller.get().url("http://203.0.113.10:21001/api/biz/sign/biz/order/info")
                        .addParam("orderId", orderID)
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }

    }

    /**
     * 送账单
     *
     * @param tag
     * @param accessToken
     * @param sendBillBean
     * @param call
     */
    public void sendBill(String tag, String accessToken, String sendBillBean, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "sendBill";
                }
                // The sendBillBean string is posted as-is; this method does not build or validate
                // the JSON.
                RequestCanceller.postString().headers(RequestHeaders.createHeaders(accessToken))
                        .url("http://203.0.113.10:21001/api/biz/sign/biz/invoice/sent")
                        .content(sendBillBean)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }

    }


    /**
     * 再次送账单
     *
     * @param tag
     * @param accessToken
     * @param sendBillBean
     * @param call
     */
    public void reSendBill(String tag, String accessToken, String sendBillBean, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "reSendBill";
                }
                // Same request shape as sendBill, sent to the resend path.
                RequestCanceller.postString().headers(RequestHeaders.createHeaders(accessToken))
                        .url("http://203.0.113.10:21001/api/biz/sign/biz/invoice/resent")
                        .content(sendBillBean)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }

    }

    /**
     * 获取账单短信
     *
     * @param tag
     * @param accessToken
     * @param id          账单id
     * @param call
     */
    public void getBillMessage(String tag, String accessToken, String id, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            // This default tag is the same string reSendBill uses, so both requests carry equal
            // tags when callers pass null.
            if (tag == null) {
                tag = "reSendBill";
            }
            // The id is substituted into the path. For example, id "42" gives a URL ending in
            // /invoice/message/42, and a null id becomes the literal text "null".
            String url = String.format("http://203.0.113.10:21001/api/biz/sign/biz/invoice/message/%1$s", id);
            try {
                // A plain GET with no query parameters, since all input is already in the URL.
                RequestCanceller.get().headers(RequestHeaders.createHeaders(accessToken)).url(url).tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }

    }


    /**
     * 获取账单详情
     *
     * @param tag
     * @param accessToken
     * @param id          账单id
     * @param call
     */
    public void getBillDetail(String tag, String accessToken, String id, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            if (tag == null) {
                tag = "getBillDetail";
            }
            // Formatted like getBillMessage, but under the invoice/all path, e.g. id "42" ends in
            // /invoice/all/42.
            String url = String.format("http://203.0.113.10:21001/api/biz/sign/biz/invoice/all/%1$s", id);
            try {
                RequestCanceller.get().headers(RequestHeaders.createHeaders(accessToken)).url(url).tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }
    }


    /**
     * 修改账单
     *
     * @param tag
     * @param accessToken
     * @param sendBillBean
     * @param call
     */
    public void modifyBill(String tag, String accessToken, String sendBillBean, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "modifyBill";
                }
                // Posts the caller's serialized bill like sendBill, but to the update path.
                RequestCanceller.postString().headers(RequestHeaders.createHeaders(accessToken))
                        .url("http://203.0.113.10:21001/api/biz/sign/biz/invoice/update")
                        .content(sendBillBean)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }


    }

}
