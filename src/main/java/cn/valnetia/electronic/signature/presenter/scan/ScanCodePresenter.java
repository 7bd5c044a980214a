/*
 * Turns a scanned QR text into an action. The text is parsed as JSON and routed by its "tag"
 * field: either to a signing screen, a PKI screen, or a certificate exchange flow. The exchange
 * flow runs as a chain of callbacks: a confirmation dialog, a server check that the user has no
 * certificates, a PIN dialog, and key-request creation on a pool thread. The result comes back to
 * the main thread as a SignRequest event, then goes out as a replacement request whose returned
 * certificates are imported with the same PIN. Text that is not JSON, or has no tag, opens the
 * illegal-result page.
 */
package cn.valnetia.electronic.signature.presenter.scan;

import android.content.Intent;

import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.events.SignRequest;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CertInfoCallback;
import cn.valnetia.electronic.signature.network.callback.CertIssueCallback;
import cn.valnetia.electronic.signature.network.response.CertInfoResponse;
import cn.valnetia.electronic.signature.network.response.CertIssueResponse;
import cn.valnetia.electronic.signature.view.activity.PkiActivity;
import cn.valnetia.electronic.signature.view.activity.ScanCodeActivity;
import cn.valnetia.electronic.signature.view.activity.ScanIllegalActivity;
import cn.valnetia.electronic.signature.view.activity.ScanSignatureActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;
import cn.valnetia.spark.cm.sdk.data.response.OnlineIssueResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import okhttp3.Call;

public class ScanCodePresenter extends BasePresenter<ScanCodeView> {

    /**
     * The hosting screen, used to start activities, build dialogs and finish. detachView sets it
     * to null.
     */
    private ScanCodeActivity activity;

    public ScanCodePresenter(ScanCodeActivity activity) {
        super(true);
        this.activity = activity;
    }

