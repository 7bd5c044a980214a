/*
 * Drives the certificate list screen by merging the server's certificate records with the
 * certificates held in the local certificate store, and runs the apply, issue, postpone and delete
 * flows for them. A fetch asks the server for records, imports each record that is not in a
 * pending state into the local store on a pool thread, then posts a ToggleState so the main thread
 * reloads the local store through CertificateService. That service's callback pushes both lists to
 * the view and builds a map from local ids to server ids. Key work runs on ThreadPool and comes
 * back as EventBus events (ToggleState, SignRequest, CertificateRequestInfo) handled on the main
 * thread, which then call the server, while other screens move the flows on by posting
 * AgreementState, StatusInfo, ProgressState and VerifyState. The lists, the id map and the
 * personalApply flag are shared by these callbacks, and detachView empties them and cancels the
 * tagged requests.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import android.content.Intent;

import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.bean.CertificateInfo;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.config.CertificateType;
import cn.valnetia.electronic.signature.events.AgreementState;
import cn.valnetia.electronic.signature.events.CertificateRequestInfo;
import cn.valnetia.electronic.signature.events.ProgressState;
import cn.valnetia.electronic.signature.events.SignRequest;
import cn.valnetia.electronic.signature.events.StatusInfo;
import cn.valnetia.electronic.signature.events.ToggleState;
import cn.valnetia.electronic.signature.events.VerifyState;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.api.OrderApi;
import cn.valnetia.electronic.signature.network.callback.CertInfoCallback;
import cn.valnetia.electronic.signature.network.callback.CertIssueCallback;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.callback.PostponeCallback;
import cn.valnetia.electronic.signature.network.response.CertInfoResponse;
import cn.valnetia.electronic.signature.network.response.CertIssueResponse;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.CertDetailActivity;
import cn.valnetia.electronic.signature.view.activity.OrderActivity;
import cn.valnetia.electronic.signature.view.activity.RealNameWithFaceAuthActivity;
import cn.valnetia.electronic.signature.view.activity.SignatureActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.crypto.TokenPrivateKey;
import cn.valnetia.spark.cm.sdk.business.service.CertificateService;
import cn.valnetia.spark.cm.sdk.callback.CertListCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;
import cn.valnetia.spark.cm.sdk.data.response.OnlineIssueResponse;
import cn.valnetia.spark.cm.sdk.data.response.PinUpdateResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the click listener of the signature tip dialog (onClick and onCancelClick at the
 * end) and as the CertListCallback that receives local store results in onData and onError.
 */
public class CertListPresenter extends BasePresenter<CertificateListView> implements SweetAlertDialog.OnSweetClickListener, CertListCallback {

    private PinInputDialog setPinDialog;
    private PinInputDialog inputPinDialog;
    private SweetAlertDialog tipDialog;
    /**
     * Server records from the last successful fetch; set to null when the server returns an empty
     * list, which makes checkCanApply fall back to the local certificates.
     */
    private List<CertificateInfo> certInfoList;
    /**
     * Certificates read from the local store by loadCertificates; showInputPinDialog searches it
     * by id.
     */
    private List<Certificate> certificates;
    /**
     * Maps a local certificate id to the server certId of the record with the same name before any
     * '@'; filled by buildCertIdMap and reset to null when the server list is empty.
     */
    private Map<String, String> certIdMap;

    /**
     * When true, fetchCertList only closes the refresh and loading indicators and sends no
     * request; the ToggleState handler sets it back to false.
     */
    private boolean refreshing = false;

    /**
     * Set by applyForCert before face authentication opens; when a ProgressState arrives it
     * chooses between submitting a personal application and opening the enterprise form.
     */
    private boolean personalApply = false;

    private CertActivity certActivity;
    /**
     * Server records in the AUDITING, ISSUE_OBLIGATIONS, ISSUE_PAID or AUDIT_REFUSE states, which
     * importCerts keeps here instead of importing them into the local store; the view shows them
     * beside the local certificates, and a successful issue removes the matching entry.
     */
    private List<CertificateInfo> importableCerts;

    /**
     * Keeps the activity for starting screens and building dialogs; the pending-record list is
     * created here, so importCerts and the view receive a list until detachView sets it to null.
     */
    public CertListPresenter(CertActivity certActivity) {
        super(true);
        this.certActivity = certActivity;
        importableCerts = new ArrayList<>(2);
    }

    /**
     * Returns the live list rather than a copy, so holders see later additions and the clear in
     * detachView; the other getters behave the same way.
     */
    public List<CertificateInfo> getImportableCerts() {
        return importableCerts;
    }

    public Map<String, String> getCertIdMap() {
        return certIdMap;
    }

