/*
 * Robolectric test that drives a SmartRefreshLayout with synthetic drags and records which of its
 * refresh and load-more callbacks fire. One listener object serves both roles. The test walks
 * through the states in a fixed order: load-more off, refresh in progress, refresh finished, short
 * pull, load-more, no more data and its reset. Each step depends on the state the previous one
 * left behind.
 */
package cn.valnetia.smartrefreshlibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshLoadMoreListener;

@RunWith(RobolectricTestRunner.class)
public class SmartRefreshLayoutTest {

    /**
     * Sends one vertical gesture at x = 100: down, a move to the midpoint, a move to the end, then
     * up. It then idles the main looper so any work the layout posted runs before the caller
     * asserts. For example, drag(layout, 700, 300) moves the finger up 400 px, which is a
     * load-more pull, and drag(layout, 100, 500) moves it down 400 px, which is a refresh pull.
     */
    private static void drag(SmartRefreshLayout layout, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullsReportRefreshAndLoadMoreUntilThereIsNoMoreData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmartRefreshLayout layout = new SmartRefreshLayout(activity);
        layout.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An exact 400 × 800 measure and layout give the layout and its single content view real
        // bounds before any touch.
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 800);
        final List<String> calls = new ArrayList<>();
        OnRefreshLoadMoreListener listener = new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                calls.add("more");
            }
        };
        layout.setOnRefreshListener(listener);
        drag(layout, 700, 300);
        assertEquals("load-more is off until its listener is set", List.of(), calls);

        layout.setOnLoadMoreListener(listener);
        drag(layout, 100, 500);
        drag(layout, 100, 500);
        assertEquals("a second pull while refreshing is ignored", List.of("refresh"), calls);
        layout.finishRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        // A 30 px downward pull is expected to fall short of triggering another refresh.
        drag(layout, 100, 130);
        assertEquals("a short pull springs back", List.of("refresh"), calls);
        drag(layout, 700, 300);
        assertEquals(List.of("refresh", "more"), calls);
        layout.finishLoadMoreWithNoMoreData();
        shadowOf(Looper.getMainLooper()).idle();
        // After finishLoadMoreWithNoMoreData, a full upward pull must not reach onLoadMore until
        // resetNoMoreData is called.
        drag(layout, 700, 300);
        assertEquals(List.of("refresh", "more"), calls);
        layout.resetNoMoreData();
        drag(layout, 700, 300);
        assertEquals(List.of("refresh", "more", "more"), calls);
    }
}
