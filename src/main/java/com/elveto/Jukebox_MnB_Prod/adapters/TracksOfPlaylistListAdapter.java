/*
 * Playlist track rows: the colours, layout and subtitle binding of the genre adapter, with the
 * play marker switched off. The second constructor also stores a completion callback in the
 * inherited runnableOnFetchCompleted field; the first leaves that field untouched.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;

/**
 * 
 *         Adapter whose task is to display the list of tracks of a playlist.
 * 
 */
public class TracksOfPlaylistListAdapter extends TracksOfGenreListAdapter
{
	public TracksOfPlaylistListAdapter(
			Context context, InventoryFetcher fetcher,
			OnInventoryItemViewClickListener inventoryItemClickListener,
			View.OnClickListener anyItemClickListener, ImageWorker imageWorker,
			ImageWorker advImageWorker, int rowLayoutFlags)
	{
		super(context, fetcher, inventoryItemClickListener, anyItemClickListener
				, imageWorker, advImageWorker, rowLayoutFlags);
	}
	
	public TracksOfPlaylistListAdapter(Context context, InventoryFetcher fetcher,
			OnInventoryItemViewClickListener inventoryItemClickListener,
			View.OnClickListener anyItemClickListener,
			ImageWorker imageWorker, ImageWorker advImageWorker,
			int rowLayoutFlags, Runnable onFetchCompleted)
	{
		super(context, fetcher, inventoryItemClickListener, anyItemClickListener
				, imageWorker, advImageWorker, rowLayoutFlags);
		// This is set after super() returns, so no code in the base constructors sees this
		// callback.
		runnableOnFetchCompleted = onFetchCompleted;
	}

	/**
	 * Returning false hides the play marker on playlist rows. The genre adapter inherits the base
	 * behaviour instead.
	 */
	@Override
	protected boolean shouldDisplayPlayMarker()
	{
		return false;
	}
}
