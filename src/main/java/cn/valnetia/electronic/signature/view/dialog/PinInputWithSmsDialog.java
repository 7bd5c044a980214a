/*
 * Collects an SMS verification code and a PIN in one dialog and passes both to an
 * AlertDialogListener through onData once neither is empty. onCreate inflates the layout, sizes
 * the root to 80% of the screen width and wires the click handlers. show clears both inputs on
 * every display. The listener, set through setListener, also gets onCancel from the close icon and
 * the back key, and sendSms when the SMS code label is tapped. The views exist only after
 * onCreate, so setDesc does nothing before then.
 */
package cn.valnetia.electronic.signature.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.spark.cm.sdk.view.PasswordEditText;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ScreenUtils;

public class PinInputWithSmsDialog extends Dialog implements View.OnClickListener {
	protected String title;
	private AlertDialogListener listener;

	private TextView titleTV;
	private AppCompatTextView descTV;
	private ImageView cancelIV;

	private PasswordEditText passwordEditText;
	private EditText smsCodeET;
	private AppCompatTextView smsCodeTV;
	private Button submitBtn;

	private View rootLayout;

	protected InputMethodManager inputMethodManager;

	/**
	 * The title is kept so onCreate can show it and the cancel paths can restore it on the title
	 * view.
	 */
	public PinInputWithSmsDialog(@NonNull Context context, String title) {
		super(context, R.style.DialogTheme);
		this.title = title;
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pin_input_with_sms_dialog);
		titleTV = findViewById(R.id.dialog_title);
		descTV = findViewById(R.id.desc_tv);
		descTV.setVisibility(View.GONE);
		smsCodeET = findViewById(R.id.code_et);
		smsCodeTV = findViewById(R.id.reg_smscode);
		cancelIV = findViewById(R.id.image_cancel);
		passwordEditText = findViewById(R.id.dialog_input);
		submitBtn = findViewById(R.id.dialog_submit);
		rootLayout = findViewById(R.id.root_layout);

		ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
		// The width is cast down to whole pixels: a 1080 px wide screen gives a dialog 864 px
		// wide.
		layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.8);
		rootLayout.setLayoutParams(layoutParams);

		// A null or empty title leaves the layout's own title text in place.
		if (title != null && !"".equals(title)) {
			titleTV.setText(title);
		}
		initListener();
	}

	public AppCompatTextView getSmsCodeTV() {
		return smsCodeTV;
	}

	public void setDesc(String desc) {
		// Before onCreate has run, descTV is null and the call is dropped. A null desc hides the
		// line instead of showing an empty one.
		if (null != descTV) {
			if (null != desc) {
				descTV.setText(desc);
				descTV.setVisibility(View.VISIBLE);
			} else {
				descTV.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void show() {
		super.show();
		// The first super.show runs onCreate, so both input views exist when they are cleared
		// here.
		passwordEditText.cleanPsd();
		smsCodeET.setText("");
	}

	private void initListener() {
		cancelIV.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		smsCodeTV.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// A click the utility judges too fast is dropped before anything else, including the
		// keyboard hide.
		if (FastClickUtil.isFastClick()) {
			return;
		}

		hideSoftInput();

		if (view.getId() == R.id.image_cancel) {

			if (listener != null) {
				listener.onCancel();
				// The title is restored only when a listener is set.
				titleTV.setText(title);
			}
			passwordEditText.setText("");
			smsCodeET.setText("");
			this.cancel();

		} else if (R.id.dialog_submit == view.getId()) {

			// The SMS code is trimmed and checked before the PIN. With both fields empty, only the
			// captcha prompt is shown.
			String smsCode = smsCodeET.getText().toString().trim();
			if (GeneralUtils.isNullOrEmpty(smsCode)) {
				ToastUtil.showBottomToast(getContext(), getContext().getString(R.string.string_input_captcha));
				return;
			}

			if (GeneralUtils.isNullOrEmpty(passwordEditText.getPasswordString())) {
				ToastUtil.showBottomToast(getContext(), getContext().getString(R.string.string_input_pin));
				return;
			}

			if (listener != null) {
				listener.onData(smsCode,passwordEditText.getPasswordString());
			}

			// Both inputs are cleared and the dialog is cancelled even when no listener is set, so
			// the entered data is then discarded.
			passwordEditText.setText("");
			smsCodeET.setText("");
			this.cancel();
		} else if (R.id.reg_smscode == view.getId()) {
			// Tapping the SMS label only asks the listener to send a code. The dialog stays open
			// and the inputs are kept.
			listener.sendSms();
		}
	}

	protected void showSoftInput(EditText et_dialog_input) {
	}

	protected void hideSoftInput() {
		// Hiding needs a focused view that has a window token. The hide is requested twice, first
		// with HIDE_NOT_ALWAYS and then with flags 0.
		if (inputMethodManager != null && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		// The back key is consumed: the listener hears onCancel, but the dialog is not cancelled
		// here.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			if (listener != null) {
				listener.onCancel();
				titleTV.setText(title);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void setListener(AlertDialogListener listener) {
		this.listener = listener;
	}

	public interface AlertDialogListener {
		/**
		 * 取消
		 */
		void onCancel();

		/**
		 * 获得数据
		 *
		 * @param smsCode 短信验证码
		 * @param pin PIN
		 */
		void onData(String smsCode, String pin);

		/**
		 * 发送短信验证码
		 */
		void sendSms();
	}
}
