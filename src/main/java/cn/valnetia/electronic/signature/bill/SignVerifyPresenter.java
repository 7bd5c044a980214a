/*
 * Runs a signature check for one file after a 300 ms delay. verify posts a runnable to a Handler.
 * When the runnable runs, it reads the current token, shows a verifying message and calls the
 * verification API. The callback then passes the view the result, a login redirect or an error
 * alert. detachView removes the runnable if it has not run yet.
 */
package cn.valnetia.electronic.signature.bill;

import android.os.Handler;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.BillApi;
import cn.valnetia.electronic.signature.network.callback.VerifyResponseParser;
import cn.valnetia.electronic.signature.network.response.VerifyResponse;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.widget.ToastUtil;

import okhttp3.Call;

public class SignVerifyPresenter extends BasePresenter<VerifyView> {

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the presenter, and that thread must have one.
     */
    private Handler handler = new Handler();

    public SignVerifyPresenter() {
        super(false);
    }

    /**
     * Each call posts its own runnable, so two calls within 300 ms send two requests.
     */
    public void verify(final String fileId) {
        // Start verification after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = PrefProvider.getUserPref().getToken();
                // The view may be gone by the time the delay ends; in that case nothing is shown
                // or sent.
                if(view == null){
                    return;
                }
                view.showLoading(context.getString(R.string.string_verifing));
                BillApi.getInstance().verifySignature(null, fileId, token, new VerifyResponseParser() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        try {
                            view.hideLoading();
                            // Every transport error shows the same server-error toast, whatever
                            // the call id.
                            ToastUtil.showBottomToast(context, context.getString(R.string.string_server_error));
                        } catch (Exception ignore) {

                        }
                    }

                    @Override
                    public void onResponse(VerifyResponse response, int id) {
                        try {
                            view.hideLoading();
                            // Failures other than 401 go to an alert with the server's message
                            // rather than a toast.
                            if (response.getCode() == 0) {
                                view.showVerifyResult(response);
                            } else if (response.getCode() == 401) {
                                view.skipToLogin();
                            } else {
                                view.showErrorAlert(response.getMessage());
                            }
                        } catch (Exception ignore) {

                        }
                    }
                });
            }
        }, 300);
    }

    @Override
    public void detachView() {
        handler.removeCallbacksAndMessages(null);
        super.detachView();
    }
}
