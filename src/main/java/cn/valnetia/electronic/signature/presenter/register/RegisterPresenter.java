/*
 * Runs a three-step sign-up: check that a phone number is free, send an SMS code to it, then
 * submit phone, code and password. Each server call is made with a fixed request tag, and
 * detachView cancels those same tags. After every SMS attempt, a 60-second countdown locks the
 * code button. The countdown timer is created once and kept in smsTimer, and it writes into the
 * text view the RegisterView supplies. Input errors show as toasts. Server errors go to the view's
 * showError.
 */
package cn.valnetia.electronic.signature.presenter.register;

import android.os.CountDownTimer;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.baselibrary.utils.PatternMatchUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.SmsApi;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.CheckUserCallback;
import cn.valnetia.electronic.signature.network.callback.RegisterResponseParser;
import cn.valnetia.electronic.signature.network.callback.SmsResponseParser;
import cn.valnetia.electronic.signature.network.response.CheckUserResponse;
import cn.valnetia.electronic.signature.network.response.RegisterResponse;
import cn.valnetia.electronic.signature.network.response.SmsResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import com.google.gson.JsonObject;

import okhttp3.Call;

public class RegisterPresenter extends BasePresenter<RegisterView> {

    /**
     * Created on the first startCountDown and reused after that. It keeps the code view it was
     * built with. detachView cancels it if it exists.
     */
    private SmsCountDownTimer smsTimer;

    public RegisterPresenter() {
        super(false);
    }

