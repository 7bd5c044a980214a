/*
 * Drives the certificate detail screen: it loads the signing and encryption certificates, changes
 * their PIN and revokes the signing certificate. Blocking work runs on ThreadPool, and each result
 * is posted as an EventBus event (CertificatePair, ToggleOptions, UserDetails or StatusInfo) that
 * a matching main-thread subscriber turns into view calls. Revocation is a chain: checkPrivateKey,
 * then either a lock confirmation or a PIN check, then the server revoke request tagged
 * revoke_tag, then local deletion and preference cleanup. The presenter is built with binding
 * enabled, and detachView cancels pending work and dialogs before the base class drops the view.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import android.os.Handler;

import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.events.CertificatePair;
import cn.valnetia.electronic.signature.events.StatusInfo;
import cn.valnetia.electronic.signature.events.ToggleOptions;
import cn.valnetia.electronic.signature.events.UserDetails;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.RequestCallback;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.util.PrivacyUtil;
import cn.valnetia.electronic.signature.view.activity.CertDetailActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.ChannelConfig;
import cn.valnetia.spark.cm.sdk.business.crypto.TokenPrivateKey;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.BaseResponse;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;
import cn.valnetia.spark.cm.sdk.data.response.PinUpdateResponse;
import cn.valnetia.spark.cm.sdk.view.dialog.BaseDialog;
import cn.valnetia.spark.cm.sdk.view.dialog.UpdatePinDialog;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * 证书详情页面业务操作:
 * 1. 根据签名证书和加密证书唯一标识, 获取证书对象, 通过事件订阅/发布模式回调刷新页面
 * 2. 根据签名证书唯一标识, 修改证书PIN码
 * 3. 注销证书
 */
public class CertDetailPresenter extends BasePresenter<CertificateView> implements SweetAlertDialog.OnSweetClickListener {

    /**
     * Name of the loaded signing certificate; after revocation it is compared with the current
     * user's name to choose which stored certificates to drop.
     */
    private String userName;
    private CertDetailActivity activity;
    /**
     * Written by LoadTask on a pool thread; changePin returns early and checkPrivateKey only hides
     * loading while it is still null.
     */
    private Certificate certificate;
    /**
     * Stays null when no encryption id was given or its fetch failed; changePin then passes a null
     * id, so only the signing PIN is changed.
     */
    private Certificate encCertificate;
    /**
     * Created lazily on the thread that calls loadCertificates, so the delayed LoadTask runs on
     * that thread's looper.
     */
    private Handler handler;
    private LoadTask loadTask;
    private UpdatePinDialog updatePinDialog;
    private PinInputDialog pinDialog;
    private SweetAlertDialog revokeDialog;

    public CertDetailPresenter(CertDetailActivity activity) {
        super(true);
        this.activity = activity;
    }

    /**
     * 根据签名证书和加密证书唯一标识, 获取证书对象
     *
     * @param signCertId:签名证书唯一标识
     * @param encryptCertId：加密证书唯一标识
     */
    public void loadCertificates(String signCertId, String encryptCertId) {
        // The 500 ms delay postpones loading; if the screen closes first, detachView removes the
        // pending task.
        if (this.handler == null) this.handler = new Handler();
        // LoadTask copies presenter.view in its constructor, so attachView must already have run.
        this.loadTask = new LoadTask(this, signCertId, encryptCertId);
        this.handler.postDelayed(this.loadTask, 500);
    }

