/*
 * Base for the home screen lists. onCreateView inflates the layout; onActivityCreated then finds
 * the ListView, creates the adapter through the overridable createListAdapter, and routes row taps
 * to the listener. Row buttons route back through onClick, which reads the ViewHolder stored as
 * the button's tag and sends each button id to the matching listener call. The notify methods
 * redraw the list only once the view and adapter exist.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenListAdapter;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

/**
 * Base of the home screen lists: a list of HomeScreenListAdapter rows whose buttons and clicks go to
 * the listener, above the add-album and add-playlist panels that subclasses show.
 */
public abstract class ListViewFragment extends LayoutBaseViewFragment
        implements InventoryItemsBaseAdapter.HomeScreenContainer, View.OnClickListener {

    /**
     * Null until onActivityCreated has run; the download notify methods check for this.
     */
    protected ListView swipeListView;
    /**
     * Set from createListAdapter in onActivityCreated and null before that.
     */
    protected HomeScreenListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns only the view tree; finding the list and setting up the adapter wait for
        // onActivityCreated.
        return inflater.inflate(R.layout.v3_home_fragment_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is available here because onCreateView has already returned the inflated
        // layout.
        swipeListView = (ListView) getView().findViewById(R.id.home_list_view);
        // Subclasses supply their own adapter here; the inbox, for example, returns an
        // InboxListAdapter.
        adapter = createListAdapter();
        // Fast scroll follows the adapter's own setting, so it must be set after the adapter is
        // created.
        swipeListView.setFastScrollEnabled(adapter.isFastScrollType());
        swipeListView.setAdapter(adapter);
        // Registered with the activity, so long presses on rows open the activity's context menu.
        getActivity().registerForContextMenu(swipeListView);
        swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a row itself, rather than on one of its buttons, asks the listener to
                // open that item at its position in this adapter.
                listener.onInventoryItemClickedToEnter(position, adapter, null, view);
            }
        });
    }

    /**
     * Default adapter; subclasses override this to show other row types.
     */
    protected HomeScreenListAdapter createListAdapter() {
        return new HomeScreenListAdapter(getActivity(), this);
    }

    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Itemable getParentItem() {
        return null;
    }

    @Override
    protected void notifyDataSetChanged() {
        // A notice that arrives before onActivityCreated finds the adapter null and is dropped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void notifyOnDownloadUpdate() {
        if (swipeListView != null) {
            // Redraws the visible rows without asking the adapter for new data.
            swipeListView.invalidateViews();
        }
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable item) {
        return doNotifyOnDownloadUpdate(swipeListView, item);
    }

    @Override
    public void bindAdItemToView(Advertisement advertisement, InventoryItemsBaseAdapter.BaseViewHolder holder) {
        // The home lists place no ads.
    }

    @Override
    public String getCurrentActiveSearchQuery() {
        // The active search query is kept by the listener, not by this fragment.
        return listener.getCurrentActiveQuery();
    }

    /**
     * onClick calls this for btn_add_to_playlist, so a subclass can override it to change what the
     * button does.
     */
    protected void onButtonAddToPlaylist(int position, InventoryItemsContainer container) {
        listener.onInventoryItemRequestToAddToPlaylist(position, container, null);
    }

    /**
     * Row buttons carry their HomeScreenListAdapter.ViewHolder as the tag.
     */
    @Override
    public void onClick(View v) {
        // Views whose tag is null, or not a row holder, are ignored.
        if (!(v.getTag() instanceof HomeScreenListAdapter.ViewHolder)) {
            return;
        }
        HomeScreenListAdapter.ViewHolder holder = (HomeScreenListAdapter.ViewHolder) v.getTag();
        // The item is looked up before the switch because the share and rename cases check its
        // type.
        Object item = holder.adapter.getArrayListItem(holder.index);
        switch (v.getId()) {
            case R.id.preview_button:
                listener.onInventoryItemClickedToPlay(holder.index, holder.adapter, 1, null);
                break;
            case R.id.btn_save:
                listener.onInventoryItemRequestToSaveOrRelease(holder.index, holder.adapter, null);
                break;
            case R.id.btn_add_to_playlist:
                onButtonAddToPlaylist(holder.index, holder.adapter);
                break;
            case R.id.btn_share:
                // Sharing happens only for Itemable items; any other item makes the button do
                // nothing.
                if (item instanceof Itemable) {
                    listener.onInventoryItemRequestToShare((Itemable) item);
                }
                break;
            case R.id.btn_rename_playlist:
                // Renaming happens only for playlists.
                if (item instanceof PlaylistDisplay) {
                    renamePlaylist((PlaylistDisplay) item);
                }
                break;
            default:
                break;
        }
    }
}
