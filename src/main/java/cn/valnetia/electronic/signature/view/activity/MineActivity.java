/*
 * Shows the signed-in user's profile page, with avatar, name, masked ID number and email, and
 * sends taps on its rows to other screens. initData creates an AboutPresenter, attaches this
 * activity as its view and asks it to refresh; the user data comes back through updateData. Click
 * handlers read the presenter's current UserInfo each time rather than keeping their own copy.
 * Logout first shows a confirmation dialog. Confirming it clears the user preferences and Glide's
 * cache, then opens the login screen and finishes all activities.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.mvp.account.AboutPresenter;
import cn.valnetia.electronic.signature.mvp.account.AboutView;
import cn.valnetia.electronic.signature.config.ProfileModifyType;
import cn.valnetia.electronic.signature.util.PrivacyUtil;
import cn.valnetia.electronic.signature.glide.GlideUtil;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

import com.elven.util.library.util.ActivityUtils;

/**
 * <p>
 * 个人中心
 * </p>
 */
public class MineActivity extends BaseActivity<AboutPresenter> implements SweetAlertDialog.OnSweetClickListener, AboutView {
    private AppCompatTextView signatureSettingTV;
    /**
     * 用户头像
     */
    private ImageView avatarImageView;
    private LinearLayout avatarLayout;
    /**
     * 用户姓名
     */
    private AppCompatTextView nameTV;
    /**
     * 用户证件号
     */
    private AppCompatTextView idCardTV;
    /**
     * 修改密码
     */
    private AppCompatTextView modifyPwdTV;
    /**
     * 绑定邮箱
     */
    private LinearLayout emailLayout;
    private AppCompatTextView emailTV;
    /**
     * 订单
     */
    private AppCompatTextView orderTV;
    private Button logoutBtn;

    /**
     * Both rows share one click branch that opens real-name authentication.
     */
    private View idLayout, nameLayout;


    @Override
    public void initViews(Context mContext, View mView) {
        avatarLayout = findViewById(R.id.avatar_layout);
        avatarImageView = findViewById(R.id.account_information_avatar);
        nameTV = findViewById(R.id.name_tv);
        idCardTV = findViewById(R.id.credentials_tv);
        modifyPwdTV = findViewById(R.id.password_modify);
        signatureSettingTV = findViewById(R.id.signature_setting);
        emailLayout = findViewById(R.id.email_layout);
        emailTV = findViewById(R.id.email_tv);
        orderTV = findViewById(R.id.order_tv);
        logoutBtn = findViewById(R.id.logout_btn);
        idLayout = findViewById(R.id.id_num_layout);
        nameLayout = findViewById(R.id.name_layout);
    }

    /**
     * Returns early on a null view or text, so missing user fields keep whatever the view showed
     * before. PrecomputedTextCompat does the text layout with the view's own metrics; passing null
     * as the executor uses the library's default background executor.
     */
    private void setText(AppCompatTextView appCompatTextView, String text) {
        if (appCompatTextView == null || text == null) {
            return;
        }
        appCompatTextView.setTextFuture(PrecomputedTextCompat.getTextFuture(text, appCompatTextView.getTextMetricsParamsCompat(), null));
    }

