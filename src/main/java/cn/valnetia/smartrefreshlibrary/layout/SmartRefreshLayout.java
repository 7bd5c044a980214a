/*
 * Moves a ProgressBar header, a RefreshFooter and every other child together by one vertical
 * offset, which is positive when pulled down to show the header and negative when pulled up to
 * show the footer. onInterceptTouchEvent claims a drag only when the content under the touch-down
 * point cannot scroll further that way; onTouchEvent then sets the offset to half the finger
 * travel. On release, the offset either holds at the header or footer height while the listener
 * runs, or animates back to zero. finishRefresh and finishLoadMore post the return to IDLE on the
 * main thread.
 */
package cn.valnetia.smartrefreshlibrary.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.valnetia.smartrefreshlibrary.layout.api.RefreshFooter;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.footer.BallPulseFooter;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnLoadMoreListener;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshListener;

/**
 * 包住一个可滚动内容的刷新布局：内容到顶后继续下拉、松手超过头部高度即刷新；
 * 开启加载更多时，内容到底后继续上拉、松手超过尾部高度即加载。
 * 加载更多默认关闭，设置 OnLoadMoreListener 时自动开启，除非已用 setEnableLoadMore 手动设置。
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    /**
     * At most one refresh or load runs at a time, and no new drag starts unless the state is IDLE.
     */
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

    /**
     * How far a finger must move before a drag may begin.
     */
    private final int touchSlop;
    /**
     * Both are 60 dp; each serves as the release threshold and as the offset held while working.
     */
    private final int headerHeight, footerHeight;
    private final View header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    /**
     * manualLoadMore records an explicit setEnableLoadMore, after which setOnLoadMoreListener no
     * longer changes enableLoadMore; noMoreData stops a release from starting a load.
     */
    private boolean enableLoadMore, manualLoadMore, noMoreData;
    private boolean headerTranslationContent = true;
    private int state = IDLE;
    /**
     * downX and downY hold the touch-down point, used for drag distance and to find the content
     * under the finger; offset is the translation last applied.
     */
    private float downX, downY, offset;
    /**
     * 1 下拉中，-1 上拉中，0 未拖动。
     */
    private int dragging;
    private ValueAnimator animator;
    /**
     * Posting through the main looper runs finish callbacks on the UI thread, whichever thread
     * called finishRefresh or finishLoadMore.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header height must be set before setRefreshFooter runs, because the footer is laid
        // out with footerHeight.
        headerHeight = footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                context.getResources().getDisplayMetrics());
        header = new ProgressBar(context);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        setRefreshFooter(new BallPulseFooter(context));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Header and footer are drawn over the content that inflation added after them.
        header.bringToFront();
        footer.getView().bringToFront();
        // With offset 0, the header sits fully above the top edge and the footer fully below the
        // bottom edge.
        applyOffset(0);
    }

    private boolean isContent(View child) {
        // Any child other than the header and the current footer counts as content and gets
        // translated.
        return child != header && child != footer.getView();
    }

    /**
     * 触点下的内容（含其子视图）能否继续向 direction 方向滚动（-1 向上，1 向下）。
     */
    private static boolean canScroll(View view, int direction, float x, float y) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Direction −1 asks whether the view can scroll toward its top, 1 toward its bottom.
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are checked topmost first; the point is moved into each child's space
            // including scroll and translation, so x 100 with scrollX 0 and child left 40 gives cx
            // 60.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
                float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
                // Only a child that contains the point is searched further.
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                        && canScroll(child, direction, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean contentCanScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Uses the touch-down point, not the current one, converted into the child's
            // coordinates.
            if (isContent(child) && canScroll(child, direction, downX - child.getLeft(), downY - child.getTop())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Ignores moves while a refresh or load is running, and moves still within the
                // slop.
                if (state != IDLE || Math.abs(dy) <= touchSlop) {
                    break;
                }
                // Pulling down claims the drag only when the content is at its top; pulling up
                // also needs load more to be enabled and the content at its bottom.
                if (dy > 0 && !contentCanScroll(-1)) {
                    dragging = 1;
                } else if (dy < 0 && enableLoadMore && !contentCanScroll(1)) {
                    dragging = -1;
                }
                break;
            default:
                break;
        }
        // Once dragging is set this returns true, so the layout takes the rest of the gesture from
        // the content.
        return dragging != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = 0;
                // Returning true on down keeps the gesture coming here even when no child consumed
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0) {
                    // When the gesture reached here without being intercepted, the same test
                    // decides the direction.
                    onInterceptTouchEvent(ev);
                }
                if (dragging != 0) {
                    if (animator != null) {
                        // Stops a running snap-back so it cannot overwrite the offset the finger
                        // sets.
                        animator.cancel();
                    }
                    // Half of the finger's travel, and never past the side that started the drag.
                    float moved = (ev.getY() - downY) / 2;
                    // Example: a 400 px pull down gives offset 200, past a 180 px header (60 dp at
                    // density 3); a pull-down dragged back above the start is held at 0.
                    applyOffset(dragging > 0 ? Math.max(0, moved) : Math.min(0, moved));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is treated like up, so the offset is never left partway.
                release();
                return true;
            default:
                return true;
        }
    }

    private void release() {
        // Cleared first, so the next gesture starts undecided whichever branch runs.
        int drag = dragging;
        dragging = 0;
        // Refreshes once the header is fully pulled out, then animates to headerHeight so it stays
        // fully visible.
        if (drag > 0 && offset >= headerHeight && state == IDLE) {
            state = REFRESHING;
            animateTo(headerHeight);
            if (refreshListener != null) {
                refreshListener.onRefresh(this);
            }
        } else if (drag < 0 && -offset >= footerHeight && state == IDLE && !noMoreData) {
            state = LOADING;
            animateTo(-footerHeight);
            footer.onLoadingStart();
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore(this);
            }
        } else if (state == IDLE) {
            animateTo(0);
        }
    }

    private void applyOffset(float value) {
        offset = value;
        // Header translation is offset − headerHeight, so 0 hides it above the top and
        // headerHeight puts it at the top edge; the footer mirrors this with footerHeight +
        // offset.
        header.setTranslationY(value - headerHeight);
        footer.getView().setTranslationY(footerHeight + value);
        // The fraction of the footer pulled out: offset −90 with a 180 px footer gives 0.5, and
        // pulling down gives negative values.
        footer.onMoving(-value / footerHeight);
        // With content translation off, the content stays still when pulled down but still moves
        // up with the footer.
        float contentY = value > 0 && !headerTranslationContent ? 0 : value;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isContent(child)) {
                child.setTranslationY(contentY);
            }
        }
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current offset, so an interrupted animation continues from where it
        // stopped, over 250 ms.
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(animation -> applyOffset((Float) animation.getAnimatedValue()));
        animator.start();
    }

    private void finish(final int which, int delayed) {
        // Always posted, even with no delay; a negative delay counts as 0.
        handler.postDelayed(() -> {
            // Ignores a finish for a state that is no longer current, such as finishLoadMore
            // during a refresh or a second finishRefresh.
            if (state == which) {
                state = IDLE;
                if (which == LOADING) {
                    footer.onLoadingFinish();
                }
                animateTo(0);
            }
        }, Math.max(0, delayed));
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        if (!manualLoadMore) {
            // Having a listener turns load more on unless setEnableLoadMore was called earlier.
            enableLoadMore = listener != null;
        }
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(0);
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        finish(REFRESHING, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        return finishLoadMore(0);
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed) {
        finish(LOADING, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        // The flag is set before finishing, so a later pull-up still shows the footer but release
        // starts no load until resetNoMoreData.
        noMoreData = true;
        footer.setNoMoreData(true);
        return finishLoadMore();
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        noMoreData = false;
        // Clears the flag only; no load is started.
        footer.setNoMoreData(false);
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        // Marked as manual, so later listener changes leave the setting alone.
        manualLoadMore = true;
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter newFooter) {
        // Null on the first call, which comes from the constructor.
        if (footer != null) {
            removeView(footer.getView());
        }
        footer = newFooter;
        // The new footer receives the current no-more-data flag and the current offset, so it
        // appears in the right position and state at once.
        footer.setNoMoreData(noMoreData);
        addView(footer.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight, Gravity.BOTTOM));
        applyOffset(offset);
        return this;
    }

    @Override
    public RefreshLayout setEnableHeaderTranslationContent(boolean enabled) {
        // Takes effect at the next applyOffset, that is the next drag move or animation frame.
        headerTranslationContent = enabled;
        return this;
    }
}
