package cn.valnetia.electronic.signature.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * This is an adapter to be the data source of view pager.
 *
 */
public class ImagePageAdapter extends PagerAdapter {
    private List<View> views;

    /**
     * Replaces the pages and redraws the pager.
     */
    public void setViews(List<View> views) {
        this.views = views;
        notifyDataSetChanged();
    }

    public ImagePageAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * No page is kept across a data change, so setViews makes the pager rebuild every page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key is the page view itself, so a match means the same object.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // The page view is inserted at index 0 and is also returned as its key.
        viewGroup.addView(views.get(position), 0);
        return views.get(position);
    }
}
