/*
 * Drives the mine screen: it shows the locally stored verification state at once, then after a
 * short delay loads the profile from the server. A successful load updates the avatar, stored
 * user, push alias and certificate service. Both paths of fetchProfile call initCertificate and
 * registerPushAlias, the success path only after storing the new user id. EventBus events mark the
 * user verified or change the avatar, and detachView cancels pending requests and the delayed
 * fetch.
 */
package cn.valnetia.electronic.signature.mvp.account;

import cn.valnetia.push.PushAgent2;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.events.ProgressState;
import cn.valnetia.electronic.signature.events.NameInfo;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.UserResponseParser;
import cn.valnetia.electronic.signature.network.response.UserResponse;
import cn.valnetia.spark.cm.sdk.business.MobileCertificateManager;
import cn.valnetia.spark.cm.sdk.callback.InitCallback;
import cn.valnetia.spark.cm.sdk.data.response.InitResponse;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.HttpManager;

import com.umeng.message.UTrack;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MinePresenter extends BasePresenter<MineView> implements InitCallback {

    /**
     * When true, the avatar is reset only if the remote URL's part before "token" is not already
     * in avatarUrl.
     */
    private boolean forceAvatarUpdate;
    /**
     * Portrait URL last shown or stored; null until a stored user or a profile response sets it.
     */
    private String avatarUrl;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the presenter.
     */
    private android.os.Handler handler = new android.os.Handler();

    public void setForceAvatarUpdate(boolean forceUpdate) {
        forceAvatarUpdate = forceUpdate;
    }

    public MinePresenter() {
        super(true);
    }

    /**
     * Skips certificate setup when no account is stored; otherwise this presenter receives the
     * result in onInitResult.
     */
    public void initCertificate() {
        String account = PrefProvider.getUserPref().getAccount();
        if (account == null) {
            return;
        }
        MobileCertificateManager.getInstance().initService(account, this);
    }

    /**
     * Sets the verified flag from the stored user, where status 1 means verified and a missing
     * user counts as unverified. It also remembers the portrait URL, then schedules a loading
     * message and fetchProfile 300 ms later on handler.
     */
    public void showLocalProfile() {
        String account = PrefProvider.getUserPref().getAccount();
        UserInfo user = PrefProvider.getUserPref().getUserInfo(account);
        if (user != null) {
            avatarUrl = user.getPortraitUrl();
            if (user.getStatus() == 1) {
                view.setVerifiedStatus(true);
            } else {
                view.setVerifiedStatus(false);
            }
        } else {
            view.setVerifiedStatus(false);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.showLoading("Loading...");
                fetchProfile();
            }
        }, 300);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressState state) {
        // Only an active state changes anything, and it can only turn the verified flag on.
        if (state.isActive()) {
            view.setVerifiedStatus(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameInfo info) {
        view.setAvatar(info.getName());
    }

    public void fetchProfile() {
        final String token = PrefProvider.getUserPref().getToken();
        UserProfileApi.getInstance().getProfile("get_profile_tag", token, new UserResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Even on failure the push alias and certificate service are set up from stored
                // values and the view is shown; exceptions are swallowed.
                try {
                    view.hideLoading();
                    registerPushAlias();
                    initCertificate();
                    view.showView();
                    Logger.e(e, "", "");
                } catch (Exception e1) {
                }
            }

            @Override
            public void onResponse(UserResponse response, int id) {
                try {
                    view.hideLoading();
                    // Code 0 applies the profile, 401 sends the user to login, and every other
                    // code only shows the view.
                    if (response.getCode() == 0) {
                        if (avatarUrl != null) {
                            // The portrait URL carries a token; only the part before it is compared
                            String remoteAvatarUrl = response.getData().getPortraitUrl();
                            // For a remote URL a/b.png?token=xyz the first part is a/b.png?; with
                            // forceAvatarUpdate set, the avatar is reset only when avatarUrl lacks
                            // that prefix, while without it the avatar is always reset.
                            String[] urlParts = remoteAvatarUrl.split("token");
                            if (!forceAvatarUpdate) {
                                view.setAvatar(response.getData().getPortraitUrl());
                            } else {
                                if (!avatarUrl.contains(urlParts[0])) {
                                    view.setAvatar(response.getData().getPortraitUrl());
                                }
                            }
                        } else {
                            // With no earlier URL the remote avatar is always shown.
                            view.setAvatar(response.getData().getPortraitUrl());
                        }
                        avatarUrl = response.getData().getPortraitUrl();
                        // The user id is stored before registerPushAlias below, which reads it
                        // back as the alias.
                        PrefProvider.getUserPref().setUserId(response.getData().getId());
                        initCertificate();

                        String account = PrefProvider.getUserPref().getAccount();
                        // Saves the fresh profile under the current account so later reads of the
                        // stored user, here and in AboutPresenter, see it.
                        PrefProvider.getUserPref().saveUserInfo(account, response.getData());
                        registerPushAlias();
                        if (response.getData().getStatus() == 1) {
                            view.setVerifiedStatus(true);
                        } else {
                            view.setVerifiedStatus(false);
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    }
                    view.showView();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Adds the stored user id as a push alias of type Common; nothing is sent while no user id is
     * stored, and the callback ignores the outcome.
     */
    private void registerPushAlias() {
        String userId = PrefProvider.getUserPref().getUserId();
        if (userId != null) {
            PushAgent2.addAlias(EApplication.getInstance(), new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean result, String msg) {
                }
            }, userId, "Common");
        }
    }

    @Override
    public void detachView() {
        HttpManager.getInstance().cancel("get_profile_tag");
        HttpManager.getInstance().cancel("LOGIN_STATUS_TAG");
        // Removing all callbacks with a null token drops a fetch still waiting in
        // showLocalProfile's 300 ms delay.
        handler.removeCallbacksAndMessages(null);
        super.detachView();
    }

    @Override
    public void onInitResult(InitResponse response) {
        // Only a failed certificate init is reported, as a toast of the response message.
        if (!response.isSuccess()) {
            ToastUtil.showBottomToast(context, response.getMessage());
        }
    }
}