    /**
     * 订阅主线程的 CertificatePair 事件, 作为加载证书任务的回调
     *
     * @param certificatePair: 包含了签名证书和加密证书
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CertificatePair certificatePair) {
        // Either certificate may be null when its fetch failed; the view receives the nulls
        // unchanged.
        view.hideLoading();
        if (certificatePair.getSignCert() != null) {
            userName = certificatePair.getSignCert().getName();
        }
        view.refreshSignatureCert(certificatePair.getSignCert());
        view.refreshEncCert(certificatePair.getEncryptCert());
    }

    /**
     * 根据证书唯一标识, 获取 Certificate 对象
     *
     * @param certId 证书唯一标识
     * @param isSignCert 是否为签名证书
     * @return 证书对象, 获取失败时为 null
     */
    private Certificate fetchCertificate(String certId, boolean isSignCert) {
        Certificate certificate = null;
        try {
            // IS_UNITID selects queryCertificate, which is also told whether the id belongs to the
            // signing certificate; other channels look up by id only. Any exception is logged and
            // the method returns null.
            if (ChannelConfig.IS_UNITID) {
                ObjectResponse response = CertificateManager.getInstance().queryCertificate(certId, isSignCert);
                certificate = (Certificate) response.getObject();
            } else {
                ObjectResponse response = CertificateManager.getInstance().getCertificate(certId);
                certificate = (Certificate) response.getObject();
            }
        } catch (Exception e) {
            Logger.e("unitid_mcm_sdk", "证书提取失败：" + e.getMessage());
        }
        return certificate;
    }

    /**
     * 修改证书PIN码
     */
    public void changePin() {
        if (certificate == null) return;
        final String certId = certificate.getId();
        // A missing encryption certificate gives a null id, which later skips the second PIN
        // change.
        final String encCertId = encCertificate != null ? encCertificate.getEncCertId() : null;
        showChangePinDialog(certId, encCertId);
    }

    /**
     * 显示修改证书PIN码输入框
     * @param certId 签名证书唯一标识
     * @param encCertId 加密证书唯一标识, 可为 null
     */
    private void showChangePinDialog(final String certId, final String encCertId) {
        // A dialog still open from an earlier call is cancelled before a new one replaces it in
        // the field.
        if (updatePinDialog != null && updatePinDialog.isShowing())
            updatePinDialog.cancel();
        updatePinDialog = new UpdatePinDialog(this.activity, activity.getString(R.string.title_certificate_pin), null);
        updatePinDialog.setCanceledOnTouchOutside(false);
        updatePinDialog.setListener(new BaseDialog.AlertDialogListener() {

            @Override
            public void clickCancel() {
                updatePinDialog.cancel();
                view.hideLoading();
            }

            @Override
            public void clickOk(String pin) {
            }

            @Override
            public void clickOk(String oldPin, String confirmPin) {
                try {
                    // The dialog is closed before the PIN calls run, and the loading indicator
                    // stays up until success or an error alert.
                    updatePinDialog.cancel();
                    view.showLoading(context.getString(R.string.string_pin_modifying));
                    // The UNITID channel changes only the signing certificate's PIN. Other
                    // channels also change the encryption certificate's PIN, using the same old
                    // and new PIN, but only after the signing change succeeds; when it fails the
                    // signing certificate gets its old PIN back.
                    if (ChannelConfig.IS_UNITID) {
                        BaseResponse response = CertificateManager.getInstance().updatePin(certId, oldPin, confirmPin);
                        if (response.getRet() == 0) {
                            ToastUtil.showBottomToast(context, R.string.string_modify_success);
                            view.hideLoading();
                        } else view.showErrorAlert(response.getMessage());
                    } else {
                        BaseResponse response = CertificateManager.getInstance().updatePin(certId, oldPin, confirmPin);
                        if (response.getRet() == 0) {
                            if (encCertId != null && encCertId.length() > 0) {
                                BaseResponse encResponse = CertificateManager.getInstance().updatePin(encCertId, oldPin, confirmPin);
                                if (encResponse.getRet() == 0) {
                                    ToastUtil.showBottomToast(context, R.string.string_modify_success);
                                    view.hideLoading();
                                } else {
                                    // Its response is ignored; the error shown is the one from the
                                    // encryption certificate.
                                    CertificateManager.getInstance().updatePin(certId, confirmPin, oldPin);
                                    view.showErrorAlert(encResponse.getMessage());
                                }
                            } else {
                                ToastUtil.showBottomToast(context, R.string.string_modify_success);
                                view.hideLoading();
                            }
                        } else view.showErrorAlert(response.getMessage());
                    }
                } catch (Exception e) {
                    // Any exception only hides loading and logs; no error alert is shown to the
                    // user.
                    view.hideLoading();
                    Logger.e(Exception.class.getSimpleName(), e.getMessage(), e);
                }
            }


            @Override
            public void onItemSelected(Certificate cert) {

            }
        });
        updatePinDialog.show();
    }

