/*
 * A FragmentPagerAdapter over a fixed list of FileFragment pages, with tab titles kept in a
 * parallel list. The page count comes from the fragments list, and the title at the same index
 * labels each page.
 */
package cn.valnetia.electronic.signature.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.valnetia.electronic.signature.view.fragment.FileFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private List<FileFragment> fragments;
    private List<String> titles;

    public TabPagerAdapter(List<String> titles, List<FileFragment> fragments, FragmentManager fm) {
        super(fm);
        // A null argument becomes an empty list, so a null fragments list gives zero pages and a
        // null titles list gives no titles.
        this.fragments = fragments != null ? fragments : new ArrayList<FileFragment>(2);
        this.titles = titles != null ? titles : new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must have at least as many entries as there are pages, because it is indexed by
        // the same position.
        return titles.get(position);
    }
}
