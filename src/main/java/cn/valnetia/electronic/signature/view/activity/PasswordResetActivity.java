/*
 * Handles both forgotten-password reset and password change through an SMS code. initData creates
 * and attaches the presenter and reads the "password_modify" extra; in modify mode it locks the
 * phone field and changes the title. The stored user phone is prefilled in either mode. On each
 * click the keyboard is hidden, the trimmed inputs are read and passed to the presenter, either to
 * send a code or to change the password. The presenter reports back through the ResetPasswordView
 * methods: it toggles the send-code view, shows errors, and on success shows a toast and closes
 * the screen.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.ResourceIds;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.mvp.resetpassword.ResetPasswordPresenter;
import cn.valnetia.electronic.signature.mvp.resetpassword.ResetPasswordView;
import cn.valnetia.electronic.signature.util.KeyboardUtil;
import cn.valnetia.electronic.signature.util.PasswordVisibilityUtils;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ActivityUtils;

public class PasswordResetActivity extends BaseActivity<ResetPasswordPresenter> implements CompoundButton.OnCheckedChangeListener, ResetPasswordView {

    private Button btnCommit;
    private EditText phoneView;
    private EditText vcodeView;
    private AppCompatTextView sendSmsVCode;
    private EditText ePassword;
    private EditText commitPassword;
    /**
     * Toggles plain-text display of both password fields at once.
     */
    private CheckBox showPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews(Context context, View view) {
        phoneView = findViewById(ResourceIds.reg_phone);
        vcodeView = findViewById(ResourceIds.reg_vcode);
        btnCommit = findViewById(ResourceIds.btn_commit);
        sendSmsVCode = findViewById(ResourceIds.reg_smscode);
        ePassword = findViewById(ResourceIds.reg_password);
        commitPassword = findViewById(ResourceIds.reg_password_commit);
        showPassword = findViewById(ResourceIds.show_password);
        setDarkStatusFont();
    }

    @Override
    public void initListeners() {
        btnCommit.setOnClickListener(this);
        sendSmsVCode.setOnClickListener(this);
        showPassword.setOnCheckedChangeListener(this);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_dark_gray_left);
        mHeader.setTitleTextSize(18);
        mHeader.setTitleColor(R.color.title_color);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);
        presenter = new ResetPasswordPresenter();
        presenter.attachView(this);
        Bundle bundle = getIntent().getExtras();
        // Missing extras or a missing key both mean reset mode, not modify mode.
        boolean isModify = false;
        if (bundle != null) {
            isModify = bundle.getBoolean("password_modify", false);
        }
        if (isModify) {
            // Disabling and unfocusing the field stops the user from editing the phone number that
            // is prefilled below, since a change must use the account's own number.
            phoneView.setEnabled(false);
            phoneView.setFocusable(false);
            phoneView.setFocusableInTouchMode(false);
            mHeader.setActionTextTitle(getString(R.string.string_password_modify));
        }
        // A null stored phone leaves the field empty for the user to type in; this only happens in
        // reset mode, because modify mode has already locked the field.
        String phone = PrefProvider.getUserPref().getPhone();
        if (phone != null) {
            phoneView.setText(phone);
        }
    }

    @Override
    public String getName() {
        return getString(R.string.string_forget_password);
    }

    @Override
    public void leftBtnClick() {
        // The keyboard is closed before the base class handles the back action, so it does not
        // stay open over the previous screen.
        KeyboardUtil.hideKeyboard(this);
        super.leftBtnClick();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed on every click, and the phone number is read up front because
        // both actions need it.
        KeyboardUtil.hideKeyboard(this);
        super.onClick(v);
        String phoneNum = phoneView.getText().toString().trim();
        switch (v.getId()) {
            case ResourceIds.btn_commit:
                String smsCode = vcodeView.getText().toString().trim();
                String password = ePassword.getText().toString().trim();
                String commitPw = commitPassword.getText().toString().trim();
                // No checks are made here; both password entries and the code go to the presenter
                // as typed, minus surrounding spaces.
                presenter.changePassword(phoneNum, smsCode, password, commitPw);
                break;
            case ResourceIds.reg_smscode:
                presenter.sendSmsCode(phoneNum);
                break;
            default:
                break;
        }
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void setSmsCodeViewEnable(boolean enabled) {
        // Clickability and background change together, so a disabled send-code view both ignores
        // taps and looks disabled; its text is not touched here.
        sendSmsVCode.setClickable(enabled);
        if (enabled) {
            sendSmsVCode.setBackgroundResource(R.drawable.sms_shape);
        } else {
            sendSmsVCode.setBackgroundResource(R.drawable.sms_disabled_shape);
        }
    }

    @Override
    public AppCompatTextView getSmsCodeView() {
        // Gives the presenter direct access to the send-code view through the view interface.
        return sendSmsVCode;
    }

    @Override
    public void showError(String error) {
        mLayerHelper.showAlert(1, null, error, getString(R.string.string_cancel), null);
    }

    @Override
    public void showSuccessTip(String msg) {
        // The progress dialog is hidden before the toast and finish, so it is not left attached to
        // a closing activity.
        hideLoading();
        ToastUtil.showBottomToast(this, msg);
        finish();
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isSelected) {
        // Both fields get the same state, so the password and its confirmation are always shown or
        // hidden together.
        PasswordVisibilityUtils.setPasswordVisible(ePassword, isSelected);
        PasswordVisibilityUtils.setPasswordVisible(commitPassword, isSelected);
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_password_reset;
    }

    @Override
    public int getToolBarId() {
        return ResourceIds.toolbar;
    }
}
