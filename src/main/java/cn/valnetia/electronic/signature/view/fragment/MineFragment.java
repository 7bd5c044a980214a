/*
 * Shows the signed-in user's account page: profile fields loaded through the AboutPresenter, links
 * to edit them, logout and an update check. updateData fills the text views through precomputed
 * text and loads the avatar through Glide. Logout and the update prompt share one
 * SweetAlertDialog. The isUpdate and force flags, set before each prompt, decide whether its
 * confirm downloads the APK or logs out, and whether its cancel closes the activity. The email
 * editor is started for a result, so a saved change refreshes the profile.
 */
package cn.valnetia.electronic.signature.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.mvp.account.AboutPresenter;
import cn.valnetia.electronic.signature.mvp.account.AboutView;
import cn.valnetia.electronic.signature.config.ProfileModifyType;
import cn.valnetia.electronic.signature.glide.GlideUtil;
import cn.valnetia.electronic.signature.util.PrivacyUtil;
import cn.valnetia.electronic.signature.view.activity.AboutActivity;
import cn.valnetia.electronic.signature.view.activity.AvatarActivity;
import cn.valnetia.electronic.signature.view.activity.FingerprintActivity;
import cn.valnetia.electronic.signature.view.activity.LoginActivity;
import cn.valnetia.electronic.signature.view.activity.OrderActivity;
import cn.valnetia.electronic.signature.view.activity.PasswordResetActivity;
import cn.valnetia.electronic.signature.view.activity.ProfileEditActivity;
import cn.valnetia.electronic.signature.view.activity.RealNameWithFaceAuthActivity;
import cn.valnetia.electronic.signature.view.activity.SignatureActivity;
import cn.valnetia.electronic.signature.view.base.BaseFragment;

import com.elven.util.library.util.ActivityUtils;

/**
 * fragment of mine center
 */
public class MineFragment extends BaseFragment<AboutPresenter> implements SweetAlertDialog.OnSweetClickListener,AboutView {

    private ImageView avatarImageView;
    private AppCompatTextView nameTV;
    private AppCompatTextView emailTV;
    private LinearLayout emailLayout;
    private AppCompatTextView signatureSettingTV;//signature setting
    private AppCompatTextView fingerprintTV;//fingerprint setting
    private AppCompatTextView modifyPwdTV;//modification of password
    private View idLayout;
    private AppCompatTextView idCardTV;//ID card number
    private AppCompatTextView phoneTV;//Phone number
    private AppCompatTextView orderTV;//order
    private AppCompatTextView aboutTV;//about
    private AppCompatTextView checkUpgradeTV;//check upgrade
    private Button logoutBtn;//logout
    /**
     * One dialog serves both prompts; the first prompt builds it, and each prompt then resets its
     * type and texts.
     */
    protected SweetAlertDialog alertDialog;//alert dialog
    /**
     * True while the dialog holds the update prompt; confirm then downloads instead of logging
     * out.
     */
    private boolean isUpdate =false;
    /**
     * Set by showDownload; when true, cancelling the update prompt also finishes the host
     * activity.
     */
    private boolean force = false;

    @Override
    public void initViews(Context context, View rootView) {
        avatarImageView = rootView.findViewById(R.id.account_information_avatar);
        nameTV = rootView.findViewById(R.id.name_tv);
        idCardTV = rootView.findViewById(R.id.credentials_tv);
        modifyPwdTV = rootView.findViewById(R.id.password_modify);
        signatureSettingTV = rootView.findViewById(R.id.signature_setting);
        fingerprintTV = rootView.findViewById(R.id.fingerprint_tv);
        emailLayout = rootView.findViewById(R.id.email_layout);
        emailTV = rootView.findViewById(R.id.email_tv);
        orderTV = rootView.findViewById(R.id.order_tv);
        logoutBtn = rootView.findViewById(R.id.logout_btn);
        idLayout = rootView.findViewById(R.id.id_num_layout);
        aboutTV = rootView.findViewById(R.id.about_tv);
        phoneTV = rootView.findViewById(R.id.phone_tv);
        checkUpgradeTV = rootView.findViewById(R.id.check_upgrade);
    }

