/*
 * Drives the about screen: it reads the stored user for the current account, refreshes it on
 * ProgressState and NameInfo events, and runs the upgrade flow. checkUpgrade posts a fixed
 * request. For a release build with a FORCED or UNFORCED strategy, it keeps the package URL and
 * MD5 in fields and asks the view to offer a download. downloadApk uses those fields, so it does
 * nothing until such a response has arrived. The saved file is hashed on a pool thread and the
 * result posted on EventBus as a FileRecord, and detachView cancels the requests by their tags.
 */
package cn.valnetia.electronic.signature.mvp.account;

import android.text.TextUtils;

import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.config.FileConfig;
import cn.valnetia.electronic.signature.events.FileRecord;
import cn.valnetia.electronic.signature.events.ProgressState;
import cn.valnetia.electronic.signature.events.NameInfo;
import cn.valnetia.electronic.signature.network.api.AppUpgradeApi;
import cn.valnetia.electronic.signature.network.callback.UpgradeCallback;
import cn.valnetia.electronic.signature.network.response.UpgradeResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.HttpManager;
import cn.valnetia.zensatra.base.library.http.callback.FileCallback;

import com.elven.util.library.util.EncryptUtils;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutPresenter extends BasePresenter<AboutView> {

    /**
     * Last user read from preferences; replaced on each loadUserInfo call.
     */
    private UserInfo userInfo;
    /**
     * Package URL and expected MD5 from the latest release upgrade response; both stay null until
     * a FORCED or UNFORCED answer arrives.
     */
    private String downloadUrl;
    private String apkMd5;

    public AboutPresenter() {
        super(true);
    }

    public void refreshUserInfo() {
        view.updateData(loadUserInfo());
    }

    /**
     * Reads the current account name first, then the UserInfo stored under it, caching that in
     * userInfo before returning it.
     */
    public UserInfo loadUserInfo() {
        String account = PrefProvider.getUserPref().getAccount();
        userInfo = PrefProvider.getUserPref().getUserInfo(account);
        return userInfo;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressState state) {
        // Inactive states are ignored; an active one reloads the stored user into the view.
        if (state.isActive()) {
            view.updateData(loadUserInfo());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameInfo info) {
        view.setAvatar(info.getName());
    }

    /**
     * Shows a loading message, then posts the project id, platform and fixed version string as
     * JSON under the tag that detachView cancels.
     */
    public void checkUpgrade() {
        view.showLoading("检测中，请稍等...");
        JsonObject upgradeRequest = new JsonObject();
        upgradeRequest.addProperty("projectId", "unitid_signature");
        upgradeRequest.addProperty("supportSystem", "Android");
        upgradeRequest.addProperty("version", "2.1.0.0");
        AppUpgradeApi.getInstance().checkAppUpgrade("CHECK_APP_UPGRADE_TAG", upgradeRequest.toString(), new UpgradeCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Exceptions from hiding the loader or showing the toast are swallowed so they do
                // not escape the callback.
                try {
                    view.hideLoading();
                    ToastUtil.showBottomToast(context, "检测失败");
                } catch (Exception e1) {
                }
            }

            @Override
            public void onResponse(UpgradeResponse response, int id) {
                view.hideLoading();
                // Only a response with data and a strategy is examined; otherwise the server
                // message, or a fallback text when it is null, is toasted.
                if (response.getData() != null && response.getData().getUpgradeStrategy() != null) {
                    if ("release".equals(response.getData().getVersionType())) {
                        // FORCED and UNFORCED differ only in the flag passed to showDownload; both
                        // store URL and MD5 for downloadApk. NONE toasts that the app is current,
                        // and any other strategy, like a non-release version type, shows nothing
                        // beyond hiding the loader.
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
                                ToastUtil.showBottomToast(context, "已是最新版本");
                                break;
                        }
                    } else if ("dev".equals(response.getData().getVersionType())) {

                    }
                } else {
                    ToastUtil.showBottomToast(context, response.getMessage() != null ? response.getMessage() : "检测异常");
                }
            }
        });
    }

    /**
     * Without a URL stored by checkUpgrade the call returns before any loader is shown.
     */
    public void downloadApk() {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        view.showLoading("正在更新，请稍等...");
        // The millisecond timestamp in the file name gives each download call its own file in the
        // app save path.
        HttpManager.newRequest().url(downloadUrl).tag("REQUEST_DOWNLOAD_TAG").build().enqueue(new FileCallback(FileConfig.getAppSavePath(context),
                "unitid_signature_" + System.currentTimeMillis() + ".apk") {
            @Override
            public void onError(Call call, Exception e, int id) {
                // On a download error the loader is hidden, a server error toast shown and the
                // screen closed.
                try {
                    view.hideLoading();
                    ToastUtil.showBottomToast(context, R.string.string_server_error);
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
     * Hashes the file on a pool thread so the main thread is not blocked, and compares the hex
     * digest case-insensitively with apkMd5. A null digest or a null apkMd5 fails the check, as
     * equalsIgnoreCase is false for a null argument. The failure text goes into the record's path
     * field, and the record is posted on the default EventBus for any FileRecord subscriber.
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
     * Cancels each request by tag before the base class detaches the view.
     */
    @Override
    public void detachView() {
        HttpManager.getInstance().cancel("upload_avatar_tag");
        HttpManager.getInstance().cancel("get_profile_tag");
        HttpManager.getInstance().cancel("CHECK_APP_UPGRADE_TAG");
        HttpManager.getInstance().cancel("REQUEST_DOWNLOAD_TAG");
        super.detachView();
    }
}
