/*
 * Shows a full-screen, swipeable gallery of the images named in the "image_list" extra, opened at
 * the "position" extra. initData inflates one zoomable page and adds one indicator dot for each
 * image, in the same order, so page i and dot i share an index. Swiping a page checks its dot,
 * tapping a dot jumps to its page, and tapping an image closes the preview.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.adapter.ImagePageAdapter;
import cn.valnetia.electronic.signature.glide.GlideUtil;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.electronic.signature.widget.MultiTouchViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ArrayList<String> pics;
    private int position;

    private MultiTouchViewPager viewPager;
    private RadioGroup workIndicator;

    private ImagePageAdapter pageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only works before the content view is set, so both window calls run
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_preview;
    }

    @Override
    public String getName() {
        return "图片预览";
    }

    @Override
    public int getToolBarId() {
        return 0;
    }

    @Override
    public void initViews(Context mContext, View view) {
        viewPager = findViewById(R.id.view_pager);
        workIndicator = findViewById(R.id.work_indicator);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {
        // If reading the extras throws, the error is logged, pics stays null and the pager is left
        // empty.
        try {
            position = getIntent().getIntExtra("position", 0);
            pics = getIntent().getStringArrayListExtra("image_list");
        } catch (Exception e) {
            Logger.e(e, "", "");
            e.printStackTrace();
        }

        // A missing list leaves the pager without an adapter and no dots.
        if (pics != null) {
            List<View> imageViews = new ArrayList<>();
            for (int i=0;i<pics.size();i++) {
                // Each image gets its own inflated page view, kept in order so that page i shows
                // pics.get(i).
                View v = LayoutInflater.from(this).inflate(R.layout.view_image_item, null);
                PhotoView photoView = v.findViewById(R.id.photo_view);

                GlideUtil.loadCommonImage(this, pics.get(i), -1, -1, photoView);
                imageViews.add(v);

                // Adds the dot for this page now, so the dot count and order always match the
                // pages.
                addNavigation(i);

                // The image click goes to this activity's onClick, which closes the preview.
                photoView.setOnClickListener(this);
            }

            pageAdapter = new ImagePageAdapter(imageViews);
            viewPager.setAdapter(pageAdapter);
            // The listener is added after the first jump, so the start page fires no
            // onPageSelected; its dot was already checked in addNavigation.
            viewPager.setCurrentItem(position);
            viewPager.addOnPageChangeListener(this);
        }
    }

    private void addNavigation(int index) {
        RadioButton bt = new RadioButton(this);
        // A drawable with no bitmap hides the default radio circle, so only the selector
        // background draws the dot.
        bt.setButtonDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        bt.setBackgroundResource(R.drawable.selector_image_indicator);
        // The RadioGroup layout size and margins are in pixels, not dp.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(16, 16);
        layoutParams.setMargins(10,10,10,10);
        layoutParams.gravity = Gravity.CENTER;
        workIndicator.addView(bt, layoutParams);
        // Only the dot for the start page is checked; if position is outside the list, no dot
        // starts checked.
        if (index == position) {
            bt.setChecked(true);
        }
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is captured per dot, so each dot jumps to its own page.
                viewPager.setCurrentItem(index);
            }
        });
    }

    private void show(int index) {
        // Dot i sits at child index i because dots were added in page order; checking it makes the
        // RadioGroup uncheck the previous dot.
        RadioButton button = (RadioButton) workIndicator.getChildAt(index);
        button.setChecked(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        show(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Every click that reaches this activity, after the base handling, finishes the preview.
        super.onClick(v);
        finish();
    }
}
