package com.fentalix.applocker.security.screen;

import android.content.Context;

import androidx.fragment.app.d;
import androidx.fragment.app.j;
import androidx.fragment.app.n;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.adapter.AppListFragment;
import com.fentalix.applocker.security.adapter.SecuritySettingsFragment;

//Pager adapter for the two tabs

class TabPagerAdapter extends n {
    // Count of tabs
    private int tabCount;

    // Context used for the tab titles
    private final Context context;

    /**
     * tabCount decides how many pages exist. Positions a() cannot handle get null.
     */
    TabPagerAdapter(j fm, Context context, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
        this.context = context;
    }

    @Override
    public d a(int position) {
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
    public int b() {
        return tabCount;
    }

    @Override
    public CharSequence c(int position) {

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
