/*
 * Produces PKCS#1 and PKCS#7 signatures for the signature activity, using the same hop chain as
 * the encryption presenter. An entry point tags a CertificateSelection, and a pool thread
 * initializes the manager and lists certificates. The main-thread subscriber then chooses a
 * certificate, and a PIN dialog always follows. A worker signs and posts an OrganizationInfo that
 * becomes finishForResult. Unlike encryption, the manager is initialized with the device id both
 * before listing and again before each signing call.
 */
package cn.valnetia.electronic.signature.pki;

import android.app.Dialog;

import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.events.CertificateSelection;
import cn.valnetia.electronic.signature.events.OrganizationInfo;
import cn.valnetia.electronic.signature.config.PkiType;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.view.activity.third.PkiSignatureActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputDialog;
import cn.valnetia.electronic.signature.widget.CertificateChooseDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.InitResult;
import cn.valnetia.spark.cm.sdk.business.MobileCertificateManager;
import cn.valnetia.spark.cm.sdk.callback.InitCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.DataProcessResponse;
import cn.valnetia.spark.cm.sdk.data.response.InitResponse;
import cn.valnetia.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PkiSignPresenter extends BasePresenter<PkiSignView> implements InitCallback {
    private PkiSignatureActivity activity;
    /**
     * Built on the first result with more than one certificate; later results only replace its
     * data.
     */
    private CertificateChooseDialog certChooseDialog;
    // The request the chooser's listener acts on, replaced by each request that opens it.
    private CertificateSelection chooseSelection;
    /**
     * Set by onInitResult; the signing path runs its own initialize and never reads it.
     */
    private boolean serviceReady = false;

    /**
     * A missing device id skips the mobile service init, leaving serviceReady false.
     */
    public PkiSignPresenter(PkiSignatureActivity activity) {
        super(true);
        this.activity = activity;
        String deviceId = PrefProvider.getUserPref().getDeviceId();
        if (deviceId == null) {
            return;
        }
        MobileCertificateManager.getInstance().initService(deviceId, this);
    }

    public boolean isServiceReady() {
        return serviceReady;
    }

    /**
     * Signs the content in PKCS#1 form with the chosen certificate once a PIN is entered.
     */
    public void pkcs1Sign(String content) {
        CertificateSelection certificateSelection = new CertificateSelection();
        certificateSelection.setCode(content);
        certificateSelection.setName(PkiType.PKCS1.name());
        startOperation(certificateSelection);
    }

    public void pkcs7Sign(String content, boolean attach) {
        CertificateSelection certificateSelection = new CertificateSelection();
        certificateSelection.setCode(content);
        // The attach flag rides in the selection's selected field and is passed to signPkcs7Data
        // as its last argument.
        certificateSelection.setSelected(attach);
        certificateSelection.setName(PkiType.PKCS7.name());
        startOperation(certificateSelection);
    }

    /**
     * Shows loading first. The pool thread then initializes the manager with the stored device id,
     * lists certificates and posts the selection.
     */
    private void startOperation(final CertificateSelection certificateSelection) {
        view.showLoading(context.getString(R.string.string_operating_waiting));
        // 获取证书
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Read on the worker thread; a null id is passed to initialize as it is.
                String deviceId = PrefProvider.getUserPref().getDeviceId();
                try {
                    CertificateManager certificateManager = CertificateManager.getInstance();
                    // 初始化证书服务
                    InitResult initResult = certificateManager.initialize(deviceId);
                    // A failed init posts the disabled selection with the init message and
                    // returns, so the final post below is not sent as well.
                    if (!initResult.isSuccess()) {
                        certificateSelection.setEnabled(false);
                        certificateSelection.setLabel(initResult.getMessage());
                        EventBus.getDefault().post(certificateSelection);
                        return;
                    }
                    List<Certificate> certificates = new ArrayList<>();
                    if (certificateManager != null) {
                        // The last argument is true here, where the encryption presenter passes
                        // false.
                        certificates = (List<Certificate>) CertificateManager.getInstance().listCertificates(false, null, true).getObject();
                    }
                    certificateSelection.setCertificates(certificates);
                    certificateSelection.setEnabled(true);
                } catch (Exception e) {
                    // Any exception, including one from initialize, becomes an alert showing its
                    // message.
                    certificateSelection.setEnabled(false);
                    certificateSelection.setLabel(e.getMessage());
                }
                EventBus.getDefault().post(certificateSelection);
            }
        });
    }

    /**
     * Makes the same decision as the encryption presenter, except that every accepted certificate
     * goes on to the PIN dialog, whatever the signature type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CertificateSelection certificateSelection) {
        if (certificateSelection.isEnabled()) {
            if (certificateSelection.getCertificates() != null && certificateSelection.getCertificates().size() > 0) {
                if (certificateSelection.getCertificates().size() > 1) {
                    // 如果有多张证书
                    chooseSelection = certificateSelection;
                    if (certChooseDialog == null) {
                        certChooseDialog = new CertificateChooseDialog(activity, certificateSelection.getCertificates());
                        certChooseDialog.setCancelable(false);
                        certChooseDialog.setCanceledOnTouchOutside(false);
                        certChooseDialog.setListener(new CertificateChooseDialog.CertSelectListener() {
                            @Override
                            public void onSelect(Dialog dialog, Certificate certificate) {
                                // A certificate whose private key is not accessible gets an alert
                                // and nothing is signed.
                                if (certificate.isPrivateKeyAccessible()) {
                                    chooseSelection.setCertificate(certificate);
                                    requestPinAndRun(chooseSelection);
                                } else {
                                    view.showAlert(1, context.getString(R.string.string_cert_can_not_use));
                                }
                            }

                            @Override
                            public void cancel() {
                                view.hideLoading();
                            }
                        });
                    } else {
                        certChooseDialog.setData(certificateSelection.getCertificates());
                    }
                    certChooseDialog.show();
                } else {
                    // With one certificate the chooser is skipped.
                    Certificate certificate = certificateSelection.getCertificates().get(0);
                    certificateSelection.setCertificate(certificate);
                    if (certificate.isPrivateKeyAccessible()) {
                        requestPinAndRun(certificateSelection);
                    } else {
                        view.showAlert(1, context.getString(R.string.string_cert_can_not_use));
                    }
                }
            } else {
                // A null or empty list shows the no-certificate alert.
                view.showAlert(1, context.getString(R.string.string_no_cert));
            }
        } else {
            view.showAlert(1, certificateSelection.getLabel());
        }
    }

    /**
     * Stores the PIN as the selection's key, then dispatches by type name to the PKCS#1 or PKCS#7
     * worker.
     */
    private void requestPinAndRun(final CertificateSelection certificateSelection) {
        final PinInputDialog dialog = new PinInputDialog(activity, activity.getString(R.string.string_input_pin), false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new PinInputDialog.AlertDialogListener() {
            @Override
            public void onCancel() {
                dialog.cancel();
                // Cancelling ends the operation without a result call to the view.
                view.hideLoading();
            }

            @Override
            public void onData(String pin) {
                try {
                    dialog.cancel();
                    view.showLoading(context.getString(R.string.string_operating_waiting));
                    certificateSelection.setKey(pin);
                    if (PkiType.PKCS1.name().equals(certificateSelection.getName())) {
                        runPkcs1(certificateSelection);
                    } else if (PkiType.PKCS7.name().equals(certificateSelection.getName())) {
                        runPkcs7(certificateSelection);
                    } else {
                        view.finishForResult(false, "unknown pki type", null, null);
                    }
                } catch (Exception e) {
                    // A dispatch exception only closes the dialog and clears loading.
                    dialog.cancel();
                    view.hideLoading();
                }
            }
        });
        dialog.show();
    }

    /**
     * Initializes the manager again before signing, so an init failure becomes a failed result
     * carrying the init message and the SDK signing call is never made.
     */
    private void runPkcs1(final CertificateSelection certificateSelection) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final OrganizationInfo organizationInfo = new OrganizationInfo();
                final Certificate x509 = certificateSelection.getCertificate();
                organizationInfo.setRegion(certificateSelection.getCode());
                organizationInfo.setRemark(certificateSelection.getName());
                if (x509 != null) {
                    String deviceId = PrefProvider.getUserPref().getDeviceId();
                    InitResult initResult = CertificateManager.getInstance().initialize(deviceId);
                    if (!initResult.isSuccess()) {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode(initResult.getMessage());
                        EventBus.getDefault().post(organizationInfo);
                        return;
                    }

                    // Signs the content with the certificate and PIN; a ret of 0 means success,
                    // and the result string becomes the event's name.
                    DataProcessResponse res = CertificateManager.getInstance().signPkcs1(x509, certificateSelection.getCode(), certificateSelection.getKey());
                    // A null response posts the fixed unsupported-data-type message and returns
                    // early.
                    if (res == null) {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode("不支持的数据类型");
                        EventBus.getDefault().post(organizationInfo);
                        return;
                    }
                    if (res.getRet() == 0) {
                        try {
                            organizationInfo.setCode("success");
                            // The signer's certificate in Base64 travels back as the event title.
                            organizationInfo.setTitle(x509.getX509Certificate().toBase64String());
                            organizationInfo.setName(res.getResult());
                            organizationInfo.setSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode(res.getMessage());
                        Logger.e("签名失败");
                    }
                } else {
                    // Reached only if the selection holds no certificate.
                    organizationInfo.setCode("certificate get failed");
                    organizationInfo.setSelected(false);
                }
                EventBus.getDefault().post(organizationInfo);
            }
        });
    }

    /**
     * Same as runPkcs1, but signPkcs7Data also receives the attach flag, read back through
     * isSelected.
     */
    private void runPkcs7(final CertificateSelection certificateSelection) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final OrganizationInfo organizationInfo = new OrganizationInfo();
                final Certificate x509 = certificateSelection.getCertificate();
                organizationInfo.setRegion(certificateSelection.getCode());
                organizationInfo.setRemark(certificateSelection.getName());
                if (x509 != null) {
                    String deviceId = PrefProvider.getUserPref().getDeviceId();
                    InitResult initResult = CertificateManager.getInstance().initialize(deviceId);
                    if (!initResult.isSuccess()) {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode(initResult.getMessage());
                        EventBus.getDefault().post(organizationInfo);
                        return;
                    }
                    DataProcessResponse res = CertificateManager.getInstance().signPkcs7Data(x509, certificateSelection.getCode(), certificateSelection.getKey(), certificateSelection.isSelected());
                    if (res == null) {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode("不支持的数据类型");
                        EventBus.getDefault().post(organizationInfo);
                        return;
                    }
                    if (res.getRet() == 0) {
                        try {
                            organizationInfo.setCode("success");
                            organizationInfo.setTitle(x509.getX509Certificate().toBase64String());
                            organizationInfo.setName(res.getResult());
                            organizationInfo.setSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode(res.getMessage());
                        Logger.e("签名失败");
                    }
                } else {
                    organizationInfo.setCode("certificate get failed");
                    organizationInfo.setSelected(false);
                }
                EventBus.getDefault().post(organizationInfo);
            }
        });
    }

    /**
     * Passes the worker's outcome to the view, with isSelected deciding the success flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final OrganizationInfo organizationInfo) {
        if (organizationInfo.isSelected()) {
            view.finishForResult(true, organizationInfo.getCode(), organizationInfo.getName(), organizationInfo.getTitle());
        } else {
            view.finishForResult(false, organizationInfo.getCode(), organizationInfo.getName(), organizationInfo.getTitle());
        }
    }

    /**
     * Cancels the chooser only while it is showing, then clears the activity before the base
     * detach.
     */
    @Override
    public void detachView() {
        if (certChooseDialog != null && certChooseDialog.isShowing()) {
            certChooseDialog.cancel();
            certChooseDialog = null;
        }
        activity = null;
        super.detachView();
    }

    /**
     * Answer to the constructor's initService; a failure only shows a toast.
     */
    @Override
    public void onInitResult(InitResponse res) {
        if (res.isSuccess()) {
            serviceReady = true;
        } else {
            ToastUtil.showBottomToast(context, res.getMessage());
        }
    }
}
