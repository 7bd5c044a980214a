/*
 * Drives a paged bill list that shows either unsigned or signed bills, chosen by mode. loadData
 * and loadNextPage route to a refresh or load-more path for the current mode. Each path adjusts
 * that list's own page counter, then builds a JSON body of currentPage and pageSize and posts it
 * with the stored user token. The response callbacks hand rows to the view, step the counter back
 * when a load-more fails, and send the user to login on code 401. A finished FinishState event
 * reloads the current list from page 1, and detachView cancels both tagged requests.
 */
package cn.valnetia.electronic.signature.bill;

import cn.valnetia.electronic.signature.R;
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

public class BillListPresenter extends BasePresenter<BillListView> {
    /**
     * Page number last requested for the unsigned list: it starts at 1, a refresh resets it to 1,
     * and a load-more raises it before the request is sent.
     */
    private int unsignedPage = 1;
    private int unsignedPageSize = 10;
    /**
     * Separate counter for the signed list, so switching mode leaves the other list's position
     * untouched.
     */
    private int signedPage = 1;
    private int signedPageSize = 10;
    /**
     * 0 selects the unsigned list and 1 the signed list; every switch below sends any other value
     * to the unsigned list.
     */
    private int mode = 0;

    public BillListPresenter() {
        super(true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void loadData() {
        switch (mode) {
            case 0:
                refreshUnsigned();
                break;
            case 1:
                refreshSigned();
                break;
            default:
                refreshUnsigned();
                break;
        }
    }

    /**
     * Requests the page after the last one for the current mode; with unsignedPage at 2, this
     * fetches page 3.
     */
    public void loadNextPage() {
        switch (mode) {
            case 0:
                loadMoreUnsigned();
                break;
            case 1:
                loadMoreSigned();
                break;
            default:
                loadMoreUnsigned();
                break;
        }
    }

    private void refreshUnsigned() {
        unsignedPage = 1;
        fetchUnsigned(true);
    }

    /**
     * The increment must come before the fetch, because fetchUnsigned reads the field when it
     * builds the request body.
     */
    private void loadMoreUnsigned() {
        unsignedPage++;
        fetchUnsigned(false);
    }

    private void refreshSigned(){
        signedPage = 1;
        fetchSigned(true);
    }

    private void loadMoreSigned(){
        signedPage++;
        fetchSigned(false);
    }

    /**
     * refresh decides whether the rows go to refreshUnSignedData or to the load-more and noMore
     * path; the token is read on every call, so a new login is used by the next request.
     */
    private void fetchUnsigned(boolean refresh) {
        String token = PrefProvider.getUserPref().getToken();
        JsonObject param = new JsonObject();
        param.addProperty("currentPage", unsignedPage);
        param.addProperty("pageSize", unsignedPageSize);
        String json = param.toString();
        // The tag lets detachView cancel this request while it is still in flight.
        BillApi.getInstance().fetchUnsignedBills("SUPPLY_PHONE_TAG", json, token, new SignatureResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    // Stepping back makes the next load-more ask for the failed page again: page 3
                    // becomes 4, the call fails, the counter returns to 3, and the next load-more
                    // requests 4 again.
                    unsignedPage--;
                    view.hideLoading();
                    // id -1 means no network connection
                    if (-1 == id) {
                        ToastUtil.showBottomToast(context, R.string.string_network_can_not_available);
                    } else {
                        ToastUtil.showBottomToast(context, R.string.string_server_error);
                    }
                } catch (Exception ignore) {

                }
            }

            @Override
            public void onResponse(SignatureResponse response, int id) {
                try {
                    view.hideLoading();
                    // Code 0 is success, 401 sends the user to login, and any other code shows the
                    // server's message as a toast.
                    if (response.getCode() == 0) {
                        if (refresh) {
                            view.refreshUnSignedData(response.getData().getData());
                        } else {
                            // A null or empty later page is reported through noMore instead of
                            // loadMoreUnSignedData; a refresh passes its rows on as they are, even
                            // if empty.
                            if (response.getData().getData() == null || response.getData().getData().isEmpty()) {
                                view.noMore();
                            } else {
                                view.loadMoreUnSignedData(response.getData().getData());
                            }
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        ToastUtil.showBottomToast(context, response.getMessage());
                    }
                } catch (Exception e) {
                    // Exceptions such as one from a null data object on a code-0 response are
                    // printed and not propagated; the finally block below still runs.
                    e.printStackTrace();
                } finally {
                    // A load-more page the server refused is asked for again next time.
                    if (!refresh && (response == null || response.getCode() != 0)) {
                        unsignedPage--;
                    }
                }
            }
        });
    }

    /**
     * Mirror of fetchUnsigned for the signed list, using signedPage, its own tag and
     * SignRecordResponse rows; here exceptions in onResponse are dropped without a stack trace.
     */
    private void fetchSigned(boolean refresh) {
        String token = PrefProvider.getUserPref().getToken();
        JsonObject param = new JsonObject();
        param.addProperty("currentPage", signedPage);
        param.addProperty("pageSize", signedPageSize);
        String json = param.toString();
        BillApi.getInstance().fetchSignedBills("SIGNED_BILL_TAG", json, token, new SignRecordResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    signedPage--;
                    view.hideLoading();
                    // id -1 means no network connection
                    if (-1 == id) {
                        ToastUtil.showBottomToast(context, R.string.string_network_can_not_available);
                    } else {
                        ToastUtil.showBottomToast(context, R.string.string_server_error);
                    }
                } catch (Exception ignore) {

                }
            }

            @Override
            public void onResponse(SignRecordResponse response, int id) {
                try {
                    view.hideLoading();
                    if (response.getCode() == 0) {
                        if (refresh) {
                            view.refreshSignedData(response.getData().getData());
                        } else {
                            if (response.getData().getData() == null || response.getData().getData().isEmpty()) {
                                view.noMore();
                            } else {
                                view.loadMoreSignedData(response.getData().getData());
                            }
                    }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        ToastUtil.showBottomToast(context, response.getMessage());
                    }
                } catch (Exception ignore) {

                } finally {
                    // Same step-back rule as the unsigned list: a refused or null load-more
                    // response returns signedPage to the last loaded page, while a refresh keeps
                    // it at 1.
                    if(!refresh && (response == null || response.getCode() != 0)){
                        signedPage--;
                    }
                }
            }
        });
    }

    /**
     * Runs on the main thread. Only a finished state triggers a reload, and it restarts the
     * current mode's list at page 1, discarding the load-more position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishState state) {
        if (state.isFinished()) {
            switch (mode) {
                case 0:
                    refreshUnsigned();
                    break;
                case 1:
                    refreshSigned();
                    break;
                default:
                    refreshUnsigned();
                    break;
            }
        }
    }

    /**
     * Cancels both tags whatever the mode, since a request for either list may still be pending,
     * before delegating to the base implementation.
     */
    @Override
    public void detachView() {
        RequestCanceller.getInstance().cancelTag("SUPPLY_PHONE_TAG");
        RequestCanceller.getInstance().cancelTag("SIGNED_BILL_TAG");
        super.detachView();
    }
}
