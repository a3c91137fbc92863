/*
 * Base for list-style screens. onCreateView inflates the subclass's layout. onActivityCreated then
 * finds the contents list, attaches the adapter built by createListAdapter and registers the list
 * for context menus, so it must run before the refresh hooks can reach the list. Row taps, row
 * button clicks and taps on an optional header panel are all turned into calls on the shared
 * listener. Buttons are resolved through a TracksListAdapter.ViewHolder stored as the button's
 * tag, so row views must set that tag. Subclasses supply the layout id, the title and the adapter.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.base;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.TracksListAdapter;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

/**
 * Base class for Fragments that represent
 * ListViews. ListView is initialized here, this uses the
 * abstract method to create specific adapter for the desired list.
 * This fragment also overrides the list singular item's click
 */
public abstract class ContentsListViewFragment extends LayoutBaseViewFragment implements View.OnClickListener {

    protected static final String KEY_P_ITEM = "PARENT_ITEM";
    protected static final String KEY_S_ITEM = "SUB_ITEM";

    /**
     * Despite its name this is a plain ListView found by id; it stays null until onActivityCreated
     * runs.
     */
    protected ListView swipeListView;
    /**
     * Built once per onActivityCreated by createListAdapter; the notify methods check for null
     * because they can be called before that.
     */
    protected ContentsListAdapter adapter;

    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain a ListView with id contents_list_view, because
        // onActivityCreated casts that view.
        int fragmentLayoutId = getFragmentLayoutId();
        return inflater.inflate(fragmentLayoutId, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeListView = (ListView) getView().findViewById(R.id.contents_list_view);
        // The field is set before the list uses it, since the click handlers and getAdapter read
        // this field rather than the list's adapter.
        adapter = createListAdapter();
        swipeListView.setAdapter(adapter);
        // Registering with the activity lets a long press on a row open the context menu;
        // onCreateContextMenu below then shows the share entry.
        getActivity().registerForContextMenu(swipeListView);

        if (swipeListView instanceof ListView) {
            ListView listView = swipeListView;
            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        final View view,
                                        final int position, long id) {
                    // tracks that can't be played offline are only entered while the device is online
                    boolean isItemOfflineAvailable = true;
                    // Only adapters implementing InventoryItemsContainer can look up the item at a
                    // position; for any other adapter the tap is treated as available offline.
                    ListAdapter listAdapter = swipeListView.getAdapter();
                    if (listAdapter instanceof InventoryItemsContainer) {
                        Object arrayListItem = ((InventoryItemsContainer) listAdapter).getArrayListItem(
                                position);
                        if (arrayListItem instanceof TrackDisplay) {
                            TrackDisplay trackDisplay = (TrackDisplay) arrayListItem;
                            // Example: a track with isPlayableOffline false, tapped while
                            // Utils.isDeviceOnline is false, fails both tests below and the tap is
                            // ignored. Non-track items keep the default true and are always
                            // entered.
                            isItemOfflineAvailable = trackDisplay.isPlayableOffline();
                        }
                    }
                    if (isItemOfflineAvailable || Utils.isDeviceOnline()) {
                        // The listener gets the position plus this fragment's adapter and resolves
                        // the item itself; the null argument means no item is passed directly.
                        listener.onInventoryItemClickedToEnter(position, adapter, null, view);
                    }
                }
            });
        }
    }

    /*
     * Returns 0 by default; subclasses may override.
     */
    public int getNullItemsCount() {
        return 0;
    }

    @Override
    protected void notifyDataSetChanged() {
        if (adapter != null) {
            // Redraws the whole list from the adapter's data.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void notifyOnDownloadUpdate() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable item) {
        // Per-item updates are handed to the shared helper with this list, and its result is
        // returned unchanged.
        return doNotifyOnDownloadUpdate(swipeListView, item);
    }

    protected Itemable refreshParentItemInstance() {
        // Re-fetches the current parent item through refreshItemableInstance so callers work on
        // fresh data.
        return refreshItemableInstance(getParentItem());
    }

    protected abstract int getFragmentLayoutId();

    @Override
    public abstract String getTitle();

    /**
     * Called on every onActivityCreated. The returned adapter also serves as the
     * InventoryItemsContainer that onClick passes to onButtonFav and onButtonShare.
     */
    protected abstract ContentsListAdapter createListAdapter();

    /**
     * Empty by default, so the favourite button does nothing unless a subclass overrides this.
     */
    protected void onButtonFav(int index, InventoryItemsContainer container) {

    }

    protected void onButtonShare(int index, InventoryItemsContainer container) {
        // Entries that are not Itemable are ignored rather than shared.
        Object object = container.getArrayListItem(index);
        if ((object instanceof Itemable)) {
            listener.onInventoryItemRequestToShare((Itemable)object);
        }        
    }

    @Override
    public void onClick(View v) {
        // Only ImageButton clicks whose tag is a TracksListAdapter.ViewHolder are handled;
        // holder.index is the row position used for every action below.
        if (v instanceof ImageButton) {
            TracksListAdapter.ViewHolder holder = null;
            if (v.getTag() instanceof TracksListAdapter.ViewHolder) {
                holder = (TracksListAdapter.ViewHolder) v.getTag();
            }

            if (holder != null) {
                switch (v.getId()) {
                    case R.id.btn_save:
                        // A track that is queued, cached or locked is released. Otherwise a
                        // non-local track is saved, and a local one gets no action. Items that are
                        // not tracks go to the listener's combined save-or-release call.
                        Itemable item = (Itemable) adapter.getArrayListItem(holder.index);
                        if(item instanceof TrackDisplay) {
                            TrackDisplay track = (TrackDisplay) item;
                            if(track != null && ( track.isInQueue() || track.isCached() || track.isLocked())) {
                                listener.onInventoryItemRequestToRelease(track);
                            }
                            else if(track != null && !track.isLocal()) {
                                listener.onInventoryItemRequestToSave(track);
                            }
                        }
                        else {
                            listener.onInventoryItemRequestToSaveOrRelease(holder.index, adapter, null);
                        }
                        break;
                    case R.id.add_to_playlist:
                    // Both playlist button ids trigger the same add-to-playlist action.
                    case R.id.btn_add_to_playlist:
                        listener.onInventoryItemRequestToAddToPlaylist(holder.index, adapter, null);
                        break;
                    case R.id.btn_fav:
                        onButtonFav(holder.index, adapter);
                        break;

                    case R.id.btn_share:
                        onButtonShare(holder.index, adapter);
                        break;

                    case R.id.preview_button:
                        // Preview plays the row's item through the same play call the header panel
                        // uses, passing the adapter and index instead of an item.
                        listener.onInventoryItemClickedToPlay(holder.index, adapter,
                                                              1,
                                                              null);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing without a parent item. Otherwise a tap either opens the context menu or plays
     * the parent, depending on the configured default click action. A long press always opens the
     * menu. The parent item is put in the view's tag first so the menu handler knows which item it
     * is for.
     */
    protected void initClickablePanel(ViewGroup list) {
        Itemable parentItem = getParentItem();
        if (parentItem != null) {
            getActivity().registerForContextMenu(list);
            list.setClickable(true);
            list.setLongClickable(true);

            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read on every tap, so a change of the setting applies without calling
                    // initClickablePanel again.
                    int defaultAction = PersistentConfiguration
                            .getInstance().getDefaultClickAction();

                    if (v != null && defaultAction == 0) {
                        v.setTag(getParentItem());
                        getActivity().openContextMenu(v);
                    } else {
                        // Index 0 and a null adapter are passed because the parent item itself is
                        // handed over as the last argument.
                        listener.onInventoryItemClickedToPlay(0, null, defaultAction, getParentItem());
                    }
                }
            });

            list.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.setTag(getParentItem());
                    getActivity().openContextMenu(v);
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, Itemable item) {
        // Only makes the share entry visible when the inflated menu contains it; other entries are
        // left as they are.
        MenuItem shareMenuItem = menu.findItem(R.id.action_share);
        if (shareMenuItem != null) {
            shareMenuItem.setVisible(true);
        }
    }


    /**
     * Adapter type required by createListAdapter: it combines the base inventory adapter with item
     * lookup by position, and it reports itself as not filterable.
     */
    public static abstract class ContentsListAdapter extends InventoryItemsBaseAdapter implements InventoryItemsContainer {

        @Override
        public boolean isFilterableType() {
            return false;
        }
    }
}
