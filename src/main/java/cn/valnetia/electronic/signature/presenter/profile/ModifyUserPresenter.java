/*
 * Sends a change to the user's profile. Once the server accepts it, the change is written into the
 * locally stored user info and the screen closes. The constructor loads the stored UserInfo for
 * the current account, and submitChange copies the chosen field from a new UserInfo into both the
 * JSON body and that cached object before the request. Only the email field has a branch in
 * submitChange; updateEmail checks the address first and returns with a toast if it is malformed.
 * Code 401 leads to login, other errors show an alert, and detachView cancels the tagged request.
 */
package cn.valnetia.electronic.signature.presenter.profile;

import cn.valnetia.baselibrary.utils.PatternMatchUtils;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.network.RequestCanceller;

import com.google.gson.JsonObject;

import okhttp3.Call;

/**
 * @description 更新用户信息
 */

public class ModifyUserPresenter extends BasePresenter<ModifyUserView> {
    private final String TAG = ModifyUserPresenter.class.getName();
    private final int FIELD_NONE = 0;
    private final int FIELD_USERNAME = 1;
    private final int FIELD_SIGNATURE = 2;
    private final int FIELD_EMAIL = 3;
    private UserInfo userInfo;

    public ModifyUserPresenter() {
        super(false);
        // Falls back to an empty UserInfo when nothing is stored, so submitChange always has an
        // object to update.
        userInfo = PrefProvider.getUserPref().getUserInfo(PrefProvider.getUserPref().getAccount());
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
    }

    public void updateName(String value) {
        view.showLoading(context.getString(R.string.string_modifying_));
        submitChange(FIELD_NONE, new UserInfo());
    }

    public void updateField(int field) {
        view.showLoading(context.getString(R.string.string_modifying_));
        submitChange(FIELD_USERNAME, new UserInfo());
    }

    public void updateEmail(String value) {
        // The check comes before the loading tip, so an invalid address shows only a bottom toast.
        if (!PatternMatchUtils.isEmail(value)) {
            ToastUtil.showBottomToast(context, R.string.string_not_email);
            return;
        }
        view.showLoading(context.getString(R.string.string_modifying_));
        UserInfo update = new UserInfo();
        update.setEmail(value);
        submitChange(FIELD_EMAIL, update);
    }

    public void updateSignature(String value) {
        submitChange(FIELD_SIGNATURE, new UserInfo());
    }

    private void submitChange(int field, UserInfo user) {
        String token = PrefProvider.getUserPref().getToken();
        JsonObject jsonObject = new JsonObject();
        switch (field) {
            case FIELD_EMAIL:
                jsonObject.addProperty("email", user.getEmail());
                // The cached object changes now, but it is saved only on a code-0 response.
                userInfo.setEmail(user.getEmail());
                break;
        }
        String json = jsonObject.toString();
        UserProfileApi.getInstance().modifyUserInfo("modify_user_tag", token, json, new CommonCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.showErrorAlert(context.getString(R.string.string_server_error));
                } catch (Exception ignore) {
                }
            }

            @Override
            public void parse(CommonResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_modify_success));
                        // Saves the whole cached UserInfo under the current account before
                        // finishActivity closes the screen.
                        PrefProvider.getUserPref().saveUserInfo(PrefProvider.getUserPref().getAccount(), userInfo);
                        view.finishActivity();
                    } else {
                        if (response.getCode() == 401) {
                            view.skipToLogin();
                        } else {
                            view.showErrorAlert(response.getMessage());
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void detachView() {
        // Cancels the pending change request by its tag.
        RequestCanceller.getInstance().cancel("modify_user_tag");
        super.detachView();
    }

}
