/*
 * Singleton entry point that loads the bundled license and initializes certificate handling for
 * one user. initConfig must run first, because initService reads assets through the Context that
 * McmAppContext stores during that call. initService checks the user id and then does all
 * remaining work on the ThreadPool. The worker reads the license asset, hands it to UnitidLicense,
 * sets openCollaboration from the license mode and runs CertificateManager.initialize. It then
 * posts the combined outcome to an InitResponseHandler bound to the main thread.
 */
package cn.valnetia.spark.cm.sdk.business;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import cn.valnetia.gmcore.UnitidLicense;
import cn.valnetia.spark.cm.sdk.McmAppContext;
import cn.valnetia.spark.cm.sdk.business.handler.InitResponseHandler;
import cn.valnetia.spark.cm.sdk.callback.InitCallback;
import cn.valnetia.spark.cm.sdk.collab.CollaborationChecker;
import cn.valnetia.spark.cm.sdk.data.response.InitResponse;
import cn.valnetia.spark.cm.sdk.utils.FileUtils;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;
import cn.valnetia.spark.cm.sdk.utils.ThreadPool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MobileCertificateManager {

    private static final MobileCertificateManager INSTANCE = new MobileCertificateManager();
    /**
     * True by default; only the initService worker changes it, clearing it when the license
     * reports mode 1.
     */
    private boolean openCollaboration = true;

    private MobileCertificateManager() {
    }

    public final static MobileCertificateManager getInstance() {
        return INSTANCE;
    }

    public boolean isOpenCollaboration() {
        return openCollaboration;
    }

    /**
     * Stores the credentials in SdkSession and sets up McmAppContext; a null context throws
     * IllegalArgumentException.
     */
    public void initConfig(Context context, String appId, int sdkType, String appKey, String appSecret) {
        SdkSession.getInstance().init(context, appId, sdkType, appKey, appSecret);
    }

    /**
     * SDK初始化接口，调用该接口之前需要先调用initConfig接口
     *
     * @param callback 回调接口
     */
    public void initService(String userId, InitCallback callback) {
        // A null or empty id fails fast: the callback runs synchronously on the caller's thread,
        // not through the handler.
        if (TextUtils.isEmpty(userId)) {
            InitResponse response = new InitResponse();
            response.setSuccess(false);
            response.setMessage("user id can not be null or empty");
            callback.onInitResult(response);
            return;
        }
        LogUtils.e("unitid_mcm_sdk", "当前用户：" + userId);
        // Created here but bound to the main looper, so the worker's result reaches the callback
        // on the UI thread.
        InitResponseHandler handler = new InitResponseHandler(callback);
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                InitResponse response = new InitResponse();
                InputStream ins = null;
                try {
                    //获取授权文件流，并初始化Unitid Gmcore内核
                    ins = McmAppContext.getInstance().getAssets().open("unitid_license");
                    String data = FileUtils.readDataFromInputStream(ins);
                    UnitidLicense.setUnitidLicense(data);
                    // Mode 1 disables collaboration; any other value enables it, including the
                    // default 2 returned when the signature check fails.
                    if (CollaborationChecker.parseCollaborationMode(data) == 1) {
                        MobileCertificateManager.getInstance().openCollaboration = false;
                    } else {
                        MobileCertificateManager.getInstance().openCollaboration = true;
                    }
                } catch (FileNotFoundException e) {
                    // A license failure clears the core license but does not end the worker;
                    // initialization below still runs, and its result replaces this message and
                    // flag.
                    UnitidLicense.setUnitidLicense(null);
                    response.setMessage("授权文件未找到");
                    response.setSuccess(false);
                } catch (Exception e) {
                    response.setMessage("授权文件读取失败");
                    UnitidLicense.setUnitidLicense(null);
                    response.setSuccess(false);
                } finally {
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                InitResult initResult = CertificateManager.getInstance().initialize(userId);
                if (initResult.isSuccess()) {
                    response.setSuccess(true);
                    response.setMessage("init success");
                } else {
                    response.setSuccess(false);
                    response.setMessage(initResult.getMessage());
                    //初始化失败，UnitidLicense实例置空
                    UnitidLicense.setUnitidLicense(null);
                }
                // 4137 is the only what code InitResponseHandler acts on; a message with any other
                // code would be ignored.
                Message msg = handler.obtainMessage(4137);
                msg.obj = response;
                msg.sendToTarget();
            }
        });
    }

    public final String getVersion() {
        return "1.0";
    }
}
