/*
 * ViewPager whose touch handling returns false instead of letting an IllegalArgumentException from
 * the base class propagate.
 */
package cn.valnetia.electronic.signature.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可放大图片的 ViewPager：双指缩放时 ViewPager 可能因触点索引失效抛出
 * IllegalArgumentException，这里吞掉该异常以免崩溃。
 */
public class MultiTouchViewPager extends ViewPager {

    public MultiTouchViewPager(Context context) {
        super(context);
    }

    public MultiTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Returning false reports the event as unhandled, so only that event is lost.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // false means the pager does not intercept, leaving the event to the child view.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