    /**
     * 创建子线程任务, 校验证书私钥是否被 PIN 锁定
     */
    public void checkPrivateKey() {
        // With no loaded certificate there is nothing to check, so loading is cleared and no event
        // is posted.
        if (this.certificate == null) {
            view.hideLoading();
            return;
        }
        view.showLoading(context.getString(R.string.string_operating_waiting));
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ToggleOptions options = new ToggleOptions();
                TokenPrivateKey privateKey = (TokenPrivateKey) certificate.getX509Certificate().getPrivateKey();
                try {
                    // A null key leaves enabled false, so the subscriber goes on to the PIN prompt
                    // path.
                    if (privateKey != null && privateKey.isPinLocked()) options.setEnabled(true);
                    else options.setEnabled(false);
                } catch (StoreException e) {
                    options.setVisible(true);
                    options.setLabel(e.getMessage());
                } finally {
                    // Posted in finally, so the result also reaches the subscriber after a
                    // StoreException.
                    EventBus.getDefault().post(options);
                }
            }
        });
    }

    /**
     * 接受校验证书私钥结果: PIN 码被锁定时展示是否立即注销的弹窗, 否则展示输入PIN码弹窗.
     * @param options 私钥校验结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToggleOptions options) {
        // Example: a PIN-locked key with no StoreException gives enabled true and visible unset,
        // so the user is offered direct revocation; any other result leads to showPinInput.
        if (options.isEnabled() && !options.isVisible()) {
            view.hideLoading();
            showRevokeConfirm();
        } else {
            view.hideLoading();
            showPinInput();
        }
    }

    /**
     * 显示PIN码已锁定, 是否立即注销证书的弹窗
     */
    private void showRevokeConfirm() {
        // Built once and reused; the presenter itself is the click listener, so confirm leads to
        // onClick and cancel to onCancelClick.
        if (revokeDialog == null) {
            revokeDialog = new SweetAlertDialog(activity, 3);
            String tips = context.getString(R.string.string_sweet_tip);
            String content = "PIN码已锁定，该证书将无法使用，是否注销后重新申请？";
            revokeDialog.setTitleText(tips).setContentText(content).setCancelText("暂不注销").setConfirmText("立即注销").showCancelButton(true);
            revokeDialog.setOnClickListener(this);
        }
        revokeDialog.show();
    }

    /**
     * 显示输入PIN码弹窗
     */
    private void showPinInput() {
        // When the private key is not accessible, no PIN is asked and revocation goes straight to
        // the server.
        if (certificate.isPrivateKeyAccessible()) {
            String subject = certificate.getSubject();
            // The UniqueIdentifier parsed from the subject is the value sent to the revoke API.
            final String uniqueIdentifier = PrivacyUtil.parseSubject(subject).get("UniqueIdentifier");
            // The dialog is built only once, so its listener keeps the uniqueIdentifier and
            // certificate captured at that first build.
            if (pinDialog == null) {
                pinDialog = new PinInputDialog(activity, context.getString(R.string.string_input_pin), false);
                pinDialog.setListener(new PinInputDialog.AlertDialogListener() {
                    @Override
                    public void onData(String pin) {
                        pinDialog.cancel();
                        try {
                            revokeWithPin(pin, certificate.getId(), uniqueIdentifier);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
            pinDialog.show();
        } else {
            try {
                String subject = certificate.getSubject();
                String uniqueIdentifier = PrivacyUtil.parseSubject(subject).get("UniqueIdentifier");
                revokeOnServer(certificate.getId(), uniqueIdentifier);
            } catch (Exception e) {

            }
        }
    }

    /**
     * 校验PIN码后注销证书
     * @param pin 用户输入的PIN码
     * @param certId 证书唯一标识
     * @param uniqueIdentifier 证书主题中的 UniqueIdentifier
     */
    private void revokeWithPin(final String pin, final String certId, final String uniqueIdentifier) {
        // Runs the PIN check on a pool thread and reports it through a UserDetails event, whose
        // name carries certId, phone the identifier and address any error text.
        view.showLoading(context.getString(R.string.string_revoking));
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                UserDetails details = new UserDetails();
                if (certificate.isPrivateKeyAccessible()) {
                    TokenPrivateKey privateKey = (TokenPrivateKey) certificate.getX509Certificate().getPrivateKey();
                    // With no key object, or no accessible key further down, the check is skipped
                    // and revocation proceeds with phone left unset.
                    if (privateKey == null) {
                        details.setName(certId);
                        details.setEnabled(true);
                    } else {
                        // 以相同的新旧PIN码调用, 仅用于校验PIN码
                        PinUpdateResponse pinUpdateResponse = privateKey.changePin(pin, pin);
                        if (pinUpdateResponse.isSuccess()) {
                            details.setName(certId);
                            details.setPhone(uniqueIdentifier);
                            details.setEnabled(true);
                        } else {
                            details.setEnabled(false);
                            details.setAddress(pinUpdateResponse.getMessage());
                        }
                    }
                } else {
                    details.setName(certId);
                    details.setEnabled(true);
                }
                EventBus.getDefault().post(details);
            }
        });
    }

    /**
     * PIN码校验成功或失败回调函数
     * @param details
     *  name: CertId
     *  phone: UniqueIdentifier
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDetails details) {
        // Only a passed or skipped check moves on to the server; a failed one shows its message.
        if (details.isEnabled()) {
            String certId = details.getName();
            String uniqueIdentifier = details.getPhone();
            try {
                revokeOnServer(certId, uniqueIdentifier);
            } catch (Exception e) {
                e.printStackTrace();
                view.hideLoading();
            }
        } else {
            // The fallback text covers a failed check that returned no message.
            view.showErrorAlert(details.getAddress() != null ? details.getAddress() : "check pin failed");
        }
    }

    /**
     * 证书注销业务
     * @param certId 证书唯一标识
     * @param uniqueIdentifier 证书主题中的 UniqueIdentifier
     */
    private void revokeOnServer(final String certId, String uniqueIdentifier) {
        // The stored access token authorizes the revoke call; the revoke_tag tag lets detachView
        // cancel the request.
        final String accessToken = PrefProvider.getUserPref().getAccessToken();
        CertificateApi.getInstance().revokeCert("revoke_tag", accessToken, uniqueIdentifier, new RequestCallback() {
            @Override
            public void onFailure(okhttp3.Call call, Exception e, int id) {
                try {
                    // Any network failure shows a generic server error alert rather than the
                    // exception text.
                    view.showErrorAlert(context.getString(R.string.string_server_error));
                } catch (Exception e1) {
                }
            }
            @Override
            public void onSuccess(CommonResponse response, int id) {
                try {
                    // Code 0 moves on to deleting the certificate locally, 401 sends the user to
                    // login, and any other code shows the server's message.
                    if (response.getCode() == 0) {
                        revokeCertificate(certId);
                    } else if (response.getCode() == 401) view.skipToLogin();
                    else view.showErrorAlert(response.getMessage());
                } catch (Exception e) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * 证书注销业务
     * @param certId 证书唯一标识
     */
    private void revokeCertificate(final String certId) {
        // Local deletion runs on a pool thread and its outcome goes to the StatusInfo subscriber;
        // an exception becomes a failure with the text failed.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                StatusInfo status = new StatusInfo();
                try {
                    ObjectResponse response = CertificateManager.getInstance().deleteCertificate(certId);
                    if (response.getRet() == 0) {
                        status.setEnabled(true);
                    } else {
                        status.setEnabled(false);
                        status.setMessage(response.getMessage());
                    }
                }catch (Exception e){
                    status.setEnabled(false);
                    status.setMessage("failed");
                }
                EventBus.getDefault().post(status);
            }
        });

    }

    /**
     * 证书注销成功或失败回调函数
     *
     * @param info 注销结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusInfo info) {
        // On success, if the revoked certificate's name contains the current user's name,
        // removeCertificates is used; otherwise clearCertificates is used. With no stored user
        // info neither runs, but the screen still closes.
        if (info.isEnabled()) {
            view.hideLoading();
            ToastUtil.showBottomToast(context, context.getString(R.string.string_cert_revoke_success));
            String userId = PrefProvider.getUserPref().getCurrentUserId();
            UserInfo userInfo = PrefProvider.getUserPref().getUserInfo(userId);
            if (userInfo != null) {
                if (userName != null && userName.contains(userInfo.getName())) {
                    PrefProvider.getCertificatePref().removeCertificates(userId, false);
                } else {
                    PrefProvider.getCertificatePref().clearCertificates(userId, false);
                }
            }
            view.finishActivity();
        } else {
            // The fallback text covers a deletion failure that returned no message.
            view.showErrorAlert(info.getMessage() != null ? info.getMessage() : "check pin failed");
        }
    }

    /**
     * Confirming in the lock dialog revokes on the server without any PIN check. The dialog then
     * closes and loading shows, even when building the request threw.
     */
    @Override
    public void onClick(SweetAlertDialog dialog) {
        try {
            String subject = this.certificate.getSubject();
            String uniqueIdentifier = PrivacyUtil.parseSubject(subject).get("UniqueIdentifier");
            revokeOnServer(this.certificate.getId(), uniqueIdentifier);
        } catch (Exception e) {

        }
        dialog.cancel();
        view.showLoading(context.getString(R.string.string_revoking));
    }

    @Override
    public void onCancelClick(SweetAlertDialog dialog) {
        // Declining only closes the dialog; the certificate stays as it is.
        dialog.cancel();
    }


    /**
     * Cancels the tagged revoke request, closes any open dialogs and drops pending handler
     * callbacks before the base class clears the view and unregisters. The dialog fields are
     * nulled, so a later flow builds them again.
     */
    @Override
    public void detachView() {
        RequestCanceller.getInstance().cancel("revoke_tag");
        if (updatePinDialog != null && updatePinDialog.isShowing()) {
            updatePinDialog.cancel();
        }
        updatePinDialog = null;
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.cancel();
        }
        if (handler != null) {
            try {
                handler.removeCallbacks(loadTask);
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
            }
        }
        pinDialog = null;
        if (revokeDialog != null && revokeDialog.isShowing()) revokeDialog.cancel();
        revokeDialog = null;
        super.detachView();
    }

    /**
     * 静态任务类
     */
    private static class LoadTask implements Runnable {

        /**
         * The class is static, so it holds the presenter explicitly; the pool runnable writes the
         * loaded certificates straight into the presenter's fields.
         */
        private CertDetailPresenter presenter;
        /**
         * View snapshot taken at construction and used for showLoading when the task runs.
         */
        private CertificateView view;
        private String certId;
        private String encCertId;

        public LoadTask(CertDetailPresenter presenter, String certId, String encCertId) {
            this.view = presenter.view;
            this.presenter = presenter;
            this.certId = certId;
            this.encCertId = encCertId;
        }

        @Override
        public void run() {
            view.showLoading("Loading...");
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The signing fetch always runs; the encryption fetch runs only with a
                        // non-null id, otherwise encCertificate keeps any earlier value.
                        presenter.certificate = presenter.fetchCertificate(certId, true);
                        if (encCertId != null)
                            presenter.encCertificate = presenter.fetchCertificate(encCertId, false);
                        CertificatePair pair = new CertificatePair();
                        pair.setSignCert(presenter.certificate);
                        pair.setEncryptCert(presenter.encCertificate);
                        // The pair is posted even when both fetches returned null; the subscriber
                        // then hides loading and refreshes the view with nulls.
                        EventBus.getDefault().post(pair);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
