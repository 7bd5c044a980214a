/*
 * Drives the splash screen: it checks the saved login token and runs the same upgrade-and-install
 * flow as the about screen, but quietly on errors. checkLoginStatus goes to login when no token is
 * stored, the request fails, the code is non-zero or the data is missing or invalid. checkUpgrade
 * stores the package URL and MD5 that downloadApk needs. The FileRecord that verifyApk posts from
 * a pool thread comes back through onEventMainThread, which installs the package or shows the
 * failure text.
 */
package cn.valnetia.electronic.signature.mvp.account;

import android.text.TextUtils;

import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.config.FileConfig;
import cn.valnetia.electronic.signature.events.FileRecord;
import cn.valnetia.electronic.signature.network.api.AppUpgradeApi;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.LoginStatusCallback;
import cn.valnetia.electronic.signature.network.callback.UpgradeCallback;
import cn.valnetia.electronic.signature.network.response.LoginStatusResponse;
import cn.valnetia.electronic.signature.network.response.UpgradeResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.HttpManager;
import cn.valnetia.zensatra.base.library.http.callback.FileCallback;

import com.elven.util.library.util.AppUtils;
import com.elven.util.library.util.EncryptUtils;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashPresenter extends BasePresenter<SplashView> {

    /**
     * Set only by a FORCED or UNFORCED release response; downloadApk returns early while the URL
     * is empty.
     */
    private String downloadUrl;
    private String apkMd5;

    public SplashPresenter() {
        super(true);
    }

    public void checkLoginStatus() {
        String token = PrefProvider.getUserPref().getToken();
        // Without a stored token the view goes straight to login and no request is sent.
        if (token == null) {
            view.skipToLogin();
        } else {
            UserProfileApi.getInstance().getLoginStatus("LOGIN_STATUS_TAG", token, new LoginStatusCallback() {

                @Override
                public void onError(Call call, Exception e, int id) {
                    try {
                        view.skipToLogin();
                    } catch (Exception e1) {
                    }
                }

                @Override
                public void onResponse(LoginStatusResponse response, int id) {
                    try {
                        // Only code 0 with data marked valid keeps the user on this screen; every
                        // other outcome goes to login.
                        if (response.getCode() == 0) {
                            if (response.getData() != null && response.getData().isValidity()) {
                            } else {
                                view.skipToLogin();
                            }
                        } else {
                            view.skipToLogin();
                        }
                    } catch (Exception e1) {
                    }
                }
            });
        }
    }

    /**
     * Unlike the about screen, no loader or toast is shown; errors and a NONE strategy are silent.
     */
    public void checkUpgrade() {
        JsonObject upgradeRequest = new JsonObject();
        upgradeRequest.addProperty("projectId", "unitid_signature");
        upgradeRequest.addProperty("supportSystem", "Android");
        upgradeRequest.addProperty("version", "2.1.0.0");
        AppUpgradeApi.getInstance().checkAppUpgrade("CHECK_APP_UPGRADE_TAG", upgradeRequest.toString(), new UpgradeCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(UpgradeResponse response, int id) {
                if (response.getData() != null && response.getData().getUpgradeStrategy() != null) {
                    if ("release".equals(response.getData().getVersionType())) {
                        // FORCED and UNFORCED both store the package details and differ only in
                        // the forced flag; other strategies do nothing.
                        switch (response.getData().getUpgradeStrategy()) {
                            case "FORCED":
                                downloadUrl = response.getData().getInstallPackInfo().getDownloadUrl();
                                apkMd5 = response.getData().getInstallPackInfo().getPackMd5();
                                view.showDownload(true, "更新内容如下：\n" + response.getData().getInstallPackInfo().getDescribe());
                                break;
                            case "UNFORCED":
                                downloadUrl = response.getData().getInstallPackInfo().getDownloadUrl();
                                apkMd5 = response.getData().getInstallPackInfo().getPackMd5();
                                view.showDownload(false, "更新内容如下：\n" + response.getData().getInstallPackInfo().getDescribe());
                                break;
                            case "NONE":
                                break;
                        }
                    } else if ("dev".equals(response.getData().getVersionType())) {

                    }
                }
            }
        });
    }

    public void downloadApk() {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        view.showLoading("正在更新，请稍等...");
        // Files get a spiderId_ prefix and a millisecond timestamp, so repeated downloads do not
        // share a name.
        HttpManager.newRequest().url(downloadUrl).tag("REQUEST_DOWNLOAD_TAG").build().enqueue(new FileCallback(FileConfig.getAppSavePath(context),
                "spiderId_" + System.currentTimeMillis() + ".apk") {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.hideLoading();
                    view.finishActivity();
                } catch (Exception e1) {
                }
            }

            @Override
            public void onResponse(File file, int id) {
                try {
                    view.hideLoading();
                    verifyApk(file);
                } catch (Exception e) {
                    ToastUtil.showBottomToast(context, "安装失败");
                }
            }
        });
    }

    /**
     * The MD5 is computed off the main thread; a null digest or a missing expected MD5 fails the
     * check, since equalsIgnoreCase is false for null.
     */
    private void verifyApk(final File file) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileRecord record = new FileRecord();
                record.setFile(file);
                String md5 = EncryptUtils.encryptMD5File2String(file);
                if ((md5 != null) && md5.equalsIgnoreCase(apkMd5)) {
                    record.setSaved(true);
                } else {
                    record.setPath("安装包验证不通过");
                    record.setSaved(false);
                }
                EventBus.getDefault().post(record);
            }
        });
    }

    /**
     * Runs on the main thread after verifyApk posts. A passing record is handed to the installer
     * and the screen closed; otherwise the text verifyApk stored in the path field is toasted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FileRecord record) {
        if (record.isSaved()) {
            AppUtils.installApp(record.getFile());
            view.finishActivity();
        } else {
            ToastUtil.showBottomToast(context, record.getPath());
        }
    }

    /**
     * Cancels the login, upgrade and download requests by the tags used above before the base
     * detach.
     */
    @Override
    public void detachView() {
        HttpManager.getInstance().cancel("LOGIN_STATUS_TAG");
        HttpManager.getInstance().cancel("CHECK_APP_UPGRADE_TAG");
        HttpManager.getInstance().cancel("REQUEST_DOWNLOAD_TAG");
        super.detachView();
    }
}
