/*
 * Login screen with two modes: account and password, or a certificate button that takes their
 * place. initData fills in the last stored user name and creates the LoginPresenter, which is
 * asked to focus input after a delay. The login buttons hand the entered values to the presenter,
 * which reports back through showLoading, hideLoading, showError and finishActivity. Registration
 * is opened for a result so that a new account name can be filled in on return.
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

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.mvp.login.LoginPresenter;
import cn.valnetia.electronic.signature.mvp.login.LoginView;
import cn.valnetia.electronic.signature.util.KeyboardUtil;
import cn.valnetia.electronic.signature.util.PasswordVisibilityUtils;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

public class LoginActivity extends BaseActivity<LoginPresenter> implements CompoundButton.OnCheckedChangeListener, LoginView {
    private Button loginBtn, certLoginBtn;
    private EditText usernameET, passwordET;
    private CheckBox showPassword;
    private View accountLayout;

    private AppCompatTextView findPwdTV, registerTV, certLoginTV, accountLoginTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showLoading(String text) {
        mLayerHelper.showProgressDialog(text);
    }

    @Override
    public void showError(String msg) {
        mLayerHelper.showAlert(1, null, msg, getString(R.string.string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void finishActivity() {
        // Finishing after starting MainActivity keeps back navigation from returning to the login
        // screen.
        startActivity(MainActivity.class, null);
        finish();
    }

    @Override
    public void showSoftKeyboard() {
        // Puts the keyboard on the user name while it is blank after trimming, otherwise on the
        // password.
        if (GeneralUtils.isNullOrEmpty(usernameET.getText().toString().trim())) {
            KeyboardUtil.showKeyboardFor(this, usernameET);
        } else {
            KeyboardUtil.showKeyboardFor(this, passwordET);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public String getName() {
        return "登录";
    }

    @Override
    public int getToolBarId() {
        return 0;
    }

    @Override
    public void initViews(Context mContext, View view) {
        // Swipe-back is turned off so the login screen cannot be dismissed with a gesture.
        getSwipeBackLayout().setEnableGesture(false);
        usernameET = findViewById(R.id.username);
        passwordET = findViewById(R.id.password);
        showPassword = findViewById(R.id.show_password);
        findPwdTV = findViewById(R.id.password_forgot);
        certLoginTV = findViewById(R.id.cert_login);
        loginBtn = findViewById(R.id.login_btn);
        registerTV = findViewById(R.id.register);
        accountLayout = findViewById(R.id.view_account_layout);
        certLoginBtn = findViewById(R.id.cert_login_btn);
        accountLoginTV = findViewById(R.id.account_login);
        setDarkStatusFont();
    }

    @Override
    public void initListeners() {
        showPassword.setOnCheckedChangeListener(this);
        loginBtn.setOnClickListener(this);
        certLoginBtn.setOnClickListener(this);
        findPwdTV.setOnClickListener(this);
        registerTV.setOnClickListener(this);
    }

    @Override
    public void initData() {
        String name = PrefProvider.getUserPref().getUserName();
        // With no stored user name the field is left as it is.
        if (name != null) {
            usernameET.setText(name);
        }
        presenter = new LoginPresenter(this);
        presenter.attachView(this);

        presenter.focusInputDelayed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PasswordVisibilityUtils.setPasswordVisible(passwordET, isChecked);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The keyboard is hidden before any action, so it does not cover a dialog or the next
        // screen.
        KeyboardUtil.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.login_btn:
                String account = usernameET.getText().toString().trim();
                // The password is trimmed like the account, so leading and trailing spaces are
                // never sent.
                String password = passwordET.getText().toString().trim();
                presenter.loginWithPassword(account, password);
                break;
            case R.id.cert_login_btn:
                presenter.loginWithCert();
                break;
            case R.id.password_forgot:
                startActivity(PasswordResetActivity.class, null);
                break;
            case R.id.register:
                Intent it = new Intent(LoginActivity.this, RegisterActivity.class);
                // Request code 4118 is the one onActivityResult checks to fill in the registered
                // name.
                startActivityForResult(it, 4118);
                break;
            case R.id.cert_login:
                // Certificate mode hides the account fields and shows the certificate button and
                // the link back; account_login reverses each change.
                accountLayout.setVisibility(View.GONE);
                certLoginBtn.setVisibility(View.VISIBLE);
                accountLoginTV.setVisibility(View.VISIBLE);
                certLoginTV.setVisibility(View.GONE);
                break;
            case R.id.account_login:
                accountLayout.setVisibility(View.VISIBLE);
                certLoginBtn.setVisibility(View.GONE);
                accountLoginTV.setVisibility(View.GONE);
                certLoginTV.setVisibility(View.VISIBLE);
                break;
        }



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a registration result of 4119 copies the "register_key" extra into the user name;
        // any other result leaves the field unchanged.
        if (requestCode == 4118 && resultCode == 4119) {
            usernameET.setText(data.getStringExtra("register_key"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
