/*
 * Lists all tracks for the home screen through a fast-scroll adapter. Each row shows title, album
 * and artist with fixed text sizes, greys the text when the device is offline and the track is not
 * playable offline, and shows cache status through an icon or progress wheel. The currently
 * playing track, matched by primary id with PlaybackManager's current track, gets a play marker in
 * place of its duration.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenTracksListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class HomeScreenTracksListFragment extends ListViewFragment 
{
	private static final String TAG = "HomeScreenTracksListFragment";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The image worker shows the thumb_med drawable while album art loads, so this must run
		// after the base class has set the worker up.
		mImageWorker.setLoadingImage(R.drawable.thumb_med);
	}
	
	@Override
    public ArrayList<Itemable> fetchItems()
	{
        return queryManager.getListOfTracksDisplay();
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
		if(baseViewHolder instanceof HomeScreenListAdapter.ViewHolder)
			holder = (HomeScreenListAdapter.ViewHolder) baseViewHolder;

		if (holder == null)
			return;

		holder.imgAdvertisement.setVisibility(View.GONE);
		holder.rlFrame.setVisibility(View.VISIBLE);

		if(trackDisplay!=null)
		{
			// Text, sizes, art and listeners are rebound only when the holder's id differs from
			// the item's id; colours, status and the play marker below are refreshed on every
			// bind.
			if (holder.id != item.getPrimaryId())
			{
				holder.title.setText(item.getName());
				holder.subtitle1.setText(trackDisplay.getAlbumName());
				holder.subtitle2.setText(trackDisplay.getArtistName());
				// Sizes are read as pixel dimensions from resources and applied in pixel units, so
				// the base scaling is not applied twice.
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.songs_listview_title_size));
				holder.subtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.songs_listview_subtitle_size));
				holder.subtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.songs_listview_subtitle_size));

				GuiUtil.setBackground(holder.imgIcon, null);

				holder.imgIcon.setAlbumId(trackDisplay.getAlbumId(), mImageWorker);

				holder.imgbutSave.setTag(holder);
				holder.imgbutSave.setOnClickListener(this);
				holder.imgbutAddToPlaylist.setTag(holder);
				holder.imgbutAddToPlaylist.setOnClickListener(this);
				holder.imgbutShare.setTag(holder);
				holder.imgbutShare.setOnClickListener(this);
			}

			// Colours are set in both branches, since a recycled row may still hold the offline
			// grey from an earlier track.
			if (!Utils.isDeviceOnline() && !trackDisplay.isPlayableOffline())
			{
				holder.title.setTextColor(getResources().getColor(R.color.offline_color));
				holder.subtitle1.setTextColor(getResources().getColor(R.color.offline_color));
				holder.subtitle2.setTextColor(getResources().getColor(R.color.offline_color));
				holder.subtitle_right.setTextColor(getResources().getColor(R.color.offline_color));
			}
			else
			{
				holder.title.setTextColor(getResources().getColor(R.color.title_color));
				holder.subtitle1.setTextColor(getResources().getColor(R.color.subtitle_color));
				holder.subtitle2.setTextColor(getResources().getColor(R.color.subtitle2_color));
				holder.subtitle_right.setTextColor(getResources().getColor(R.color.title_color));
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
				// and hides the status icon set above; a negative value hides the wheel.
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

            // mark PLAYING Track
            boolean isPlayingTrack = false;
            // With no current track nothing is marked; otherwise rows compare primary ids, so the
            // playing track is marked even when it appears as a different object.
            Itemable currentTrack = PlaybackManager.getInstance().getCurrentTrack();
            if (currentTrack != null)
            {
                isPlayingTrack = (currentTrack.getPrimaryId() == trackDisplay.getPrimaryId());
            }
            if (isPlayingTrack)
            {
                holder.imgPlayMarker.setVisibility(View.VISIBLE);
                holder.subtitle_right.setVisibility(View.GONE);
            }
            else
            {
                holder.imgPlayMarker.setVisibility(View.GONE);
                // The duration appears on the right only when it is positive, formatted by
                // GuiUtil; a zero or negative duration hides that text.
                if (trackDisplay.getDuration() > 0)
                {
                    holder.subtitle_right.setVisibility(View.VISIBLE);
                    holder.subtitle_right.setText(GuiUtil.makeTimeString(getActivity(), trackDisplay.getDuration()));
                }
                else
                {
                    holder.subtitle_right.setVisibility(View.GONE);
                }
            }

			// The save button's look follows whether the track can be played offline.
			ContextUtils.applyImageButtonSaveState(holder.imgbutSave, trackDisplay.isPlayableOffline(),getResources());
		}

		// The play button is hidden on every row, including rows that were not bound as tracks.
		holder.imgbutPlay.setVisibility(View.GONE);
	}

    @Override
    protected HomeScreenListAdapter createListAdapter()
    {
        // The anonymous subclass overrides isFastScrollType to return true for this list.
        return new HomeScreenTracksListAdapter(getActivity(), this)
        {
            @Override
            public boolean isFastScrollType()
            {
                return true;
            }
        };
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
