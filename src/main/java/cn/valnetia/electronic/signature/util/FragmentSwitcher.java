/*
 * Switches which fragment is visible in one container, by fully qualified class name, keeping one
 * instance per name in a static cache. Each show call first hides every cached fragment. It then
 * shows the cached instance, or creates one by reflection, stores it and adds it to the container.
 * currentFragment tracks the fragment shown last. The cache is a plain HashMap, or a
 * SoftReferenceMap whose values the collector may reclaim, chosen by whether the data partition
 * had 10 MB free when the singleton was created.
 */
package cn.valnetia.electronic.signature.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class FragmentSwitcher {

    private final String tag = "FragmentManager";
    /**
     * Last fragment shown or added; it is static, and clear does not reset it.
     */
    private static Fragment currentFragment;

    private FragmentSwitcher() {
        // The map type is fixed once, when the holder class builds the singleton; less than 10 MB
        // free storage selects soft-referenced values.
        if (!MemoryUtil.hasEnoughStorage()) {
            fragments = new SoftReferenceMap<>();
        } else {
            fragments = new HashMap<>();
        }
    }

    public static FragmentSwitcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static final class SingletonHolder {
        private static final FragmentSwitcher INSTANCE = new FragmentSwitcher();
    }

    private static Map<String, Fragment> fragments;

    private void putFragment(String key, Fragment instance) {
        if (fragments != null)
            fragments.put(key, instance);
    }

    public Fragment findFragment(Activity mActivity, int fragmentContentId, String fragmentName) {
        if (fragments == null && mActivity != null) {
            ViewGroup container = mActivity.findViewById(fragmentContentId);
            container.removeAllViews();
        }
        if (fragments == null || fragments.get(fragmentName) == null)
            return null;
        return fragments.get(fragmentName);
    }

    public void clear() {
        // Only drops cached references; fragments already added to a FragmentManager stay
        // attached, and the next show of the same name creates and adds a new instance.
        fragments.clear();
    }

    /**
     * 显示某一个Fragment
     */
    public void showFragment(FragmentActivity mFragmentActivity, int fragmentContentId, String fragmentName) {
        showFragmentWithArgs(mFragmentActivity, fragmentContentId, fragmentName, null);
    }

    /**
     * 重载showFragment方法，带参数
     */
    public void showFragmentWithArgs(FragmentActivity mFragmentActivity, int fragmentContentId, String fragmentName, Bundle bundle) {
        // A null or empty name does nothing, leaving the visible fragment unchanged.
        if (fragmentName == null || fragmentName.equals(""))
            return; // 片断名称为空

        // Hiding every cached fragment first means only the fragment chosen below ends up visible;
        // each hide is a separate transaction.
        removeAll(mFragmentActivity, fragmentContentId);
        Fragment fragment = findFragment(mFragmentActivity, fragmentContentId, fragmentName);

        if (fragment != null) {
            Log.d(tag, "fragment is not null,SHOW!!!");
            // A cached fragment that is already current is not hidden again here; the hide queued
            // by removeAll is followed by the show below, so it stays visible.
            if (fragment != currentFragment && currentFragment != null) {
                //防止再次显示已经展示的fragment
                //隐藏前一个Fragment
                mFragmentActivity.getSupportFragmentManager().beginTransaction().hide(currentFragment).commit();
            }
            //显示后一个Fragment
            mFragmentActivity.getSupportFragmentManager().beginTransaction().show(fragment).commit();
            // The bundle passed in is ignored on this path; arguments are set only when a fragment
            // is first created.
            currentFragment = fragment;

        } else {//生成新的对象，在用FragmentManager.add()，加到FragmentManager中
            Log.d(tag, "fragment is null,newInstance and ADD!!!");
            Class<?> fragmentClass;
            try {
                // fragmentName must name a Fragment subclass with an accessible no-argument
                // constructor; otherwise the exception is printed, nothing is added, and every
                // cached fragment stays hidden.
                fragmentClass = Class.forName(fragmentName);

                Fragment newFragment = (Fragment) fragmentClass.newInstance();

                //保存fragment实例
                newFragment.setArguments(bundle);
                // The instance is cached before it is added, so a repeat call with the same name
                // takes the show path instead of adding a duplicate.
                putFragment(fragmentName, newFragment);

                // commit schedules the transaction, so the fragment is attached after this method
                // returns.
                mFragmentActivity.getSupportFragmentManager().beginTransaction().add(fragmentContentId, newFragment).commit();
                currentFragment = newFragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 隐藏所有已保存的fragment；没有fragment缓存时清空容器中的View
     */
    public void removeAll(FragmentActivity mFragmentActivity, int fragmentContentId) {
        try {
            if (fragments != null) {
                // With a SoftReferenceMap, the entry set holds only values not yet reclaimed, so
                // collected fragments get no hide transaction.
                for (Map.Entry<String, Fragment> entry : fragments.entrySet()) {
                    Fragment fragment = entry.getValue();
                    mFragmentActivity.getSupportFragmentManager().beginTransaction().hide(fragment).commit();
                }
            } else {
                try {
                    ViewGroup container = mFragmentActivity.findViewById(fragmentContentId);
                    container.removeAllViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
