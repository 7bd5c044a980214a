/*
 * PIN field capped at six characters by a length filter. Every text change cancels any pending
 * finish check. When the text is exactly six long, the change schedules a new check 100 ms later
 * on the main thread. The delayed task re-checks the length and the listener before calling
 * inputFinished, so an edit inside that window suppresses or restarts the callback. Call
 * removeHandler when the view goes away, so a queued check does not fire later.
 */
package cn.valnetia.spark.cm.sdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * PIN 输入框：输满 PASSWORD_LENGTH 位后回调 inputFinished
 */
public class PasswordEditText extends EditText {

    public static final int PASSWORD_LENGTH = 6;

    private OnPasswordListener listener;

    /**
     * Bound to the main looper, so finishTask and the listener call always run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null && getText().length() == PASSWORD_LENGTH) {
                listener.inputFinished(getText().toString());
            }
        }
    };

    public PasswordEditText(Context context) {
        super(context);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Replaces any filters already set, including a maxLength from the layout, so the
        // six-character cap always applies.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posted so the last digit is drawn before the listener reacts.
                handler.removeCallbacks(finishTask);
                // Only an exact length of six schedules the task; the filter rules out longer
                // text.
                if (s.length() == PASSWORD_LENGTH) {
                    handler.postDelayed(finishTask, 100);
                }
            }
        });
    }

    public void setComparePassword(OnPasswordListener listener) {
        this.listener = listener;
    }

    public void cleanPsd() {
        // Clearing fires afterTextChanged with length 0, which removes any pending finish task.
        setText("");
    }

    public void removeHandler() {
        handler.removeCallbacks(finishTask);
    }

    public interface OnPasswordListener {
        void inputFinished(String inputPsw);

        void onEqual(String psw);

        void onDifference(String oldPsw, String newPsw);
    }
}
