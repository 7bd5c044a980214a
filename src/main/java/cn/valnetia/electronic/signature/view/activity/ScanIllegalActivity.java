/*
 * Shows a scan result that could not be handled: the string from the "result" intent extra is put
 * into one text view under a header with a back arrow. The status bar text is switched to dark on
 * every resume.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

/**
 * 错误的页面
 */
public class ScanIllegalActivity extends BaseActivity {

    /**
     * Assigned in initViews and written in initData, so initViews has to have run before initData.
     */
    private AppCompatTextView contentTV;

    @Override
    public void initViews(Context mContext, View view) {
        contentTV = findViewById(R.id.content_tv);
    }

    @Override
    public void initListeners() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        setDarkStatusFont();
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_dark_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.setBottomDividerColor(R.color.common_divider_color);
        mHeader.setTitleColor(R.color.common_title_color);
        mHeader.setActionTextTitle(getName());
        mHeader.setActionRightVisible(View.INVISIBLE);
        mHeader.setActionTextTitle(getName());
        // A missing extra is replaced by an empty string before it is shown.
        String content = getIntent().getStringExtra("result");
        if (content == null)
            content = "";
        contentTV.setText(content);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_illegal_result;
    }

    @Override
    public String getName() {
        return "扫描结果";
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }
}
