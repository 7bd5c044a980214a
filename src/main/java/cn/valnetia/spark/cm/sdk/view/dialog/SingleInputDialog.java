/*
 * Shows a dialog with one text field, OK and cancel buttons and an eye icon that switches how the
 * field displays its content. Button clicks hide the keyboard and report through the listener
 * inherited from BaseDialog: clickOk with the trimmed text, or clickCancel. Cancel clears and
 * dismisses the dialog, while OK clears the field but leaves the dialog open. The back key only
 * notifies the listener.
 */
package cn.valnetia.spark.cm.sdk.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.spark.cm.sdk.R;
import cn.valnetia.spark.cm.sdk.common.Utils;

public class SingleInputDialog extends BaseDialog implements View.OnClickListener{


    private Button okBtn;
    private Button cancelBtn;
    private EditText contentET;
    private ImageView eyeView;

    private View container;
    private TextView titleTV;

    /**
     * Starts true and flips on each eye tap; its current value is what gets passed to
     * Utils.showPassword.
     */
    private boolean passwordShowing = true;


    public SingleInputDialog(Context context, String title, String content) {
        super(context, title, content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_single_input_dialog);
        titleTV = (TextView) findViewById(R.id.dialog_title);
        okBtn = (Button) findViewById(R.id.dialog_ok);
        cancelBtn = (Button) findViewById(R.id.dialog_cancel);
        eyeView = (ImageView)findViewById(R.id.show_pwd);
        contentET = (EditText) findViewById(R.id.dialog_input);
        // A null or empty title leaves the layout's own title text.
        if (title != null && !"".equals(title)) {
            titleTV.setText(title);
        }
        initListener();
    }

    @Override
    public void show() {
        super.show();
    }

    private void initListener()
    {
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        eyeView.setOnClickListener(this);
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
            contentET.setText("");
            dismiss();
        }
        else if (v.getId() == R.id.dialog_ok)
        {
            // Surrounding whitespace is removed before delivery, so an input of only spaces
            // arrives as an empty string.
            String data = contentET.getText().toString().trim();
            if (null != listener) {
                listener.clickOk(data);
            }
            // The dialog stays open after OK; dismissing it is left to the listener.
            contentET.setText("");
        }
        else if (v.getId() == R.id.show_pwd)
        {
            showPassword();
        }
    }

    private void showPassword(){
        // The flag is passed before it is flipped, so the first tap passes true, then sets the
        // open-eye icon and stores false.
        Utils.showPassword(contentET, passwordShowing);
        if(passwordShowing) {
            passwordShowing = false;
            eyeView.setImageResource(R.drawable.icon_pwd_open);
        }else{
            passwordShowing = true;
            eyeView.setImageResource(R.drawable.icon_pwd_close);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes back without dismissing; only clickCancel is sent.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != listener) {
                listener.clickCancel();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }

    }

}
