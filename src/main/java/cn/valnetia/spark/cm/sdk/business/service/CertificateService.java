/*
 * Gives callers asynchronous access to the certificates held by the certificate manager. Each
 * public method checks that the SDK is initialized, runs the lookup on the shared thread pool, and
 * posts the result, tagged with a message code of its own, to a handler built around the caller's
 * callback. Problems found before the task starts go straight to the callback on the calling
 * thread. The single-certificate lookups send an empty list when nothing is found. Each handler is
 * also stored in a field, so a later call of the same method replaces the earlier one.
 */
package cn.valnetia.spark.cm.sdk.business.service;

import android.os.Message;

import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.ChannelConfig;
import cn.valnetia.spark.cm.sdk.business.handler.CertListLoadHandler;
import cn.valnetia.spark.cm.sdk.business.handler.CertListRefreshHandler;
import cn.valnetia.spark.cm.sdk.business.handler.CertListResultHandler;
import cn.valnetia.spark.cm.sdk.callback.CertListCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;
import cn.valnetia.spark.cm.sdk.utils.ThreadPool;

import java.util.ArrayList;
import java.util.List;

/**
 *	提供证书获取接口
 */
public class CertificateService {

    /**
     * Each call creates its handler with its own callback; the task it starts answers through that
     * handler.
     */
    private CertListLoadHandler mSignCertListHandler;

    /**
     * Handler from the latest getEncCerList call; it is set even when that call then stops at the
     * initialization check.
     */
    private CertListRefreshHandler myEncCertListHandler;

    /**
     * Handler from the latest getCertificateList call; it is set before the initialization check.
     */
    private CertListResultHandler signAndEncCertListHandler;

    /**
     * Handler from the latest getSignatureCertificate call; it is set only after the null-id and
     * initialization checks pass.
     */
    private CertListLoadHandler mSignCertHandler;

    /**
     * Handler from the latest getEncCertificate call; it is set only after both early checks pass.
     */
    private CertListRefreshHandler myEncCertHandler;

