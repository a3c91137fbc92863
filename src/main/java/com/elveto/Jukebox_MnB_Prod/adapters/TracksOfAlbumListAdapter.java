/*
 * Adds no behaviour of its own to TracksListAdapter. Its only member is a constructor that passes
 * every argument on unchanged, so the album screen's rows are built exactly as the base adapter
 * builds them.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;

/**
 * Track rows of an album's contents screen.
 */
public class TracksOfAlbumListAdapter extends TracksListAdapter
{
    public TracksOfAlbumListAdapter(Context context, InventoryFetcher fetcher,
            OnInventoryItemViewClickListener inventoryItemClickListener,
            View.OnClickListener anyItemClickListener,
            ImageWorker imageWorker, ImageWorker advImageWorker, int rowLayoutFlags)
    {
        // The caller's rowLayoutFlags pass through as given, so each album screen chooses its own
        // row layout.
        super(context, fetcher, inventoryItemClickListener, anyItemClickListener, imageWorker, advImageWorker, rowLayoutFlags);
    }
}
