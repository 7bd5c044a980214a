/*
 * Launch screen that holds start-up until three runtime permissions are granted: writing storage,
 * phone state and camera. onCreate sets a full-screen window, marks the splash as shown on
 * EApplication and asks SplashActivityPermissionsDispatcher to check the permissions. Only when
 * all are granted does requestPermissions create and start the SplashPresenter and set up
 * DeviceInfo and the CrashHandler. The presenter answers with skipToMain or skipToLogin, and each
 * opens the next screen and finishes this one. On a refusal or a never-ask answer, a dialog offers
 * to open the app's settings page or to close this screen.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.mvp.splash.SplashPresenter;
import cn.valnetia.electronic.signature.mvp.splash.SplashView;
import cn.valnetia.electronic.signature.util.DeviceInfo;
import cn.valnetia.electronic.signature.crash.CrashHandler;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends AppCompatActivity implements SplashView {
    //当前的presenter层
    public SplashPresenter presenter;

    private boolean hasPermission = false;
    /**
     * Rationale dialog, created on first use and reused afterwards.
     */
    private AlertDialog dialog;
    /**
     * Dialog that points to the system settings; reused with its message replaced.
     */
    private AlertDialog settingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and the no-title feature are set before super.onCreate and
        // setContentView, because requestWindowFeature must come before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // initViews, initListeners and initData run in this order after the layout is set;
        // initData starts the permission check.
        initViews();
        initListeners();
        initData();
    }


    public void initViews() {
        EApplication.setSplashShown(true);
    }

    public void initListeners() {

    }

    public void initData() {
        SplashActivityPermissionsDispatcher.requestPermissionsWithPermissionCheck(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reached from the dispatcher only after every listed permission is granted, either at once or
     * in the system's result. Each call builds a new presenter.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA})
    public void requestPermissions() {
        presenter = new SplashPresenter(this);
        presenter.attachView(this);
        presenter.start();
        initDeviceAndCrashHandler();
    }

    private void initDeviceAndCrashHandler() {
        // Both are given the application context rather than this activity, so they are not tied
        // to the splash screen's lifetime.
        DeviceInfo.getInstance().init(EApplication.getInstance().getApplicationContext(), "2.1.0", "examplecorp");
        CrashHandler.getInstance().install(EApplication.getInstance().getApplicationContext());
    }

    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA})
    public void onPermissionRefused() {
        // A plain denial, from the system result or from the rationale's negative button, leads to
        // the same settings dialog as a never-ask answer.
        showSettingDialog(getString(R.string.string_open_setting_tip));
    }


    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA})
    public void showShowRationaleForPermission(PermissionRequest request) {
        // The dialog is built once and reused, and its buttons keep the PermissionRequest captured
        // when it was first built: proceed asks the system again and cancel reports a refusal.
        // Back and outside taps cannot dismiss it, so one of the two buttons must be chosen.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.string_friendly_tip);
            dialog.setMessage(getString(R.string.store_permission_message));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    request.proceed();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.string_not_allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    request.cancel();
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else
            dialog.show();
    }

    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA})
    public void showNeverAskForPermission() {
        showSettingDialog(getString(R.string.string_open_setting_tip));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the dispatcher, which matches the request code and picks the
        // granted, refused or never-ask path.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void showSettingDialog(String message) {
        if (settingDialog == null) {
            settingDialog = new AlertDialog.Builder(this).create();
            settingDialog.setTitle(R.string.string_friendly_tip);
            settingDialog.setMessage(message);
            settingDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_goto), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    openAppPermission();
                }
            });
            settingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.string_not_goto), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            settingDialog.setCancelable(false);
            settingDialog.setCanceledOnTouchOutside(false);
            settingDialog.show();
        } else {
            // On reuse only the message changes; the buttons and flags stay from the first build.
            settingDialog.setMessage(message);
            settingDialog.show();
        }
    }

    public void openAppPermission() {
        //跳转到本应用的详情设置页
        try {
            Intent localIntent = new Intent();
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(localIntent);
        } catch (Exception e) {
            //跳转失败时打开系统设置
            Intent localIntent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(localIntent);
        } finally {
            finish();
        }
    }


    @Override
    public void skipToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void skipToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(hasPermission){
            getApplication().onTerminate();
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs that are showing are cancelled before destruction so their windows do not
        // outlive the activity.
        if(dialog!=null&&dialog.isShowing()){
            dialog.cancel();
        }
        if(settingDialog!=null&&settingDialog.isShowing()){
            settingDialog.cancel();
        }
        super.onDestroy();
    }
}
