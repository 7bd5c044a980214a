/*
 * Adds fixed pixel spacing around RecyclerView items. Every item gets the left, right and bottom
 * gaps, while the top gap goes only to the item at layout position 0. Neighbouring items are
 * therefore separated by the bottom gap alone, not by top plus bottom.
 */
package cn.valnetia.electronic.signature.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int left, top, right, bottom;

    public SpaceItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = this.left;
        outRect.right = this.right;
        outRect.bottom = this.bottom;

        // 只有第一项设置顶部间距
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.top = this.top;
        } else {
            outRect.top = 0;
        }
    }
}
