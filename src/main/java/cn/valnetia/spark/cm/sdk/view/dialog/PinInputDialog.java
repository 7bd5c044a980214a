/*
 * Shows a numeric PIN entry dialog that either checks a single entry or, in set-PIN mode, asks for
 * the PIN twice and accepts it only when both entries match. The PasswordEditText reports each
 * completed entry through inputFinished, which runs the two-stage compare and finally hands the
 * PIN to AlertDialogListener.onData. The password field carries the first entry between the two
 * stages. show() clears the input and opens the keyboard after a delay. Cancel, back and a
 * successful entry each report to the listener.
 */
package cn.valnetia.spark.cm.sdk.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valnetia.spark.cm.sdk.R;
import cn.valnetia.spark.cm.sdk.view.PasswordEditText;

/**
 * Acts as both the click listener for the cancel button and the PasswordEditText callback, so
 * every user outcome passes through this class.
 */
public class PinInputDialog extends Dialog implements View.OnClickListener, PasswordEditText.OnPasswordListener{

    protected String title;
    protected InputMethodManager inputMethodManager;

    private AlertDialogListener     listener;

    private TextView                titleTV;
    private PasswordEditText        passwordEditText;
    private Button                  cancelBtn;
    private View                    rootLayout;
    /**
     * Holds the first entry in set-PIN mode; null means the next finished entry is treated as the
     * first stage.
     */
    private String                  password;
    /**
     * When true, inputFinished asks for a second matching entry; when false, the first finished
     * entry is delivered straight away.
     */
    private boolean isSetPassword;
    private Context                 context;

    public PinInputDialog(Context context, String title, boolean isSetPassword) {
        super(context, R.style.DialogTheme);
        this.title = title;
        this.isSetPassword = isSetPassword;
        this.context = context;
        // Kept for hideSoftInput and showSoftInput, which both skip their work if this is null.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pin_input_dialog);
        titleTV = (TextView) findViewById(R.id.dialog_title);
        cancelBtn = (Button) findViewById(R.id.dialog_cancel);
        passwordEditText = (PasswordEditText) findViewById(R.id.dialog_input);
        rootLayout = findViewById(R.id.root_layout);
        // Sizes the root view to 80% of the full display width, e.g. a 1080 px wide screen gives
        // 864 px.
        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        double screenWidth = getScreenWidth();
        layoutParams.width = (int)(0.8 * screenWidth);
        rootLayout.setLayoutParams(layoutParams);
        // A null or empty title leaves whatever text the layout defines.
        if (title != null && !"".equals(title)) {
            titleTV.setText(title);
        }


        initListener();
    }

    public int getScreenWidth() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        // getRealSize, available from API 17, includes system decoration areas; older devices fall
        // back to getSize, which excludes them.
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
        // Clears any digits left over from a previous showing before the user types.
        passwordEditText.cleanPsd();
        // The keyboard request is delayed 500 ms, after super.show(); showSoftInput only acts once
        // the dialog has a focused view with a window token.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(passwordEditText);
            }
        }, 500);
    }

    private void initListener()
    {
        cancelBtn.setOnClickListener(this);
        passwordEditText.setComparePassword(this);
    }

    @Override
    public void onClick(View v)
    {
        hideSoftInput();
        if (v.getId() == R.id.dialog_cancel)
        {
            if (null != listener) {
                // The title is reset only when a listener exists, undoing the stage prompt set by
                // inputFinished.
                listener.onCancel();
                titleTV.setText(title);
            }
            // Dropping the stored first entry means a cancelled set-PIN flow starts again at stage
            // one.
            password = null;
            passwordEditText.setText("");
            cancel();
        }
    }

    protected void hideSoftInput(){
        if(inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
            // The first call uses HIDE_NOT_ALWAYS, which does not hide a keyboard that was forced
            // open; the second call, with flags 0, hides it in that case too.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void showSoftInput(EditText editText){
        if(inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
            inputMethodManager.showSoftInput(editText, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back only notifies the listener and consumes the event; the dialog itself is not
        // cancelled here, so closing it is left to the listener.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != listener) {
                listener.onCancel();
                titleTV.setText(title);
                passwordEditText.removeHandler();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }

    }


    public void setListener(AlertDialogListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void inputFinished(String inputPsd) {
        // Stage one of set-PIN mode: e.g. entering 1234 stores it, clears the field and prompts
        // for it again.
        if (isSetPassword && null == password) {
            password = inputPsd;
            passwordEditText.cleanPsd();
            titleTV.setText(R.string.string_input_pin_again);
            return;
        } else if (isSetPassword && !inputPsd.equals(password)){
            password = null;
            passwordEditText.cleanPsd();
            titleTV.setText(R.string.string_input_your_pin);
            Toast.makeText(context, R.string.string_two_pin_not_same, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached in verify mode, or in set-PIN mode once both entries are equal. The stored entry
        // is cleared so the next show() starts again at the first stage.
        password = null;
        hideSoftInput();
        if (null != listener) {
            listener.onData(inputPsd);
            passwordEditText.removeHandler();
        }
        cancel();
    }

    /**
     * Both comparison callbacks are left empty; matching is handled entirely in inputFinished.
     */
    @Override
    public void onEqual(String psd) {

    }

    @Override
    public void onDifference(String oldPsd, String newPsd) {

    }

    public interface AlertDialogListener
    {
        void onCancel();

        void onData(String data);
    }
}