    /**
     * Compares every local certificate with every server record and records localId to server
     * certId when the names match after stripAtSuffix. Existing entries are kept, and a later
     * match for the same local id overwrites the earlier one. Example: local name "ABC@1" and
     * server common name "ABC@2" both become "ABC", so that local id maps to the record's certId.
     * Without a server list the map is only created, not filled.
     */
    public void buildCertIdMap(List<Certificate> certificates) {
        // A null list leaves the map as it was, which may still be null.
        if (certificates == null) return;
        if (certIdMap == null) certIdMap = new HashMap<>(3);
        if (certInfoList != null) {
            for (Certificate candidate : certificates) {
                for (CertificateInfo certificate : certInfoList) {
                    String localName = stripAtSuffix(candidate.getName());
                    String serverName = stripAtSuffix(certificate.getCommonName());
                    if (localName.equals(serverName)) {
                        certIdMap.put(candidate.getId(), certificate.getCertId());
                    }
                }
            }
        }
    }

    private String stripAtSuffix(String origin) {
        if (origin != null && origin.contains("@")) {
            String[] array = origin.split("@");
            return array[0];
        }
        return origin;
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }

    public List<CertificateInfo> getCertInfoList() {
        return certInfoList;
    }

    public void openOrderActivity() {
        Intent intent = new Intent(certActivity, OrderActivity.class);
        certActivity.startActivity(intent);
    }

    /**
     * Hands both ids to the detail screen as the extras "signCertId" and "encCertId".
     */
    public void openCertDetail(String signCertId, String encCertId) {
        Intent intent = new Intent(certActivity, CertDetailActivity.class);
        intent.putExtra("signCertId", signCertId);
        intent.putExtra("encCertId", encCertId);
        certActivity.startActivity(intent);
    }

