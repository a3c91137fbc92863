/*
 * Lists artists as rows with a name and album and track counts, no cover image and no save button;
 * a saved artist shows the status icon. Unlike the album screens it ignores per-item download
 * updates and registers cache, sync and purge actions in its data-set-changed filter instead.
 * Add-to-playlist, from the row button or the context menu, fetches the artist's tracks through
 * the query manager and hands the list to the listener.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ListViewFragment;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.util.ArrayList;

public class HomeScreenArtistsListFragment extends ListViewFragment {

    private static final String TAG = "HomeScreenArtistsListFragment";

    /**
     * People should override this function to return correct fragment information
     */
    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    public ArrayList<Itemable> fetchItems() {
        return queryManager.getListOfArtistDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set only from a nav item with non-empty default text; otherwise it is left
        // unchanged.
        AppThemeManager.NavItem navItem = null;
        if (mStateItemBean != null) {
            navItem = mStateItemBean.getNavItem();
        }

        if (navItem != null
                && !TextUtils.isEmpty(navItem.text_default)) {
            listener.setTitle(navItem.text_default);
        }
    }

    @Override
    public void bindItemToView(Itemable itemable,
            InventoryItemsBaseAdapter.BaseViewHolder holder) {
        // A wrong holder ends binding. The image zone is hidden before the artist check, so even a
        // row with a null artist shows no image.
        final ArtistDisplay artistDisplay = (itemable instanceof ArtistDisplay) ? (ArtistDisplay) itemable
                : null;

        final HomeScreenListAdapter.ViewHolder viewHolder = holder instanceof HomeScreenListAdapter.ViewHolder ? (HomeScreenListAdapter.ViewHolder) holder
                : null;

        if (viewHolder == null) {
            return;
        }
        viewHolder.imgAdvertisement.setVisibility(View.GONE);
        viewHolder.rlFrame.setVisibility(View.VISIBLE);
        viewHolder.flImageZone.setVisibility(View.GONE);
        if (artistDisplay != null) {
            // Name, counts and button listeners are set only when the holder's id differs from
            // this artist's id; the status icon below is refreshed on every bind.
            if (viewHolder.id != itemable.getPrimaryId()) {
                viewHolder.title.setText(itemable.getName());
                // The format takes the album count first and the track count second.
                viewHolder.subtitle1.setText(
                        String.format(getString(R.string.albums_number_tracks_number_text),
                                artistDisplay.getAlbumsCount(), artistDisplay.getTracksCount()));

                viewHolder.imgIcon.setVisibility(View.GONE);


                viewHolder.imgbutPlay.setTag(viewHolder);
                viewHolder.imgbutPlay.setOnClickListener(this);
                viewHolder.imgbutAddToPlaylist.setTag(viewHolder);
                viewHolder.imgbutAddToPlaylist.setOnClickListener(this);
                viewHolder.imgbutShare.setTag(viewHolder);
                viewHolder.imgbutShare.setOnClickListener(this);
            }
            // The status icon follows the artist's saved flag, shown when saved and hidden
            // otherwise.
            if (artistDisplay.isSaved()) {
                viewHolder.imgStatusIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgStatusIcon.setVisibility(View.GONE);
            }
        }
        // Hidden on every bind, null artist included, so no row of this list shows a save button.
        viewHolder.imgbutSave.setVisibility(View.GONE);
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
        // Unlike the album screens, the base filter is not consulted: a null argument gets a fresh
        // filter, and the four actions are added to whatever was passed in.
        if (filter == null) {
            filter = new IntentFilter();
        }
        filter.addAction(CacheManager.CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.second);
        filter.addAction(CacheManager.CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL.second);
        filter.addAction(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        filter.addAction(CacheManager.CacheMessages.MESSAGE_PURGE_COMPLETED.second);
        return filter;
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable itemable) {
        // Always false: per-item download updates are not applied to artist rows, and this list
        // relies on the data-set-changed actions above.
        return false;
    }

    @Override
    protected void onButtonAddToPlaylist(int position, InventoryItemsContainer itemsContainer) {
        // Reads the artist at the tapped position; a null item ends the call with nothing fetched,
        // otherwise the artist's tracks are loaded and posted to the listener.
        ArtistDisplay artistDisplay = (ArtistDisplay) itemsContainer.getArrayListItem(position);
        if (artistDisplay == null) {
            return;
        }

        final ArtistDisplay content = artistDisplay;
        queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

            @Override
            public ArrayList<Itemable> fetchItems() {
                return queryManager.getListOfTracksDisplayByArtist(content);
            }

            @Override
            public void postItems(ArrayList<Itemable> arrayList) {
                listener.onInventoryItemRequestToAddToPlaylist(arrayList);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

        case R.id.action_add_to_playlist:
            // The context menu position indexes the adapter's list, and the same artist track
            // fetch as the row button follows.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ArtistDisplay artistDisplay = (ArtistDisplay) adapter.getArrayListItem(info.position);
            if (artistDisplay != null) {
                final ArtistDisplay content = artistDisplay;
                queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

                    @Override
                    public ArrayList<Itemable> fetchItems() {
                        return queryManager.getListOfTracksDisplayByArtist(content);
                    }

                    @Override
                    public void postItems(ArrayList<Itemable> arrayList) {
                        listener.onInventoryItemRequestToAddToPlaylist(arrayList);
                    }
                });
            }
            // Reported as handled even when no artist was found at that position.
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public int getNullItemsCount() {
        return 0;
    }
}
