/*
 * Turns taps and long presses on a RecyclerView into item callbacks. A GestureDetector built in
 * the constructor classifies each intercepted touch. It then finds the child view under the touch
 * point and passes that view and its layout position to the OnItemClickListener. Touches reach the
 * detector only through onInterceptTouchEvent, so nothing fires unless the instance is added to
 * the RecyclerView as an item touch listener.
 */
package cn.valnetia.electronic.signature.list;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerItemClickListener(final Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // findChildViewUnder returns null when the tap lands between items; then no
                // callback fires and false leaves the tap unconsumed.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && RecyclerItemClickListener.this.listener != null) {
                    RecyclerItemClickListener.this.listener.onItemClick(childView, recyclerView.getChildLayoutPosition(childView));
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press on empty space or with no listener set is ignored.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (null != childView && RecyclerItemClickListener.this.listener != null)
                    RecyclerItemClickListener.this.listener.onItemLongClick(childView, recyclerView.getChildLayoutPosition(childView));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning true claims the rest of the gesture for this listener; the detector reports
        // true for the up event when onSingleTapUp consumed it.
        if (gestureDetector.onTouchEvent(e))
            return true;

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
