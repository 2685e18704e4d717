package com.fentalix.applocker.security.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.adapter.AppListFragment;
import com.fentalix.applocker.security.adapter.SecuritySettingsFragment;

//Pager adapter for the two tabs

class TabPagerAdapter extends FragmentPagerAdapter {
    // Count of tabs
    private int tabCount;

    // Context used for the tab titles
    private final Context context;

    /**
     * tabCount decides how many pages exist. Positions getItem() cannot handle get null.
     */
    TabPagerAdapter(FragmentManager fm, Context context, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Return the fragment corresponding to the current position in tab
        switch (position) {
            case 0:

                return new AppListFragment();
            case 1:

                return new SecuritySettingsFragment();

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Generating titles for tabs
        String title = "";
        switch (position) {
            case 0:
                title = context.getString(R.string.privacy);
                break;
            case 1:
                title = context.getString(R.string.protect);
                break;


        }
        return title;
    }
}