    /**
     * A null result only restarts the camera preview. Any exception while parsing or routing,
     * including text that is not JSON, falls through to the illegal-result page.
     */
    public void handleScanResult(String scanResult) {
        if (scanResult != null) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(scanResult);
                if (jsonObject.containsKey("tag")) {
                    String action = jsonObject.getString("tag");
                    switch (action) {
                        case "exchange":
                            String serialNumber = jsonObject.getString("certId");
                            String mail = jsonObject.getString("key");
                            String organization = jsonObject.getString("subject");
                            // All three fields are required. The certId, key and subject values
                            // become the serial number, mail and organization used through the
                            // rest of the exchange chain.
                            if (serialNumber == null || mail == null || organization == null) {
                                ToastUtil.showBottomToast(context, context.getString(R.string
                                        .string_not_qr_code_displace));
                                view.finishActivity();
                                break;
                            }
                            showDisplaceDialog(serialNumber, mail, organization);
                            break;
                        case "dosign":
                            // Copies fileId, start, end and note into extras as-is. A missing key
                            // gives a null extra rather than an error.
                            Intent signatureIntent = new Intent(activity, ScanSignatureActivity
                                    .class);
                            signatureIntent.putExtra("bill_id",
                                    jsonObject.getString("fileId"));
                            signatureIntent.putExtra("start_page",
                                    jsonObject.getString("start"));
                            signatureIntent.putExtra("end_page",
                                    jsonObject.getString("end"));
                            signatureIntent.putExtra("note",
                                    jsonObject.getString("note"));
                            activity.startActivity(signatureIntent);
                            activity.finish();
                            break;
                        case "pki":
                            handleActionPayload(jsonObject);
                            break;
                        default:
                            ToastUtil.showBottomToast(context, activity.getString(R.string
                                    .string_can_not_match));
                            view.finishActivity();
                            break;
                    }
                } else {
                    openIllegalPage(scanResult);
                }
            } catch (Exception e) {
                openIllegalPage(scanResult);
            }
        } else {
            // Nothing was decoded, so scanning resumes instead of closing the screen.
            view.restartPreviewAfterDelay();
        }
    }

    private void openIllegalPage(String result) {
        Intent illegalIntent = new Intent(activity,
                ScanIllegalActivity.class);
        illegalIntent.putExtra("result", result);
        activity.startActivity(illegalIntent);
        view.finishActivity();
    }

    /**
     * A missing "action" leaves it at -1, which is treated as invalid data. Action 0 forwards only
     * the data and callback. Any other action also forwards fingerprint, confirm, operationType
     * and requestid, reshaping data according to operationType. Any parse failure, including a
     * non-integer action or malformed nested data, shows the data-resolve toast and finishes.
     */
    private void handleActionPayload(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                int action = -1;
                if (jsonObject.containsKey("action")) {
                    action = jsonObject.getIntValue("action");
                }
                if (action == -1) {
                    ToastUtil.showBottomToast(context, R.string.string_invalidate_data);
                    view.finishActivity();
                } else {
                    Intent intent;
                    if (action == 0) {
                        String callBackUrl = null;
                        if (jsonObject.containsKey("callback")) {
                            callBackUrl = jsonObject.getString("callback");
                        }
                        String data = null;
                        if (jsonObject.containsKey("data")) {
                            data = jsonObject.getString("data");
                        }
                        intent = new Intent(activity, PkiActivity.class);
                        intent.putExtra("api_operation", action);
                        intent.putExtra("data", data);
                        intent.putExtra("call_back_url", callBackUrl);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        String fingerPrint = null;
                        if (jsonObject.containsKey("fingerprint")) {
                            fingerPrint = jsonObject.getString("fingerprint");
                        }
                        boolean isConfirm = false;
                        if (jsonObject.containsKey("confirm")) {
                            // A missing "confirm" key means false.
                            isConfirm = jsonObject.getBooleanValue("confirm");
                        }
                        String callBackUrl = null;
                        if (jsonObject.containsKey("callback")) {
                            callBackUrl = jsonObject.getString("callback");
                        }
                        int operationType = -1;
                        if (jsonObject.containsKey("operationType")) {
                            operationType = jsonObject.getIntValue("operationType");
                        }
                        String data = null;
                        if (jsonObject.containsKey("data")) {
                            data = jsonObject.getString("data");
                        }
                        String requestId = null;
                        String description = null;
                        if (jsonObject.containsKey("requestid")) {
                            // The "requestid" value is sent as the "requestId" extra.
                            requestId = jsonObject.getString("requestid");
                        }
                        int moneyType = -1;
                        // For operation type 1, "data" holds a nested JSON string. For example,
                        // data {"type":2,"description":"d","value":"v"} gives data_type 2,
                        // description "d" and data "v". If "value" is absent, data becomes null.
                        if (operationType == 1) {
                            org.json.JSONObject jsonPayload = new org.json.JSONObject(data);
                            if (jsonPayload.has("type")) {
                                moneyType = jsonPayload.getInt("type");
                            }
                            if (jsonPayload.has("description")) {
                                description = jsonPayload.getString("description");
                            }
                            data = null;
                            if (jsonPayload.has("value")) {
                                data = jsonPayload.getString("value");
                            }
                        } else if (operationType != 2) {
                            // only operation types 1 and 2 carry data
                            data = null;
                        }
                        // data_type stays -1 and description stays null unless operation type 1
                        // set them.
                        intent = new Intent(activity, PkiActivity.class);
                        intent.putExtra("api_operation", action);
                        intent.putExtra("fingerprint", fingerPrint);
                        intent.putExtra("data_type", moneyType);
                        intent.putExtra("description", description);
                        intent.putExtra("data", data);
                        intent.putExtra("call_back_url", callBackUrl);
                        intent.putExtra("confirm", isConfirm);
                        intent.putExtra("operationType", operationType);
                        intent.putExtra("requestId", requestId);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            } catch (Exception e) {
                ToastUtil.showBottomToast(context, R.string.string_data_resolve_failed);
                activity.finish();
            }
        } else {
            ToastUtil.showBottomToast(context, R.string.string_invalidate_qr_code);
            activity.finish();
        }
    }

    /**
     * Proceeds to the PIN dialog only when the server lists no certificates for the stored user
     * id, whether the list is null or empty. An existing certificate, a non-zero code, or an
     * exception all finish the screen. The loading view shown here stays up through the PIN and
     * key-request steps.
     */
    private void queryCertList(final String serialNumber, final String mail, final String
            organization) {
        final String userId = PrefProvider.getUserPref().getUserId();
        view.showLoading(context.getString(R.string.string_operating_waiting));
        CertificateApi.getInstance().getCertListFromServer("get_cert_list_tag", userId, new CertInfoCallback() {
            @Override
            public void parseNetworkResponse(CertInfoResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        if (response.getData() == null || response.getData().size() <= 0) {
                            askPinAndRequest(serialNumber, mail, organization);
                        } else {
                            ToastUtil.showBottomToast(context, context.getString(R
                                    .string.string_can_not_displace));
                            view.finishActivity();
                        }
                    } else {
                        // Appending "" makes a null server message display as the text "null"
                        // rather than failing.
                        ToastUtil.showBottomToast(context, response.getMessage() + "");
                        view.finishActivity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    view.finishActivity();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.hideLoading();
                    ToastUtil.showCenterToast(context, context.getString(R.string.string_server_error));
                    view.finishActivity();
                } catch (Exception e1) {

                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed without a choice. Confirm continues to the certificate-list
     * query. Cancel hides the loading view and finishes the activity.
     */
    private void showDisplaceDialog(final String serialNumber, final String mail, final String
            organization) {
        SweetAlertDialog sd = new SweetAlertDialog(activity, 0);
        sd.setCancelable(false);
        sd.setTitleText(context.getString(R.string.string_sweet_tip))
                .setContentText(context.getString(R.string.string_scan_displace_tip))
                .setCancelText(context.getString(R.string.string_no_displace))
                .setConfirmText(context.getString(R.string.string_go_to_displace))
                .showCancelButton(true)
                .setOnClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                        queryCertList(serialNumber, mail, organization);
                    }

                    @Override
                    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                        view.hideLoading();
                        activity.finish();
                    }
                }).show();
    }

    /**
     * The PIN entered here protects the new key request. It is carried through to the later
     * certificate import. Cancelling the dialog ends the whole flow.
     */
    private void askPinAndRequest(final String serialNumber, final String mail, final String
            organization) {
        final PinInputDialog dialog = new PinInputDialog(activity, activity
                .getString(R.string.string_set_pin), false);
        dialog.setCancelable(false);
        dialog.setListener(new PinInputDialog.AlertDialogListener() {
            @Override
            public void onData(String pin) {
                try {
                    dialog.cancel();
                    createPkcs10(serialNumber, pin, mail, organization);
                } catch (Exception ex) {
                }
            }

            @Override
            public void onCancel() {
                view.hideLoading();
                view.finishActivity();
            }
        });
        dialog.show();
    }

    /**
     * Runs off the main thread. Exactly one SignRequest is posted for each call, whether creation
     * succeeds, reports failure, or throws. The main-thread handler therefore always gets a result
     * to act on.
     */
    private void createPkcs10(final String serialNumber, final String pin, final String mail, final String
            organization) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SignRequest signRequest = new SignRequest();
                try {
                    ObjectResponse objectResponse = CertificateManager.getInstance()
                            .createCertificateRequest(organization,
                                    null, pin, null, "SM2");
                    PKCS10CertificationRequest csr = (PKCS10CertificationRequest) objectResponse.getObject();
                    // Success needs both a zero return and a non-null request object. Otherwise
                    // the SDK's message is passed on.
                    if (objectResponse.getRet() == 0 && csr != null) {
                        signRequest.setSigned(true);
                        signRequest.setCommonName(serialNumber);
                        signRequest.setCsr(csr);
                        signRequest.setPhone(mail);
                        // The fields act as a carrier. The serial number goes in commonName, the
                        // mail in phone, and the PIN in organization. On failure, the error text
                        // goes in email. onEventMainThread reads the fields back in the same
                        // mapping.
                        signRequest.setOrganization(pin);
                    } else {
                        signRequest.setSigned(false);
                        signRequest.setEmail(objectResponse.getMessage());
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                    signRequest.setEmail("PKCS10 create failed");
                    signRequest.setSigned(false);
                }
                EventBus.getDefault().post(signRequest);
            }
        });
    }

    /**
     * Runs on the main thread for each posted SignRequest. On success it builds the body {"id":
     * serial, "pkcs10": Base64 request, "key": mail} and passes the PIN from getOrganization on to
     * submitDisplace. On failure it shows the carried message, or a default, and finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SignRequest request) {
        if (request.isSigned()) {
            try {
                PKCS10CertificationRequest csr = request.getCsr();
                String p10Base64 = csr.toBase64String();
                String userId = PrefProvider.getUserPref().getUserId();
                JsonObject body = new JsonObject();
                body.addProperty("id", request.getCommonName());
                body.addProperty("pkcs10", p10Base64);
                body.addProperty("key", request.getPhone());
                submitDisplace(userId,
                        body, request.getOrganization());
            } catch (Exception e) {
                e.printStackTrace();
                view.hideLoading();
                ToastUtil.showBottomToast(context, "数据转换异常");
                view.finishActivity();
            }
        } else {
            ToastUtil.showBottomToast(context, request.getEmail() != null ? request
                    .getEmail() : "PKCS10 create failed");
            view.finishActivity();
        }
    }

    /**
     * On code 0, the success toast appears before the import is attempted. The returned encryption
     * certificate, encryption private key and signature certificate are then imported with the
     * PIN. A return of -1 adds an import-failure toast. A code of 401 sends the user to login
     * instead of finishing.
     */
    private void submitDisplace(final String userId, JsonObject body, final String pin) {
        CertificateApi.getInstance().displaceCert("displace_cert", userId, body.toString(), new CertIssueCallback() {
            @Override
            public void parseNetworkResponse(CertIssueResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        ToastUtil.showCenterToast(context,
                                context.getString(R.string.string_displace_success));
                        // Wraps the server fields in the SDK's online-issue response with ret 0,
                        // so the SDK's import call can consume them.
                        OnlineIssueResponse certIssueResponse = new OnlineIssueResponse();
                        certIssueResponse.setRet(0);
                        certIssueResponse.setEncCert(response.getData().getEncryptionCert());
                        certIssueResponse.setEncKey(response.getData().getEncryptionPrivateKey());
                        certIssueResponse.setSignCert(response.getData().getSignatureCert());
                        ObjectResponse objectResponse = CertificateManager.getInstance()
                                .importCertificateWithKey(certIssueResponse, pin);
                        if (-1 == objectResponse.getRet()) {
                            ToastUtil.showBottomToast(context, objectResponse.getMessage() == null ?
                                    activity.getString(R.string.string_cert_import_failed) :
                                    objectResponse.getMessage());
                        }
                        view.finishActivity();
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        ToastUtil.showBottomToast(context,
                                response.getMessage());
                        view.finishActivity();
                    }
                } catch (Exception e) {
                    view.hideLoading();
                    view.finishActivity();
                    Logger.e(e, "", "");
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // A network failure toasts, closes the loading view and finishes the screen, as a
                // server error does.
                try {
                    view.hideLoading();
                    ToastUtil.showBottomToast(context, R.string.string_server_error);
                    view.finishActivity();
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Drops the activity reference and cancels the certificate-list and replacement requests by
     * the same tags used to send them.
     */
    @Override
    public void detachView() {
        activity = null;
        RequestCanceller.getInstance().cancelTag("displace_cert");
        RequestCanceller.getInstance().cancelTag("get_cert_list_tag");
        super.detachView();
    }
}
