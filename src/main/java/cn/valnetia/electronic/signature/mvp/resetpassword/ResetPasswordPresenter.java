/*
 * Runs the password reset screen: it validates the phone number, checks with the server that the
 * account exists, sends an SMS code and submits the new password with that code. checkUser calls
 * sendSmsCode only for an existing account. Every SMS response and any SMS request failure start a
 * 60-second countdown that locks the view's SMS button until the timer finishes. Requests are
 * tagged so detachView can cancel them along with the timer.
 */
package cn.valnetia.electronic.signature.mvp.resetpassword;

import android.os.CountDownTimer;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.baselibrary.utils.PatternMatchUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.SmsApi;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.CheckUserCallback;
import cn.valnetia.electronic.signature.network.callback.PasswordResponseParser;
import cn.valnetia.electronic.signature.network.callback.SmsResponseParser;
import cn.valnetia.electronic.signature.network.response.CheckUserResponse;
import cn.valnetia.electronic.signature.network.response.PasswordResponse;
import cn.valnetia.electronic.signature.network.response.SmsResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import com.google.gson.JsonObject;

import okhttp3.Call;

public class ResetPasswordPresenter  extends BasePresenter<ResetPasswordView> {

    /**
     * Created lazily by startCountDown and cancelled in detachView.
     */
    private SmsCountDownTimer smsTimer;

    public ResetPasswordPresenter() {
        super(false);
    }


    /**
     * 用户校验
     */
    public void checkUser(String account){
        // An empty input or a number that fails the mobile pattern stops with a toast before any
        // request is made.
        if (GeneralUtils.isNullOrEmpty(account)) {
            ToastUtil.showBottomToast(context,context.getString(R.string.string_input_your_phone));
            return;
        }

        if (!PatternMatchUtils.isMobile(account)) {
            ToastUtil.showBottomToast(context,R.string.string_input_real_phone_number);
            return;
        }

        // Tagged check_user_tag so detachView can cancel it.
        UserProfileApi.getInstance()
                .checkUserExists("check_user_tag",account,new CheckUserCallback() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        try {
                            view.showError(context.getString(R.string.string_server_error));
                            Logger.e(e,"用户校验失败","");
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onResponse(CheckUserResponse checkUserResponse, int id) {
                        // An SMS code is only sent when the server reports that the account exists
                        // (judge > 0). A failed check shows the server's message.
                        if (checkUserResponse.getCode() != 0 || checkUserResponse.getData() == null) {
                            view.showError(checkUserResponse.getMessage() != null
                                    ? checkUserResponse.getMessage()
                                    : context.getString(R.string.string_server_error));
                        } else if (checkUserResponse.getData().getJudge()>0) {
                            sendSmsCode(account);
                        } else {
                            // A judge of zero or less shows a toast and sends no SMS.
                            ToastUtil.showCenterToast(context,
                                    context.getString(R.string.string_user_not_exist));
                        }
                    }

                });


    }

