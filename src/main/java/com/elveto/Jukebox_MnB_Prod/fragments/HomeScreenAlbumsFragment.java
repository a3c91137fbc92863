/*
 * Shows the album inventory as a grid: fetchItems supplies album display items from the query
 * manager, and bindItemToView fills each cell with title, artist, track count and minutes, cover
 * art, a new badge and a download indicator. notifyOnDownloadUpdate passes updates to the base
 * routine together with the grid view. doCheckItemableAgainstAdapterItem states the match rule: a
 * track belongs to the album cell whose id equals the track's album id. The broadcast filter also
 * carries playlist create and add results, and success ones end in a toast after the context
 * menu's add-to-playlist action has fetched the album's tracks and handed them to the listener.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenGridAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.GridViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class HomeScreenAlbumsFragment extends GridViewFragment {

    private static final String TAG = "HomeScreenAlbumsFragment";

    /**
     * Global switch for the new badge: bindItemToView shows a badge only when this is true and the
     * album itself asks for one. onActivityCreated resets it from a string resource.
     */
    protected boolean showNewBadges = true;

    /**
     * People should override this function to return correct fragment information
     */
    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the exact string "true" in the new_badge_album resource turns badges on, since
        // equals is case-sensitive; any other value, "True" included, turns them off.
        showNewBadges = GlobalApplicationData.context.getResources().getString(R.string.new_badge_album).equals("true");
        mImageWorker.setLoadingImage(R.drawable.thumb_large);
    }

    @Override
    public boolean isSingleModeFragment() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title changes only when the state bean carries a nav item with non-empty default
        // text; otherwise whatever title was set before stays.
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
    public ArrayList<Itemable> fetchItems() {
        return queryManager.getListOfAlbumsDisplay();
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable itemable) {
        // Hands the update to the shared base routine together with this fragment's grid view.
        return doNotifyOnDownloadUpdate(gridView, itemable);
    }

    @Override
    protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter) {
        // Starts from the base class's actions, and a null result is replaced by a fresh filter so
        // the playlist actions below can be added. Failure actions are registered too, but
        // onBroadcastActionReceived toasts only on the success ones.
        filter = super.fillNotifyOnDownloadUpdateFilter(filter);
        if (filter == null) {
            filter = new IntentFilter();
        }
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_FAILED.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_SUCCESSFUL.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_FAILED.second);
        return filter;
    }

    @Override
    public int getNullItemsCount() {
        return 0;
    }

    @Override
    public void bindItemToView(Itemable itemable,
            InventoryItemsBaseAdapter.BaseViewHolder holder) {
        // A non-album item or a holder from another adapter yields null here. A wrong holder ends
        // binding at once, while a null album still gets the no-art layout.
        final AlbumDisplay albumDisplay = (itemable instanceof AlbumDisplay) ? (AlbumDisplay) itemable
                : null;

        final HomeScreenGridAdapter.ViewHolder viewHolder = holder instanceof HomeScreenGridAdapter.ViewHolder ? (HomeScreenGridAdapter.ViewHolder) holder
                : null;

        if (viewHolder == null) {
            return;
        }
        // Both buttons are tagged with their holder and route clicks to this fragment, which
        // serves as the listener for every cell.
        viewHolder.imgAdvertisement.setVisibility(View.GONE);
        viewHolder.camera.setTag(viewHolder);
        viewHolder.camera.setOnClickListener(this);
        viewHolder.plus.setTag(viewHolder);
        viewHolder.plus.setOnClickListener(this);

        if (albumDisplay == null) {
            viewHolder.nonArtLayout.setVisibility(View.VISIBLE);
            viewHolder.albumArtLayout.setVisibility(View.GONE);

        } else {
            // Text and cover are rebound only when the holder's id differs from this item's id; a
            // holder already showing this album keeps them, and only the badge and download status
            // below are refreshed.
            if (viewHolder.id != itemable.getPrimaryId()) {
                viewHolder.nonArtLayout.setVisibility(View.GONE);
                viewHolder.albumArtLayout.setVisibility(View.VISIBLE);
                viewHolder.title.setText(itemable.getName());
                viewHolder.subtitle1.setText(albumDisplay.getArtistName());
                viewHolder.subtitle2.setVisibility(View.VISIBLE);
                // Minutes come from integer division of the duration by 60, so 245 becomes 4 and
                // anything under 60 shows 0.
                viewHolder.subtitle2.setText(String.format(getString(R.string.tracks_number_minutes_number_text),
                        albumDisplay.getTotalCount(), albumDisplay.getDuration() / 60));

                viewHolder.imgAlbumCover.setAlbumId(albumDisplay.getPrimaryId(), mImageWorker);
                viewHolder.imgAlbumCover.setTag(albumDisplay.getName());
            }

            viewHolder.newBadge.setVisibility(albumDisplay.shouldHaveNewBadge() && showNewBadges ? View.VISIBLE
                    : View.GONE);

            // Status comes from four counts: nothing syncing, cached or locked hides both
            // indicators; cached plus locked equal to total shows the saved icon; anything else
            // shows the wheel. Example: total 10, cached 4, locked 1, syncing 2 gives a partial
            // wheel.
            int total = albumDisplay.getTotalCount();
            int syncing = albumDisplay.getSyncingCount();
            int cached = albumDisplay.getCachedCount();
            int locked = albumDisplay.getLockedCount();

            // Downloading
            if ((syncing + cached + locked) > 0) {

                // All Downloaded
                if (total == (cached + locked)) {
                    viewHolder.progressWheel.setVisibility(View.GONE);
                    viewHolder.imgStatusIcon.setVisibility(View.VISIBLE);
                    viewHolder.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved));
                } else { // Partially Downloaded
                    viewHolder.imgStatusIcon.setVisibility(View.GONE);
                    viewHolder.progressWheel.setVisibility(View.VISIBLE);
                    // Multiplying before dividing keeps integer precision: total 12 with cached
                    // plus locked 3 gives 360*3/12 = 90 degrees, where 3/12*360 would give 0.
                    // Counts above total are capped at a full circle.
                    int angle = 360 * (cached + locked) / total;
                    if (angle > 360) {
                        angle = 360;
                    }
                    viewHolder.progressWheel.setProgress(angle);
                }
            } else { // Not Downloading
                viewHolder.imgStatusIcon.setVisibility(View.GONE);
                viewHolder.progressWheel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean doCheckItemableAgainstAdapterItem(Itemable positiveItemable, Object adapterItem) {
        // True only for an album cell paired with a track whose album id equals the album's
        // primary id; every other pairing, null included, returns false.
        if (adapterItem instanceof AlbumDisplay) {
            if (positiveItemable instanceof TrackDisplay) {
                return ((AlbumDisplay) adapterItem).getPrimaryId() == ((TrackDisplay) positiveItemable)
                        .getAlbumId();
            }

            return false;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

        case R.id.action_add_to_playlist:
            // The menu position indexes the adapter's list. A null item is skipped, yet the action
            // still counts as handled.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            AlbumDisplay albumDisplay = (AlbumDisplay) adapter.getArrayListItem(info.position);
            if (albumDisplay != null) {
                final AlbumDisplay content = albumDisplay;
                // The album's tracks are fetched through the query manager's fetching utility;
                // fetchItems builds the list and postItems passes it to the listener to add to a
                // playlist.
                queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

                    @Override
                    public ArrayList<Itemable> fetchItems() {
                        return queryManager.getListOfTracksDisplayByAlbum(content);
                    }

                    @Override
                    public void postItems(ArrayList<Itemable> arrayList) {
                        listener.onInventoryItemRequestToAddToPlaylist(arrayList);
                    }
                });
            }
            handled = true;
            break;
        default:
            // Every other menu item is left to the base class.
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    protected void onBroadcastActionReceived(String action, Object intentAttachment, int count) {
        // A null or empty action is ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // The toast fires only when the attachment is a PlaylistDisplay and the action is create
        // or add success. count fills the first format argument, and the playlist name
        // fills the second.
        if (intentAttachment instanceof PlaylistDisplay
                && (action.equals(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second)
                        || action.equals(PlaylistManager.PlaylistMessages.ACTION_ADD_SUCCESSFUL.second))) {
            ToastManager
                    .getInstance()
                    .displayToastMessage(
                            getString(R.string.playlist_from_album_success, count,
                                    ((PlaylistDisplay) intentAttachment).getName()));
            return;
        }
    }
}