    /**
     * Validates the number locally before any network call. An empty number and a number that
     * fails PatternMatchUtils.isMobile each show their own toast and return early. Only when the
     * server reports the number as unused does the flow go on to sendSmsCode.
     */
    public void checkUser(final String userMobile) {
        if (GeneralUtils.isNullOrEmpty(userMobile)) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_input_your_phone));
            return;
        }
        if (!PatternMatchUtils.isMobile(userMobile)) {
            ToastUtil.showBottomToast(context, R.string.string_input_real_phone_number);
            return;
        }
        UserProfileApi.getInstance().checkUserExists("check_user_tag",
                userMobile, new CheckUserCallback() {
                    @Override
                    public void parseNetworkResponse(CheckUserResponse response, int id) {
                        // A judge value above zero means the number is already registered, so the
                        // flow stops with a toast. A value of zero or less sends the code.
                        if (response.getData().getJudge() > 0) {
                            ToastUtil.showCenterToast(context,
                                    context.getString(R.string.string_user_exist));
                        } else {
                            sendSmsCode(userMobile);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.e(e, "用户校验失败", "");
                        view.showError(e.getMessage());
                    }
                });
    }

    public void sendSmsCode(final String userMobile) {
        view.showLoading(context.getString(R.string.string_sms_code_sending));
        // The code view is disabled before the request goes out. Only the countdown's onFinish
        // makes it clickable again, apart from a failed register call.
        view.setSmsCodeViewEnable(false);
        SmsApi.getInstance().sendSms("sms_tag", userMobile, "1",
                new SmsResponseParser() {
                    @Override
                    public void parseNetworkResponse(SmsResponse response, int id) {
                        // A code of 0 only means the server answered normally. The SMS gateway's
                        // own outcome is in the result code, so both must be checked.
                        if (response.getCode() == 0) {

                            switch (response.getData().getResultcode()) {
                                //发送成功
                                case 100:
                                    view.hideLoading();
                                    ToastUtil.showBottomToast(context, context
                                            .getString(R.string.string_sms_send_success));
                                    break;
                                //发送频繁
                                case 192:
                                    view.showError(context
                                            .getString(R.string.string_sms_send_frequently));
                                    break;
                                //手机号无效
                                case 195:
                                    view.showError(context
                                            .getString(R.string.string_phone_invalidate));
                                    break;
                                default:
                                    view.showError(context
                                            .getString(R.string.string_sms_send_failed));
                                    break;
                            }
                        } else {
                            String errorMsg = response.getMessage();
                            if (errorMsg == null) {
                                view.showError(context.getString(R.string.string_sms_send_failed));
                            } else {
                                view.showError(errorMsg);
                            }
                        }
                        // Placed after both branches, so the countdown starts on every parsed
                        // response, success or failure, just as onError does. The button therefore
                        // stays locked for 60 seconds even after a rejected send.
                        startCountDown();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        view.showError(e.getMessage());
                        startCountDown();
                    }
                });
    }

    /**
     * The timer reuses the view reference captured on the first call. Calling start again on the
     * same instance restarts the 60-second window. The button gets the disabled background and
     * stops taking clicks here, and onFinish undoes both.
     */
    private void startCountDown() {
        if (smsTimer == null) {
            // 60 second countdown, ticking once per second
            smsTimer = new SmsCountDownTimer(60000L, 1000L,
                    view.getSmsCodeView());
        }
        view.getSmsCodeView().setBackgroundResource(R.drawable.sms_disabled_shape);
        view.getSmsCodeView().setClickable(false);
        smsTimer.start();
    }

    /**
     * The checks run in a fixed order, and the first failure shows its toast and returns. The
     * order is: phone present, phone valid, code present, password present, password length,
     * confirmation present, confirmation equal. The request is sent only when every check passes.
     */
    public void register(final String userMobile, final String verifyCode,
                         String password, String confirmPassword) {
        if (GeneralUtils.isNullOrEmpty(userMobile)) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_input_your_phone));
            return;
        }
        if (!PatternMatchUtils.isMobile(userMobile)) {
            ToastUtil.showBottomToast(context, R.string.string_input_real_phone_number);
            return;
        }

        if (GeneralUtils.isNullOrEmpty(verifyCode)) {
            ToastUtil.showBottomToast(context, R.string.string_input_captcha);
            return;
        }

        if (GeneralUtils.isNullOrEmpty(password)) {
            ToastUtil.showBottomToast(context, R.string.string_set_your_password);
            return;
        }
        // The length is counted in chars. For example, "abc12" (5) is rejected and "abc123" (6)
        // passes.
        if (password.length() < 6) {
            ToastUtil.showBottomToast(context, context.getString(R.string
                    .string_password_can_not_unless_6));
            return;
        }

        if (GeneralUtils.isNullOrEmpty(confirmPassword)) {
            ToastUtil.showBottomToast(context, R.string.txt_confirmpassword_none);
            return;
        }
        // The confirmation is only compared here and is never sent to the server.
        if (!confirmPassword.equals(password)) {
            ToastUtil.showBottomToast(context, context.getString(R.string
                    .string_confirmpassword_not_match_password));
            return;
        }

        view.showLoading(context.getString(R.string.string_registing));
        // Builds the body {"phone":..., "captcha":..., "password":...} as a JSON string for the
        // register endpoint.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phone", userMobile);
        jsonObject.addProperty("captcha", verifyCode);
        jsonObject.addProperty("password", password);
        final String body = jsonObject.toString();
        UserProfileApi.getInstance().register("register_tag", body,
                new RegisterResponseParser() {
                    @Override
                    public void parseNetworkResponse(RegisterResponse response, int id) {
                        if (response.getCode() == 0) {
                            // The phone and the server-issued customer id are stored only when the
                            // server returns code 0. A null server message falls back to the
                            // generic failure text.
                            PrefProvider.getUserPref().setPhone(userMobile);
                            PrefProvider.getUserPref().setCustomerId(response.getData().getCustomerId());
                            view.hideLoading();
                            view.showSuccessTip(context
                                    .getString(R.string.string_register_success));
                        } else {
                            String msg = response.getMessage();
                            if (msg == null) {
                                view.showError(context
                                        .getString(R.string.string_register_failed));
                            } else {
                                view.showError(msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        view.showError(e.getMessage());
                        // After a network failure the SMS code view is enabled again, so the user
                        // can request a new code.
                        view.setSmsCodeViewEnable(true);
                    }
                });
    }

    @Override
    public void detachView() {
        // Stops the countdown so it no longer writes into a detached view. The tags cancelled
        // below must match the strings passed to the three requests.
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        RequestCanceller.getInstance().cancelTag("check_user_tag");
        RequestCanceller.getInstance().cancelTag("sms_tag");
        RequestCanceller.getInstance().cancelTag("register_tag");
        super.detachView();
    }

    /**
     * Static nested class, so it holds no reference to the presenter. It only touches the code
     * view it was given.
     */
    private static class SmsCountDownTimer extends CountDownTimer {
        private AppCompatTextView codeView;

        public SmsCountDownTimer(long millisInFuture, long countDownInterval,
                                 AppCompatTextView codeView) {
            super(millisInFuture, countDownInterval);
            this.codeView = codeView;
        }

        /**
         * Null view or null text is ignored. The text is set through a precomputed-text future
         * built with the view's own text metrics instead of setText.
         */
        private void setViewText(AppCompatTextView textView, String text) {
            if (textView == null || text == null) {
                return;
            }
            textView.setTextFuture(PrecomputedTextCompat.getTextFuture(text,
                    textView.getTextMetricsParamsCompat(), null));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (codeView != null) {
                // The remaining time is shown in whole seconds, rounded down. For example, 59400
                // ms becomes "59", which is inserted into the count-down format string.
                setViewText(codeView, String.format(EApplication.getInstance()
                        .getString(R.string.string_count_down_format), millisUntilFinished / 1000L + ""));
            }
        }

        @Override
        public void onFinish() {
            // Restores the enabled background, the original label and clickability that
            // startCountDown removed.
            if (codeView != null) {
                codeView.setBackgroundResource(R.drawable.sms_shape);
                setViewText(codeView, EApplication.getInstance().getString(R.string.label_sms_vcode));
                codeView.setClickable(true);
            }
        }
    }
}
