/*
 * Defines the feedback calls a screen uses: toasts, a progress dialog, alerts and soft-keyboard
 * control, with text given either as a string or as a string resource id.
 */
package cn.valnetia.electronic.signature.view.base;

import android.app.Activity;
import android.view.View;

/**
 * 展示层各类活动统一接口
 */
public interface PresentationLayerFunc {
    /**
     * 提供统一的Toast显示
     */
    void showToast(String message);

    /**
     * 提供统一的Toast显示
     */
    void showToast(int messageId);

    /**
     * 显示加载
     */
    void showProgressDialog(String message);

    void showProgressDialog(int messageId);

    /**
     * 显示提醒
     */
    void showAlert(int typeid, String title, String message, String no, String yes);

    /**
     * 取消
     */
    void hideProgressDialog();

    /**
     * 弹出软键盘
     */
    void showSoftKeyboard(View view);

    /**
     * 隐藏软键盘
     */
    void hideSoftKeyboard(View view);

    void hideSoftKeyboard(Activity activity);

    /**
     * Reports whether the dialog behind showProgressDialog and showAlert is currently displayed.
     */
    boolean isShowing();

}
