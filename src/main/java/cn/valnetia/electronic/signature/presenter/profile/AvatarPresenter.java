/*
 * Uploads a new portrait as a Base64 string, then refreshes the user's profile so the screen, the
 * stored user info and other subscribers get the new portrait URL. uploadAvatar shows a loading
 * tip and, on code 0, toasts success and chains into fetchProfile; loading is hidden in
 * fetchProfile's callbacks. fetchProfile saves the returned user data under the current account
 * and posts a NameInfo event on the default EventBus. Code 401 from either request sends the view
 * to login, and detachView cancels both tagged requests.
 */
package cn.valnetia.electronic.signature.presenter.profile;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.events.NameInfo;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.CommonResponseParser;
import cn.valnetia.electronic.signature.network.callback.UserResponseParser;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.network.response.UserResponse;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.network.RequestCanceller;

import org.greenrobot.eventbus.EventBus;

import okhttp3.Call;

/**
 * @description 用户头像
 */

public class AvatarPresenter extends BasePresenter<AvatarView> {

    public AvatarPresenter() {
        super(false);
    }

    /**
     * A null or empty image returns before any loading tip is shown. On success the profile is
     * fetched again so the new portrait URL reaches the view.
     */
    public void uploadAvatar(String imageBase64) {
        if (GeneralUtils.isNullOrEmpty(imageBase64)) {
            return;
        }
        view.showLoading(context.getString(R.string.string_avatar_uploading));
        String token = PrefProvider.getUserPref().getToken();
        UserProfileApi.getInstance().uploadAvatar("upload_avatar_tag", imageBase64, token, new CommonResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    // A failed upload reports the server-error text through showError.
                    view.showError(context.getString(R.string.string_server_error));
                } catch (Exception ignore) {
                }
            }

            @Override
            public void parse(CommonResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        ToastUtil.showCenterToast(context, context.getString(R.string.string_operating_success));
                        fetchProfile();
                    } else {
                        if (response.getCode() == 401) {
                            view.skipToLogin();
                        } else {
                            view.showError(response.getMessage());
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Being public, it can also run on its own. hideLoading is called in both callbacks whether or
     * not a tip was shown.
     */
    public void fetchProfile() {
        String token = PrefProvider.getUserPref().getToken();
        UserProfileApi.getInstance().getProfile("get_profile_tag", token, new UserResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.hideLoading();
                    // The network error is only logged; the view gets no error message.
                    Logger.e(e,"","");
                } catch (Exception ignore) {
                }
            }

            @Override
            public void parse(UserResponse response, int id) {
                try {
                    view.hideLoading();
                    if (response.getCode() == 0) {
                        // The stored account is read first so the fresh user data is saved under
                        // that same account.
                        String account = PrefProvider.getUserPref().getAccount();
                        // With code 0 but no data, nothing changes beyond hiding loading.
                        if (response.getData() != null) {
                            view.setAvatar(response.getData().getPortraitUrl());
                            PrefProvider.getUserPref().saveUserInfo(account, response.getData());
                            // The event carries the portrait URL in its name field and is posted
                            // after the data is saved.
                            NameInfo nameInfo = new NameInfo();
                            nameInfo.setName(response.getData().getPortraitUrl());
                            EventBus.getDefault().post(nameInfo);
                        }
                    } else {
                        // Codes other than 0 and 401 are ignored.
                        if (response.getCode() == 401) {
                            view.skipToLogin();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void detachView() {
        // Cancels both requests by the tags they were sent with.
        RequestCanceller.getInstance().cancel("upload_avatar_tag");
        RequestCanceller.getInstance().cancel("get_profile_tag");
        super.detachView();
    }

}
