/*
 * Full-screen handwriting page: the user draws on a SignaturePad, picks one of three stroke widths
 * and a pen colour, and then saves or clears the drawing. Clear and save start disabled. The pad's
 * onSigned callback switches them on and onClear switches them off again, each time with a
 * matching background colour. Saving hands the pad to the presenter's captureSignature, which
 * reports through the loading and error callbacks and ends with finishActivity.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.handwrite.mvp.HandwriteSignPresenter;
import cn.valnetia.electronic.signature.handwrite.mvp.HandwriteSignView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.signature.library.config.PenColor;
import cn.valnetia.signature.library.listener.OnColorChangedListener;
import cn.valnetia.signature.library.view.ColorPickerDialog;
import cn.valnetia.signature.library.view.SignaturePad;

public class SignatureActivity extends BaseActivity<HandwriteSignPresenter> implements HandwriteSignView, SignaturePad.OnSignedListener {
    private SignaturePad mSignaturePad;
    private AppCompatTextView clearTV;
    private AppCompatTextView saveTV;
    private AppCompatTextView penColorView;
    private ImageView penSmallIV, penMiddleIV, penBigIV;
    private AppCompatTextView backTV, titleTV;
    private ColorPickerDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window changes come before super.onCreate because requestWindowFeature must be
        // called before content is added to the window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews(Context mContext, View view) {
        mSignaturePad = findViewById(R.id.signature_pad);
        // 6 is the same width that the small pen button sets.
        mSignaturePad.setMaxWidth(6.0F);
        clearTV = findViewById(R.id.clear_tv);
        saveTV = findViewById(R.id.save_tv);
        // Disabled until something is drawn; onSigned turns them on.
        clearTV.setEnabled(false);
        saveTV.setEnabled(false);
        penColorView = findViewById(R.id.pen_color_tv);
        penColorView.setBackgroundColor(getResources().getColor(R.color.black));
        penSmallIV = findViewById(R.id.pen_small);
        penMiddleIV = findViewById(R.id.pen_middle);
        penBigIV = findViewById(R.id.pen_big);
        backTV = findViewById(R.id.back_tv);
        titleTV = findViewById(R.id.title_tv);
    }


    @Override
    public void initListeners() {
        clearTV.setOnClickListener(this);
        saveTV.setOnClickListener(this);
        penColorView.setOnClickListener(this);
        penSmallIV.setOnClickListener(this);
        penMiddleIV.setOnClickListener(this);
        penBigIV.setOnClickListener(this);
        mSignaturePad.setOnSignedListener(this);
        backTV.setOnClickListener(this);
    }

    @Override
    public void initData() {
        titleTV.setText(getName());
        // Attached before loadCertificateList so the presenter's results can reach this view.
        presenter = new HandwriteSignPresenter();
        presenter.attachView(this);
        presenter.loadCertificateList();
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_sign;
    }

    @Override
    public String getName() {
        return "手写签名";
    }

    /**
     * 0 gives no toolbar id; the back and title views are back_tv and title_tv, found in
     * initViews.
     */
    @Override
    public int getToolBarId() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The base class handler runs first, then the branches below act on the ids registered in
        // initListeners.
        super.onClick(v);
        int id = v.getId();
        //返回
        if (id == R.id.back_tv) {
            finish();
            //清空
        } else if (id == R.id.clear_tv) {
            mSignaturePad.clear();
            //保存
        } else if (id == R.id.save_tv) {
            saveSignature();
        } else if (id == R.id.pen_small) {
            penSmallIV.setImageResource(R.drawable.pen_small_selected);
            penMiddleIV.setImageResource(R.drawable.pen_middle_default);
            penBigIV.setImageResource(R.drawable.pen_big_default);
            mSignaturePad.setMaxWidth(6.0F);
        } else if (id == R.id.pen_middle) {
            penSmallIV.setImageResource(R.drawable.pen_small_default);
            penMiddleIV.setImageResource(R.drawable.pen_middle_selected);
            penBigIV.setImageResource(R.drawable.pen_big_default);
            mSignaturePad.setMaxWidth(10.0F);
        } else if (id == R.id.pen_big) {
            penSmallIV.setImageResource(R.drawable.pen_small_default);
            penMiddleIV.setImageResource(R.drawable.pen_middle_default);
            penBigIV.setImageResource(R.drawable.pen_big_selected);
            mSignaturePad.setMaxWidth(14.0F);
        } else if (id == R.id.pen_color_tv) {
            colorPicker();
        }
    }

    private void colorPicker() {
        // The dialog is built once with PenColor.colors in rows of six and is reused on later
        // taps.
        if (dialog == null) {
            dialog = new ColorPickerDialog(this, PenColor.colors)
                    .setTitle(getString(R.string.string_pen_color))
                    .setLineCount(6)
                    .setOnColorChangedListener(new OnColorChangedListener() {
                        @Override
                        public void onColorChanged(int color) {
                            // Changing colour wipes the pad first, so strokes already drawn are
                            // discarded rather than left in the old colour; the swatch view then
                            // shows the new colour.
                            mSignaturePad.clear();
                            mSignaturePad.setPenColor(color);
                            penColorView.setBackgroundColor(color);
                        }
                    })
                    .build();
        }
        dialog.show();
    }


    private void saveSignature() {
        try {
            // An empty pad only shows a toast; otherwise the pad itself goes to the presenter. Any
            // exception is printed and swallowed.
            if (mSignaturePad.isEmpty()) {
                Toast.makeText(this, "签字板中无签字", Toast.LENGTH_SHORT).show();
            } else
                presenter.captureSignature(mSignaturePad);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartSigning() {

    }

    @Override
    public void onSigned() {
        // Enables both buttons and gives them the enabled background; onClear reverses this.
        clearTV.setEnabled(true);
        saveTV.setEnabled(true);
        clearTV.setBackgroundColor(getResources().getColor(R.color.signature_enabled_background_color));
        saveTV.setBackgroundColor(getResources().getColor(R.color.signature_enabled_background_color));
    }

    @Override
    public void onClear() {
        clearTV.setEnabled(false);
        saveTV.setEnabled(false);
        clearTV.setBackgroundColor(getResources().getColor(R.color.signature_text_background_color));
        saveTV.setBackgroundColor(getResources().getColor(R.color.signature_text_background_color));
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void showErrorAlert(String msg) {
        mLayerHelper.showAlert(1, null, msg, getString(R.string.string_cancel), null);
    }

    @Override
    public void finishActivity() {
        // The progress dialog is hidden before finish so it is not left over the closing activity.
        hideLoading();
        finish();
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // The colour dialog exists only if it was opened; cancelling it here keeps its window from
        // outliving the activity.
        if (dialog != null)
            dialog.cancel();
        super.onDestroy();
    }
}
