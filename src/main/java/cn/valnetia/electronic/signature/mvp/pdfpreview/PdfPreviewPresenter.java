/*
 * Drives the PDF preview screen: downloads the document and hands the file to the view, then runs
 * a signing sequence that hops between threads. A confirmation dialog starts a worker that
 * initializes the certificate manager and posts a SignParams event. The main-thread handler picks
 * a certificate and requests the hash to sign, and a PIN dialog then starts a second worker that
 * signs it and posts a SignatureFileInfo event, whose handler submits the signature. The fields
 * pendingFileId, pdfUrl and signPageNum carry data between these steps. After a successful
 * submission the document is downloaded again and opened at the signed page.
 */
package cn.valnetia.electronic.signature.mvp.pdfpreview;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.dialog.CustomAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.config.FileConfig;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.events.FinishState;
import cn.valnetia.electronic.signature.events.SignParams;
import cn.valnetia.electronic.signature.events.SignatureFileInfo;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.SignatureApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.callback.SignatureFileResponseParser;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.network.response.SignatureFileResponse;
import cn.valnetia.electronic.signature.view.activity.PdfPreviewActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputWithPkiDialog;
import cn.valnetia.electronic.signature.widget.CertificateChooseDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.InitResult;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.DataProcessResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;
import cn.valnetia.zensatra.base.library.http.callback.FileCallback;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PdfPreviewPresenter extends BasePresenter<PdfPreviewView> {

    private CustomAlertDialog alertDialog;

    private PinInputWithPkiDialog pinDialog;

    private CertificateChooseDialog certChooseDialog;

    /**
     * Set by showSignConfirm and read only when the certificate chooser or the single-certificate
     * path calls generateBill, so a second confirm before the first finishes replaces the file
     * that will be signed.
     */
    private String pendingFileId;

    private PdfPreviewActivity activity;

    /**
     * Remembered so that a successful submission can download the document again without the
     * caller passing the URL.
     */
    private String pdfUrl;

    /**
     * Page number from the hash response; it stays 0 until a hash has been generated, and
     * submitSignature passes it to loadPdf so the view reopens at the signed page.
     */
    private int signPageNum = 0;

    /**
     * The activity is the parent for every dialog built here; detachView sets it to null.
     */
    public PdfPreviewPresenter(PdfPreviewActivity activity) {
        super(true);
        this.activity = activity;
    }

    /**
     * The URL is stored before the null-view check, so even a call made without a view updates the
     * URL used for the reload after signing. The download is tagged REQUEST_PDF_TAG so detachView
     * can cancel it, and it is saved under a fixed file name in the PDF directory.
     */
    public void loadPdf(final String pdfUrl,int pageNumber) {
        this.pdfUrl = pdfUrl;
        if (view == null) {
            return;
        }

        view.showLoading(context.getString(R.string.string_data_loading));

        RequestCanceller.get()
                .url(pdfUrl)
                .tag("REQUEST_PDF_TAG")
                .build()
                .execute(new FileCallback(FileConfig.getPdfSavePath(context),
                        "unitid_file") {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        // Exceptions thrown while updating the view are caught and ignored, here
                        // and in the other network callbacks.
                        try {
                            view.hideLoading();
                            view.showErrorAlert(context.getString(R.string.string_server_error));
                        }catch (Exception ex) {

                        }
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        try {
                            // pageNumber is the value captured from this call, so the reload after
                            // signing opens at signPageNum rather than at 0.
                            view.showPdf(file,pageNumber);
                        }catch (Exception ex) {

                        }
                    }
                });
    }


    /**
     * 显示签署确认对话框
     * @param fileId 待签署文档的唯一标识
     */
    public void showSignConfirm(String fileId) {
        // The file id is needed only later, in the main-thread handler for the certificate event,
        // which has no other way to receive it.
        pendingFileId = fileId;

        // The dialog and its listener are built once and reused; later calls only show it again
        // with the same title and content.
        if (alertDialog == null) {
            alertDialog = new CustomAlertDialog(activity);
            alertDialog.setAlertDialogListener(new CustomAlertDialog.AlertDialogListener() {
                @Override
                public void clickCancel(int id) {
                    view.hideLoading();
                }

                @Override
                public void clickOk(String pin,int id) {
                    // Certificate manager initialization and certificate lookup run on a pool
                    // thread, and their outcome reaches the main thread only as a posted
                    // SignParams event.
                    ThreadPool.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            SignParams params = new SignParams();
                            String uniqueId = PrefProvider.getInstance().getUniqueId();
                            CertificateManager.getInstance().initialize(uniqueId);

                            InitResult result = CertificateManager.getInstance().initialize(uniqueId);
                            // On init failure the message travels in the name field, which the
                            // SignParams handler shows as the error.
                            if (!result.isSuccess()) {
                                params.setAuthorized(false);
                                params.setName(result.getMessage());
                                EventBus.getDefault().post(params);
                                return;
                            }

                            try {
                                CertificateManager manager = CertificateManager.getInstance();
                                // A null manager yields an empty list, which the handler reports
                                // as having no certificate.
                                params.setCertificates(manager != null
                                        ? manager.getDualCertificates() : new ArrayList<>());
                                params.setAuthorized(true);
                            } catch (Exception e) {
                                params.setAuthorized(false);
                                params.setName(e.getMessage());
                            }

                           EventBus.getDefault().post(params);

                        }
                    });

                }

                @Override
                public void singleOk(String pin,int id) {
                    view.hideLoading();
                }
            });
        }

        alertDialog.showDialog();
        alertDialog.setTitle(context.getString(R.string.string_sweet_tip));
        alertDialog.setContent(context.getString(R.string.string_sign_tip));
    }

    /**
     * Chooses the certificate to sign with. With several, the user picks one in a dialog that
     * cannot be cancelled by back or outside touch; with exactly one, it is used directly; with a
     * null or empty list, a no-certificate error is shown. A certificate is used only if its
     * private key is accessible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SignParams params) {

        if (params.isAuthorized()) {
            if (params.getCertificates() != null && params.getCertificates().size() > 0) {
                if (params.getCertificates().size() > 1) {
                    // The chooser is built with the first list only; later events replace its
                    // data, so the listener created here stays in use.
                    if (certChooseDialog == null) {
                        certChooseDialog = new CertificateChooseDialog(activity, params.getCertificates());
                        certChooseDialog.setCancelable(false);
                        certChooseDialog.setCanceledOnTouchOutside(false);
                        certChooseDialog.setListener(new CertificateChooseDialog.CertSelectListener() {
                            @Override
                            public void onSelect(Dialog dialog, Certificate certificate) {
                                if (certificate.isPrivateKeyAccessible()) {
                                    // 可以使用
                                    view.showLoading(context.getString(R.string.string_operating_waiting));
                                    // pendingFileId is read from the field at selection time, not
                                    // when the listener was created.
                                    generateBill(certificate, pendingFileId);
                                } else {
                                    view.showErrorAlert(context.getString(R.string.string_cert_can_not_use));
                                }
                            }

                            @Override
                            public void cancel() {
                                view.hideLoading();
                            }
                        });
                    } else {
                        certChooseDialog.setData(params.getCertificates());
                    }

                    certChooseDialog.show();

                } else {
                    //仅一个授权证书可用
                    Certificate certificate = params.getCertificates().get(0);
                    if (certificate.isPrivateKeyAccessible()) {
                        //可以使用
                        view.showLoading(context.getString(R.string.string_operating_waiting));
                        generateBill(certificate, pendingFileId);
                    } else {
                        view.showErrorAlert(context.getString(R.string.string_cert_can_not_use));
                    }
                }

            } else {
                //没有可用证书
                view.showErrorAlert(context.getString(R.string.string_no_cert));
            }
        } else {
            // Unauthorized results carry their error text in the name field.
            view.showErrorAlert(params.getName());
        }
    }

    /**
     * Asks the server for the data to sign, identified by file id and certificate fingerprint and
     * tagged bill_tag so detachView can cancel it. Code 0 stores the page number and opens the PIN
     * dialog, 401 sends the user to login, and any other code shows the server message or a
     * fallback text.
     */
    private void generateBill(Certificate certificate, String pendingFileId) {
        JsonObject params = new JsonObject();
        params.addProperty("fileId", pendingFileId);
        params.addProperty("fingerprint", certificate.getFingerPrint());

        String token =  PrefProvider.getInstance().getToken();
        SignatureApi.getInstance()
                .generateHash("bill_tag", token, params.toString(), new SignatureFileResponseParser() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        try {
                            view.showErrorAlert(context.getString(R.string.string_server_error));
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onResponse(SignatureFileResponse signatureFileResponse, int id) {
                        try {
                            if (signatureFileResponse.getCode() == 0) {
                                signPageNum = signatureFileResponse.getData().getSignPageNum();
                                showPinDialog(certificate, signatureFileResponse);
                            } else if (signatureFileResponse.getCode() == 401) {
                                view.skipToLogin();
                            } else {
                                String message = signatureFileResponse.getMessage();
                                view.showErrorAlert(message != null ? message : "bill generate failed");
                            }
                        }catch (Exception e) {
                            // A failure while handling the response only hides the loading
                            // indicator.
                            view.hideLoading();
                        }

                    }
                });


    }


    /**
     * The dialog is created once, but its listener is replaced on every call, so the callbacks use
     * the certificate and response of the latest hash.
     */
    private void showPinDialog(Certificate certificate, SignatureFileResponse response) {
        if (pinDialog == null) {
            pinDialog = new PinInputWithPkiDialog(activity, activity.getString(R.string.string_sweet_tip));
            pinDialog.setCanceledOnTouchOutside(false);
        }

        pinDialog.setListener(new PinInputWithPkiDialog.AlertDialogListener() {
            @Override
            public void onCancel() {
                view.hideLoading();
                pinDialog.cancel();
            }

            @Override
            public void onData(String pin) {
                // The dialog closes before signing starts; the loading indicator shown at
                // certificate selection stays up until the result arrives.
                pinDialog.cancel();
                signData(pin, certificate, response);
            }
        });
        pinDialog.show();

        String text = String.format(activity.getString(R.string.string_pin_signature_tip), response.getData().getFileInfo().getFileName());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // The span colors text from offset 7 up to nine characters before the end, so the
        // highlight depends on the wording of the string resource, and the formatted text must be
        // at least 16 characters long for setSpan to accept the range.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.pdf_menu_color)), 7, text.length() - 9,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pinDialog.setDesc(spannableStringBuilder);

    }

    /**
     * Signs on a pool thread: it initializes the certificate manager again, Base64-decodes the sh
     * value from the hash response and signs those bytes with PKCS#1 under the PIN, then posts the
     * outcome as a SignatureFileInfo.
     */
    private void signData(final String pin, final Certificate certificate, final SignatureFileResponse response) {

        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // SignatureFileInfo fields are reused: fileName holds the Base64 certificate,
                // fileUrl the signature result, filePath an error message, and selected marks
                // success.
                SignatureFileInfo info = new SignatureFileInfo();

                if (certificate != null) {
                    String uniqueId = PrefProvider.getInstance().getUniqueId();
                    InitResult result = CertificateManager.getInstance().initialize(uniqueId);

                    if (!result.isSuccess()) {
                        info.setSelected(false);
                        info.setFilePath(result.getMessage());
                        EventBus.getDefault().post(info);
                        return;
                    }

                    DataProcessResponse processResponse = CertificateManager.getInstance()
                            .signPkcs1Bytes(certificate, cn.com.ixvolio.jcee.codec.Base64Codec.decode(response.getData().getSh()), pin);
                    // Return code 0 means the signature succeeded; any other code passes the
                    // library's message on as the error.
                    if (processResponse.getRet() == 0) {
                        try {
                            info.setFileName(certificate.getX509Certificate().toBase64String());
                            info.setFileUrl(processResponse.getResult());
                            info.setResponse(response);
                            info.setSelected(true);
                        } catch (Exception e) {
                            // If reading the certificate fails here, selected is never set to true
                            // and the event is still posted.
                            e.printStackTrace();
                        }
                    } else{
                        info.setSelected(false);
                        info.setFilePath(processResponse.getMessage());
                        Logger.e("签名失败");
                    }
                } else {
                    info.setFilePath("certificate get failed");
                    info.setSelected(false);
                }

                EventBus.getDefault().post(info);
            }
        });

    }

    /**
     * Builds the submission body from the stored hash response and the signing result: fileId,
     * hashKey, stampId and templateId come from the server data, while certBase64 and p1 come from
     * the signing result. A failure while building hides the loading indicator and shows a toast
     * instead of an alert.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SignatureFileInfo info) {

        if (info.isSelected()) {
            try {
                JsonObject params = new JsonObject();
                params.addProperty("fileId", info.getResponse().getData().getFileId());
                params.addProperty("hashKey", info.getResponse().getData().getHashKey());
                params.addProperty("certBase64", info.getFileName());
                params.addProperty("p1", info.getFileUrl());
                params.addProperty("stampId", info.getResponse().getData().getStampId());
                params.addProperty("templateId", info.getResponse().getData().getTemplateId());

                submitSignature(params.toString());
            } catch (Exception e) {
                view.hideLoading();
                ToastUtil.showBottomToast(context, "参数构造失败");
            }
        } else {
            // On failure filePath holds the message to show.
            view.showErrorAlert(info.getFilePath());
        }
    }

    /**
     * Sends the signature tagged signature_tag. Code 0 posts a finished FinishState so other
     * subscribers learn the signing is done, downloads the PDF again at signPageNum and switches
     * the menu to the signed state. Code 401 goes to login, and other codes show the server
     * message or a default text.
     */
    private void submitSignature(String params) {
        String token =  PrefProvider.getInstance().getToken();
        SignatureApi.getInstance()
                .appendSignature("signature_tag", token, params, new CommonCallback() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        try {
                            view.showErrorAlert(context.getString(R.string.string_server_error));
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onResponse(CommonResponse commonResponse, int id) {
                        try {
                            if (commonResponse.getCode() == 0) {
                                view.hideLoading();
                                ToastUtil.showBottomToast(context, activity.getString(R.string.string_signature_success));
                                FinishState state = new FinishState();
                                state.setFinished(true);
                                EventBus.getDefault().post(state);
                                // Reuses the URL saved by the earlier loadPdf call.
                                loadPdf(pdfUrl, signPageNum);
                                view.setMenu(true);
                            } else if (commonResponse.getCode() == 401) {
                                view.skipToLogin();
                            } else {
                                String message = commonResponse.getMessage();
                                view.showErrorAlert(message != null ? message :
                                        context.getString(R.string.string_signature_failed));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }


    /**
     * Closes any open PIN or certificate dialog and drops references to both and to the activity,
     * so new dialogs are built after reattaching. It then cancels the three request tags used in
     * this class plus two SMS tags before the base class detaches.
     */
    @Override
    public void detachView() {

        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.cancel();
        }
        pinDialog = null;
        activity = null;
        if (certChooseDialog != null && certChooseDialog.isShowing()) {
            certChooseDialog.cancel();
        }
        certChooseDialog = null;

        RequestCanceller.getInstance().cancelTag("bill_tag");
        RequestCanceller.getInstance().cancelTag("signature_tag");
        RequestCanceller.getInstance().cancelTag("REQUEST_PDF_TAG");
        RequestCanceller.getInstance().cancelTag("SMS_SIGN_TAG");
        RequestCanceller.getInstance().cancelTag("SMS_SIGN_VERIFY_TAG");

        super.detachView();
    }
}
