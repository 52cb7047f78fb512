/*
 * Supplies pages to a ViewPager, each one a new RadioFragment built from its page position, the
 * whole station list and the category string. The page count is the slideCount passed at
 * construction, not the size of the list.
 */
package com.valdafen.hinditunes.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.valdafen.hinditunes.fragment.RadioFragment;
import com.valdafen.hinditunes.pojo.Radio;

import java.util.ArrayList;

public class RadioFragmentAdapter extends FragmentStatePagerAdapter {

    private int slideCount;
    private ArrayList<Radio> radioArrayList;
    private String category;

    public RadioFragmentAdapter(FragmentManager fm, int slideCount,
                                ArrayList<Radio> radioList, String category) {
        super(fm);
        this.slideCount = slideCount;
        radioArrayList = radioList;
        this.category = category;
    }

    @Override
    public Fragment getItem(int position) {
        return RadioFragment.newInstance(position, radioArrayList, this.category);
    }

    @Override
    public int getCount() {
        return slideCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page after notifyDataSetChanged
        // instead of keeping the old fragments.
        return PagerAdapter.POSITION_NONE;
    }
}
