package com.elveto.playanywhere_guisupport_v3.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import java.util.ArrayList;

/**
 * Pager adapter over the play queue: a page per track. In loop mode a copy of the last track comes
 * first and one of the first track last, and the pager jumps from a copy to its original when it
 * settles.
 */
public abstract class PlayerPageBaseAdapter extends FragmentStatePagerAdapter
{
    protected ArrayList<Itemable> mItems;
    protected boolean mIsLoopMode;
    protected PlaybackManager mPlaybackManager;
    protected ImageWorker mImageWorker;
    protected ViewPager mPager;

    public PlayerPageBaseAdapter(FragmentManager fm, ArrayList<Itemable> items, ImageWorker imageWorker, ViewPager pager)
    {
        super(fm);
        mItems = items;
        mImageWorker = imageWorker;
        mPager = pager;
        mPlaybackManager = PlaybackManager.getInstance();
        mIsLoopMode = mPlaybackManager.isLoop();
        if (pager != null)
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
            {
                @Override
                public void onPageScrollStateChanged(int state)
                {
                    int page = mPager.getCurrentItem();
                    if (state == ViewPager.SCROLL_STATE_IDLE && mPager.getAdapter() == PlayerPageBaseAdapter.this
                            && isLoopCopy(page))
                        mPager.setCurrentItem(page == 0 ? mItems.size() : 1, false);
                }
            });
    }

    private int size()
    {
        return mItems == null ? 0 : mItems.size();
    }

    private boolean isLoopCopy(int position)
    {
        return mIsLoopMode && size() > 0 && (position == 0 || position == size() + 1);
    }

    /** The queue index shown at a page, or -1. */
    protected int getQueueIndex(int position)
    {
        int n = size();
        if (n == 0 || position < 0 || position >= getCount())
            return -1;
        return mIsLoopMode ? (position - 1 + n) % n : position;
    }

    @Override
    public int getCount()
    {
        return size() == 0 ? 0 : mIsLoopMode ? size() + 2 : size();
    }

    /** The track shown at a page, or null. */
    public Itemable getArrayListItem(int position)
    {
        int index = getQueueIndex(position);
        return index < 0 ? null : mItems.get(index);
    }
}
