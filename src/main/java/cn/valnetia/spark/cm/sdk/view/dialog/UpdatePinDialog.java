/*
 * Shows a change-PIN dialog with old, new and confirm fields, validates them on OK and passes the
 * old and new PIN to the BaseDialog listener. The root view is sized to 80% of the screen width in
 * onCreate, and show() clears all three fields and opens the keyboard on the old-PIN field after a
 * delay. OK checks the entries in a fixed order and stops at the first failure with a toast,
 * keeping the dialog open. A checkbox switches the display mode of all three fields together, and
 * cancel clears the fields and dismisses.
 */
package cn.valnetia.spark.cm.sdk.view.dialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valnetia.spark.cm.sdk.R;
import cn.valnetia.spark.cm.sdk.common.Utils;
import cn.valnetia.spark.cm.sdk.view.PasswordEditText;

public class UpdatePinDialog extends BaseDialog implements View.OnClickListener{
    private Button okBtn;
    private Button cancelBtn;
    private CheckBox checkBox;
    private PasswordEditText oldPinET;
    private PasswordEditText newPinET;
    private PasswordEditText confirmPinET;

    private View rootLayout;
    private TextView titleTV;

    /**
     * Shared by all three fields, so they always switch display mode together.
     */
    private boolean passwordShowing = true;

    public UpdatePinDialog(Context context, String title, String content) {
        super(context, title, content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_update_pin_dialog);
        titleTV = (TextView) findViewById(R.id.dialog_title);
        okBtn = (Button) findViewById(R.id.dialog_ok);
        cancelBtn = (Button) findViewById(R.id.dialog_cancel);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        newPinET = (PasswordEditText) findViewById(R.id.dialog_certificate_pin_new);
        oldPinET = (PasswordEditText) findViewById(R.id.dialog_certificate_pin_old);
        confirmPinET = (PasswordEditText) findViewById(R.id.dialog_certificate_pin_confirm);

        rootLayout = findViewById(R.id.root_layout);
        // E.g. a 720 px wide display gives a 576 px wide dialog.
        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        double screenWidth = getScreenWidth();
        layoutParams.width = (int)(0.8 * screenWidth);
        rootLayout.setLayoutParams(layoutParams);
        if (title != null && !"".equals(title)) {
            titleTV.setText(title);
        }
        initListener();
    }


    public int getScreenWidth() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        // From API 17 getRealSize includes system decoration areas; earlier versions use getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealSize(screenSize);
        } else {
            windowManager.getDefaultDisplay().getSize(screenSize);
        }
        return screenSize.x;
    }


    @Override
    public void show() {
        super.show();
        // Clearing every field on each show means a reopened dialog never shows the previous
        // attempt.
        confirmPinET.cleanPsd();
        newPinET.cleanPsd();
        oldPinET.cleanPsd();
        // The 500 ms delay lets the dialog gain focus first, since showSoftInput needs a focused
        // view with a window token.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Guards the delayed run against an unset field.
                if (oldPinET == null) return;
                showSoftInput(oldPinET);
            }
        }, 500);
    }

    protected void showSoftInput(EditText editText){
        if(inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
            inputMethodManager.showSoftInput(editText, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initListener()
    {
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        hideSoftInput();
        if (v.getId() == R.id.dialog_cancel)
        {
            if (null != listener) {
                listener.clickCancel();
            }
            // Fields are emptied before dismissing so no PIN text stays in the views.
            oldPinET.setText("");
            newPinET.setText("");
            confirmPinET.setText("");
            dismiss();
        }
        else if (v.getId() == R.id.dialog_ok)
        {
            String oldPin = oldPinET.getText().toString().trim();
            String newPin = newPinET.getText().toString().trim();
            String confirmPin = confirmPinET.getText().toString().trim();
            // Checks run in this order and stop at the first failure: empty old, empty new, new
            // equal to old, empty confirm, then confirm not matching new.
            if (TextUtils.isEmpty(oldPin)) {
                Toast.makeText(getContext(), R.string.string_old_pin, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(newPin)) {
                Toast.makeText(getContext(), R.string.string_new_pin, Toast.LENGTH_SHORT).show();
                return;
            }
            // E.g. old 1111 and new 1111 stops here; new 2222 with confirm 2223 passes this and
            // fails the match check below.
            if (oldPin.equals(newPin)) {
                Toast.makeText(getContext(), R.string.string_new_old_not_same, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(confirmPin)) {
                Toast.makeText(getContext(), R.string.txt_certificate_issue_nopin_confirm, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!newPin.equals(confirmPin)) {
                Toast.makeText(getContext(), R.string.string_password_not_match, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only reached when every check passes; the dialog is then dismissed whether or not a
            // listener is set.
            if (null != listener) {
                listener.clickOk(oldPin, newPin);
            }
            dismiss();
        }
        else if (v.getId() == R.id.checkbox)
        {
            showPassword();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed and only reported; the dialog stays open.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != listener) {
                listener.clickCancel();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }

    }

    private void showPassword(){
        // The same current flag goes to all three fields before it is flipped, so the first
        // checkbox tap passes true.
        Utils.showPassword(oldPinET, passwordShowing);
        Utils.showPassword(newPinET, passwordShowing);
        Utils.showPassword(confirmPinET, passwordShowing);
        if(this.passwordShowing){
            this.passwordShowing = false;
        }else {
            this.passwordShowing = true;
        }
    }

}
