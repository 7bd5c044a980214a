/*
 * Waits one second on the splash screen, then routes to the login or main screen based on the
 * stored token. With no token it goes straight to login; otherwise it asks the server whether the
 * token is still valid and opens main only on code 0 with valid data. detachView cancels the timer
 * and the tagged status request so neither can navigate later.
 */
package cn.valnetia.electronic.signature.mvp.splash;

import android.os.CountDownTimer;

import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.LoginStatusCallback;
import cn.valnetia.electronic.signature.network.response.LoginStatusResponse;
import cn.valnetia.electronic.signature.view.activity.SplashActivity;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import okhttp3.Call;

public class SplashPresenter extends BasePresenter<SplashView> {

    private CountDownTimer timer;
    private SplashActivity activity;

    public SplashPresenter(SplashActivity activity) {
        super(false);
        this.activity = activity;
    }

    public void start() {
        startCountdown();
    }

    /**
     * 启动1秒倒计时，结束后检查登录状态
     */
    public void startCountdown() {
        // Total time and interval are both 1000 ms; onTick is empty, so only onFinish matters.
        timer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                //倒计时结束，检查登录状态
                checkLoginStatus();
            }
        };
        timer.start();
    }

    /**
     * Description 检测登录状态是否有效
     */
    private void checkLoginStatus() {
        String token = PrefProvider.getUserPref().getToken();
        // A null token skips the network call and goes to login at once.
        if (token == null) {
            view.skipToLogin();
        } else {
            // Network errors, non-zero codes, null data and invalid tokens all lead to login; only
            // a valid token leads to main.
            UserProfileApi.getInstance().checkLoginStatus("login_status", token, new LoginStatusCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    try {
                        view.skipToLogin();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onResponse(LoginStatusResponse response, int id) {
                    try {
                        if (response.getCode() == 0) {
                            if (response.getData() != null && response.getData().isValidity()) {
                                view.skipToMain();
                            } else {
                                view.skipToLogin();
                            }
                        } else {
                            view.skipToLogin();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        activity = null;
        if (timer != null) {
            // Cancelling stops onFinish, and so checkLoginStatus, from running when detach comes
            // before the second has passed.
            timer.cancel();
        }
        //取消请求回调
        RequestCanceller.getInstance().cancelTag("login_status");
        super.detachView();
    }
}
