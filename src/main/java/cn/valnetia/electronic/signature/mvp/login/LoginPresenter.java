/*
 * Drives the login screen, offering password login and certificate login and reporting progress
 * through LoginView. Password login checks the inputs and protocol acceptance, posts phone and
 * password to the login API, and saves the returned token and user id. Certificate login fetches a
 * server challenge, lists certificates on a pool thread, lets the user pick one and enter a PIN,
 * signs the challenge with its private key, then posts signature, Base64 certificate and challenge
 * to the cert login API. Pool threads hand results back as EventBus events handled on the main
 * thread. The fingerprint callbacks share the chosen certificate and challenge fields, and
 * detachView cancels dialogs, listeners and tagged requests.
 */
package cn.valnetia.electronic.signature.mvp.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.events.PersonInfo;
import cn.valnetia.electronic.signature.events.SignParams;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.ChallengeCodeCallback;
import cn.valnetia.electronic.signature.network.callback.LoginCallback;
import cn.valnetia.electronic.signature.network.response.ChallengeCodeResponse;
import cn.valnetia.electronic.signature.network.response.LoginResponse;
import cn.valnetia.electronic.signature.crash.AppInfo;
import cn.valnetia.electronic.signature.util.fingerprint.FingerprintHelper;
import cn.valnetia.electronic.signature.view.activity.LoginActivity;
import cn.valnetia.electronic.signature.view.activity.WebViewActivity;
import cn.valnetia.electronic.signature.view.dialog.FingerprintDialog;
import cn.valnetia.electronic.signature.view.dialog.PinInputDialog;
import cn.valnetia.electronic.signature.widget.CertChooseDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.InitResult;
import cn.valnetia.spark.cm.sdk.business.MobileCertificateManager;
import cn.valnetia.spark.cm.sdk.callback.InitCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.DataProcessResponse;
import cn.valnetia.spark.cm.sdk.data.response.InitResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as fingerprint helper callback, fingerprint dialog listener and certificate-service init
 * callback, so all three report back into this one instance.
 */
