/*
 * Sign-up screen that collects a phone number, SMS code, password and password confirmation. Each
 * click hides the keyboard and reads the trimmed phone number. It then asks the presenter to check
 * the user (from the SMS code view), to register, or opens the user agreement in WebViewActivity.
 * The presenter reports back through the RegisterView methods: it can enable or disable the SMS
 * code view, show errors, and on success showSuccessTip returns the phone number to the caller and
 * closes the page. The show-password checkbox toggles both password fields together.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.presenter.register.RegisterPresenter;
import cn.valnetia.electronic.signature.presenter.register.RegisterView;
import cn.valnetia.electronic.signature.util.KeyboardUtil;
import cn.valnetia.electronic.signature.util.PasswordVisibilityUtils;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.widget.ToastUtil;

/**
 * 用户注册页面
 */
public class RegisterActivity extends BaseActivity<RegisterPresenter> implements CompoundButton.OnCheckedChangeListener, RegisterView {
    /**
     * 手机号码
     */
    private EditText phoneView;
    /**
     * 验证码
     */
    private EditText vcodeView;
    /**
     * 下一步按钮
     */
    private Button regButton;
    /**
     * 密码框
     */
    private EditText ePassword;
    /**
     * Its value goes to the presenter as rePassword; nothing here compares it with ePassword.
     */
    private EditText commitPassword;
    /**
     * 获取短信验证码
     */
    private AppCompatTextView sendSmsVCode;
    private CheckBox showPassword;

    private CheckBox agreeLicense;

    private AppCompatTextView userLicenseTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews(Context context, View v) {
        phoneView = findViewById(R.id.reg_phone);
        vcodeView = findViewById(R.id.reg_vcode);
        regButton = findViewById(R.id.reg_regbutton);
        sendSmsVCode = findViewById(R.id.reg_smscode);
        ePassword = findViewById(R.id.reg_password);
        commitPassword = findViewById(R.id.reg_password_commit);
        showPassword = findViewById(R.id.show_password);
        agreeLicense = findViewById(R.id.agree_license);
        // The agreement box starts checked, so the user has to untick it to be blocked at submit.
        agreeLicense.setChecked(true);
        userLicenseTV = findViewById(R.id.user_license);
        setDarkStatusFont();
    }

    @Override
    public void initListeners() {
        regButton.setOnClickListener(this);
        sendSmsVCode.setOnClickListener(this);
        showPassword.setOnCheckedChangeListener(this);
        userLicenseTV.setOnClickListener(this);
    }


    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_dark_gray_left);
        mHeader.setTitleTextSize(18);
        mHeader.setTitleColor(R.color.title_color);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);
        presenter = new RegisterPresenter();
        presenter.attachView(this);
    }

    @Override
    public String getName() {
        return getString(R.string.string_register);
    }

    /**
     * Hides the keyboard before the base class handles the back button.
     */
    @Override
    public void leftBtnClick() {
        KeyboardUtil.hideKeyboard(this);
        super.leftBtnClick();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        KeyboardUtil.hideKeyboard(this);
        // The phone number is read for every click, because both the register branch and the SMS
        // code branch use it.
        String phone = phoneView.getText().toString().trim();
        switch (v.getId()) {
            case R.id.reg_regbutton:
                String password = ePassword.getText().toString().trim();
                String rePassword = commitPassword.getText().toString().trim();
                String vCode = vcodeView.getText().toString().trim();
                // The agreement check comes first, so an unchecked box stops submission before the
                // register flag is written.
                if (!agreeLicense.isChecked()) {
                    ToastUtil.showBottomToast(this, "请先阅读《用户协议及隐私申明》并同意");
                    return;
                }
                // The flag is written before the presenter runs, whatever the result of
                // registration.
                PrefProvider.getUserPref().setRegisterFlag(true);
                presenter.register(phone, vCode, password, rePassword);
                break;
            case R.id.reg_smscode:
                // The SMS code view does not send a code here. It asks the presenter to check the
                // phone number.
                presenter.checkUser(phone);
                break;
            case R.id.user_license:
                // Opens the agreement page in WebViewActivity with its menu hidden, a fixed title
                // and a fixed address.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("hide_menu", true);
                intent.putExtra("name_key", "用户协议及隐私申明");
                intent.putExtra("url", "http://203.0.113.10:21001/user/protocol");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void showLoading(String content) {
        mLayerHelper.showProgressDialog(content);

    }

    @Override
    public void showError(String error) {
        mLayerHelper.showAlert(1, null, error, getString(R.string.string_cancel), null);
    }

    @Override
    public void showSuccessTip(String content) {
        hideLoading();
        ToastUtil.showBottomToast(this, content);
        Intent intent = new Intent();
        intent.putExtra("register_key", phoneView.getText().toString().trim());
        setResult(4119, intent);
        finish();
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void setSmsCodeViewEnable(boolean enable) {
        sendSmsVCode.setClickable(enable);
        if (enable) {
            sendSmsVCode.setBackgroundResource(R.drawable.sms_shape);
        } else {
            sendSmsVCode.setBackgroundResource(R.drawable.sms_disabled_shape);
        }

    }

    @Override
    public AppCompatTextView getSmsCodeView() {
        return sendSmsVCode;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PasswordVisibilityUtils.setPasswordVisible(ePassword, isChecked);
        PasswordVisibilityUtils.setPasswordVisible(commitPassword, isChecked);

    }

}
