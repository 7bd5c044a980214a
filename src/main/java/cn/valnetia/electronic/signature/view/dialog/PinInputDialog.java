/*
 * Collects a PIN through a PasswordEditText and passes it to an AlertDialogListener. In set mode
 * (isSetPassword) the PIN must be typed twice. The first completed entry is kept in password and
 * the second is compared with it. A mismatch clears both and starts over. Each show() clears the
 * field and raises the keyboard after 500 ms. The cancel button or the back key reports onCancel.
 * Set the listener before the user acts, because every callback is skipped while it is null.
 */
package cn.valnetia.electronic.signature.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.spark.cm.sdk.view.PasswordEditText;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ScreenUtils;

public class PinInputDialog extends Dialog implements View.OnClickListener, PasswordEditText.OnPasswordListener {

    private View rootLayout;
    /**
     * Holds the first entry while a new PIN is being confirmed; null means no first entry yet.
     * Only set-mode code reads it.
     */
    private String password;
    /**
     * When true, a PIN is accepted only after the same value is typed twice; when false, the first
     * completed entry is accepted.
     */
    private   boolean isSetPassword ;
    private Button  cancelBtn;
    private TextView titleTV;
    private PasswordEditText passwordEditText;
    private AlertDialogListener listener;

    protected String title;
    private   Context context;

    protected InputMethodManager inputMethodManager;

    public PinInputDialog(Context context, String title,boolean isSetPassword) {
        super(context, R.style.DialogTheme);
        this.title = title;
        this.isSetPassword=isSetPassword;
        this.context=context;
        inputMethodManager = (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pin_input_dialog);
        titleTV=findViewById(R.id.dialog_title);
        cancelBtn=findViewById(R.id.dialog_cancel);
        passwordEditText=findViewById(R.id.dialog_input);
        rootLayout=findViewById(R.id.root_layout);

        ViewGroup.LayoutParams linearParams = rootLayout.getLayoutParams();
        // The root layout gets 80% of the screen width; for example, 1080 px gives 864 px.
        linearParams.width =(int) (ScreenUtils.getScreenWidth()*0.8);
        rootLayout.setLayoutParams(linearParams);

        if(title!=null && !"".equals(title)){
            titleTV.setText(title);
        }

        initListener();

    }
    @Override
    public void show() {
        super.show();
        // The same instance can be shown again, so digits left from a previous showing are cleared
        // here.
        passwordEditText.cleanPsd();
        // Delayed so the window has focus and a window token by then; showSoftInput does nothing
        // while getCurrentFocus() has no token.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showSoftInput(passwordEditText);
            }
        }, 500);

    }

    private void initListener() {
        cancelBtn.setOnClickListener(this);
        // Registers this dialog as the OnPasswordListener, so a completed entry arrives in
        // inputFinished.
        passwordEditText.setComparePassword(this);
    }

    public void onClick(View v) {
        hideSoftInput();
        if(v.getId()== R.id.dialog_cancel){
            if(listener!=null){
                listener.onCancel();
                // Restores the caller's title, which inputFinished may have replaced with a
                // re-entry prompt.
                titleTV.setText(title);
            }
            // Drops any half-finished first entry, so the next showing starts set mode from the
            // first step.
            password=null;
            passwordEditText.setText("");
            cancel();
        }
    }
    /**
     * 隐藏系统键盘
     */
    protected void hideSoftInput() {
        // Both calls need the focused view's window token. HIDE_NOT_ALWAYS leaves a keyboard that
        // was forced open. The second call, with flags 0, hides it in that case too.
        if (inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    /**
     * 显示软键盘
     */
    protected void showSoftInput(EditText editText) {
        if (inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            // Requests the keyboard for the given field; nothing happens while the dialog has no
            // focused view.
            inputMethodManager. showSoftInput(editText,InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true without calling super skips Dialog's own back handling, so the back key
        // does not cancel the dialog here; it only notifies the listener and resets the title.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if(listener!=null){
                listener.onCancel();
                titleTV.setText(title);
                passwordEditText.removeHandler();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setListener(AlertDialogListener listener){
        this.listener=listener;
    }

    /**
     * Left empty: the two-entry comparison is done in inputFinished instead.
     */
    @Override
    public void onEqual(String psw) {

    }

    /**
     * Left empty for the same reason as onEqual.
     */
    @Override
    public void onDifference(String oldPsw, String newPsw) {

    }

    @Override
    public void inputFinished(String inputPsw) {
        // First entry in set mode: it is stored and the field is cleared for the repeat. Trace:
        // typing 123456 is stored; typing 123456 again passes both checks and reaches
        // onData("123456"); typing 654321 instead hits the mismatch branch below.
        if(isSetPassword &&  password==null){
           password=inputPsw;
            passwordEditText.cleanPsd();
            titleTV.setText(R.string.string_input_pin_again);
            return;
        }

        // A mismatch discards the stored entry, so the user must enter both values again.
        if(isSetPassword && !inputPsw.equals(password)){
            password=null;
            passwordEditText.cleanPsd();
            titleTV.setText(R.string.string_input_your_pin);
            ToastUtil.showBottomToast(context,R.string.string_two_pin_not_same);
            return;
        }


       // Reached when not in set mode, or when the second entry matched the first.
       hideSoftInput();
       if(listener!=null){
           listener.onData(inputPsw);
           passwordEditText.removeHandler();
       }
        cancel();
    }
    /**
     * onData receives the accepted PIN; onCancel fires for the cancel button or the back key.
     */
    public interface AlertDialogListener{
        void onCancel();
        void onData(String pin);
    }

}
