/*
 * Supplies one PlayerPageFragment per pager position, creating each on first request from the
 * inherited item list and image worker and caching it by position. The cache is cleared after
 * every data set change, since a cached page may belong to an item that has moved or gone.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.elveto.Jukebox_MnB_Prod.fragments.PlayerPageFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.adapters.PlayerPageBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerPageAdapter extends PlayerPageBaseAdapter
{
	private static final String TAG = "PlayerPageAdapter";
	private HashMap<Integer, PlayerPageFragment> mFragmentsCache = new HashMap<Integer, PlayerPageFragment>();	
			
	public PlayerPageAdapter(FragmentManager fm, ArrayList<com.elveto.playanywhere_backend_v3.dao.Itemable> items, ImageWorker imageWorker, ViewPager pager)
	{
		super(fm, items, imageWorker, pager);
	}

	@Override
	public Fragment getItem(int iPosition)
	{
		Logger.log(TAG, "getItem: #" + iPosition);

		// Out-of-range positions, and positions with no item, return null and are not cached.
		if (iPosition < 0 || iPosition >= getCount())
			return null;
		
		//Fragment for this position already exists
    	PlayerPageFragment itemFragment = mFragmentsCache.get(iPosition);
		if (itemFragment != null)
		{
			return itemFragment;
		}
		
		//Create and cache a fragment for this position
		Itemable item = getArrayListItem(iPosition);
		if (item == null)
			return null;
		
		itemFragment = new PlayerPageFragment();
		itemFragment.setData(item, mImageWorker);
		
		// Keyed by position, so later requests for the same index get the same fragment until the
		// cache is cleared.
		mFragmentsCache.put(iPosition, itemFragment);
		
		return itemFragment;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		
		Logger.log(TAG, "notifyDataSetChanged");
		
		//Cached fragments may belong to the old data set
		mFragmentsCache.clear();
	}	
}
