/*
 * Single-entry PIN dialog with a close icon and an optional description line under the title.
 * Unlike PinInputDialog there is no confirmation step: the first completed entry goes to onData
 * and the dialog is cancelled. show() clears the field, makes it focusable and opens the keyboard
 * after 500 ms. The close icon or the back key reports onCancel. setDesc only takes effect once
 * onCreate has bound descTV, that is after the first show().
 */
package cn.valnetia.electronic.signature.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.spark.cm.sdk.view.PasswordEditText;

import com.elven.util.library.util.ScreenUtils;

public class PinInputWithPkiDialog extends Dialog implements View.OnClickListener, PasswordEditText.OnPasswordListener {

    private View rootLayout;
    private ImageView cancelIV;
    private TextView titleTV;
    private PasswordEditText passwordEditText;
    private AlertDialogListener listener;
    /**
     * Bound in onCreate; stays null until then, which makes setDesc a no-op before the first
     * show().
     */
    private AppCompatTextView descTV;

    protected String title;

    protected InputMethodManager inputMethodManager;

    public PinInputWithPkiDialog(Context context, String title) {
        super(context, R.style.DialogTheme);
        this.title = title;
        inputMethodManager = (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pin_input_with_sms_dialog);
        titleTV=findViewById(R.id.dialog_title);
        descTV=findViewById(R.id.desc_tv);
        // The description starts hidden, so the layout shows only the title until setDesc supplies
        // text.
        descTV.setVisibility(View.GONE);

        cancelIV=findViewById(R.id.image_cancel);
        passwordEditText=findViewById(R.id.dialog_input);
        rootLayout=findViewById(R.id.root_layout);

        ViewGroup.LayoutParams linearParams = rootLayout.getLayoutParams();
        // The root layout gets 80% of the screen width; for example, 1080 px gives 864 px.
        linearParams.width =(int) (ScreenUtils.getScreenWidth()*0.8);
        rootLayout.setLayoutParams(linearParams);
        // A null or empty title keeps the text defined in the layout.
        if(title!=null && !"".equals(title)){
            titleTV.setText(title);
        }

        initListener();
    }

    /**
     * Plain-text variant. A null value hides the view but leaves the previous text in it; a later
     * non-null call replaces that text and shows it.
     */
    public void setDesc(String desc){
        if(descTV!=null){
            if(desc!=null){
                descTV.setText(desc);
                descTV.setVisibility(View.VISIBLE);
            }else {
                descTV.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Same rules as the String overload, for text carrying spans such as colored or bold ranges.
     */
    public void setDesc(SpannableStringBuilder desc){
        if(descTV!=null){
            if(desc!=null){
                descTV.setText(desc);
                descTV.setVisibility(View.VISIBLE);
            }else {
                descTV.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Cleared on every showing, because the same instance can be shown repeatedly.
        passwordEditText.cleanPsd();
        // Makes sure the field can take focus, so the delayed keyboard request has a focused view.
        passwordEditText.setFocusable(true);
        // Delayed so the window has focus and a window token; showSoftInput does nothing without
        // them.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showSoftInput(passwordEditText);
            }
        }, 500);

    }
    /**
     * 隐藏系统键盘
     */
    protected void hideSoftInput() {
        // HIDE_NOT_ALWAYS leaves a keyboard that was forced open; the second call, with flags 0,
        // hides it in that case too. Both calls need the focused view's token.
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

    private void initListener() {
        cancelIV.setOnClickListener(this);
        // Registers this dialog as the OnPasswordListener, so a completed entry arrives in
        // inputFinished.
        passwordEditText.setComparePassword(this);
    }

    public void onClick(View v) {
        // Rapid repeated clicks are dropped before anything else happens, including hiding the
        // keyboard.
        if(FastClickUtil.isFastClick()) return;
        hideSoftInput();
        if(v.getId()== R.id.image_cancel){
            if(listener!=null){
                listener.onCancel();
                titleTV.setText(title);
            }
            // On this path removeHandler runs after cancel() and whether or not a listener is set.
            passwordEditText.setText("");
            cancel();
            passwordEditText.removeHandler();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true without calling super skips Dialog's own back handling, so the back key
        // does not cancel the dialog; it only notifies the listener and resets the title.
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
     * Left empty: this dialog accepts a single entry and compares nothing.
     */
    @Override
    public void onEqual(String psw) {

    }

    @Override
    public void onDifference(String oldPsw, String newPsw) {

    }

    /**
     * Any completed entry is accepted as it is. The keyboard is hidden before the listener sees
     * the PIN, and the dialog is cancelled whether or not a listener exists.
     */
    @Override
    public void inputFinished(String inputPsw) {
       hideSoftInput();
       if(listener!=null){
           listener.onData(inputPsw);
           passwordEditText.removeHandler();
       }
        cancel();
    }
    /**
     * onData receives the entered PIN; onCancel fires for the close icon or the back key.
     */
    public interface AlertDialogListener{
        void onCancel();
        void onData(String pin);
    }

}
