/*
 * Runs a PKI signing flow in which a request's fields are packed into a SignParams, certificates
 * are loaded on a pool thread, and the result is posted over EventBus to a main-thread handler
 * that picks a certificate, asks for a PIN and starts a background signing task. Signing posts a
 * SignatureFileInfo back over EventBus, whose handler either reports success directly or uploads
 * the signature as JSON to the request's callback URL. The two EventBus hops carry all state
 * between threads. The dialogs are created lazily, reused across requests and released in
 * detachView. Login sends a code to a callback URL on its own.
 */
package cn.valnetia.electronic.signature.mvp.pki.view;

import android.app.Dialog;

import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.events.SignParams;
import cn.valnetia.electronic.signature.events.SignatureFileInfo;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.electronic.signature.view.activity.PkiActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputWithPkiDialog;
import cn.valnetia.electronic.signature.widget.CertificateChooseDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.InitResult;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.DataProcessResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PkiSignPresenter extends BasePresenter<PkiView> {

    /**
     * Host activity, used as the context for both dialogs and for the success strings.
     */
    private PkiActivity activity;
    /**
     * Created on the first PIN request and reused afterwards; its listener is replaced on every
     * showPinInput call.
     */
    private PinInputWithPkiDialog pinInputDialog;
    /**
     * Created on the first result with several certificates and reused afterwards, with only its
     * list refreshed.
     */
    private CertificateChooseDialog certChooseDialog;
    // The request the chooser's listener acts on, replaced by each request that opens it.
    private SignParams chooseParams;

    public PkiSignPresenter(PkiActivity activity) {
        super(true);
        this.activity = activity;
    }

    /**
     * Packs the request into a SignParams whose setter names do not match their contents: endIndex
     * holds dataType, company the data, startIndex the action, phone the callback URL and email
     * the request id. Every later step reads them back under the same names.
     */
    public void startSigning(final String data, final String requestId, final int action, final int dataType, final String callBackUrl) {
        final SignParams signParams = new SignParams();
        signParams.setEndIndex(dataType);
        signParams.setCompany(data);
        signParams.setStartIndex(action);
        signParams.setPhone(callBackUrl);
        signParams.setEmail(requestId);
        loadCertificates(signParams);
    }

    /**
     * A failure to initialize the manager or to read certificates is posted as params with
     * authorized false and the message in name, which the main-thread handler shows as an alert.
     */
    private void loadCertificates(final SignParams params) {
        view.showLoading(context.getString(R.string.string_operating_waiting));
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The certificate store URL comes from user preferences; initialize is called
                // again before each use, here and in both signing tasks.
                String pkiUrl = PrefProvider.getUserPref().getCertificateStore();
                InitResult initResult = CertificateManager.getInstance().initialize(pkiUrl);
                if (!initResult.isSuccess()) {
                    params.setAuthorized(false);
                    params.setName(initResult.getMessage());
                    EventBus.getDefault().post(params);
                    return;
                }
                try {
                    CertificateManager certificateManager = CertificateManager.getInstance();
                    ArrayList<Certificate> certificates = new ArrayList<>();
                    // If getInstance returns null, the empty list is posted, and the handler
                    // reports that no certificate exists.
                    if (certificateManager != null) {
                        certificates = certificateManager.getDualCertificates();
                    }
                    params.setCertificates(certificates);
                    params.setAuthorized(true);
                } catch (Exception ex) {
                    params.setAuthorized(false);
                    params.setName(ex.getMessage());
                }
                // EventBus delivers this to onEventMainThread(SignParams) on the main thread,
                // choosing that overload by the event's type.
                EventBus.getDefault().post(params);
            }
        });
    }

    /**
     * Builds the request exactly as startSigning does; what happens next depends only on the
     * action the caller passes, and the PIN step dispatches only actions 1 and 2.
     */
    public void startDecrypting(final String data, final String requestId, final int action, final int dataType, final String callBackUrl) {
        final SignParams signParams = new SignParams();
        signParams.setEndIndex(dataType);
        signParams.setCompany(data);
        signParams.setStartIndex(action);
        signParams.setPhone(callBackUrl);
        signParams.setEmail(requestId);
        loadCertificates(signParams);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SignParams params) {
        // Not authorized means loading failed, and name then holds the error message.
        if (params.isAuthorized()) {
            if (params.getCertificates() != null && params.getCertificates().size() > 0) {
                // With several certificates the user chooses one, with exactly one it is used
                // directly, and with none the no-certificate alert is shown.
                if (params.getCertificates().size() > 1) {
                    // Kept in a field because the chooser's listener is built only once and must
                    // act on the latest request, not on the one that first created the dialog.
                    chooseParams = params;
                    if (certChooseDialog == null) {
                        certChooseDialog = new CertificateChooseDialog(activity, params.getCertificates());
                        certChooseDialog.setCancelable(false);
                        certChooseDialog.setCanceledOnTouchOutside(false);
                        certChooseDialog.setListener(new CertificateChooseDialog.CertSelectListener() {
                            @Override
                            public void onSelect(Dialog dialog, Certificate certificate) {
                                // A certificate whose private key is not accessible cannot be
                                // used, so an alert is shown and no PIN is asked for.
                                if (certificate.isPrivateKeyAccessible()) {
                                    chooseParams.setCertificate(certificate);
                                    showPinInput(chooseParams);
                                } else
                                    view.showAlert(1, context.getString(R.string.string_cert_can_not_use));
                            }

                            @Override
                            public void cancel() {
                                // Cancelling the chooser ends the flow; only the loading indicator
                                // is cleared.
                                view.hideLoading();
                            }
                        });
                    } else {
                        // The reused dialog keeps its original listener, which reads the
                        // chooseParams just set above.
                        certChooseDialog.setData(params.getCertificates());
                    }
                    certChooseDialog.show();
                } else {
                    final Certificate cert = params.getCertificates().get(0);
                    params.setCertificate(cert);
                    if (cert.isPrivateKeyAccessible())
                        showPinInput(params);
                    else
                        view.showAlert(1, context.getString(R.string.string_cert_can_not_use));
                }
            } else
                view.showAlert(1, context.getString(R.string.string_no_cert));
        } else {
            view.showAlert(1, params.getName());
        }
    }

    /**
     * Asks for the PIN and, once it is entered, routes by action: 1 goes to signRawData for PKCS#1
     * and 2 goes to signRawDataNoCheck for PKCS#7.
     */
    private void showPinInput(final SignParams params) {
        if (pinInputDialog == null) {
            pinInputDialog = new PinInputWithPkiDialog(activity, activity.getString(R.string.string_sweet_tip));
            pinInputDialog.setCanceledOnTouchOutside(false);
        }
        // Replaced each time so that onData captures the current params instead of those of the
        // first request.
        pinInputDialog.setListener(new PinInputWithPkiDialog.AlertDialogListener() {
            @Override
            public void onCancel() {
                view.hideLoading();
                pinInputDialog.cancel();
            }

            @Override
            public void onData(String pin) {
                pinInputDialog.cancel();
                view.showLoading(context.getString(R.string.string_operating_waiting));
                // The PIN travels in the address field and is passed by the signing tasks as the
                // PIN argument of the certificate manager's sign calls.
                params.setAddress(pin);
                switch (params.getStartIndex()) {
                    case 1:
                        signRawData(params);
                        break;
                    case 2:
                        signRawDataNoCheck(params);
                        break;
                    // Any other action, for example 4, ends here with an unsupported-type alert
                    // and no signing.
                    default:
                        view.showAlert(1, "不支持的数据类型");
                        break;
                }
            }
        });
        pinInputDialog.show();
        // The description is set after show; actions 1 and 2 get the signing text, 4 gets a
        // different text, and any other action keeps whatever text the reused dialog last had.
        switch (params.getStartIndex()) {
            case 1://数字签名
                pinInputDialog.setDesc("您当前正在进行扫码签名操作");
                break;
            case 2:
                pinInputDialog.setDesc("您当前正在进行扫码签名操作");
                break;
            case 4:
                pinInputDialog.setDesc("您当前正在进行扫码解密操作");
                break;
        }
    }

    /**
     * Signs in PKCS#1 form on the thread pool and posts one SignatureFileInfo, whose fields are
     * reused under other names: fileType holds the request id, fileHash the original data, endPage
     * the dataType, startPage the action, fileId the callback URL, fileName the certificate in
     * Base64 and filePath the error message.
     */
    private void signRawData(final SignParams params) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SignatureFileInfo response = new SignatureFileInfo();
                response.setEndPage(params.getEndIndex());
                final Certificate certificate = params.getCertificate();

                response.setFileType(params.getEmail());
                response.setFileHash(params.getCompany());
                response.setStartPage(params.getStartIndex());
                // Without a certificate nothing is signed, and the failure message is posted at
                // the end.
                if (certificate != null) {
                    response.setFileType(params.getEmail());
                    String pkiUrl = PrefProvider.getUserPref().getCertificateStore();
                    InitResult initResult = CertificateManager.getInstance().initialize(pkiUrl);
                    if (!initResult.isSuccess()) {
                        response.setSelected(false);
                        response.setFilePath(initResult.getMessage());
                        EventBus.getDefault().post(response);
                        return;
                    }
                    DataProcessResponse signRet = null;
                    try {
                        // dataType chooses the input form: 1 and 5 sign the string as it is, 2 and
                        // 3 decode it from Base64 first, and 4 treats the decoded bytes as an SM3
                        // digest. For example, dataType 6 matches no case, signRet stays null and
                        // the unsupported-type message is posted.
                        switch (params.getEndIndex()) {
                            case 1:
                            case 5:
                                signRet = CertificateManager.getInstance().signPkcs1(certificate, params.getCompany(), params.getAddress());
                                break;
                            case 2://base64
                            case 3:
                                byte[] data = Base64Codec.decode(params.getCompany());
                                signRet = CertificateManager.getInstance().signPkcs1Bytes(certificate, data, params.getAddress());
                                break;
                            case 4:
                                data = Base64Codec.decode(params.getCompany());
                                signRet = CertificateManager.getInstance().signDigest(certificate, data, "SM3", params.getAddress());
                                break;
                        }
                    } catch (Exception e) {
                        // Data that is not Base64 fails here, as unsupported data does below.
                        signRet = null;
                    }
                    // A null result covers both an unmatched dataType and any exception thrown by
                    // decoding or signing.
                    if (signRet == null) {
                        response.setSelected(false);
                        response.setFilePath("不支持的数据类型");
                        EventBus.getDefault().post(response);
                        return;
                    }
                    //判断是否返回了非零值，当非零时处理错误信息
                    if (signRet.getRet() == 0) {
                        try {
                            // fileId is set to the callback URL only on success, and a non-null
                            // fileId is what makes the result handler upload.
                            response.setFileId(params.getPhone());
                            response.setFileName(certificate.getX509Certificate().toBase64String());
                            response.setResponse(signRet.getResult());
                            response.setSelected(true);
                        } catch (Exception e) {
                            // If reading the certificate fails, the response is posted without
                            // reaching setSelected(true), so the handler takes the failure branch,
                            // and with no filePath it shows the generic failed text.
                            e.printStackTrace();
                        }
                    } else {
                        response.setSelected(false);
                        response.setFilePath(signRet.getMessage());
                        Logger.e("签名失败");
                    }
                } else {
                    response.setFilePath("certificate get failed");
                    response.setSelected(false);
                }
                EventBus.getDefault().post(response);
            }
        });
    }

    /**
     * Works like signRawData but produces PKCS#7 data through signPkcs7Data or signPkcs7Bytes with
     * false as the last argument. Only dataType 1, 5, 2 and 3 are handled, so dataType 4 posts the
     * unsupported-type message.
     */
    private void signRawDataNoCheck(final SignParams params) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SignatureFileInfo response = new SignatureFileInfo();
                response.setFileType(params.getEmail());
                response.setEndPage(params.getEndIndex());
                response.setFileHash(params.getCompany());
                response.setStartPage(params.getStartIndex());

                final Certificate certificate = params.getCertificate();

                if (certificate != null) {
                    String pkiUrl = PrefProvider.getUserPref().getCertificateStore();
                    InitResult initResult = CertificateManager.getInstance().initialize(pkiUrl);
                    if (!initResult.isSuccess()) {
                        response.setSelected(false);
                        response.setFilePath(initResult.getMessage());
                        EventBus.getDefault().post(response);
                        return;
                    }
                    DataProcessResponse signRet = null;
                    try {
                        switch (params.getEndIndex()) {
                            case 1:
                            case 5:
                                signRet = CertificateManager.getInstance().signPkcs7Data(certificate, params.getCompany(), params.getAddress(), false);
                                break;
                            case 2://base64
                            case 3:
                                byte[] data = Base64Codec.decode(params.getCompany());
                                signRet = CertificateManager.getInstance().signPkcs7Bytes(certificate, data, params.getAddress(), false);
                                break;
                        }
                    } catch (Exception e) {
                        // Data that is not Base64 fails here, as unsupported data does below.
                        signRet = null;
                    }
                    if (signRet == null) {
                        response.setSelected(false);
                        response.setFilePath("不支持的数据类型");
                        EventBus.getDefault().post(response);
                        return;
                    }
                    //判断是否返回了非零值，当非零时处理错误信息
                    if (signRet.getRet() == 0) {
                        try {
                            // As in signRawData, setting fileId here is what sends the result on
                            // to uploadSignature.
                            response.setFileId(params.getPhone());
                            response.setFileName(certificate.getX509Certificate().toBase64String());
                            response.setResponse(signRet.getResult());
                            response.setSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        response.setSelected(false);
                        response.setFilePath(signRet.getMessage());
                        Logger.e("签名失败");
                    }
                } else {
                    response.setFilePath("certificate get failed");
                    response.setSelected(false);
                }
                EventBus.getDefault().post(response);
            }
        });
    }

    /**
     * Receives the signing result on the main thread: a success carrying a callback URL is
     * uploaded, a success without one is shown as done, and a failure shows filePath or a generic
     * text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SignatureFileInfo fileInfo) {
        if (fileInfo.isSelected()) {
            try {
                if (fileInfo.getFileId() != null)
                    uploadSignature(fileInfo);
                else
                    view.showAlert(2, activity.getString(R.string.string_operation_success));
            } catch (Exception e) {
                // Catches any exception that escapes uploadSignature, hides the loading indicator
                // and shows a toast.
                view.hideLoading();
                ToastUtil.showBottomToast(context, "参数构造失败");
            }
        } else {
            view.showAlert(1, fileInfo.getFilePath() != null ? fileInfo.getFilePath() : "failed");
        }
    }

    /**
     * Posts the signature as JSON to the callback URL held in fileId, with the user's token in the
     * headers, and reports the server's answer through the view.
     */
    public void uploadSignature(SignatureFileInfo signatureResponse) {
        String url = signatureResponse.getFileId();
        String token = PrefProvider.getUserPref().getToken();
        try {
            JsonObject paramsObject = new JsonObject();
            // id carries the request id and cert carries the signing certificate in Base64;
            // certFinger is always sent empty.
            paramsObject.addProperty("id", signatureResponse.getFileType());
            paramsObject.addProperty("signatureData", signatureResponse.getSignatureData());
            paramsObject.addProperty("cert", signatureResponse.getFileName());
            paramsObject.addProperty("certFinger", "");
            // Only dataType 2 is labelled BASE64; every other value is sent as NORMAL.
            if (signatureResponse.getEndPage() != 2)
                paramsObject.addProperty("dataType", "NORMAL");
            else
                paramsObject.addProperty("dataType", "BASE64");
            paramsObject.addProperty("originalData", signatureResponse.getFileHash());
            // The action picks the format label, and any action other than 1 or 2 leaves pkiType
            // out.
            switch (signatureResponse.getStartPage()) {
                case 1:
                    paramsObject.addProperty("pkiType", "PKCS1");
                    break;
                case 2:
                    paramsObject.addProperty("pkiType", "PKCS7");
                    break;
            }
            String paramsBody = paramsObject.toString();
            // The request runs asynchronously. Exceptions inside the callbacks below are caught
            // and dropped, so a failure there shows nothing further.
            RequestCanceller.post().url(url).mediaType(MediaType.parse("application/json; charset=utf-8")).body(paramsBody)
                    .headers(RequestHeaders.createHeaders(token)).build().enqueue(new CommonCallback() {
                @Override
                public void onFailure(Call call, Exception e, int id) {
                    try {
                        view.showAlert(1, context.getString(R.string.string_server_error));
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSuccess(CommonResponse response, int id) {
                    try {
                        if (response == null) {
                            view.hideLoading();
                            ToastUtil.showBottomToast(context, "解析失败");
                            return;
                        }
                        // Code 0 is success, 401 sends the user to log in again, and any other
                        // code shows the server's message.
                        if (response.getCode() == 0) {
                            view.showAlert(2, activity.getString(R.string.string_operation_success));
                        } else if (response.getCode() == 401) {
                            view.skipToLogin();
                        } else {
                            view.showAlert(1, response.getMessage());
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception ex) {
            view.showAlert(1, "failed");
        }
    }


    /**
     * Sends chCode as the chcode query parameter of a GET to callBackUrl with the token headers; a
     * null chCode does nothing. Response codes are handled the same way as in uploadSignature.
     */
    public void login(String chCode, String callBackUrl) {
        if (chCode != null) {
            view.showLoading(context.getString(R.string.string_logining));
            String token = PrefProvider.getUserPref().getToken();
            try {
                RequestCanceller.get().url(callBackUrl).addParam("chcode", chCode).
                        headers(RequestHeaders.createHeaders(token)).build().enqueue(new CommonCallback() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        try {
                            view.showAlert(1, context.getString(R.string.string_server_error));
                        } catch (Exception ex) {
                        }
                    }


                    @Override
                    public void onSuccess(CommonResponse response, int id) {
                        try {
                            if (response.getCode() == 0) {
                                view.showAlert(2, activity.getString(R.string.string_login_success));
                            } else if (response.getCode() == 401) {
                                view.skipToLogin();
                            } else {
                                view.showAlert(1, response.getMessage());
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception ex) {
                view.showAlert(1, "failed");
            }
        }
    }

    @Override
    public void detachView() {
        // Cancels any open dialog and drops both references so the next request builds fresh
        // dialogs, then cancels requests under two tags before the base class detaches.
        if (pinInputDialog != null && pinInputDialog.isShowing()) {
            pinInputDialog.cancel();
        }
        pinInputDialog = null;
        if (certChooseDialog != null && certChooseDialog.isShowing()) {
            certChooseDialog.cancel();
        }
        certChooseDialog = null;
        RequestCanceller.getInstance().cancel("SMS_SIGN_TAG");
        RequestCanceller.getInstance().cancel("SMS_SIGN_VERIFY_TAG");
        super.detachView();
    }

}
