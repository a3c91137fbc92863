/*
 * Supplies the compact player's ViewPager with one CompactPlayerPageFragment per queued item.
 * getCount adds two extra pages when the playback manager reports loop mode. getItem maps pages to
 * items through the base class's getArrayListItem. Because getItemPosition always returns
 * POSITION_NONE, the pager rebuilds every page on each data change.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.elveto.Jukebox_MnB_Prod.fragments.CompactPlayerPageFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_guisupport_v3.adapters.PlayerPageBaseAdapter;

import java.util.ArrayList;

public class CompactPlayerPageAdapter extends PlayerPageBaseAdapter {

    /********************************************** CONSTRUCTORS **********************************************/

    public CompactPlayerPageAdapter(final FragmentManager fm,
                                    final ArrayList<Itemable> items, final ImageWorker imageWorker,
                                    final ViewPager pager) {
        super(fm, items, imageWorker, pager);
    }

    /******************************************** OVERRIDDEN METHODS *******************************************/

    @Override
    public int getCount() {
        int count = 0;

        if (mItems != null && !mItems.isEmpty()) {
            // getCount also refreshes mIsLoopMode, so the flag reflects the playback manager as of
            // the latest count. For example, 5 items in loop mode give 7 pages.
            mIsLoopMode = mPlaybackManager.isLoop();
            count = mIsLoopMode ? mItems.size() + 2 : mItems.size();
        }

        return count;
    }

    @Override
    public Fragment getItem(int position) {

        // Positions outside the current count, and positions with no item, yield null instead of a
        // fragment.
        if (position < 0 | position >= getCount()) {
            return null;
        }

        final Itemable item = getArrayListItem(position);

        if (item == null) {
            return null;
        }

        final CompactPlayerPageFragment myFragment = new CompactPlayerPageFragment();
        myFragment.setData(item, mImageWorker);

        return myFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return FragmentStatePagerAdapter.POSITION_NONE;
    }
}