    private void setText(AppCompatTextView textView, String text) {
        // A null view or null text leaves the old text in place. Otherwise the layout is computed
        // away from the UI thread, using the view's own metrics params, and applied once ready;
        // setTextFuture needs those params to match the view, which is why they are taken from it.
        if (textView != null && text != null) textView.setTextFuture(
                PrecomputedTextCompat.getTextFuture(text, textView.getTextMetricsParamsCompat(), null));
    }

    @Override
    public void initListeners() {
        avatarImageView.setOnClickListener(this);
        modifyPwdTV.setOnClickListener(this);
        signatureSettingTV.setOnClickListener(this);
        fingerprintTV.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        orderTV.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        idLayout.setOnClickListener(this);
        nameTV.setOnClickListener(this);
        aboutTV.setOnClickListener(this);
        checkUpgradeTV.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The header shows only the white title; both side actions are hidden.
        mHeader.setActionLeftVisible(View.INVISIBLE);
        mHeader.setTitleTextSize(18);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);

        presenter = new AboutPresenter();
        presenter.attachView(this);
        // The presenter is created here, after the views exist; onClick, modifyEmail and the
        // dialog callbacks all use it, so initData must run before them.
        presenter.refreshUserInfo();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    public void showError(String errorMsg) {
        mLayerHelper.showAlert(1, null,errorMsg, getString(R.string.string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    public void skipToLogin() {
        // LoginActivity is started before the open activities are finished.
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void showDownload(boolean isForce, String newVersion) {
        // The flags are set before the dialog shows, so the callbacks treat the next confirm as a
        // download and, when forced, the cancel as closing the activity.
        isUpdate = true;
        force = isForce;
        if (alertDialog == null) {
            alertDialog = new SweetAlertDialog(getContext(), 0);
            alertDialog.setOnClickListener(this);
        }
        // Forced and optional prompts differ only in alert type (3 or 0) and content text; the
        // forced text warns that the app cannot be used without the update. Both prompts ignore
        // back presses and outside taps.
        if (isForce) {
            alertDialog.changeAlertType(3);
            alertDialog.setTitleText(getString(R.string.string_sweet_tip))
                    .setContentText("检测到有新版本需要更新，如果您不更新将无法正常使用APP")
                    .setDescText(newVersion)
                    .setCancelText("暂不更新")
                    .setConfirmText("立即更新")
                    .showCancelButton(true)
                    .setCancelable(false);
        }else {
            alertDialog.changeAlertType(0);
            alertDialog.setTitleText(getString(R.string.string_sweet_tip))
                    .setContentText("检测到有新版本可以更新")
                    .setDescText(newVersion)
                    .setCancelText("暂不更新")
                    .setConfirmText("立即更新")
                    .showCancelButton(true)
                    .setCancelable(false);
        }
        alertDialog.show();
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public String getName() {
        return getString(R.string.string_mine);
    }

    @Override
    public void leftBtnClick() {

    }

    @Override
    public void rightBtnClick() {

    }

    @Override
    public void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        // Only a showing dialog is cancelled and dropped; a hidden one is kept for the next
        // prompt.
        if (alertDialog!=null && alertDialog.isShowing()){
            alertDialog.cancel();
            alertDialog =null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Bundle bundle = new Bundle();
        switch (v.getId()){
            case R.id.logout_btn://logout
                logout();
                break;
            case R.id.about_tv://About
                startActivity(AboutActivity.class, null);
                break;
            case R.id.order_tv://order
                startActivity(OrderActivity.class, null);
                break;
            case R.id.email_layout://email
                modifyEmail();
                break;
            case R.id.account_information_avatar://avatar
                Intent intent = new Intent(getActivity(), AvatarActivity.class);
                // The avatar URL is passed only when user info is loaded; otherwise AvatarActivity
                // starts without it.
                if (presenter.loadUserInfo() != null) {
                    intent.putExtra("avatar_url", presenter.loadUserInfo().getPortraitUrl());
                }
                startActivity(intent);
                break;
            case R.id.password_modify://Modify password
                // This flag is the only thing bundle ever carries.
                bundle.putBoolean("password_modify",true);
                startActivity(PasswordResetActivity.class, bundle);
                break;
            case R.id.signature_setting://Signature modification/settings
                startActivity(SignatureActivity.class, null);
                break;
            case R.id.fingerprint_tv:
                startActivity(FingerprintActivity.class,null);
                break;
            case R.id.name_tv:case R.id.id_num_layout:
                // Real-name verification opens only when the loaded user info has no ID card.
                // Otherwise, or with no user info loaded, the click does nothing.
                if (presenter.loadUserInfo() != null && presenter.loadUserInfo().getIdCard() == null){
                    startActivity(RealNameWithFaceAuthActivity.class,null);
                }
                break;
            case R.id.check_upgrade://check the version
                presenter.checkUpgrade();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ProfileEditActivity answers 4117 with need_update_key after a change.
        if (requestCode == 4116 && resultCode == 4117) presenter.refreshUserInfo();
    }

    private void modifyEmail(){
        // The current email, or null when no user info is loaded, is passed along with the EMAIL
        // type name; request code 4116 is the one onActivityResult checks.
        Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
        intent.putExtra("email",presenter.loadUserInfo()!= null?presenter.loadUserInfo().getEmail():null);
        intent.putExtra("profile_type", ProfileModifyType.EMAIL.name());
        startActivityForResult(intent,4116);
    }

    private void logout() {
        // The shared dialog may last have shown the update prompt, so the logout type and texts
        // are set each time, its confirm is handled as the logout and its cancel keeps the screen.
        isUpdate = false;
        force = false;
        if (alertDialog == null) {
            alertDialog = new SweetAlertDialog(getActivity(),3);
            alertDialog.setOnClickListener(this);
        }
        alertDialog.changeAlertType(3);
        alertDialog.setTitleText(getString(R.string.string_sweet_tip))
                .setContentText(getString(R.string.string_logout_tip))
                .setDescText(null)
                .setCancelText(getString(R.string.string_cancel))
                .setConfirmText(getString(R.string.string_confirm))
                .showCancelButton(true);
        alertDialog.show();
    }


    @Override
    public void updateData(UserInfo info) {
        // Null info changes nothing. A missing name shows the not-verified text, the ID card and
        // phone are masked through PrivacyUtil, and the email is shown as it is; since setText
        // skips nulls, a null email keeps whatever text was there before.
        if (info != null){
            setAvatar(info.getPortraitUrl());
            String username = info.getName();
            if (username == null) username = getString(R.string.string_not_verified);//name
            setText(nameTV, username);
            setText(idCardTV, PrivacyUtil.maskIdCard(info.getIdCard()));//ID
            setText(emailTV, info.getEmail());//email
            setText(phoneTV, PrivacyUtil.maskPhone(info.getPhone()));//phone
        }
    }

    @Override
    public void setAvatar(String avatarUrl) {
        // A null URL leaves the current image; default_avatar serves as both the placeholder and
        // the error image.
        if (null != avatarUrl){
            GlideUtil.loadCircleImage(getContext(), avatarUrl, avatarImageView,
                    R.drawable.default_avatar, R.drawable.default_avatar, true);
        }
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        // Confirm closes the dialog first. After the update prompt it starts the APK download.
        // After the logout prompt it clears the user prefs and the Glide cache (through the
        // application context) and then goes to login, which finishes the open activities.
        sweetAlertDialog.cancel();
        if (isUpdate){
            presenter.downloadApk();
        }else {
            isUpdate = false;
            PrefProvider.getUserPref().clear();
            GlideUtil.clearCache(getContext().getApplicationContext());
            skipToLogin();
        }
    }

    @Override
    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
        // Cancel closes the dialog and resets isUpdate; only after a forced update prompt does it
        // also finish the host activity.
        sweetAlertDialog.cancel();
        isUpdate = false;
        sweetAlertDialog.cancel();
        if (force) getActivity().finish();
    }

}
