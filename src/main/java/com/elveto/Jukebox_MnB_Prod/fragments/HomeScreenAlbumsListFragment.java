/*
 * Shows the album inventory as a swipe list: fetchItems supplies album display items, and
 * bindItemToView fills each row with title, artist, track count and minutes, cover, new badge,
 * download indicator and the save button's state. Each row carries play, save, add-to-playlist and
 * share buttons routed to this fragment. The add-to-playlist button and the context menu entry
 * take the same path, fetching the album's tracks and handing them to the listener. Playlist
 * create and add broadcasts join the download filter, and success ones end in a toast.
 * onActivityCreated looks its buttons up through getView(), so the layout must include the
 * add-album panel ids.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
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
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.util.ArrayList;

public class HomeScreenAlbumsListFragment extends ListViewFragment {

    private static final String TAG = "HomeScreenAlbumsListFragment";

    /**
     * Global switch for the new badge; a row shows one only when this is true and the album asks
     * for one.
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
        mImageWorker.setLoadingImage(R.drawable.thumb_med);

        // Hide the add album panel
        getView().findViewById(R.id.add_new_album_panel).setVisibility(View.GONE);
        ((ImageButton) getView().findViewById(R.id.btn_add_new_album)).setOnClickListener(new View.OnClickListener() {

            // The panel is hidden above, yet both buttons still get listeners that forward add and
            // scan clicks to the host listener.
            @Override
            public void onClick(View v) {
                listener.onAddAlbumClick();
            }
        });

        ((ImageButton) getView().findViewById(R.id.btn_scan_new_album)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onScanAlbumClick();
            }
        });

        // Only the exact string "true" in new_badge_album enables badges; equals is
        // case-sensitive.
        showNewBadges = GlobalApplicationData.context.getResources().getString(R.string.new_badge_album).equals("true");
    }

    @Override
    public boolean isSingleModeFragment() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title changes only when the state bean has a nav item with non-empty default text;
        // otherwise the current title is kept.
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
        // Hands the update to the shared base routine with this fragment's swipe list view.
        return doNotifyOnDownloadUpdate(swipeListView, itemable);
    }

    @Override
    protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter) {
        // Builds on the base class's filter, or a fresh one when that returns null. Playlist
        // failure actions are added too, but only success actions lead to a toast.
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
        // A non-album item or a foreign holder becomes null. A wrong holder stops binding; a null
        // album leaves the row frame visible with none of its fields touched.
        final AlbumDisplay albumDisplay = (itemable instanceof AlbumDisplay) ? (AlbumDisplay) itemable
                : null;

        final HomeScreenListAdapter.ViewHolder viewHolder = holder instanceof HomeScreenListAdapter.ViewHolder ? (HomeScreenListAdapter.ViewHolder) holder
                : null;

        if (viewHolder == null) {
            return;
        }
        viewHolder.imgAdvertisement.setVisibility(View.GONE);
        viewHolder.rlFrame.setVisibility(View.VISIBLE);

        if (albumDisplay != null) {
            // Text, sizes, icon and button listeners are set only when the holder's id differs
            // from this item's id, so a holder rebound to the same album keeps what it already
            // shows.
            if (viewHolder.id != itemable.getPrimaryId()) {
                viewHolder.title.setText(itemable.getName());
                viewHolder.subtitle1.setText(albumDisplay.getArtistName());
                viewHolder.subtitle2.setVisibility(View.VISIBLE);
                // Minutes are the duration divided by 60 with integer truncation: 245 gives 4.
                viewHolder.subtitle2.setText(String.format(getString(R.string.tracks_number_minutes_number_text),
                        albumDisplay.getTotalCount(), albumDisplay.getDuration() / 60));
                // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX
                // to avoid scaling it a second time.
                viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.album_listview_title_size));
                viewHolder.subtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.album_listview_subtitle_size));
                viewHolder.subtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.album_listview_subtitle_size));

                // Clears the drawable a recycled holder still carries before the image worker is
                // asked for this album's cover.
                viewHolder.imgIcon.setImageDrawable(null);
                viewHolder.imgIcon.setAlbumId(albumDisplay.getPrimaryId(), mImageWorker);

                // Each button is tagged with its holder and sends clicks to this fragment, which
                // serves as the single listener for all rows.
                viewHolder.imgbutPlay.setTag(viewHolder);
                viewHolder.imgbutPlay.setOnClickListener(this);
                viewHolder.imgbutSave.setTag(viewHolder);
                viewHolder.imgbutSave.setOnClickListener(this);
                viewHolder.imgbutAddToPlaylist.setTag(viewHolder);
                viewHolder.imgbutAddToPlaylist.setOnClickListener(this);
                viewHolder.imgbutShare.setTag(viewHolder);
                viewHolder.imgbutShare.setOnClickListener(this);
            }

            viewHolder.imgBadgeNew.setVisibility(albumDisplay.shouldHaveNewBadge() && showNewBadges ? View.VISIBLE
                    : View.GONE);

            // Nothing syncing, cached or locked hides both indicators; cached plus locked equal to
            // total shows the saved icon; any other mix shows the wheel. Example: total 8, cached
            // 8, locked 0 gives the saved icon.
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
                    // Multiply first so integer division keeps precision: total 7 with cached plus
                    // locked 2 gives 720/7 = 102 degrees. Values beyond total are capped at 360.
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

            // Runs on every bind, outside the id check, so the save button follows the album's
            // saved flag even when the row's text is not rebound.
            ContextUtils.applyImageButtonSaveState(viewHolder.imgbutSave, albumDisplay.isSaved(), getResources());
        }
    }

    @Override
    protected boolean doCheckItemableAgainstAdapterItem(Itemable positiveItemable, Object adapterItem) {
        // Only an album row and a track with that album's id match; all other pairings, null
        // included, return false.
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
    public void onCreateContextMenu(ContextMenu menu, Itemable itemable) {
        // Makes share visible when the menu contains it; the item argument is not used, and other
        // entries stay as the menu built them.
        MenuItem share = menu.findItem(R.id.action_share);
        if (share != null) {
            share.setVisible(true);
        }
    }

    @Override
    protected void onButtonAddToPlaylist(int position, InventoryItemsContainer itemsContainer) {
        // Reads the album at the tapped position from the container; a null item ends the call
        // with nothing fetched.
        AlbumDisplay albumDisplay = (AlbumDisplay) itemsContainer.getArrayListItem(position);
        if (albumDisplay == null) {
            return;
        }
        final AlbumDisplay content = albumDisplay;
        // Same fetch and hand-off as the context menu path: the album's tracks are loaded through
        // the query manager and posted to the listener.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

        case R.id.action_add_to_playlist:
            // The context menu position indexes the adapter's list; a null album is skipped.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            AlbumDisplay albumDisplay = (AlbumDisplay) adapter.getArrayListItem(info.position);
            if (albumDisplay != null) {
                final AlbumDisplay content = albumDisplay;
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
            // Reported as handled even when no album was found, so the base class never sees this
            // item.
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    protected void onBroadcastActionReceived(String action, Object intentAttachment, int count) {
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // The toast fires only for create or add success with a PlaylistDisplay attachment.
        // count fills the first format argument.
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
