/*
 * Implements those calls for one context: toasts and keyboard actions go straight to ToastUtil and
 * KeyboardUtil. Progress and alerts share a single SweetAlertDialog that is created on demand,
 * switched between types in place, and dropped once hidden. BaseActivity creates one helper per
 * activity, sets its click listener through setDialogListener, and closes the dialog on back and
 * on destroy.
 */
package cn.valnetia.electronic.signature.view.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.util.KeyboardUtil;
import cn.valnetia.widget.ToastUtil;

/**
 * 处理接口的类
 */
public class PresentationLayerFuncHelper implements PresentationLayerFunc {

    private Context context;

    /**
     * One dialog serves both progress and alerts; null until first shown and again after
     * hideProgressDialog.
     */
    protected SweetAlertDialog sweetAlertDialog;

    /**
     * Reapplied on every progress show, and for alerts whenever the dialog is not already showing.
     */
    protected SweetAlertDialog.OnSweetClickListener listener;


    /**
     * 构造函数
     */
    public PresentationLayerFuncHelper(Context mContext) {
        context = mContext;
    }

    public void setListener(SweetAlertDialog.OnSweetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void showToast(String message) {
        ToastUtil.showCenterToast(context, message);
    }

    @Override
    public void showToast(int messageId) {
        ToastUtil.showCenterToast(context, messageId);
    }

    @Override
    public void showProgressDialog(String message) {
        // Created only the first time; later calls reuse it, so the bar colour and cancelable flag
        // are set just once here.
        if (sweetAlertDialog == null) {
            // 5: 加载中类型
            sweetAlertDialog = new SweetAlertDialog(context, 5);
            sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#326fae"));
            sweetAlertDialog.setCancelable(true);
        }
        sweetAlertDialog.setOnClickListener(listener);
        sweetAlertDialog.setContentText(message);

        // The type is reset on every call because the same dialog may last have shown an alert.
        sweetAlertDialog.changeAlertType(5);
        sweetAlertDialog.show();
    }

    @Override
    public void showProgressDialog(int messageId) {
        // Resolves the resource against the held context and then takes the string path.
        showProgressDialog(context.getString(messageId));
    }

    @Override
    public void showAlert(int typeid, String title, String message, String no, String yes) {
        // A visible dialog, for example the progress spinner during a request, is turned into the
        // alert in place instead of opening a second one; its click listener is left unchanged.
        if (isShowing()) {
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog
                    .setTitleText(title)
                    .setContentText(message)
                    .setConfirmText(yes)
                    .setCancelText(no)
                    .changeAlertType(typeid);
        } else {
            if (sweetAlertDialog == null) {
                // A new dialog takes the type in its constructor, so changeAlertType is needed
                // only in the reuse branch.
                sweetAlertDialog = new SweetAlertDialog(context, typeid);
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.setOnClickListener(listener);
            } else {
                // A held dialog that the user closed may still be the cancelable progress one.
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.setOnClickListener(listener);
                sweetAlertDialog.changeAlertType(typeid);
            }

            sweetAlertDialog.setTitleText(title)
                    .setContentText(message)
                    .setConfirmText(yes)
                    .setCancelText(no)
                    .show();
        }

    }

    @Override
    public void hideProgressDialog() {
        // Only a showing dialog is cancelled and cleared; a dialog that is held but hidden is kept
        // and reused by the next show call.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.cancel();
            sweetAlertDialog = null;
        }
    }

    @Override
    public void showSoftKeyboard(View view) {
        KeyboardUtil.showKeyboard(view);
    }

    @Override
    public void hideSoftKeyboard(View view) {
        KeyboardUtil.hideSoftInput(view);
    }

    @Override
    public void hideSoftKeyboard(Activity activity) {
        KeyboardUtil.hideKeyboard(activity);
    }

    @Override
    public boolean isShowing() {
        // False both when no dialog exists and when one is held but closed.
        return sweetAlertDialog != null && sweetAlertDialog.isShowing();
    }

}