    /**
     * 取得本地所有证书，包括加密证书和签名证书
     */
    public void getCertificateList(final CertListCallback callback) {
        // The handler is created before the initialization check, so the field is replaced even
        // when this call ends with onError.
        final CertListResultHandler handler = signAndEncCertListHandler = new CertListResultHandler(callback);

        // 检查SDK是否已经初始化
        if (!CertificateManager.getInstance().isInitialized()) {
            callback.onError("sdk not initialized ");
            return;
        }

        // 启动线程池执行任务
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 取出证书列表
                Message msg = handler.obtainMessage();
                CertificateManager manager = CertificateManager.getInstance();
                List<Certificate> certificateList = new ArrayList<>();
                // The list stays empty if no manager is returned; otherwise it is whatever
                // getDualCertificates gives.
                if (manager != null) {
                    certificateList = manager.getDualCertificates();
                }
                // 4116 sets this combined result apart from the other methods' codes 4114, 4115,
                // 4117 and 4118.
                msg.what = 4116;
                msg.obj = certificateList;
                msg.sendToTarget();
            }
        });
    }

    /**
     * 以List<Certificate>方式返回所有签名证书
     */
    public void getSignatureCerList(final CertListCallback callback) {
        final CertListLoadHandler handler = mSignCertListHandler = new CertListLoadHandler(callback);

        // 检查SDK是否已经初始化
        if (!CertificateManager.getInstance().isInitialized()) {
            callback.onError("sdk not initialized ");
            return;
        }

        // 启动线程池执行任务
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 取出证书列表
                Message msg = handler.obtainMessage();
                // The third argument is true here and false in getEncCerList, which is the only
                // difference between the two queries; the result of getObject is cast without a
                // check.
                List<Certificate> certificateList = (List<Certificate>) CertificateManager.getInstance()
                        .listCertificates(false, null, true).getObject();
                msg.what = 4114;
                msg.obj = certificateList;
                msg.sendToTarget();
            }
        });
    }

    /**
     * 以List<Certificate>方式返回所有加密证书
     */
    public void getEncCerList(final CertListCallback callback) {
        final CertListRefreshHandler handler = myEncCertListHandler = new CertListRefreshHandler(callback);

        // 检查SDK是否已经初始化
        if (!CertificateManager.getInstance().isInitialized()) {
            callback.onError("sdk not initialized ");
            return;
        }

        // 启动线程池执行任务
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 取出证书列表
                Message msg = handler.obtainMessage();
                List<Certificate> certificateList = (List<Certificate>) CertificateManager.getInstance()
                        .listCertificates(false, null, false).getObject();
                msg.what = 4115;
                msg.obj = certificateList;
                msg.sendToTarget();
            }
        });
    }

    /**
     * 以List<Certificate>方式返回签名证书
     */
    public void getSignatureCertificate(final String signCertId, final CertListCallback callback) {
        // 签名证书编号为null直接返回null
        if (signCertId == null) {
            // A null id is answered on the calling thread before the SDK check, so it gets
            // onData(null) even when the SDK is not initialized.
            callback.onData(null);
            return;
        }

        // 检查SDK是否已经初始化
        if (!CertificateManager.getInstance().isInitialized()) {
            callback.onError("sdk not initialized ");
            return;
        }

        final CertListLoadHandler handler = mSignCertHandler = new CertListLoadHandler(callback);

        // 启动线程池执行任务
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                Certificate signCertificate = null;
                try {
                    // When IS_UNITID is set, queryCertificate is called with true here and with
                    // false in getEncCertificate; otherwise getCertificate is called with the id
                    // alone.
                    if (ChannelConfig.IS_UNITID) {
                        signCertificate = (Certificate) CertificateManager.getInstance()
                                .queryCertificate(signCertId, true).getObject();
                    } else {
                        signCertificate = (Certificate) CertificateManager.getInstance()
                                .getCertificate(signCertId).getObject();
                    }

                } catch (Exception e) {
                    // A failed lookup is only logged; the task still sends a message, carrying an
                    // empty list.
                    LogUtils.e("unitid_mcm_sdk", "签名证书提取失败：" + e.getMessage());
                }

                List<Certificate> certificateList = new ArrayList<>();
                // The result goes into a list of zero or one element, so callers get the same
                // shape as from the list methods.
                if (signCertificate != null) {
                    certificateList.add(signCertificate);
                }
                msg.obj = certificateList;
                msg.what = 4117;
                msg.sendToTarget();

            }
        });
    }

    /**
     * 以List<Certificate>方式返回加密证书
     */
    public void getEncCertificate(final String encCertId, final CertListCallback callback) {

        // 检查SDK是否已经初始化
        if (!CertificateManager.getInstance().isInitialized()) {
            // Unlike getSignatureCertificate, initialization is checked before the null id, so a
            // null id on an uninitialized SDK gets onError rather than onData(null).
            callback.onError("sdk not initialized ");
            return;
        }

        // 传入的是null则直接返回null
        if (encCertId == null) {
            callback.onData(null);
            return;
        }
        final CertListRefreshHandler handler = myEncCertHandler = new CertListRefreshHandler(callback);

        // 启动线程池执行任务
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                Certificate encCertificate = null;
                try {
                    if (ChannelConfig.IS_UNITID) {
                        encCertificate = (Certificate) CertificateManager.getInstance()
                                .queryCertificate(encCertId, false).getObject();

                    } else {
                        encCertificate = (Certificate) CertificateManager.getInstance().getCertificate(encCertId)
                                .getObject();
                    }

                } catch (Exception e) {
                    LogUtils.e("unitid_mcm_sdk", "加密证书提取失败：" + e.getMessage());
                }

                List<Certificate> certificateList = new ArrayList<>();
                if (encCertificate != null) {
                    certificateList.add(encCertificate);
                }
                // 4118 tags this encryption-certificate lookup, while the signature lookup uses
                // 4117.
                msg.what = 4118;
                msg.obj = certificateList;
                msg.sendToTarget();
            }
        });
    }

}
