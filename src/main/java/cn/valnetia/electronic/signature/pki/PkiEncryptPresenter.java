/*
 * Runs public-key encryption, decryption, envelope sealing and envelope opening for the envelope
 * activity as a chain of asynchronous hops. A public entry point tags a CertificateSelection with
 * a PkiType name and the content, and startOperation lists certificates on a pool thread and posts
 * the selection on EventBus. The main-thread subscriber then picks a certificate, directly or
 * through a chooser dialog. Decrypt and open-envelope ask for a PIN first, then a worker runs the
 * SDK call and posts an OrganizationInfo that the second subscriber turns into finishForResult.
 * The constructor separately starts the mobile service init, whose callback sets serviceReady.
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
import cn.valnetia.electronic.signature.view.activity.third.PkiEncryptDecryptEnvelopActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputDialog;
import cn.valnetia.electronic.signature.widget.CertificateChooseDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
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

public class PkiEncryptPresenter extends BasePresenter<PkiEncryptView> implements InitCallback {
    /**
     * Host used to build the chooser and PIN dialogs; cleared in detachView.
     */
    private PkiEncryptDecryptEnvelopActivity activity;
    /**
     * Created on the first result with more than one certificate and reused afterwards with fresh
     * data, so its single listener must read chooseSelection rather than the selection that
     * created it.
     */
    private CertificateChooseDialog certChooseDialog;
    // The request the chooser's listener acts on, replaced by each request that opens it.
    private CertificateSelection chooseSelection;
    /**
     * Set only by a successful init callback; the operations in this class never read it.
     */
    private boolean serviceReady = false;

    /**
     * Without a stored device id the service init is skipped and serviceReady stays false.
     */
    public PkiEncryptPresenter(PkiEncryptDecryptEnvelopActivity activity) {
        super(true);
        this.activity = activity;
        String deviceId = PrefProvider.getUserPref().getDeviceId();
        if (deviceId == null) {
            return;
        }
        // The outcome arrives later through onInitResult.
        MobileCertificateManager.getInstance().initService(deviceId, this);
    }

    /**
     * Callers can check this before starting work; encrypt, decrypt and the envelope methods do
     * not check it themselves.
     */
    public boolean isServiceReady() {
        return serviceReady;
    }

    /**
     * The four entry points differ only in the PkiType name stored in the selection. That name is
     * all the later dispatch compares, and the content travels unchanged to the SDK as the
     * selection's code.
     */
    public void encrypt(String content) {
        CertificateSelection certificateSelection = new CertificateSelection();
        certificateSelection.setCode(content);
        certificateSelection.setName(PkiType.PUBLIC_ENCRYPT.name());
        startOperation(certificateSelection);
    }

    /**
     * Decrypt goes through the PIN dialog once a certificate is chosen.
     */
    public void decrypt(String content) {
        CertificateSelection certificateSelection = new CertificateSelection();
        certificateSelection.setCode(content);
        certificateSelection.setName(PkiType.DECRYPT.name());
        startOperation(certificateSelection);
    }

    /**
     * Sealing needs no PIN; the chosen Certificate object itself goes to the SDK.
     */
    public void sealEnvelope(String content) {
        CertificateSelection certificateSelection = new CertificateSelection();
        certificateSelection.setCode(content);
        certificateSelection.setName(PkiType.SEAL_ENVELOPE.name());
        startOperation(certificateSelection);
    }

    /**
     * Opening an envelope goes through the PIN dialog, like decrypt.
     */
    public void openEnvelope(String content) {
        CertificateSelection certificateSelection = new CertificateSelection();
        certificateSelection.setCode(content);
        certificateSelection.setName(PkiType.OPEN_ENVELOPE.name());
        startOperation(certificateSelection);
    }

    /**
     * Shows loading on the caller's thread, then lists certificates on a pool thread and answers
     * through an EventBus post to the main-thread subscriber.
     */
    private void startOperation(final CertificateSelection certificateSelection) {
        view.showLoading(context.getString(R.string.string_operating_waiting));
        // 获取证书
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CertificateManager certificateManager = CertificateManager.getInstance();
                    List<Certificate> certificates = new ArrayList<>();
                    // If the manager singleton is null, the list stays empty, which the subscriber
                    // reports as having no certificate.
                    if (certificateManager != null) {
                        // A null payload leaves certificates null, which the subscriber treats the
                        // same as an empty list.
                        certificates = (List<Certificate>) CertificateManager.getInstance().listCertificates(false, null, false).getObject();
                    }
                    certificateSelection.setCertificates(certificates);
                    certificateSelection.setEnabled(true);
                } catch (Exception e) {
                    // Any exception disables the selection, and its message becomes the label
                    // shown in the alert.
                    certificateSelection.setEnabled(false);
                    certificateSelection.setLabel(e.getMessage());
                }
                // Posted after both success and a caught exception, so each started operation
                // produces one selection event.
                EventBus.getDefault().post(certificateSelection);
            }
        });
    }

    /**
     * Runs on the main thread. A disabled selection shows its label, and a null or empty list
     * shows the no-certificate alert. Exactly one certificate is used directly, while two or more
     * open the chooser.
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
                        // Back presses and outside touches do not dismiss the chooser.
                        certChooseDialog.setCancelable(false);
                        certChooseDialog.setCanceledOnTouchOutside(false);
                        certChooseDialog.setListener(new CertificateChooseDialog.CertSelectListener() {
                            @Override
                            public void onSelect(Dialog dialog, Certificate certificate) {
                                // A certificate whose private key is not accessible gets an alert,
                                // and no operation runs for it.
                                if (certificate.isPrivateKeyAccessible()) {
                                    chooseSelection.setCertificate(certificate);
                                    // Dispatches on the name stored at entry: encrypt and seal run
                                    // at once, while decrypt and open-envelope first ask for a
                                    // PIN.
                                    if (PkiType.PUBLIC_ENCRYPT.name().equals(chooseSelection.getName())) {
                                        runEncrypt(chooseSelection);
                                    } else if (PkiType.DECRYPT.name().equals(chooseSelection.getName())) {
                                        requestPinAndRun(chooseSelection);
                                    } else if (PkiType.SEAL_ENVELOPE.name().equals(chooseSelection.getName())) {
                                        runSealEnvelope(chooseSelection);
                                    } else if (PkiType.OPEN_ENVELOPE.name().equals(chooseSelection.getName())) {
                                        requestPinAndRun(chooseSelection);
                                    } else {
                                        // Not reachable through the four public entry points,
                                        // since each one sets one of the matched names.
                                        view.finishForResult(false, "unknown pki type", null,null);
                                    }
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
                        // Reuse keeps the existing listener and replaces only the list shown.
                        certChooseDialog.setData(certificateSelection.getCertificates());
                    }
                    certChooseDialog.show();
                } else {
                    // With a single certificate the chooser is skipped entirely.
                    Certificate certificate = certificateSelection.getCertificates().get(0);
                    certificateSelection.setCertificate(certificate);
                    if (certificate.isPrivateKeyAccessible()) {
                        if (PkiType.PUBLIC_ENCRYPT.name().equals(certificateSelection.getName())) {
                            runEncrypt(certificateSelection);
                        } else if (PkiType.DECRYPT.name().equals(certificateSelection.getName())) {
                            requestPinAndRun(certificateSelection);
                        } else if (PkiType.SEAL_ENVELOPE.name().equals(certificateSelection.getName())) {
                            runSealEnvelope(certificateSelection);
                        } else if (PkiType.OPEN_ENVELOPE.name().equals(certificateSelection.getName())) {
                            requestPinAndRun(certificateSelection);
                        } else {
                            view.finishForResult(false, "unknown pki type", null, null);
                        }
                    } else {
                        view.showAlert(1, context.getString(R.string.string_cert_can_not_use));
                    }
                }
            } else {
                // Reached for a null or empty list, including when the manager singleton was null.
                view.showAlert(1, context.getString(R.string.string_no_cert));
            }
        } else {
            // The label carries the exception message from startOperation, which can be null.
            view.showAlert(1, certificateSelection.getLabel());
        }
    }

    /**
     * Only decrypt and open-envelope reach here; the PIN is stored as the selection's key and
     * passed to the SDK as its last argument.
     */
    private void requestPinAndRun(final CertificateSelection certificateSelection) {
        final PinInputDialog dialog = new PinInputDialog(activity, activity.getString(R.string.string_input_pin), false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new PinInputDialog.AlertDialogListener() {
            @Override
            public void onCancel() {
                dialog.cancel();
                // Cancelling the PIN dialog ends the operation without any finishForResult call.
                view.hideLoading();
            }

            @Override
            public void onData(String pin) {
                try {
                    dialog.cancel();
                    view.showLoading(context.getString(R.string.string_operating_waiting));
                    certificateSelection.setKey(pin);
                    if (PkiType.DECRYPT.name().equals(certificateSelection.getName())) {
                        runDecrypt(certificateSelection);
                    } else if (PkiType.OPEN_ENVELOPE.name().equals(certificateSelection.getName())) {
                        runOpenEnvelope(certificateSelection);
                    } else {
                        view.finishForResult(false, "unknown pki type", null, null);
                    }
                } catch (Exception e) {
                    // An exception during dispatch closes the dialog and hides loading without
                    // reporting a result to the view.
                    dialog.cancel();
                    view.hideLoading();
                }
            }
        });
        dialog.show();
    }

    /**
     * All four workers share one shape. Region and remark copy the content and type name, and the
     * SDK call runs on a pool thread. The posted OrganizationInfo carries selected as the success
     * flag, code as the message, name as the SDK result and title as the certificate in Base64.
     */
    private void runEncrypt(final CertificateSelection certificateSelection) {
        if (certificateSelection == null) return;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final OrganizationInfo organizationInfo = new OrganizationInfo();
                final Certificate x509 = certificateSelection.getCertificate();
                organizationInfo.setRegion(certificateSelection.getCode());
                organizationInfo.setRemark(certificateSelection.getName());
                if (x509 != null) {
                    // Encryption uses the certificate id and the content; no PIN is involved.
                    DataProcessResponse res = CertificateManager.getInstance().encryptWithPublicKey(certificateSelection.getCertificate().getId(), certificateSelection.getCode());
                    // A null response is posted at once with the fixed unsupported-data-type
                    // message and returns, so the final post below does not send a second event.
                    if (res == null) {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode("不支持的数据类型");
                        EventBus.getDefault().post(organizationInfo);
                        return;
                    }
                    // A ret of 0 is the only success value; any other value forwards the SDK's own
                    // message.
                    if (res.getRet() == 0) {
                        try {
                            organizationInfo.setCode("success");
                            // Returning the certificate in Base64 lets the caller see which
                            // certificate produced the result.
                            organizationInfo.setTitle(x509.getX509Certificate().toBase64String());
                            organizationInfo.setName(res.getResult());
                            organizationInfo.setSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        organizationInfo.setSelected(false);
                        organizationInfo.setCode(res.getMessage());
                        Logger.e("加密失败");
                    }
                } else {
                    // Reached only if the selection holds no certificate; both dispatch paths set
                    // one before calling the workers.
                    organizationInfo.setCode("certificate get failed");
                    organizationInfo.setSelected(false);
                }
                EventBus.getDefault().post(organizationInfo);
            }
        });

    }

    /**
     * Same flow as runEncrypt, but decryptData receives the certificate id, the content and the
     * PIN stored as key.
     */
    private void runDecrypt(final CertificateSelection certificateSelection) {
        if (certificateSelection == null) return;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final OrganizationInfo organizationInfo = new OrganizationInfo();
                final Certificate x509 = certificateSelection.getCertificate();
                organizationInfo.setRegion(certificateSelection.getCode());
                organizationInfo.setRemark(certificateSelection.getName());
                if (x509 != null) {
                    DataProcessResponse res = CertificateManager.getInstance().decryptData(certificateSelection.getCertificate().getId(), certificateSelection.getCode(), certificateSelection.getKey());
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
                        Logger.e("解密失败");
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
     * Same flow as runEncrypt, but sealEnvelope receives the whole Certificate object and no PIN.
     */
    private void runSealEnvelope(final CertificateSelection certificateSelection) {
        if (certificateSelection == null) return;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final OrganizationInfo organizationInfo = new OrganizationInfo();
                final Certificate x509 = certificateSelection.getCertificate();
                organizationInfo.setRegion(certificateSelection.getCode());
                organizationInfo.setRemark(certificateSelection.getName());
                if (x509 != null) {
                    DataProcessResponse res = CertificateManager.getInstance().sealEnvelope(certificateSelection.getCertificate(), certificateSelection.getCode());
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
                        Logger.e("封包失败");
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
     * Same flow again, passing the Certificate object, the content and the PIN to openEnvelope.
     */
    private void runOpenEnvelope(final CertificateSelection certificateSelection) {
        if (certificateSelection == null) return;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final OrganizationInfo organizationInfo = new OrganizationInfo();
                final Certificate x509 = certificateSelection.getCertificate();
                organizationInfo.setRegion(certificateSelection.getCode());
                organizationInfo.setRemark(certificateSelection.getName());
                if (x509 != null) {
                    DataProcessResponse res = CertificateManager.getInstance().openEnvelope(certificateSelection.getCertificate(), certificateSelection.getCode(), certificateSelection.getKey());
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
                        Logger.e("解包失败");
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
     * Forwards the worker's outcome; the two branches differ only in the success flag, which
     * mirrors isSelected.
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
     * Callback for the constructor's initService; on failure the SDK message shows as a toast and
     * serviceReady stays false.
     */
    @Override
    public void onInitResult(InitResponse res) {
        if (res.isSuccess()) {
            serviceReady = true;
        } else {
            ToastUtil.showBottomToast(context, res.getMessage());
        }
    }


    /**
     * The chooser is cancelled and dropped only while it is showing; one that exists but is hidden
     * stays referenced. The activity is cleared before the base class detaches the view.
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
}