    /**
     * Once the agreement is accepted, refreshes the list and moves the view to its unissued
     * section; a declined agreement does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AgreementState state) {
        if (state.isAgreed()) {
            fetchCertList();
            view.skipToUnissued();
        }
    }

    /**
     * Refreshes the list only when the posted status is enabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusInfo info) {
        if (info.isEnabled()) {
            fetchCertList();
        }
    }

    /**
     * Continues an application after the step that posts ProgressState; personalApply, set in
     * applyForCert, picks the branch, and an inactive state is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressState state) {
        if (state.isActive()) {
            if (personalApply) {
                // 提交个人证书申请订单
                submitApplication();
            } else {
                // 跳转企业证书申请信息填写界面
                view.startEnterpriseActivity();
            }
        }
    }

    /**
     * 提交个人证书申请
     */
    private void submitApplication() {
        view.showLoading(context.getString(R.string.string_applying_wait));
        String token = PrefProvider.getUserPref().getToken();
        // Sends the personal application with the stored token. On code 0 the personal flag is
        // saved for the current uid, so applyForCert refuses a second personal application, and
        // the list is refreshed.
        CertificateApi.getInstance().commitPersonalRegisterInfo("apply_cert_tag", token, new CommonCallback() {
            @Override
            public void onFailure(Call call, Exception e, int id) {
                // Exceptions from the view calls in both callbacks are swallowed.
                try {
                    view.showError(context.getString(R.string.string_server_error));
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onSuccess(CommonResponse response, int id) {
                try {
                    // Any code other than 0, including 401, only shows the server message here.
                    if (response.getCode() == 0) {
                        String uid = PrefProvider.getUserPref().getUid();
                        PrefProvider.getCertificatePref().setHasPersonalCert(uid, true);
                        // 刷新证书列表
                        fetchCertList();
                        view.skipToUnissued();
                    } else {
                        view.showError(response.getMessage());
                    }
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Starts an application of the given type once checkCanApply allows it. The personal path
     * checks the saved personal flag and opens face authentication. The enterprise path checks the
     * saved enterprise flag and, for a user whose status is 1, goes straight to the enterprise
     * form instead of face authentication. Any exception is printed and the request is dropped.
     */
    public void applyForCert(CertificateType type) {
        try {
            // A true result means a toast has already explained why the application is refused.
            if(checkCanApply(type)) return;
            String uid = PrefProvider.getUserPref().getUid();
            UserInfo userInfo = PrefProvider.getUserPref().getUserInfo(uid);
            switch (type) {
                case PERSONAL_CERT:
                    boolean processing = PrefProvider.getCertificatePref().hasPersonalCert(uid);
                    if (processing) {
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_can_not_apply_tip));
                        break;
                    }
                    // Must be set before face authentication so that the later ProgressState event
                    // submits a personal application.
                    personalApply = true;
                    certActivity.startActivity(RealNameWithFaceAuthActivity.class, null);
                    break;

                case ENTERPRISE_CERT:
                    // Cleared first, so a later ProgressState opens the enterprise form even after
                    // an earlier personal attempt set the flag.
                    personalApply = false;
                    boolean existed = PrefProvider.getCertificatePref().hasEnterpriseCert(uid);
                    if (existed) {
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_you_has_enter_cert));
                        break;
                    } else {
                        if (userInfo.getStatus() == 1) {
                            // 直接跳转到企业证书申请书填写页面
                            certActivity.startEnterpriseActivity();
                        } else {
                            certActivity.startActivity(RealNameWithFaceAuthActivity.class, null);
                        }
                    }
                    break;
            }

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Returns true, after showing a toast, when an application of this type should be refused.
     * With no server records it checks local certificates: a personal application is refused if
     * any local name contains the user's name, an enterprise one if any local name does not. With
     * server records the first matching record decides (personal: common name contains the user's
     * name; enterprise: it does not), its status picks the toast, and every status refuses.
     * Example: user "Li" with record "Li@x" in AUDITING gets the personal audit message.
     */
    private boolean checkCanApply(CertificateType type){
        String uid = PrefProvider.getUserPref().getUid();
        UserInfo userInfo = PrefProvider.getUserPref().getUserInfo(uid);
        String userName = userInfo.getName();
        if (certInfoList == null || certInfoList.isEmpty()) {
            if (getCertificates() != null && !getCertificates().isEmpty()) {
                for (Certificate certificate : getCertificates()) {
                    switch (type){
                        case PERSONAL_CERT:
                            if(certificate.getName().contains(userName)){
                                ToastUtil.showBottomToast(context, context.getString(R.string.string_can_not_apply_tip));
                                return true;
                            }
                            break;
                        case ENTERPRISE_CERT:
                            if(!certificate.getName().contains(userName)){
                                ToastUtil.showBottomToast(context, context.getString(R.string.string_you_has_enter_cert));
                                return true;
                            }
                            break;
                    }
                }
            }
        } else {
                // Comparing ordinals gives the same result as comparing the enum constants.
                if (CertificateType.PERSONAL_CERT.ordinal() == type.ordinal()) {
                    for (CertificateInfo certificate : certInfoList) {
                        if (certificate.getCommonName() != null && certificate.getCommonName().contains(userName)) {
                            String certStatus = certificate.getStatus();
                            switch (certStatus) {
                                case "AUDITING":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_audit_person_cert));
                                    return true;
                                case "ISSUE_OBLIGATIONS":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_pending_person_cert));
                                    return true;
                                case "ISSUE_PAID":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_you_has_pending_person_cert));
                                    return true;
                                case "AUDIT_REFUSE":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_has_refused_person_cert));
                                    return true;
                                default:
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_can_not_apply_tip));
                                    return true;
                            }
                        }
                    }
            } else {
                    // Every type other than PERSONAL_CERT is treated as enterprise here.
                    for (CertificateInfo certificate : certInfoList) {
                        if (certificate.getCommonName() != null && !certificate.getCommonName().contains(userName)) {
                            String certStatus = certificate.getStatus();
                            switch (certStatus) {
                                case "AUDITING":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_audit_cert));
                                    return true;
                                case "ISSUE_OBLIGATIONS":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_pending_cert));
                                    return true;
                                case "ISSUE_PAID":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_you_has_pending_cert));
                                    return true;
                                case "AUDIT_REFUSE":
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_has_refused_cert));
                                    return true;
                                default:
                                    ToastUtil.showBottomToast(context, context.getString(R.string.string_you_has_enter_cert));
                                    return true;
                            }
                        }
                    }
                }

        }
        return false;
    }
    /**
     * 拉取个人证书列表
     */
    private void fetchCertList() {
        // While refreshing is set, only the pull-to-refresh and loading indicators are closed and
        // no request is sent.
        if (refreshing) {
            view.endRefresh();
            view.hideLoading();
            return;
        }
        String token = PrefProvider.getUserPref().getToken();
        // Tagged "get_cert_list_tag" so detachView can cancel it. Most outcomes end in a
        // local-store reload: directly for an empty or null list, a non-zero code other than 401,
        // or a network failure, and through importCerts and the ToggleState event for a non-empty
        // list; 401 goes to login instead.
        CertificateApi.getInstance().getCertListFromServer("get_cert_list_tag", token, new CertInfoCallback() {
            @Override
            public void onSuccess(CertInfoResponse response, int id) {
                try {
                    view.endRefresh();
                    view.hideLoading();
                    // Pending records are collected again from scratch on each successful
                    // response.
                    if (importableCerts != null) importableCerts.clear();
                    if (response.getCode() == 0) {
                        // Stored before the size check; the empty case then sets it back to null.
                        certInfoList = response.getData();
                        if (response.getData() != null) {
                            // 返回的证书列表不为空，则逐张导入本地证书库
                            if (response.getData().size() > 0) {
                                importCerts(response);
                            } else {
                                // An empty server list resets both lists, the map and both saved
                                // application flags for the uid, so the flag checks in
                                // applyForCert pass again.
                                certInfoList = null;
                                certificates = null;
                                certIdMap = null;
                                String uid = PrefProvider.getUserPref().getUid();
                                PrefProvider.getCertificatePref().setHasEnterpriseCert(uid, false);
                                PrefProvider.getCertificatePref().setHasPersonalCert(uid, false);
                                loadCertificates();
                            }
                        } else {
                            if (importableCerts != null) importableCerts.clear();
                            loadCertificates();
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        // The "" prefix turns a null message into the text "null" instead of
                        // failing.
                        ToastUtil.showBottomToast(context, "" + response.getMessage());
                        loadCertificates();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                try {
                    view.hideLoading();
                    view.endRefresh();
                    ToastUtil.showBottomToast(context, context.getString(R.string.string_get_cert_list_failed));
                    loadCertificates();
                } catch (Exception ignore) {
                }
            }
        });

    }

    /**
     * Runs on a pool thread. Records in one of the four pending states go into importableCerts.
     * Each other record is rebuilt as an OnlineIssueResponse with ret 0, its signing certificate,
     * its encryption certificate and its encryption private key, then imported into the local
     * store. A ret of -1 is only logged and the loop goes on, while an exception ends the loop
     * early. The finally block always posts a checked ToggleState, so the main thread reloads
     * local certificates whatever happened.
     */
    private void importCerts(final CertInfoResponse certInfoResponse) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ToggleState state = new ToggleState();
                try {
                    for (CertificateInfo certificate : certInfoResponse.getData()) {
                        if ("AUDITING".equals(certificate.getStatus())
                                || "ISSUE_OBLIGATIONS".equals(certificate.getStatus())
                                || "ISSUE_PAID".equals(certificate.getStatus())
                                || "AUDIT_REFUSE".equals(certificate.getStatus())) {
                            importableCerts.add(certificate);
                            continue;
                        }
                        OnlineIssueResponse response = new OnlineIssueResponse();
                        response.setRet(0);
                        response.setEncCert(certificate.getEncCertificate());
                        response.setEncKey(certificate.getEncryptionPrivateKey());
                        response.setSignCert(certificate.getSigCertificate());
                        ObjectResponse issueResult = CertificateManager.getInstance().importCertificate(response);
                        if (-1 == issueResult.getRet()) {
                            Logger.e("证书更新导入失败:" + issueResult.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Logger.e("--->" + e);
                } finally {
                    state.setChecked(true);
                    EventBus.getDefault().post(state);
                }
            }
        });

    }

    /**
     * Receives the ToggleState from importCerts on the main thread, clears refreshing and reloads
     * the local store when the state is checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToggleState state) {
        this.refreshing = false;
        if (state.isChecked()) {
            loadCertificates();
        }
    }

    /**
     * 显示设置PIN码对话框
     */
    public void showSetPinDialog(final String certId, final String nickName, final boolean isPersonal) {
        // A new dialog is built on each call so its listener captures this call's certId, nickName
        // and isPersonal; the entered PIN goes to the request creation in issueCert and later to
        // the key import after issue.
        setPinDialog = new PinInputDialog(certActivity, certActivity.getString(R.string.string_set_pin), true);
        setPinDialog.setCanceledOnTouchOutside(false);
        setPinDialog.setListener(new PinInputDialog.AlertDialogListener() {
            @Override
            public void onData(String pin) {
                try {
                    setPinDialog.cancel();
                    issueCert(certId, pin, nickName, isPersonal);
                } catch (Exception ignore) {
                }
            }

            // Cancelling needs no cleanup because no request has started yet.
            @Override
            public void onCancel() {

            }
        });
        setPinDialog.show();
    }

    /**
     * 发起证书签发
     *
     * @param certId   证书ID
     * @param pin      证书管理密码
     */
    private void issueCert(final String certId, final String pin, final String nickName, final boolean isPersonal) {
        // The loading indicator stays up through request creation and the server call; the success
        // path of the issue request hides it.
        view.showLoading(context.getString(R.string.string_issuing_wait));
        // Request creation runs on a pool thread, and the result reaches the main thread as a
        // SignRequest whose fields are reused: agreed holds isPersonal, commonName the certId,
        // organization the PIN, email the error text, and signed whether a request object was
        // made.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SignRequest signRequest = new SignRequest();
                signRequest.setAgreed(isPersonal);
                try {
                    // Builds an SM2 certificate request for nickName with the PIN; the object is
                    // cast before ret is checked, so an object of another type throws and is
                    // reported as "PKCS10 create failed".
                    ObjectResponse response = CertificateManager.getInstance().createCertificateRequest(nickName, null, pin, null, "SM2");
                    PKCS10CertificationRequest csr = (PKCS10CertificationRequest) response.getObject();
                    if (response.getRet() == 0 && csr != null) {
                        signRequest.setSigned(true);
                        signRequest.setCommonName(certId);
                        signRequest.setCsr(csr);
                        signRequest.setOrganization(pin);
                    } else {
                        signRequest.setSigned(false);
                        signRequest.setEmail(response.getMessage());
                    }
                } catch (Exception error) {
                    Logger.e(error.getMessage());
                    signRequest.setEmail("PKCS10 create failed");
                    signRequest.setSigned(false);
                }
                // Posted after both success and failure, so the main-thread handler always
                // receives the outcome.
                EventBus.getDefault().post(signRequest);
            }
        });
    }

    /**
     * Main-thread half of issueCert: encodes the request in Base64 and sends certId and pkcs10 to
     * the personal endpoint when agreed is true, otherwise to the enterprise endpoint, passing the
     * PIN along for the import after issue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SignRequest signRequest) {
        if (signRequest.isSigned()) {
            try {
                String csrStr = signRequest.getCsr().toBase64String();
                String token = PrefProvider.getUserPref().getToken();
                JsonObject json = new JsonObject();
                json.addProperty("certId", signRequest.getCommonName());
                json.addProperty("pkcs10", csrStr);

                if (signRequest.isAgreed()) {
                    requestPersonalIssue(token, signRequest.getCommonName(), json, signRequest.getOrganization());
                } else {
                    requestEnterpriseIssue(token, signRequest.getCommonName(), json, signRequest.getOrganization());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                view.hideLoading();
            }
        } else {
            view.showError(signRequest.getEmail() != null ? signRequest.getEmail() : "PKCS10 create failed");
        }
    }

    /**
     * 提交企业证书签发请求
     */
    private void requestEnterpriseIssue(String token, final String certId, JsonObject sign, final String pin) {
        // Tagged "issue_cert_tag" so detachView can cancel it.
        CertificateApi.getInstance().issueEnterpriseCert("issue_cert_tag", token, sign.toString(), new CertIssueCallback() {
            @Override
            public void onFailure(Call call, Exception e, int id) {
                try {
                    view.showError(context.getString(R.string.string_server_error));
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onSuccess(CertIssueResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_issue_success));
                        // On code 0 the issued signing certificate, encryption certificate and
                        // encryption private key are wrapped in an OnlineIssueResponse with ret 0
                        // and imported with the PIN.
                        OnlineIssueResponse info = new OnlineIssueResponse();
                        info.setRet(0);
                        info.setEncCert(response.getData().getEncryptionCert());
                        info.setEncKey(response.getData().getEncryptionPrivateKey());
                        info.setSignCert(response.getData().getSignatureCert());

                        // The issued keys are imported under the PIN entered in the set-PIN
                        // dialog.
                        ObjectResponse submitResponse = CertificateManager.getInstance().importCertificateWithKey(info, pin);
                        // -1 means the import failed; the SDK message is shown, or a generic
                        // import-failed text when there is none.
                        if (-1 == submitResponse.getRet()) {
                            String message = submitResponse.getMessage() != null ? submitResponse.getMessage() : certActivity.getString(R.string.string_cert_import_failed);
                            ToastUtil.showBottomToast(context, message);
                        } else {
                            // 企业证书签发成功后，从可导入证书列表中移除
                            if (importableCerts != null && !importableCerts.isEmpty()) {
                                CertificateInfo certificate = null;
                                // Finds the first pending record with the same certId; removing it
                                // after the loop avoids changing the list while iterating over it.
                                for (CertificateInfo c : importableCerts) {
                                    if (certId.equals(c.getCertId())) {
                                        certificate = c;
                                        break;
                                    }
                                }
                                if (certificate != null) importableCerts.remove(certificate);
                            }
                            // The refresh reloads both lists, then the view moves to its issued
                            // section.
                            fetchCertList();
                            view.skipToIssued();
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        view.showError(response.getMessage());
                    }
                } catch (Exception ex) {
                    // Any exception in this callback hides loading and is logged.
                    view.hideLoading();
                    Logger.e(ex, "", "");
                }
            }
        });
    }

    /**
     * 提交个人证书签发请求
     */
    private void requestPersonalIssue(String token, final String certId, JsonObject json, final String pin) {
        // Same as the enterprise flow except for the endpoint, the "issue_personal_cert_tag" tag
        // and the signature tip dialog shown at the end.
        CertificateApi.getInstance().issueCert("issue_personal_cert_tag", token, json.toString(), new CertIssueCallback() {
            @Override
            public void onFailure(Call call, Exception e, int id) {
                try {
                    view.showError(context.getString(R.string.string_server_error));
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onSuccess(CertIssueResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_issue_success));
                        OnlineIssueResponse info = new OnlineIssueResponse();
                        info.setRet(0);
                        info.setEncCert(response.getData().getEncryptionCert());
                        info.setEncKey(response.getData().getEncryptionPrivateKey());
                        info.setSignCert(response.getData().getSignatureCert());

                        ObjectResponse submitResponse = CertificateManager.getInstance().importCertificateWithKey(info, pin);
                        if (-1 == submitResponse.getRet()) {
                            String message = submitResponse.getMessage() != null ? submitResponse.getMessage() : certActivity.getString(R.string.string_cert_import_failed);
                            ToastUtil.showBottomToast(context, message);
                        } else {
                            // 个人证书签发成功后，从可导入证书列表中移除
                            if (importableCerts != null && !importableCerts.isEmpty()) {
                                CertificateInfo certificate = null;
                                for (CertificateInfo c : importableCerts) {
                                    if (certId.equals(c.getCertId())) {
                                        certificate = c;
                                        break;
                                    }
                                }
                                if (certificate != null) importableCerts.remove(certificate);
                            }
                            fetchCertList();
                            view.skipToIssued();
                            // Shown only after a successful personal import; its confirm button
                            // opens the signature setting screen.
                            showSignatureTipDialog();
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        view.showError(response.getMessage());
                    }
                } catch (Exception ex) {
                    view.hideLoading();
                    Logger.e(ex, "", "");
                }
            }
        });
    }

    private void showSignatureTipDialog() {
        // Built once and reused; the presenter itself is the listener, so its onClick opens
        // SignatureActivity and onCancelClick only closes the dialog.
        if (tipDialog == null) {
            tipDialog = new SweetAlertDialog(certActivity, 3)
                    .setTitleText(context.getString(R.string.string_sweet_tip))
                    .setContentText(context.getString(R.string.string_set_signature_tip))
                    .setCancelText(context.getString(R.string.string_not_set))
                    .setConfirmText(context.getString(R.string.string_go_to_setting))
                    .showCancelButton(true);
            tipDialog.setOnClickListener(this);
        }
        tipDialog.show();
    }

    /**
     * Public entry point for a refresh, also used after a postpone succeeds.
     */
    public void reloadCertList() {
        fetchCertList();
    }

    private void loadCertificates() {
        // A new CertificateService is created on each call and reports back through onData or
        // onError on this presenter.
        CertificateService certificateService = new CertificateService();
        certificateService.getCertificateList(this);
    }

    /**
     * Stores the local list, shows it together with the pending server records, then rebuilds the
     * id map; exceptions are ignored, so a failure in the view call also skips the map build.
     */
    @Override
    public void onData(List<Certificate> certificates) {
        this.certificates = certificates;
        try {
            view.refreshCertificate(importableCerts, certificates);
            buildCertIdMap(certificates);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onError(String error) {
        // On failure the view is refreshed with the previous local list, which may be null.
        view.refreshCertificate(importableCerts, this.certificates);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VerifyState verifyState) {
        // A verified state triggers a refresh; an unverified one is ignored.
        if (verifyState.isVerified()) {
            // 拉取个人证书列表
            fetchCertList();
        }
    }

    /**
     * Asks for confirmation, then asks the server to postpone the certificate order identified by
     * certId. The request uses the "delete_cert_order_tag" tag, the same one deleteCert uses.
     * Success shows a toast and refreshes the list, and any other code shows the server message.
     */
    public void openDelayDialog(final String certId) {
        SweetAlertDialog dialog = new SweetAlertDialog(certActivity, 0);
        dialog.setTitleText(context.getString(R.string.string_sweet_tip))
                .setContentText(context.getString(R.string.string_delay_or_not))
                .setCancelText(context.getString(R.string.string_not_delay_now))
                .setConfirmText(context.getString(R.string.string_apply_delay))
                .showCancelButton(true)
                .setOnClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // 发起证书订单延期
                        sweetAlertDialog.cancel();
                        view.showLoading(context.getString(R.string.string_postponing));
                        String token = PrefProvider.getUserPref().getToken();
                        CertificateApi.getInstance().applyCertPostpone("delete_cert_order_tag", token, certId, new CommonCallback() {
                            @Override
                            public void onFailure(Call call, Exception e, int id) {
                                try {
                                    view.showError(context.getString(R.string.string_server_error));
                                } catch (Exception ignore) {
                                }
                            }

                            @Override
                            public void onSuccess(CommonResponse response, int id) {
                                try {
                                    if (response.getCode() == 0) {
                                        view.hideLoading();
                                        ToastUtil.showBottomToast(context, context.getString(R.string.string_app_delay_success));
                                        // 刷新证书列表
                                        fetchCertList();
                                    } else {
                                        view.showError(response.getMessage());
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                })
                .show();
    }

    /**
     * 显示输入PIN码对话框
     */
    public void showInputPinDialog(final String commonName, final String certId) {
        // The PIN dialog is created once and reused; only its listener is replaced on each call.
        if (inputPinDialog == null) {
            inputPinDialog = new PinInputDialog(certActivity, certActivity.getString(R.string.string_input_pin), false);
            inputPinDialog.setCanceledOnTouchOutside(false);
        }
        // 每次显示都重新绑定，使回调使用当前证书
        inputPinDialog.setListener(new PinInputDialog.AlertDialogListener() {
            @Override
            public void onData(String pin) {
                try {
                    inputPinDialog.cancel();
                    view.showLoading(certActivity.getString(R.string.string_operating_waiting));
                    // Runs updateCert for every local certificate whose id equals certId; if
                    // nothing matches, no work starts, and a null list throws into the catch,
                    // which hides loading.
                    for (Certificate certificate : certificates) {
                        if (certId.equals(certificate.getId())) {
                            updateCert(commonName, pin, certificate);
                        }
                    }
                } catch (Exception ignore) {
                    view.hideLoading();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        inputPinDialog.show();
    }

    /**
     * Runs on a pool thread for the postpone flow. changePin gets the same value as old and new
     * PIN, and a failed result stops here and posts its message. A new request is then built for
     * the existing certificate with the PIN. The result is posted as a CertificateRequestInfo
     * whose commonName holds the value passed in as userName, which the handler sends as certId.
     */
    private void updateCert(final String userName, final String pin, final Certificate certificate) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CertificateRequestInfo certificateRequestInfo = new CertificateRequestInfo();
                // 修改证书PIN码
                TokenPrivateKey privateKey = (TokenPrivateKey) certificate.getX509Certificate().getPrivateKey();
                PinUpdateResponse pinUpdateResponse = privateKey.changePin(pin, pin);
                if (!pinUpdateResponse.isSuccess()) {
                    certificateRequestInfo.setKeyGenerated(false);
                    certificateRequestInfo.setEmail(pinUpdateResponse.getMessage());
                    EventBus.getDefault().post(certificateRequestInfo);
                    return;
                }

                ObjectResponse response = CertificateManager.getInstance().recreateCertificateRequest(certificate, pin);
                if (response.getRet() == 0) {
                    PKCS10CertificationRequest csr = (PKCS10CertificationRequest) response.getObject();
                    if (csr != null) {
                        try {
                            certificateRequestInfo.setCommonName(userName);
                            certificateRequestInfo.setCsr(csr);
                            certificateRequestInfo.setKeyGenerated(true);
                        } catch (Exception e) {
                            certificateRequestInfo.setKeyGenerated(false);
                            certificateRequestInfo.setEmail("PKCS10 create failed");
                            e.printStackTrace();
                        }
                    }
                } else {
                    certificateRequestInfo.setEmail("PKCS10 create failed");
                }
                // Posted for every path that gets past the PIN change, whether or not a request
                // was built.
                EventBus.getDefault().post(certificateRequestInfo);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CertificateRequestInfo requestInfo) {
        // Main-thread half of updateCert: sends the Base64 request as certId and pkcs10 to the
        // postpone endpoint, where certId is the value carried in commonName.
        if (requestInfo.isKeyGenerated()) {
            try {
                String csrStr = requestInfo.getCsr().toBase64String();
                String token = PrefProvider.getUserPref().getToken();
                JsonObject json = new JsonObject();
                json.addProperty("certId", requestInfo.getCommonName());
                json.addProperty("pkcs10", csrStr);
                requestPostpone(token, json, requestInfo.getOrganization());
            } catch (IOException e) {
                e.printStackTrace();
                view.hideLoading();
            }
        } else {
            // Falls back to a fixed message when no error text was recorded.
            view.showError(requestInfo.getEmail() != null ? requestInfo.getEmail() : "PKCS10 create failed");
        }
    }

    /**
     * 提交证书延期请求
     */
    private void requestPostpone(String token, JsonObject sign, final String organization) {
        // Tagged "postpone_cert_tag" so detachView can cancel it. On code 0 the returned
        // certificates and encryption key are imported without a PIN, unlike the issue flows, and
        // a successful import reloads the list.
        CertificateApi.getInstance().certPostpone("postpone_cert_tag", token, sign.toString(), new PostponeCallback() {
            @Override
            public void onFailure(Call call, Exception e, int id) {
                try {
                    view.showError(context.getString(R.string.string_server_error));
                    Logger.e(e, "", "");
                } catch (Exception ignore) {
                    Logger.e(ignore, "", "");
                }
            }

            @Override
            public void onSuccess(CertIssueResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_delay_success));
                        // 导入数字证书
                        OnlineIssueResponse info = new OnlineIssueResponse();
                        info.setRet(0);
                        info.setEncCert(response.getData().getEncryptionCert());
                        info.setEncKey(response.getData().getEncryptionPrivateKey());
                        info.setSignCert(response.getData().getSignatureCert());
                        ObjectResponse submitResponse = CertificateManager.getInstance().importCertificate(info);
                        if (-1 == submitResponse.getRet()) {
                            // An import failure shows only the generic message, not the SDK
                            // message.
                            ToastUtil.showBottomToast(context, certActivity.getString(R.string.string_cert_import_failed));
                        } else {
                            // 延期成功后刷新证书列表
                            reloadCertList();
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        view.showError(response.getMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for confirmation, then deletes the order for certId. On code 0 the saved application
     * flag for the current uid is cleared: the personal flag when certType is "PERSONAL_SENIOR",
     * and the enterprise flag for any other value. The flag check in applyForCert then no longer
     * refuses that kind, and the list is refreshed.
     */
    public void deleteCert(final String certId, final String certType) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(certActivity, 3);
        // The back key cannot dismiss this dialog, so the user must pick one of its buttons.
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.setTitleText(context.getString(R.string.string_sweet_tip))
                .setContentText(context.getString(R.string.string_execute_current_operation_tip))
                .setCancelText(context.getString(R.string.string_cancel))
                .setConfirmText(context.getString(R.string.string_sure))
                .showCancelButton(true)
                .setOnClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                        view.showLoading(context.getString(R.string.string_cert_deleting));
                        String token = PrefProvider.getUserPref().getToken();
                        OrderApi.getInstance().deleteOrder("delete_cert_order_tag", certId, token, new CommonCallback() {

                            @Override
                            public void onFailure(Call call, Exception e, int id) {
                                try {
                                    view.showError(context.getString(R.string.string_server_error));
                                } catch (Exception ignore) {
                                }
                            }

                            @Override
                            public void onSuccess(CommonResponse response, int id) {
                                try {
                                    if (response.getCode() == 0) {
                                        String uid = PrefProvider.getUserPref().getUid();
                                        if ("PERSONAL_SENIOR".equals(certType)) {
                                            PrefProvider.getCertificatePref().setHasPersonalCert(uid, false);
                                        } else {
                                            PrefProvider.getCertificatePref().setHasEnterpriseCert(uid, false);
                                        }
                                        view.hideLoading();
                                        ToastUtil.showBottomToast(context, context.getString(R.string.string_cert_delete_success));
                                        fetchCertList();
                                    } else if (response.getCode() == 401) {
                                        view.skipToLogin();
                                    } else {
                                        view.showError(response.getMessage());
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void detachView() {
        // Cancels any PIN dialog that is showing, empties and drops the shared lists and map,
        // drops the activity, cancels the list, issue and postpone-submit requests by tag, then
        // lets the base class finish.
        if (setPinDialog != null && setPinDialog.isShowing()) {
            setPinDialog.cancel();
        }
        setPinDialog = null;
        if (inputPinDialog != null && inputPinDialog.isShowing()) {
            inputPinDialog.cancel();
        }
        // Lists are cleared before being dropped, so anything still holding these objects, such as
        // a caller of the getters, sees them empty.
        if (certInfoList != null) {
            certInfoList.clear();
            certInfoList = null;
        }
        if (certificates != null) {
            certificates.clear();
            certificates = null;
        }
        if (certIdMap != null) {
            certIdMap.clear();
            certIdMap = null;
        }
        if (importableCerts != null) {
            importableCerts.clear();
            importableCerts = null;
        }

        inputPinDialog = null;
        certActivity = null;
        RequestCanceller.getInstance().cancel("get_cert_list_tag");
        RequestCanceller.getInstance().cancel("issue_personal_cert_tag");
        RequestCanceller.getInstance().cancel("issue_cert_tag");
        RequestCanceller.getInstance().cancel("postpone_cert_tag");
        super.detachView();
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        // Confirm button of the signature tip dialog: opens SignatureActivity, then closes the
        // dialog.
        certActivity.startActivity(new Intent(certActivity, SignatureActivity.class));
        sweetAlertDialog.cancel();
    }

    @Override
    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
        // Cancel button of the signature tip dialog only closes it.
        sweetAlertDialog.cancel();
    }
}
