/*
 * Supplies the tabs of a swipeable pager from an in-memory list of AudiobookListFragment
 * instances. Tabs are added with addFragment, and the order of adding is the tab order used by
 * getCount and getItem.
 */
package app.audiobook.ui;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager view adapter.<br>
 * Allows swiping of tabs.
 */
public class AudiobookPagerAdapter extends FragmentPagerAdapter {

    List<AudiobookListFragment> fragments;

    public void addFragment(AudiobookListFragment fragment) {
        fragments.add(fragment);
    }

    public AudiobookPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragments = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Out-of-range positions throw, as List.get does.
        return fragments.get(position);
    }
}
