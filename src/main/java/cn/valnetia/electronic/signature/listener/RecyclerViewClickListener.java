/*
 * Turns touches on a RecyclerView into item click and long-press callbacks. Every touch event
 * reaching onInterceptTouchEvent is fed to a GestureDetector. Its listener finds the child view
 * under the touch point and passes that view and its layout position to the OnItemClickListener
 * given to the constructor.
 */
package cn.valnetia.electronic.signature.listener;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerViewClickListener implements RecyclerView.OnItemTouchListener {
    /**
     * May be null; both gesture callbacks check it before calling it, so a null listener turns
     * taps into no-ops.
     */
    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public RecyclerViewClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener mListener) {
        this.mListener = mListener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            /**
             * 在RecyclerView上的单击事件，View即RecyclerView的Item
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // findChildViewUnder returns null for touches on gaps or padding between items;
                // then nothing fires and false is returned.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && RecyclerViewClickListener.this.mListener != null) {
                    // The layout position is where the item is drawn now, which can differ from
                    // its adapter position while adapter changes are pending.
                    RecyclerViewClickListener.this.mListener.onItemClick(childView, recyclerView.getChildLayoutPosition(childView));
                    return true;
                }
                return false;
            }

            /**
             * 长按事件
             */
            @Override
            public void onLongPress(MotionEvent e) {
                // onLongPress returns nothing, so a long press never makes onInterceptTouchEvent
                // return true.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && RecyclerViewClickListener.this.mListener != null) {
                    RecyclerViewClickListener.this.mListener.onItemLongClick(childView, recyclerView.getChildLayoutPosition(childView));
                }
            }
        });
    }

    /**
     * @return true—交给自己处理事件，不继续向上传递事件
     * false—不处理事件，向上传递事件
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Down and move events also pass through the detector so it can recognise gestures; the
        // event is intercepted only when a single tap hit an item and was reported.
        if (mGestureDetector.onTouchEvent(e)) {
            return true;
        }
        return false;
    }

    /**
     * 子View需要父View不拦截它的事件
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * 拦截后的触摸事件，此处不处理
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    /**
     * click事件
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
