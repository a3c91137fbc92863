/*
 * Shows the user's playlists as a home-screen list: the base ListViewFragment calls fetchItems for
 * the rows and bindItemToView for each one, through the adapter made in createListAdapter. Each
 * row shows the song count, the save state and either a saved icon or a progress wheel for cached
 * tracks. Both the add panel and the add button request a new playlist from the listener. Twelve
 * playlist broadcast actions are added to the refresh filter. The two onBroadcastActionReceived
 * overloads turn create, rename and delete successes into toasts, and the context menu offers
 * delete and rename.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenPlaylistsListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.PlaylistMeshWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class HomeScreenPlaylistsListFragment extends ListViewFragment
{
    @SuppressWarnings("unused")
    private static final String TAG = "HomeScreenPlaylistsListFragment";

    PlaylistMeshWorker mPlaylistMeshWorker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        int imageSize = Math.min(GuiUtil.getDisplayWidth(getActivity()), GuiUtil.getDisplayHeight(getActivity()));
        // Halving the shorter screen side gives the mesh image size, e.g. a 1080x1920 display
        // yields min 1080, shifted right once to 540.
        imageSize >>= 1; //  1/2...
        mPlaylistMeshWorker = new PlaylistMeshWorker(getActivity(), imageSize);
        // The worker shares the album-art cache from the inherited bitmapCacheProvider instead of
        // keeping images of its own.
        mPlaylistMeshWorker.addBitmapCache(bitmapCacheProvider.getAlbumArtCache());

        View rootView = getView();

        // The panel is made visible and clickable here, so playlist creation can start from either
        // the panel or the button below; both go to onAddNewPlaylist.
        View addNewPlaylistPanel = rootView.findViewById(R.id.add_new_playlist_panel);
        addNewPlaylistPanel.setVisibility(View.VISIBLE);
        addNewPlaylistPanel.setClickable(true);
        addNewPlaylistPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAddNewPlaylist();
            }
        });

        rootView.findViewById(R.id.btn_add_new_playlist).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAddNewPlaylist();
            }
        });
    }

    @Override
    protected HomeScreenListAdapter createListAdapter()
    {
        return new HomeScreenPlaylistsListAdapter(getActivity(), this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The title is replaced only when a nav item exists and has non-empty default text;
        // otherwise the title set earlier stays.
        AppThemeManager.NavItem navItem = mStateItemBean != null ? mStateItemBean.getNavItem() : null;
        if (navItem != null && !TextUtils.isEmpty(navItem.text_default))
            listener.setTitle(navItem.text_default);
    }

    @Override
    public ArrayList<Itemable> fetchItems()
    {
        // queryManager is inherited from the base fragment; the returned list is what the adapter
        // binds row by row.
        return queryManager.getListOfPlaylistDisplay();
    }

    @Override
    public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder baseViewHolder)
    {
        // Both casts are guarded, so a non-playlist item or a holder of another type does not
        // throw; a foreign holder ends the bind at once.
        PlaylistDisplay playlistDisplay = null;
        if(item instanceof PlaylistDisplay)
            playlistDisplay = (PlaylistDisplay)item;

        HomeScreenListAdapter.ViewHolder holder = null;
        if(baseViewHolder instanceof HomeScreenListAdapter.ViewHolder)
            holder = (HomeScreenListAdapter.ViewHolder) baseViewHolder;

        if (holder == null)
            return;

        // Rows are recycled, so the ad image is hidden and the frame shown on every bind, whatever
        // the row showed before.
        holder.imgAdvertisement.setVisibility(View.GONE);
        holder.rlFrame.setVisibility(View.VISIBLE);

        if(playlistDisplay!=null)
        {
            holder.title.setText(item.getName());
            holder.subtitle1.setVisibility(View.VISIBLE);

            // clear input field to avoid artifacts
            holder.subtitle1.setText("");
            // The subtitle is the total track count followed by the songs_text string, separated
            // by a space.
            holder.subtitle1.setText(playlistDisplay.getTotalCount()+" "+getResources().getString(R.string.songs_text));

            // The stored version is updated when either the row id or the playlist version differs
            // from what the holder last held.
            if (holder.id != item.getPrimaryId() || (holder.version != playlistDisplay.getVersion()))
            {
                holder.version = playlistDisplay.getVersion();
            }

            // Each action button carries the holder as its tag and this fragment as its click
            // listener, so one handler can tell which row and playlist were tapped.
            holder.imgbutPlay.setTag(holder);
            holder.imgbutPlay.setOnClickListener(this);

            holder.imgbutShare.setTag(holder);
            holder.imgbutShare.setOnClickListener(this);

            holder.imgbutSave.setTag(holder);
            holder.imgbutSave.setOnClickListener(this);

            holder.imgbutRenamePlaylist.setTag(holder);
            holder.imgbutRenamePlaylist.setOnClickListener(this);

            // An indicator appears only if at least one track is syncing, cached or locked;
            // otherwise both the icon and the wheel are hidden.
            int totalTracks = playlistDisplay.getTotalCount();
            int pendingTracks = playlistDisplay.getSyncingCount();
            int cachedTracks = playlistDisplay.getCachedCount();
            int lockedTracks = playlistDisplay.getLockedCount();

            // update status icon
            if (pendingTracks + cachedTracks + lockedTracks > 0)
            {
                // when this playlist is saved indicate the save status instead of the progress.
                // the progress indicates only one tracks status. the saving indicator indicates the status of all tracks
                if (playlistDisplay.isSaved())
                {
                    // A saved playlist shows the saved icon instead of the wheel, because it
                    // reports on all tracks at once.
                    holder.progressWheel.setVisibility(View.GONE);

                    holder.imgStatusIcon.setVisibility(View.VISIBLE);
                    holder.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved));


                }
                else
                {
                    holder.imgStatusIcon.setVisibility(View.GONE);
                    holder.progressWheel.setVisibility(View.VISIBLE);

                    // The wheel angle is the share of cached plus locked tracks in degrees, e.g. 3
                    // cached and 1 locked out of 8 gives 4 * 360 / 8 = 180.
                    final int angle = (cachedTracks + lockedTracks) * 360 / totalTracks;
                    // Counts above the total would push the angle past a full circle, so it is
                    // clamped to 360.
                    int progress = Math.min(angle, 360); // avoid overflow

                    holder.progressWheel.setProgress(progress);
                }
            }
            else
            {
                holder.imgStatusIcon.setVisibility(View.GONE);
                holder.progressWheel.setVisibility(View.GONE);
            }

            // The save button's look follows the playlist's saved flag, using the fragment's
            // resources.
            ContextUtils.applyImageButtonSaveState(holder.imgbutSave, playlistDisplay.isSaved(), getResources());

        }
        // These three visibility settings run even when the item was not a PlaylistDisplay, so
        // every row shows rename and hides the favourite and add-to-playlist buttons.
        holder.imgbutRenamePlaylist.setVisibility(View.VISIBLE);
        holder.imgbutFav.setVisibility(View.GONE);
        holder.imgbutAddToPlaylist.setVisibility(View.GONE);
    }

    private void onAddNewPlaylist()
    {
        listener.onInventoryItemRequestCreatePlaylist();
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter intentFilter)
    {
        // The base class may return null, in which case a fresh filter is created before the
        // playlist actions are added.
        intentFilter = super.fillNotifyDataSetChangedFilter(intentFilter);
        if (intentFilter == null)
        {
            intentFilter = new IntentFilter();
        }
        // The second element of each PlaylistMessages entry is used as the action string: the
        // success and failure forms of add, change, create, delete, remove and rename.
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_SUCCESSFUL.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_DELETE_SUCCESSFUL.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_REMOVE_SUCCESSFUL.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_RENAME_SUCCESSFUL.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_FAILED.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_CHANGE_FAILED.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_FAILED.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_DELETE_FAILED.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_REMOVE_FAILED.second);
        intentFilter.addAction(PlaylistManager.PlaylistMessages.ACTION_RENAME_FAILED.second);
        return intentFilter;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, Itemable item)
    {
        // set correct options
        MenuItem menuItem;
        // Each lookup is null-checked because the inflated menu may lack a given entry; delete and
        // rename are shown, and add-to-playlist is hidden.
        menuItem = menu.findItem(R.id.action_delete);
        if (menuItem != null)
        {
            menuItem.setVisible(true);
        }
        menuItem = menu.findItem(R.id.action_rename);
        if (menuItem != null)
        {
            menuItem.setVisible(true);
        }
        menuItem = menu.findItem(R.id.action_add_to_playlist);
        if (menuItem != null)
        {
            menuItem.setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_delete:
            {
                // find item at the position and remove it if it is a playlist
                Itemable selectedItem = (Itemable) adapter.getArrayListItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
                if (selectedItem instanceof PlaylistDisplay)
                    removePlaylist((PlaylistDisplay) selectedItem);
                break;
            }
            case R.id.action_rename:
            {
                // find item at the position and rename it if it is a playlist
                Itemable selectedItem = (Itemable) adapter.getArrayListItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
                if (selectedItem instanceof PlaylistDisplay)
                    renamePlaylist((PlaylistDisplay) selectedItem);
                break;
            }
        }

        // Every selection, handled here or not, still goes on to the base class, whose result is
        // returned.
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getTagString()
    {
        return TAG;
    }

    @Override
    protected void onBroadcastActionReceived(String action, String extra, int errorId)
    {
        // An empty or null action is ignored before any comparison, so action.equals below cannot
        // fail on null.
        if (TextUtils.isEmpty(action) == true)
            return;

        if (action.equals(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second))
        {
            // For this string-extra form the extra is put into the message text, so the toast
            // names the created or renamed playlist.
            ToastManager.getInstance().displayToastMessage(getString(R.string.playlist_created_success, extra));
        }
        else if (action.equals(PlaylistManager.PlaylistMessages.ACTION_RENAME_SUCCESSFUL.second))
        {
            ToastManager.getInstance().displayToastMessage(getString(R.string.rename_playlist_success, extra));
        }
    }

    @Override
    protected void onBroadcastActionReceived(String action, Object object, int errorId)
    {
        if (TextUtils.isEmpty(action) == true)
            return;

        // Delete broadcasts carry the playlist object; its name is read from that object for the
        // toast, and other actions or object types show nothing.
        if (object instanceof PlaylistDisplay)
        {
            if (action.equals(PlaylistManager.PlaylistMessages.ACTION_DELETE_SUCCESSFUL.second))
            {
                ToastManager.getInstance().displayToastMessage(getString(R.string.playlist_deleted_success, ((PlaylistDisplay) object).getName()));
            }
        }
    }

    @Override
    public int getNullItemsCount()
    {
        return 0;
    }

}