    @Override
    public void initListeners() {
        avatarLayout.setOnClickListener(this);
        modifyPwdTV.setOnClickListener(this);
        signatureSettingTV.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        orderTV.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        idLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(19);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);
        // The view is attached before refreshUserInfo, so the refreshed data has a view to be
        // delivered to.
        presenter = new AboutPresenter();
        presenter.attachView(this);
        presenter.refreshUserInfo();
    }

    @Override
    public String getName() {
        return getString(R.string.string_mine);
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.about_tv:
                startActivity(AboutActivity.class, null);
                break;
            case R.id.avatar_layout:
                // 将头像信息传递到展示界面
                Intent intent = new Intent(this, AvatarActivity.class);
                // The avatar_url extra is added only when user info is loaded; otherwise
                // AvatarActivity starts without it.
                if (presenter.loadUserInfo() != null) {
                    intent.putExtra("avatar_url", presenter.loadUserInfo().getPortraitUrl());
                }
                startActivity(intent);
                break;
            case R.id.email_layout:
                modifyEmail();
                break;
            case R.id.fingerprint_tv:
                startActivity(FingerprintActivity.class, null);
                break;
            case R.id.id_num_layout:
            case R.id.name_layout:
                // The authentication screen opens only when user info is loaded and has no ID
                // number; in every other case the tap does nothing.
                if (presenter.loadUserInfo() != null && presenter.loadUserInfo().getIdCard() == null) {
                    //跳转到实名认证
                    startActivity(RealNameWithFaceAuthActivity.class,null);
                }
                break;
            case R.id.logout_btn:
                logout();
                break;
            case R.id.order_tv:
                startActivity(OrderActivity.class, null);
                break;
            case R.id.password_modify:
                Bundle bundle = new Bundle();
                // The password_modify flag reaches PasswordResetActivity as a boolean extra.
                bundle.putBoolean("password_modify", true);
                startActivity(PasswordResetActivity.class, bundle);
                break;
            case R.id.signature_setting:
                startActivity(SignatureActivity.class, null);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the profile editor for the email field. The email extra is put even when it is null,
     * and profile_type carries the enum constant's name, "EMAIL".
     */
    private void modifyEmail() {
        Intent intent = new Intent(this, ProfileEditActivity.class);
        String email = null;
        if (presenter.loadUserInfo() != null) {
            email = presenter.loadUserInfo().getEmail();
        }
        intent.putExtra("email", email);
        intent.putExtra("profile_type", ProfileModifyType.EMAIL.name());
        startActivityForResult(intent, 4116);
    }

    /**
     * The dialog is built once and reused on later logouts. Because its listener is this activity,
     * confirming calls onClick(SweetAlertDialog) and cancelling calls onCancelClick.
     */
    private void logout() {
        if (alertDialog == null) {
            alertDialog = new SweetAlertDialog(this, 3)
                    .setTitleText(getString(R.string.string_sweet_tip))
                    .setContentText(getString(R.string.string_logout_tip))
                    .setCancelText(getString(R.string.string_cancel))
                    .setConfirmText(getString(R.string.string_confirm))
                    .showCancelButton(true);
            alertDialog.setOnClickListener(this);
        }
        alertDialog.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_mine;
    }

    @Override
    public void updateData(UserInfo userInfo) {
        // A null userInfo leaves every view unchanged.
        if (userInfo != null) {
            setAvatar(userInfo.getPortraitUrl());
            setText(nameTV, userInfo.getName());
            // The masked form from PrivacyUtil is shown, never the raw id card value.
            setText(idCardTV, PrivacyUtil.maskIdCard(userInfo.getIdCard()));
            setText(emailTV, userInfo.getEmail());
        }
    }

    @Override
    public void setAvatar(String avatarUrl) {
        // A null URL keeps the current image; default_avatar is passed for both of the last two
        // image arguments.
        if (avatarUrl != null) {
            GlideUtil.loadCircleImage(avatarImageView.getContext(), avatarUrl, avatarImageView, R.drawable.default_avatar, R.drawable.default_avatar);
        }
    }

    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    public void showError(String message) {
        mLayerHelper.showAlert(1, null, message, getString(R.string.string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    public void skipToLogin() {
        // The login screen is started before all activities are finished.
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    /**
     * Set only by logout and cleared in onDestroy when it was showing.
     */
    protected SweetAlertDialog alertDialog;

    @Override
    protected void onDestroy() {
        // The dialog is cancelled before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
            alertDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        // Confirm order: close the dialog, clear the stored user preferences, clear Glide's cache,
        // then go to login.
        sweetAlertDialog.cancel();
        PrefProvider.getUserPref().clear();
        GlideUtil.clearCache(getApplicationContext());
        skipToLogin();
    }

    @Override
    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.cancel();
    }

    @Override
    public void showDownload(boolean forced, String describe) {
        // This screen does not check for upgrades; the mine tab does.
    }

    @Override
    public void finishActivity() {
        finish();
    }
}