public class LoginPresenter extends BasePresenter<LoginView>
        implements FingerprintHelper.FingerprintCallback, FingerprintDialog.OnListener, InitCallback {

    /**
     * Host for started activities and new dialogs; detachView sets it to null.
     */
    private LoginActivity activity;
    /**
     * Set only by onInitResult, which arrives asynchronously after initCertService; loginWithCert
     * does nothing beyond a toast until it is true.
     */
    private boolean certInitialized;
    private FingerprintHelper fingerprintHelper;
    private FingerprintDialog fingerprintDialog;
    /**
     * Certificate picked in the choose dialog, kept with challengeCode so onAuthenticationError
     * can reopen the PIN dialog for the same certificate and challenge.
     */
    private Certificate certificate;
    private PinInputDialog pinInputDialog;
    private CertChooseDialog certChooseDialog;
    /**
     * Created only by focusInputDelayed; detachView removes its pending callbacks.
     */
    private Handler handler;
    /**
     * Certificate id read from preferences at construction; null means no certificate is stored,
     * and loginWithCert then refuses to proceed.
     */
    private String certId;
    /**
     * Challenge of the current cert login, stored when a usable certificate is selected.
     */
    private String challengeCode;

    public LoginPresenter(LoginActivity activity) {
        super(true);
        this.activity = activity;
        // Starts service initialization before the fingerprint helper exists; the outcome comes
        // later through onInitResult and sets certInitialized.
        initCertService();
        fingerprintHelper = new FingerprintHelper(context);
        fingerprintHelper.setCallback(this);
    }

    /**
     * Posts a request to show the soft keyboard after 500 ms on the calling thread's looper; each
     * call replaces the handler, so detachView only removes callbacks from the latest one.
     */
    public void focusInputDelayed() {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.showSoftKeyboard();
            }
        }, 500);
    }

    /**
     * With a stored id, asks the mobile certificate manager to initialize its service for that id
     * and report to onInitResult; with no id it returns at once and certInitialized stays false.
     */
    private void initCertService() {
        certId = PrefProvider.getUserPref().getCertId();
        if (certId == null) {
            return;
        }
        MobileCertificateManager.getInstance().initService(certId, this);
    }

    /**
     * Description 通过用户名和密码登录
     *
     * @param userName 用户名
     * @param password 密码
     */
    public void loginWithPassword(String userName, String password) {
        // Each check stops at the first empty field and shows a toast instead of sending any
        // request.
        if (GeneralUtils.isNullOrEmpty(userName)) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_input_username));
            return;
        }
        if (GeneralUtils.isNullOrEmpty(password)) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_input_password));
            return;
        }
        // Until the protocol is accepted, no login request is sent; the protocol page opens in a
        // web view with its menu hidden, and because this method returns, login must be tapped
        // again afterwards.
        boolean protocolAccepted = PrefProvider.getUserPref().isProtocolAccepted();
        if (!protocolAccepted) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("hide_menu", true);
            intent.putExtra("name_key", "用户协议及隐私申明");
            intent.putExtra("url", "http://203.0.113.10:21001/user/protocol");
            activity.startActivity(intent);
            return;
        }
        // The loading indicator is hidden in the finally block of onResponse; the error path calls
        // showError instead.
        view.showLoading(context.getString(R.string.string_logining));
        // Request body is a JSON object with the fields phone and password, serialized to a
        // string.
        JsonObject object = new JsonObject();
        object.addProperty("phone", userName);
        object.addProperty("password", password);
        String param = object.toString();
        // The tag lets detachView cancel this request's callback.
        UserProfileApi.getInstance().loginByName("login_tag", param, new LoginCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Any exception from the view call is ignored.
                try {
                    view.showError(context.getString(R.string.string_server_error));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(LoginResponse response, int id) {
                try {
                    // Code 0 means success; any other code shows the server message, or the
                    // generic failure text when that message is null.
                    if (response.getCode() == 0) {
                        //登录成功，缓存token等信息
                        PrefProvider.getUserPref().saveToken(response.getData().getToken());
                        PrefProvider.getUserPref().saveUserId(response.getData().getUserId());
                        // The saved phone is the typed user name, not a value from the response.
                        PrefProvider.getUserPref().savePhone(userName);
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_login_success));
                        view.finishActivity();
                    } else {
                        ToastUtil.showBottomToast(context, response.getMessage() != null ?
                                response.getMessage() : context.getString(R.string.string_login_failed));
                    }
                } catch (Exception e) {
                    // A missing data object throws above and is only logged; finally still hides
                    // the loading indicator.
                    Logger.e(e, "", "");
                } finally {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Description 通过证书登录
     */
    public void loginWithCert() {
        // Both guards return before any network call: service initialization must have succeeded
        // and a certificate id must be stored.
        if (!certInitialized) {
            ToastUtil.showBottomToast(context, "init failed");
            return;
        }
        if (certId == null) {
            ToastUtil.showBottomToast(context, R.string.string_no_avaliable_cert);
            return;
        }
        view.showLoading(context.getString(R.string.string_logining));
        // First step of cert login: fetch a server challenge; success continues in signChallenge,
        // while errors and non-zero codes go to showError.
        UserProfileApi.getInstance().getChallengeCode("get_challenge_code_tag", new ChallengeCodeCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.showError(context.getString(R.string.string_server_error));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(ChallengeCodeResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        String challengeCode = response.getData();
                        // A null challenge with code 0 is reported as an error rather than signed.
                        if (challengeCode == null) {
                            view.showError("challenge code is null");
                            return;
                        }
                        signChallenge(challengeCode);
                    } else {
                        view.showError(response.getMessage());
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Runs on a pool thread, and each branch ends by posting one SignParams event, which
     * onEventMainThread(SignParams) handles on the main thread.
     */
    public void signChallenge(final String challengeText) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SignParams params = new SignParams();
                // Reads the certificate id from preferences again instead of using the field, so
                // the value stored at this moment is used.
                String certId = PrefProvider.getUserPref().getCertId();
                if (certId == null) {
                    params.setAuthorized(false);
                    params.setName(context.getString(R.string.string_you_have_no_cert));
                    EventBus.getDefault().post(params);
                    return;
                }
                try {
                    // Initializes the certificate manager for this id synchronously; a failure
                    // puts its message in the event's name slot.
                    InitResult initResult = CertificateManager.getInstance().initialize(certId);
                    if (!initResult.isSuccess()) {
                        params.setAuthorized(false);
                        params.setName(initResult.getMessage());
                        EventBus.getDefault().post(params);
                        return;
                    }
                    CertificateManager certificateManager = CertificateManager.getInstance();
                    List<Certificate> certificates = new ArrayList<>();
                    // Falls back to the empty list when getInstance returns null; otherwise the
                    // manager's dual certificates are passed on.
                    List<Certificate> allCerts = certificateManager != null ? certificateManager.getDualCertificates() : certificates;
                    params.setCertificates(allCerts);
                    params.setAuthorized(true);
                    // The challenge text travels to the main thread in the idCard slot of
                    // SignParams.
                    params.setIdCard(challengeText);
                } catch (Exception e) {
                    // Any exception becomes an unauthorized event whose name holds the exception
                    // message.
                    params.setAuthorized(false);
                    params.setName(e.getMessage());
                }
                EventBus.getDefault().post(params);
            }
        });
    }

    /**
     * Main-thread handler for the certificate lookup. The user picks the certificate in the
     * choose dialog, and its private key must be accessible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SignParams params) {
        // Unauthorized events show their name text as an error; authorized ones with at least one
        // certificate open the choose dialog, and a null or empty list hides loading and shows a
        // no-certificate toast.
        if (params.isAuthorized()) {
            if (params.getCertificates() != null && params.getCertificates().size() > 0) {
                certChooseDialog = new CertChooseDialog(activity);
                certChooseDialog.setListener(new CertChooseDialog.CertSelectListener() {
                    @Override
                    public void onSelect(Dialog dialog, Certificate cert) {
                        // Only a certificate with an accessible private key moves on to the PIN
                        // step; it and the challenge are stored in fields for the fingerprint
                        // fallback.
                        if (cert.isPrivateKeyAccessible()) {
                            certificate = cert;
                            challengeCode = params.getIdCard();
                            showPinDialog(cert, params.getIdCard());
                        } else {
                            view.hideLoading();
                            ToastUtil.showBottomToast(context, context.getString(R.string.string_cert_can_not_use));
                        }
                    }

                    @Override
                    public void cancel() {
                        view.hideLoading();
                    }
                });
                certChooseDialog.show();
            } else {
                view.hideLoading();
                ToastUtil.showBottomToast(context, context.getString(R.string.string_you_have_no_cert));
            }
        } else {
            view.showError(params.getName());
        }
    }

    /**
     * Builds a new PIN dialog on every call; entering a PIN closes it and starts signing, while
     * cancel closes it and hides the loading indicator.
     */
    private void showPinDialog(final Certificate certificate, final String challenge) {
        pinInputDialog = new PinInputDialog(activity, activity.getString(R.string.string_input_pin), false);
        pinInputDialog.setListener(new PinInputDialog.AlertDialogListener() {
            @Override
            public void onCancel() {
                pinInputDialog.cancel();
                view.hideLoading();
            }

            @Override
            public void onData(String pin) {
                // Exceptions from closing the dialog or queuing the sign task are dropped.
                try {
                    pinInputDialog.cancel();
                    signData(pin, certificate, challenge);
                } catch (Exception e) {
                }
            }
        });
        pinInputDialog.show();
    }

    private void showFingerprintDialog() {
        //指纹对话框在首次显示时才创建
        if (fingerprintDialog == null) {
            // The title puts the app name in double quotes into the format string, or the word App
            // when the name is null or empty.
            String appName = AppInfo.getInstance().getAppName();
            String title;
            if (GeneralUtils.isNotNullOrEmpty(appName)) {
                title = String.format(context.getString(R.string.string_fingerprint_title),
                        "\"" + appName + "\"");
            } else {
                title = String.format(context.getString(R.string.string_fingerprint_title),
                        "App");
            }
            // Created once and reused on later calls; cancelling it, by back press or by cancel(),
            // hides loading and stops the fingerprint listener.
            fingerprintDialog = new FingerprintDialog(activity, title, this);
            fingerprintDialog.setCancelable(true);
            fingerprintDialog.setCanceledOnTouchOutside(false);
            fingerprintDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    view.hideLoading();
                    cancelFingerprint();
                }
            });
        }
        fingerprintDialog.show();
    }

    /**
     * Signs the challenge on a pool thread and posts one PersonInfo event from each branch for the
     * main-thread handler.
     */
    private void signData(final String pin, final Certificate certificate, final String challenge) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                PersonInfo personInfo = new PersonInfo();
                if (certificate != null) {
                    // Re-initializes the manager with the stored id before signing; on failure the
                    // message goes in the phone slot and the event is posted at once.
                    String certId = PrefProvider.getUserPref().getCertId();
                    InitResult initResult = CertificateManager.getInstance().initialize(certId);
                    if (!initResult.isSuccess()) {
                        personInfo.setConfirmed(false);
                        personInfo.setPhone(initResult.getMessage());
                        EventBus.getDefault().post(personInfo);
                        return;
                    }
                    // Signs the challenge with the certificate's private key, unlocked by the PIN;
                    // ret 0 means success and getResult holds the signature.
                    DataProcessResponse signResponse = CertificateManager.getInstance().signWithPrivateKey(certificate.getId(), challenge, pin);

                    if (signResponse.getRet() == 0) {
                        try {
                            // On success the event carries the Base64 certificate in userName, the
                            // signature in idNumber and the challenge in address.
                            String base64 = certificate.getX509Certificate().toBase64String();
                            personInfo.setUserName(base64);
                            String signature = signResponse.getResult();
                            personInfo.setIdNumber(signature);
                            personInfo.setAddress(challenge);
                            personInfo.setConfirmed(true);
                        } catch (Exception e) {
                            // If the certificate cannot be encoded, confirmed is not set here and
                            // the event is posted as it stands.
                            e.printStackTrace();
                        }
                    } else {
                        personInfo.setConfirmed(false);
                        personInfo.setPhone(signResponse.getMessage());
                        Logger.e("签名失败");
                    }
                } else {
                    // With no certificate, the event is unconfirmed and carries no message.
                    personInfo.setConfirmed(false);
                }
                EventBus.getDefault().post(personInfo);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PersonInfo event) {
        // Confirmed events unpack the three values from their slots and send them to loginByCert;
        // others show the message held in the phone slot.
        if (event.isConfirmed()) {
            String base64Cert = event.getUserName();
            String signature = event.getIdNumber();
            String challenge = event.getAddress();
            loginByCert(signature, base64Cert, challenge);
        } else {
            view.showError(event.getPhone());
        }
    }

    /**
     * Final step of cert login: posts JSON with the fields signature, base64Cert and challengeCode
     * under a tag that detachView cancels.
     */
    private void loginByCert(String signature, String base64Cert, String challengeCode) {
        JsonObject param = new JsonObject();
        param.addProperty("signature", signature);
        param.addProperty("base64Cert", base64Cert);
        param.addProperty("challengeCode", challengeCode);
        UserProfileApi.getInstance().loginByCert("login_by_cert_tag", param.toString(), new LoginCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.showError(context.getString(R.string.string_server_error));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(LoginResponse response, int id) {
                try {
                    // Success handling matches password login except that no phone is saved; a
                    // non-zero code shows the server message.
                    if (response.getCode() == 0) {
                        //登录成功，缓存token等信息
                        PrefProvider.getUserPref().saveToken(response.getData().getToken());
                        PrefProvider.getUserPref().saveUserId(response.getData().getUserId());
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_login_success));
                        view.finishActivity();
                    } else {
                        view.showError(response.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback from initService; each result overwrites the flag, and a failure also shows the
     * service's message.
     */
    @Override
    public void onInitResult(InitResponse response) {
        if (response.isSuccess()) {
            certInitialized = true;
        } else {
            certInitialized = false;
            ToastUtil.showBottomToast(context, response.getMessage());
        }
    }

    @Override
    public void cancelFingerprint() {
        // Stops the helper only while it is listening.
        if (fingerprintHelper != null && fingerprintHelper.isListening()) {
            fingerprintHelper.stopListening();
        }
    }

    @Override
    public void onAuthenticationSucceeded() {
        //关闭指纹识别监听
        if (fingerprintDialog != null) {
            fingerprintDialog.cancel();
        }
    }

    @Override
    public void onAuthenticationFailed(int errorCode) {
        // A non-matching finger only shows a toast and leaves the dialog open for another try.
        ToastUtil.showCenterToast(context, context.getString(R.string.string_fingerprint_not_match));
    }

    @Override
    public void onAuthenticationError(int errorCode) {
        ToastUtil.showCenterToast(context, context.getString(R.string.string_fingerprint_not_match));
        // On an authentication error the flow falls back to PIN entry for the stored certificate
        // and challenge.
        showPinDialog(certificate, challengeCode);
    }

    @Override
    public void onStartListening(boolean success) {
        if (success) {
            // The fingerprint dialog appears only after the helper reports that listening started.
            showFingerprintDialog();
        } else {
            ToastUtil.showBottomToast(context, R.string.string_fingerprint_open_failed);
        }
    }

    @Override
    public void detachView() {
        // Tears down in order: pending keyboard callback, stored certificate state, open dialogs,
        // fingerprint helper, the three tagged request callbacks, then the base class.
        handler.removeCallbacksAndMessages(null);
        challengeCode = null;
        certificate = null;
        if (pinInputDialog != null && pinInputDialog.isShowing()) {
            pinInputDialog.cancel();
        }
        pinInputDialog = null;
        if (certChooseDialog != null && certChooseDialog.isShowing()) {
            certChooseDialog.cancel();
        }
        certChooseDialog = null;

        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
            fingerprintHelper.release();
        }
        //取消网络请求的回调
        RequestCanceller.getInstance().cancelTag("login_tag");
        RequestCanceller.getInstance().cancelTag("get_challenge_code_tag");
        RequestCanceller.getInstance().cancelTag("login_by_cert_tag");
        activity = null;
        super.detachView();
    }
}
