/*
 * Genre track rows, built on TracksListAdapter by overriding its hooks: whitelist title and
 * second-subtitle colours, a three-line row layout, and a final binding step. That step writes the
 * album name, artist name and a duration label into whichever subtitle views the inflated row has.
 * The playlist adapter extends this class, so changes here also change playlist rows.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;

/**
 * 
 *         Adapter whose task is to display the list of tracks of a given genre.
 * 
 */
public class TracksOfGenreListAdapter extends TracksListAdapter
{
    public TracksOfGenreListAdapter(
    		Context context, InventoryFetcher fetcher, 
    		OnInventoryItemViewClickListener inventoryItemClickListener,
    		View.OnClickListener anyItemClickListener,
    		ImageWorker imageWorker, ImageWorker advImageWorker,
    		int rowLayoutFlags)
    {
        super(context,fetcher, inventoryItemClickListener, anyItemClickListener
        		, imageWorker, advImageWorker,rowLayoutFlags);
    }
    
    @Override
    protected int getTitleColor()
    {
        return context.getResources().getColor(R.color.whitelist_title_color);
    }

    @Override
    protected int getSecondarySubtitleColor()
    {
        return context.getResources().getColor(R.color.whitelist_subtitle2_color);
    }

    /**
     * Each subtitle view is null-checked because a row layout may not contain it. Visibility is
     * set on every branch, so a reused holder never keeps the state left by an earlier entry.
     */
    @Override
    protected void finishBindItemToView(TrackDisplay entry, ViewHolder holder
    			, boolean hasBeenPlayed)
    {
    	if (holder.subtitle1 != null) {
    		holder.subtitle1.setVisibility(View.VISIBLE);
    		holder.subtitle1.setText(entry.getAlbumName());

    		// COMPLEX_UNIT_PX is used because getDimension already returns pixels scaled for the
    		// screen density. Passing it as sp would scale the size a second time.
    		holder.subtitle1.setTextSize(
    				TypedValue.COMPLEX_UNIT_PX, 
    				context.getResources().getDimension(
    				R.dimen.songs_listview_subtitle_size));
        }
        if (holder.subtitle2 != null) {
        	holder.subtitle2.setVisibility(View.VISIBLE);
        	holder.subtitle2.setText(entry.getArtistName());

        	holder.subtitle2.setTextSize(
        			TypedValue.COMPLEX_UNIT_PX, 
        			context.getResources().getDimension(
        			R.dimen.songs_listview_subtitle_size));
        }
        if (holder.subtitle_right != null) {
        	// A played track hides the duration. Otherwise the duration shows only when it is
        	// positive: a duration of 0 leaves the label GONE, while 185 would be formatted by
        	// GuiUtil.makeTimeString.
        	if (hasBeenPlayed) {
        		holder.subtitle_right.setVisibility(View.GONE);
        	} else if (entry.getDuration() > 0) {
        		holder.subtitle_right.setVisibility(View.VISIBLE);
        		holder.subtitle_right.setText(
        				GuiUtil.makeTimeString(context, entry.getDuration()));
        	} else {
        		holder.subtitle_right.setVisibility(View.GONE);
        	}
        }
    }

    @Override
    protected int getViewIdToInflate()
    {
        return R.layout.v3_home_list_view_item_tracks_3lines;
    }
}
