/*
 * Shows a centered fingerprint prompt whose only control is a cancel action, with an optional
 * caller-supplied title and an OnListener. onCreate inflates the layout, replaces the layout's
 * title only when one is given, and sizes the window to 70% of the screen width. Tapping cancel
 * notifies the listener first and then cancels the dialog.
 */
package cn.valnetia.electronic.signature.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.R;

import com.elven.util.library.util.ScreenUtils;

public class FingerprintDialog extends Dialog implements View.OnClickListener{


    private String title;
    private OnListener listener;
    private TextView cancelTV;
    private TextView titleTV;

    public FingerprintDialog(Context context, String title,OnListener listener) {
        super(context, R.style.FingerprintDialogTheme);
        this.title = title;
        this.listener=listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_finger_print_alert_dialog);
        cancelTV = findViewById(R.id.cancel_action);
        titleTV=findViewById(R.id.dialog_title);
        // A null or empty title keeps the text defined in the layout.
        if(GeneralUtils.isNotNullOrEmpty(title)) titleTV.setText(title);
        cancelTV.setOnClickListener(this);
        float width = ScreenUtils.getScreenWidth();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The width is truncated to an int; for example, a 1080 px wide screen gives 756 px.
        lp.width = (int) (width * 0.7);
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        // The listener is optional; the dialog is cancelled whether or not one was given.
        if(listener!=null){
            listener.cancelFingerprint();
        }
        cancel();
    }

    /**
     * Called when the user taps cancel, before the dialog is cancelled.
     */
    public interface OnListener {
        void cancelFingerprint();
    }

}
