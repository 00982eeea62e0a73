/*
 * Serves a fixed list of CameraFragment pages to a ViewPager, with page titles taken from a
 * parallel list of string resource ids resolved through the context. Item lookup, count and titles
 * all index the same position into these two lists, so they need matching lengths and order.
 */
package com.dalvarix.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvarix.android.fragment.CameraFragment;

import java.util.ArrayList;
import java.util.List;

public class CameraPagerAdapter extends FragmentStatePagerAdapter {
    private List<CameraFragment> items = null;
    private FragmentManager fragmentManager = null;
    private ArrayList<Integer> titleResIds = null;
    private ImageView unusedImage = null;
    private Context context;

    public CameraPagerAdapter(FragmentManager fragmentManager, List<CameraFragment> array, Context context, ArrayList<Integer> titleResIds) {
        super(fragmentManager);
        this.items = array;
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.titleResIds = titleResIds;
    }

    // -2: the item position is always reported as changed
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so each notifyDataSetChanged makes the ViewPager
        // rebuild every page.
        return -2;
    }

    @Override
    public Fragment getItem(int position) {
        return getEntry(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only flushes pending fragment transactions; the base class's destroyItem is not called.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titleResIds.get(position));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, 0, object);
    }

    public CameraFragment getEntry(int position) {
        return items.get(position);
    }
}