    /**
     * 发送短信验证码
     */
    public void sendSmsCode(String account) {

        // The SMS button is disabled before the request; in this class only the countdown's
        // onFinish makes it clickable again.
        view.showLoading(context.getString(R.string.string_sms_code_sending));
        view.setSmsCodeViewEnable(false);

        SmsApi.getInstance().sendSms("sms_tag",account,
                "3",new SmsResponseParser() {

                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        try {
                            view.showError(context.getString(R.string.string_server_error));
                            // A network failure also starts the countdown, so the user waits the
                            // full minute before retrying.
                            startCountDown();
                        } catch (Exception ex) {}
                    }

                    @Override
                    public void onResponse(SmsResponse smsResponse, int id) {

                        if (smsResponse.getCode() == 0) {
                            switch (smsResponse.getData().getResultcode()) {
                                case 100:
                                    // 发送成功
                                    view.hideLoading();
                                    ToastUtil.showBottomToast(context,
                                            context.getString(R.string.string_sms_send_success));
                                    break;

                                case 192:
                                    // 发送频繁
                                    view.showError(context.getString(R.string.string_sms_send_frequently));
                                    break;

                                case 195:
                                    //验证失败
                                    view.showError(context.getString(R.string.string_phone_invalidate));
                                    break;

                                default:
                                    // 短信发送失败
                                    view.showError(context.getString(R.string.string_sms_send_failed));
                                    break;
                            }

                        } else if (smsResponse.getCode() == 401){
                            view.skipToLogin();

                        } else {
                            String message = smsResponse.getMessage();
                            view.showError(message != null
                                    ? message
                                    :context.getString(R.string.string_sms_send_failed));
                        }

                        // Reached after every branch of the code check, including errors and 401,
                        // so the button is locked for the countdown whatever the outcome.
                        startCountDown();
                    }

                });
    }

    /**
     * Builds the timer on first use with a 60 000 ms span and 1 000 ms ticks, bound to the SMS
     * button the view returns at that moment. It then greys the button out and blocks clicks
     * before starting.
     */
    private void startCountDown() {
        if (smsTimer == null) {
            smsTimer = new SmsCountDownTimer(60 * 1000, 1000, view.getSmsCodeView());
        }
        view.getSmsCodeView().setBackgroundResource(R.drawable.sms_disabled_shape);
        view.getSmsCodeView().setClickable(false);
        smsTimer.start();
    }

    /**
     * 修改密码
     */
    public void changePassword(String account, String captcha, String password, String rePassword) {

        // Checks run in order and stop at the first failure: a non-empty mobile number, a
        // non-empty captcha, a password of at least six characters and a matching confirmation.
        // For example, a 5-character password stops at the length check even if the confirmation
        // also differs.
        if (GeneralUtils.isNullOrEmpty(account)) {
            ToastUtil.showCenterToast(context,context.getString(R.string.string_input_your_phone));
            return;
        }

        if (!PatternMatchUtils.isMobile(account)) {
            ToastUtil.showCenterToast(context,R.string.string_input_real_phone_number);
            return;
        }

        if (GeneralUtils.isNullOrEmpty(captcha)) {
            ToastUtil.showCenterToast(context,R.string.string_input_captcha);
            return;
        }

        if (GeneralUtils.isNullOrEmpty(password)) {
            ToastUtil.showCenterToast(context,R.string.string_input_password_please);
            return;
        }

        if (password.length() < 6) {
            ToastUtil.showCenterToast(context,context.getString(R.string.string_password_can_not_unless_six));
            return;
        }

        // equals is called on password, which is known to be non-empty here, so a null rePassword
        // just fails the match.
        if (!password.equals(rePassword)) {
            ToastUtil.showCenterToast(context,R.string.string_confirmpassword_not_match_password);
            return;
        }

        view.showLoading(context.getString(R.string.string_operating));

        // The SMS code is sent under the key "captcha".
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phoneNumber", account);
        jsonObject.addProperty("captcha", captcha);
        jsonObject.addProperty("password", password);

        String json = jsonObject.toString();

        // Only the first password is sent; rePassword is used only for the local match.
        UserProfileApi.getInstance()
                .resetPassword("change_password_tag",json, new PasswordResponseParser() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        Logger.e(e,"","");
                        view.showError(context.getString(R.string.string_server_error));
                    }

                    @Override
                    public void onResponse(PasswordResponse passwordResponse, int id) {
                        // A top-level code of 0 still depends on the resultcode inside data: 100
                        // is success, 132 a wrong code, 401 a login redirect, and anything else or
                        // missing data a generic failure. A non-zero top-level code shows the
                        // server message or the same fallback.
                        if (passwordResponse.getCode() == 0) {

                            if (passwordResponse.getData() == null) {
                                view.showError(context.getString(R.string.string_modify_failed));
                            } else {
                                switch (passwordResponse.getData().getResultcode()) {
                                    case 100:
                                        // 修改成功
                                        view.showSuccessTip(context.getString(R.string.string_modify_success));
                                        break;

                                    case 132:
                                        view.showError("验证码错误");
                                        break;

                                    case 401:
                                        view.skipToLogin();
                                        break;

                                    default:
                                        view.showError(context.getString(R.string.string_modify_failed));
                                        break;
                                }


                            }
                        } else {
                            String message = passwordResponse.getMessage();
                            view.showError(message != null ? message : context.getString(R.string.string_modify_failed));
                        }


                    }


                });

    }


    /**
     * Stops the countdown so it no longer changes the button, then cancels the three request tags
     * before the base class detaches.
     */
    @Override
    public void detachView() {
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        RequestCanceller.getInstance().cancelTag("check_user_tag");
        RequestCanceller.getInstance().cancelTag("sms_tag");
        RequestCanceller.getInstance().cancelTag("change_password_tag");
        super.detachView();
    }


    /**
     * Counts down on the SMS button: each tick writes the remaining whole seconds, and the finish
     * restores the button's background, label and clickability. Being static, it holds only the
     * text view and not the presenter.
     */
    private static class SmsCountDownTimer extends CountDownTimer {

        private AppCompatTextView textView;

        public SmsCountDownTimer(long millisInFuture, long countDownInterval, AppCompatTextView  textView) {
            super(millisInFuture, countDownInterval);
            this.textView = textView;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (textView != null) {
                // millisUntilFinished / 1000 truncates, so 59 999 ms shows as 59.
                setTextAsync(textView,
                        String.format(EApplication.getInstance().
                                getString(R.string.string_count_down_format),
                        (millisUntilFinished / 1000) + ""));
            }
        }

        @Override
        public void onFinish() {
            if (textView != null) {
                textView.setBackgroundResource(R.drawable.sms_shape);
                setTextAsync(textView,EApplication.getInstance().getString(R.string.label_sms_vcode));
                textView.setClickable(true);
            }
        }


        /**
         * The text is measured through PrecomputedTextCompat and applied when ready; the null
         * executor leaves the library to use its default background executor.
         */
        private void setTextAsync(AppCompatTextView view, String text) {
            if (view != null && text != null) {
                view.setTextFuture(PrecomputedTextCompat.getTextFuture(text, view.getTextMetricsParamsCompat(), null));
            }
        }

    }

}
