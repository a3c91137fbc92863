/*
 * Lists tracks fetched by track state 1 or 2 and binds each one with album and artist text, a
 * save-status icon and a cache progress wheel from CacheManager. The text, album art and click
 * listeners are bound only when the holder's id differs from the item's, while the status icon,
 * wheel and save button are refreshed on every bind. The play button is hidden on every row.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.text.TextUtils;
import android.view.View;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class HomeScreenSavedListFragment extends ListViewFragment
{
	private static final String TAG = "HomeScreenSavedListFragment";

	@Override
	public ArrayList<Itemable> fetchItems()
	{
		// The track-state codes are passed to the query as given; the result feeds the adapter
		// through the base fragment.
		return queryManager.getListOfTracksDisplayByTrackState(new int[]{1, 2});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppThemeManager.NavItem navItem = mStateItemBean != null ? mStateItemBean.getNavItem() : null;
		if (navItem != null && !TextUtils.isEmpty(navItem.text_default))
			listener.setTitle(navItem.text_default);
	}

	@Override
	public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder baseViewHolder)
	{
		TrackDisplay trackDisplay = null;
		if(item instanceof TrackDisplay)
			trackDisplay = (TrackDisplay)item;

		HomeScreenListAdapter.ViewHolder holder = null;
		// A holder of any other type ends the bind at once, and a non-track item still gets the
		// frame reset and the play button hidden.
		if(baseViewHolder instanceof HomeScreenListAdapter.ViewHolder)
			holder = (HomeScreenListAdapter.ViewHolder) baseViewHolder;

		if (holder == null)
			return;

		holder.imgAdvertisement.setVisibility(View.GONE);
		holder.rlFrame.setVisibility(View.VISIBLE);

		if(trackDisplay!=null)
		{
			// Text, art and listeners are rebound only when the holder's id differs from the
			// item's id; status parts below run on every bind.
			if (holder.id != item.getPrimaryId())
			{
				holder.title.setText(item.getName());

				// The subtitle joins album and artist with a dash, e.g. "Album - Artist", and
				// stays the album alone when the artist name is empty.
				String subtitle = trackDisplay.getAlbumName();
				if(!TextUtils.isEmpty(trackDisplay.getArtistName()))
					subtitle+=" - "+trackDisplay.getArtistName();
				holder.subtitle1.setText(subtitle);

				// The old background is cleared before the album art is loaded by id through the
				// inherited mImageWorker.
				GuiUtil.setBackground(holder.imgIcon, null);

				holder.imgIcon.setAlbumId(trackDisplay.getAlbumId(), mImageWorker);

				holder.imgbutSave.setTag(holder);
				holder.imgbutSave.setOnClickListener(this);
				holder.imgbutAddToPlaylist.setTag(holder);
				holder.imgbutAddToPlaylist.setOnClickListener(this);
				holder.imgbutShare.setTag(holder);
				holder.imgbutShare.setOnClickListener(this);
			}
			// Cached or locked tracks take the saved icon, queued tracks the waiting icon, and any
			// other track has none.
			if( trackDisplay.isCached() || trackDisplay.isLocked() )
			{
				holder.imgStatusIcon.setVisibility(View.VISIBLE);
				holder.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved));

			}
			else if (trackDisplay.isInQueue())
			{
				holder.imgStatusIcon.setVisibility(View.VISIBLE);
				holder.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved_waiting));
			}
			else
			{
				holder.imgStatusIcon.setVisibility(View.GONE);
			}

			// CACHE progress visualisation
			int progress = CacheManager.getInstance().itemProgressForWheel(trackDisplay);

			// indicate progress
			if( progress >= 0)
			{
				// A non-negative value from itemProgressForWheel shows the wheel, clamped to 360,
				// and hides the status icon chosen above; a negative value hides the wheel.
				holder.progressWheel.setVisibility(View.VISIBLE);
				// indicate total progress
				progress = Math.min(progress,360); // avoid hard overflow
				holder.progressWheel.setProgress(progress);

				holder.imgStatusIcon.setVisibility(View.GONE);
			}
			else
			{
				holder.progressWheel.setVisibility(View.GONE);
			}

			// The save button's look follows whether the track can be played offline.
			ContextUtils.applyImageButtonSaveState(holder.imgbutSave, trackDisplay.isPlayableOffline(),getResources());
		}

		holder.imgbutPlay.setVisibility(View.GONE);
		
	}

	@Override
	public int getNullItemsCount()
	{
		return 0;
	}

	@Override
	protected String getTagString()
	{
		return TAG;
	}

}
