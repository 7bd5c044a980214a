/*
 * Loads a short preview of bills: the first page, two rows, of either the unsigned or the signed
 * list depending on mode. loadData and a finished FinishState event both send the same single-page
 * request, so no paging state is kept. Results go to the view's refresh methods. Failures only
 * hide the loading indicator, and non-success codes other than 401 show the server message.
 * detachView cancels both of this presenter's request tags.
 */
package cn.valnetia.electronic.signature.bill;

import cn.valnetia.electronic.signature.events.FinishState;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.BillApi;
import cn.valnetia.electronic.signature.network.callback.SignRecordResponseParser;
import cn.valnetia.electronic.signature.network.callback.SignatureResponseParser;
import cn.valnetia.electronic.signature.network.response.SignRecordResponse;
import cn.valnetia.electronic.signature.network.response.SignatureResponse;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.net.RequestCanceller;

import com.google.gson.JsonObject;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentBillPresenter extends BasePresenter<RecentBillView> {
    /**
     * Row count for the preview; the page number is fixed at 1 in both requests.
     */
    private int pageSize = 2;

    /**
     * 0 loads unsigned bills and 1 signed bills; other values fall back to unsigned.
     */
    private int mode = 0;

    public RecentBillPresenter() {
        super(true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void loadData() {
        switch (mode) {
            case 0:
                loadUnsigned();
                break;
            case 1:
                loadSigned();
                break;
            default:
                loadUnsigned();
                break;
        }
    }

    private void loadUnsigned() {
        String token = PrefProvider.getUserPref().getToken();
        JsonObject param = new JsonObject();
        param.addProperty("currentPage", 1);
        param.addProperty("pageSize", pageSize);
        String json = param.toString();
        // The tag differs from the ones BillListPresenter uses, so cancelling it here does not
        // touch that presenter's requests.
        BillApi.getInstance().fetchUnsignedBills("SUPPLY_PHONE_TAG1", json, token, new SignatureResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Transport errors are silent here apart from hiding the loader: no toast is shown
                // and there is no page counter to restore.
                try {
                    view.hideLoading();
                } catch (Exception ignore) {

                }
            }

            @Override
            public void onResponse(SignatureResponse response, int id) {
                try {
                    view.hideLoading();
                    if (response.getCode() == 0) {
                        view.refreshUnSignedData(response.getData().getData());
                    } else if (response.getCode() != 401) {
                        ToastUtil.showBottomToast(context, response.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadSigned() {
        String token = PrefProvider.getUserPref().getToken();
        JsonObject param = new JsonObject();
        param.addProperty("currentPage", 1);
        param.addProperty("pageSize", pageSize);
        String json = param.toString();
        // Same request as loadUnsigned, but for signed bills, with its own tag and
        // SignRecordResponse rows.
        BillApi.getInstance().fetchSignedBills("SIGNED_BILL_TAG1", json, token, new SignRecordResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.hideLoading();

                } catch (Exception ignore) {

                }
            }

            @Override
            public void onResponse(SignRecordResponse response, int id) {
                try {
                    view.hideLoading();
                    if (response.getCode() == 0) {
                        view.refreshSignedData(response.getData().getData());
                    } else if (response.getCode() != 401) {
                        ToastUtil.showBottomToast(context, response.getMessage());
                    }
                } catch (Exception ignore) {

                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishState state) {
        // A finished state reloads the preview for the current mode on the main thread.
        if (state.isFinished()) {
            switch (mode) {
                case 0:
                    loadUnsigned();
                    break;
                case 1:
                    loadSigned();
                    break;
                default:
                    loadUnsigned();
                    break;
            }
        }
    }

    /**
     * Cancels both preview tags before the base implementation runs.
     */
    @Override
    public void detachView() {
        RequestCanceller.getInstance().cancelTag("SUPPLY_PHONE_TAG1");
        RequestCanceller.getInstance().cancelTag("SIGNED_BILL_TAG1");
        super.detachView();
    }
}
