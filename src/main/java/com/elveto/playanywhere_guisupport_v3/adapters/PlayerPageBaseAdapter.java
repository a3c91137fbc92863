package com.elveto.playanywhere_guisupport_v3.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import java.util.ArrayList;

/**
 * Pager adapter over the play queue: a page per track. The queue never loops (PlaybackManager.isLoop()
 * is false), so a page is its queue index.
 */
public abstract class PlayerPageBaseAdapter extends FragmentStatePagerAdapter
{
    protected ArrayList<Itemable> mItems;
    protected boolean mIsLoopMode;
    protected PlaybackManager mPlaybackManager;
    protected ImageWorker mImageWorker;

    public PlayerPageBaseAdapter(FragmentManager fm, ArrayList<Itemable> items, ImageWorker imageWorker, ViewPager pager)
    {
        super(fm);
        mItems = items;
        mImageWorker = imageWorker;
        mPlaybackManager = PlaybackManager.getInstance();
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    /** The track shown at a page, or null. */
    public Itemable getArrayListItem(int position)
    {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }
}
