package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.AppVersionUtil;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

public class AboutActivity extends BaseActivity {

    private AppCompatTextView appVersionName;

    private AppCompatTextView mCopyright;

    private AppCompatTextView mAppIntroduce;

    @Override
    public void initViews(Context mContext, View parentView) {
        appVersionName = findViewById(R.id.app_version_name);
        mCopyright = findViewById(R.id.tv_copyright);
        mAppIntroduce = findViewById(R.id.app_introduce);
    }

    @Override
    public void initListeners() {
        mCopyright.setOnClickListener(this);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);
        mHeader.setActionTextTitle(getName());

        setText(appVersionName,AppVersionUtil.getVersionName(this));
    }

    /**
     * Returns without doing anything when the view or the text is null. With a null executor,
     * PrecomputedTextCompat measures the text on its default background executor, and the result
     * is applied when the view is next measured.
     */
    private void setText(AppCompatTextView textView, String txt) {
        if (textView == null || txt == null) {
            return;
        }
        textView.setTextFuture(PrecomputedTextCompat.getTextFuture(txt, textView.getTextMetricsParamsCompat(), null));
    }

    @Override
    public String getName() {
        return getString(R.string.string_about);
    }

    @Override
    public void onClick(View view) {
        // Every click that reaches this handler launches the page, whichever view it came from.
        // The URL string resource is handed to any app that can view it.
        super.onClick(view);
        Intent intent = new Intent();
        final  String url = getString(R.string.string_company_url);
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }
}
