/*
 * A TabLayout whose tabs are built from titles and two parallel icon arrays, each tab a vertical
 * icon-over-text view. Settings are only stored until show() rebuilds every tab from them. After
 * that, an internal selection listener repaints a tab's icon and text color whenever it is
 * selected or unselected. checkedIndex is the tab that show() re-selects; it changes only through
 * checkMenuItem, not when the user taps a tab.
 */
package cn.valnetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部菜单：每一项是图标加文字，选中项换成选中图标和选中文字颜色。
 * 用法：setMenuList、setTextColor、setTextSize、checkMenuItem 设置好后调用 show() 生成菜单。
 */
public class BottomMenuTabLayout extends TabLayout {

    /**
     * Repeats TabLayout's own three callbacks so callers can register through
     * addTabSelectedListener; such listeners run in addition to the internal repaint listener.
     */
    public interface OnTabSelectedListener extends TabLayout.OnTabSelectedListener {
        @Override
        void onTabSelected(TabLayout.Tab tab);

        @Override
        void onTabUnselected(TabLayout.Tab tab);

        @Override
        void onTabReselected(TabLayout.Tab tab);
    }

    private List<String> titles = new ArrayList<>();
    private int[] normalIcons = new int[0];
    private int[] checkedIcons = new int[0];
    /**
     * Both start as opaque dark gray, so until setTextColor is called, selected and unselected
     * text look the same.
     */
    private int normalColor, checkedColor;
    private int textSize = 12;
    private int checkedIndex;

    public BottomMenuTabLayout(Context context) {
        this(context, null);
    }

    public BottomMenuTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hides the underline indicator, so the selected state shows only through icon and text
        // color.
        setSelectedTabIndicatorHeight(0);
        normalColor = checkedColor = 0xFF333333;
        // Repaints the affected tab on every select or unselect, including the selection that
        // show() triggers through checkMenuItem.
        addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                paint(tab, true);
            }

            @Override
            public void onTabUnselected(Tab tab) {
                paint(tab, false);
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    /**
     * 标题与两组图标按下标一一对应。
     */
    public void setMenuList(List<String> titles, int[] normalIcons, int[] checkedIcons) {
        // The arrays are kept by reference. Tab count comes from titles alone, and an icon array
        // shorter than titles just leaves the extra tabs' icons unchanged.
        this.titles = titles;
        this.normalIcons = normalIcons;
        this.checkedIcons = checkedIcons;
    }

    /**
     * 参数是颜色资源 id。
     */
    public void setTextColor(int normalColorRes, int checkedColorRes) {
        // Resolves the resource ids right away; tabs already built keep their old colors until the
        // next show() or selection change.
        normalColor = ContextCompat.getColor(getContext(), normalColorRes);
        checkedColor = ContextCompat.getColor(getContext(), checkedColorRes);
    }

    /**
     * 单位 sp。
     */
    public void setTextSize(int textSize) {
        // Only read by show(), so tabs already built keep the old size.
        this.textSize = textSize;
    }

    public void checkMenuItem(int index) {
        // Stored before the lookup so show() can apply it later, even when no tabs exist yet or
        // getTabAt returns null for an out-of-range index.
        checkedIndex = index;
        Tab tab = getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    public void addTabSelectedListener(OnTabSelectedListener listener) {
        addOnTabSelectedListener(listener);
    }

    /**
     * 按当前设置重建菜单，并选中 checkMenuItem 指定的一项。
     */
    public void show() {
        // Clears the old tabs so repeated show() calls never duplicate items.
        removeAllTabs();
        for (int i = 0; i < titles.size(); i++) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setTextSize(textSize);
            title.setGravity(Gravity.CENTER);
            item.addView(icon);
            item.addView(title);
            Tab tab = newTab().setCustomView(item);
            // Adding without selecting and painting each tab as unselected leaves every tab in the
            // normal state until checkMenuItem selects one; that selection event then paints it
            // checked.
            addTab(tab, false);
            paint(tab, false);
        }
        checkMenuItem(checkedIndex);
    }

    private void paint(Tab tab, boolean checked) {
        int position = tab.getPosition();
        // Skips tabs not built by show() and tabs not yet in the layout, whose position is
        // negative.
        if (!(tab.getCustomView() instanceof LinearLayout) || position < 0) {
            return;
        }
        LinearLayout item = (LinearLayout) tab.getCustomView();
        int[] icons = checked ? checkedIcons : normalIcons;
        // For example, with three titles but two checked icons, selecting the third tab keeps its
        // normal icon and only switches the text color.
        if (position < icons.length) {
            ((ImageView) item.getChildAt(0)).setImageResource(icons[position]);
        }
        ((TextView) item.getChildAt(1)).setTextColor(checked ? checkedColor : normalColor);
    }
}
