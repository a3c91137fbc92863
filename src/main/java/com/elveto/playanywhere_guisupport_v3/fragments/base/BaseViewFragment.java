/*
 * Base class for the inventory screens. It sets the query manager, the image workers and the
 * optional state bean on attach. It also merges the subclass's two intent filters into one
 * receiver, which stays registered from attach to detach. Each broadcast is routed to the hooks.
 * Data-set actions refetch the whole list, other actions update single items, and every action
 * then reaches the generic onBroadcastActionReceived overloads. It also builds the item context
 * menu: onCreateContextMenu stores the item, and onContextItemSelected later acts on it through
 * the host listener.
 */
package com.elveto.playanywhere_guisupport_v3.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;

import it.sephiroth.android.library.widget.HListView;

/**
 * Base of the inventory screens. It sets the shared fields on attach, listens from attach to detach
 * for the broadcasts that the subclasses' filters name and calls their hooks, and builds the
 * context menu of an inventory item.
 */
public abstract class BaseViewFragment extends Fragment
{
    /**
     * The argument key under which a StateItemBean parcelable is read in onAttach.
     */
    public static final String KEY_STATE_ITEM_BEAN = "StateItemBean_key";

    protected OnInventoryItemViewClickListener listener;
    protected QueryManager queryManager;
    protected ImageWorker mImageWorker;
    protected ImageWorker mAdvImageWorker;
    protected TextView textViewBanner;
    protected StateItemBean mStateItemBean;
    protected CacheManager bitmapCacheProvider;

    /**
     * Not null only while the receiver is registered; onDetach uses it to unregister from the same
     * context it registered on.
     */
    private Context receiverContext;
    /**
     * The data-set actions are kept apart so dispatch can tell a refetch apart from a per-item
     * update after the two filters are merged.
     */
    private IntentFilter dataSetFilter;
    /**
     * Set when the menu is built and read when an entry is chosen, so the selection acts on the
     * item the menu was opened for.
     */
    private Itemable contextItem;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                // A registration that includes CONNECTIVITY_ACTION receives the current sticky
                // broadcast at once; skipping it means the hook fires only on real changes.
                if (!isInitialStickyBroadcast())
                    onConnectivityChanged(Utils.isDeviceOnline());
            }
            else
                dispatch(intent);
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof OnInventoryItemViewClickListener)
            listener = (OnInventoryItemViewClickListener) activity;
        queryManager = QueryManager.getInstance();
        bitmapCacheProvider = CacheManager.getInstance();
        // There are two workers, each with its own cache: album art, and images downloaded by URL.
        mImageWorker = new ImageWorker(activity);
        mImageWorker.addBitmapCache(bitmapCacheProvider.getAlbumArtCache());
        mAdvImageWorker = new ImageUrlDownloadWorker(activity);
        mAdvImageWorker.addBitmapCache(bitmapCacheProvider.getAdvBitmapCache());
        Bundle args = getArguments();
        if (args != null && args.containsKey(KEY_STATE_ITEM_BEAN))
            mStateItemBean = args.getParcelable(KEY_STATE_ITEM_BEAN);

        // The subclass hooks run here, during attach, so overrides must not rely on views existing
        // yet.
        dataSetFilter = fillNotifyDataSetChangedFilter(new IntentFilter());
        IntentFilter all = fillNotifyOnDownloadUpdateFilter(new IntentFilter());
        // Null from either fill method is tolerated: the data-set actions are then added to an
        // empty filter, or nothing is added.
        if (all == null)
            all = new IntentFilter();
        if (dataSetFilter != null)
            for (int i = 0; i < dataSetFilter.countActions(); i++)
                all.addAction(dataSetFilter.getAction(i));
        // If a subclass's filters hold no actions, no receiver is registered and receiverContext
        // stays null, so onDetach skips the unregister.
        if (all.countActions() > 0)
        {
            receiverContext = activity;
            activity.registerReceiver(receiver, all);
        }
    }

    @Override
    public void onDetach()
    {
        if (receiverContext != null)
            receiverContext.unregisterReceiver(receiver);
        receiverContext = null;
        super.onDetach();
    }

    /** The data-set actions refetch, the others are download updates; every overload of onBroadcastActionReceived follows. */
    private void dispatch(Intent intent)
    {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // The item extra may be missing or of any type; only an Itemable is offered to the
        // per-item hook.
        Object item = extras == null ? null : extras.get(Utils.EXTRA_ITEM);
        // The data-set check comes first. Otherwise the per-item update is tried, and the
        // whole-list update runs when it returns false or the intent carries no Itemable.
        if (dataSetFilter != null && dataSetFilter.hasAction(action))
            notifyDataSetChanged();
        else if (!(item instanceof Itemable) || !notifyOnDownloadUpdate((Itemable) item))
            notifyOnDownloadUpdate();
        // Both playlist outcomes reach the hook, which is passed true only on success.
        if (PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second.equals(action)
                || PlaylistManager.PlaylistMessages.ACTION_CHANGE_FAILED.second.equals(action))
            onActionPlaylistChanged(PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second.equals(action));
        // A missing count extra becomes 0 for both overloads below.
        int count = intent.getIntExtra(Utils.EXTRA_COUNT, 0);
        // The plain overload runs for every action. The name overload runs only when a name extra
        // exists, and the data overload only when any item extra exists, Itemable or not.
        onBroadcastActionReceived(action);
        if (intent.hasExtra(Utils.EXTRA_NAME))
            onBroadcastActionReceived(action, intent.getStringExtra(Utils.EXTRA_NAME), count);
        if (item != null)
            onBroadcastActionReceived(action, item, count);
    }

    // ---- hooks and defaults

    public abstract InventoryItemsBaseAdapter getAdapter();

    public InventoryItemsBaseAdapter getSecondaryAdapter()
    {
        return null;
    }

    public abstract Itemable getParentItem();

    public String getTitle()
    {
        return null;
    }

    protected String getTagString()
    {
        return getClass().getSimpleName();
    }

    public boolean isSingleModeFragment()
    {
        return true;
    }

    public boolean supportsSearch()
    {
        return true;
    }

    public String getZoneName()
    {
        return null;
    }

    /** Actions that refetch the whole list: a finished sync, a purge, an item saved or released. */
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter)
    {
        // The null check lets subclasses pass null; the default always returns a non-null filter
        // with these four actions.
        if (filter == null)
            filter = new IntentFilter();
        filter.addAction(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        filter.addAction(CacheManager.CacheMessages.MESSAGE_PURGE_COMPLETED.second);
        filter.addAction(CacheManager.CacheMessages.ACTION_ADD_TO_QUEUE_SUCCESSFUL.second);
        filter.addAction(CacheManager.CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL.second);
        return filter;
    }

    /** Actions that update single items: the cache's download messages and connectivity. */
    protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter)
    {
        // The result is reassigned because the cache manager returns the filter to use, which may
        // be a new one.
        filter = CacheManager.getInstance().updateOrCreateCacheMessageFilter(filter);
        ConnectivityControlManager.getInstance().updateIntentFilter(filter);
        return filter;
    }

    protected void notifyDataSetChanged()
    {
    }

    protected void notifyOnDownloadUpdate()
    {
    }

    /** @return whether the update of this item was handled; if not, notifyOnDownloadUpdate() follows */
    protected boolean notifyOnDownloadUpdate(Itemable item)
    {
        // The default returns false, so every per-item update falls back to
        // notifyOnDownloadUpdate().
        return false;
    }

    /** Whether a list row's item is concerned by an update of the given item: by default the same kind and id. */
    protected boolean doCheckItemableAgainstAdapterItem(Itemable positiveItemable, Object adapterItem)
    {
        // Rows must have the same runtime class as well as the same primary id, so an album and a
        // track sharing an id do not match.
        return adapterItem instanceof Itemable && adapterItem.getClass() == positiveItemable.getClass()
                && ((Itemable) adapterItem).getPrimaryId() == positiveItemable.getPrimaryId();
    }

    protected void onConnectivityChanged(boolean isOnline)
    {
    }

    protected void onBroadcastActionReceived(String action)
    {
    }

    protected void onBroadcastActionReceived(String action, String extra, int code)
    {
    }

    protected void onBroadcastActionReceived(String action, Object data, int code)
    {
    }

    /** Called when a playlist change (PlaylistManager.changePlaylist) is reported; refresh = it succeeded. */
    protected void onActionPlaylistChanged(boolean refresh)
    {
    }

    // ---- helpers for the subclasses

    /** A freshly loaded instance of the item, or null. */
    protected Itemable refreshItemableInstance(Itemable item)
    {
        // Null in, null out; otherwise the query manager supplies the reloaded instance.
        return item == null ? null : queryManager.reload(item);
    }

    /**
     * Rebinds the visible rows of the list whose item matches the updated one, after putting a fresh
     * instance into the adapter. @return whether a row matched
     */
    protected boolean doNotifyOnDownloadUpdate(AbsListView list, Itemable item)
    {
        if (list == null || item == null)
            return false;
        Adapter a = list.getAdapter();
        // Header and footer wrappers are peeled off until the inventory adapter itself is reached.
        while (a instanceof WrapperListAdapter)
            a = ((WrapperListAdapter) a).getWrappedAdapter();
        if (!(a instanceof InventoryItemsBaseAdapter))
            return false;
        InventoryItemsBaseAdapter adapter = (InventoryItemsBaseAdapter) a;
        // Converts the first visible list position into an adapter position. For example, first
        // visible 5 with 1 header gives 4, so child i is read at position 4 + i.
        int first = list.getFirstVisiblePosition() - (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
        boolean matched = false;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            int position = first + i;
            Object row = adapter.getArrayListItem(position);
            if (row == null || !doCheckItemableAgainstAdapterItem(item, row))
                continue;
            // A row of the same class takes the broadcast instance as is. A row that matched under
            // an override with another class is reloaded instead.
            Itemable fresh = row.getClass() == item.getClass() ? item : refreshItemableInstance((Itemable) row);
            int index = adapter.getArrayListIndex(position);
            // The fresh instance is stored only when the adapter's index is within its item list
            // and the reload gave a result; the row is rebound either way.
            if (fresh != null && index >= 0 && index < adapter.getItems().size())
                adapter.getItems().set(index, fresh);
            // Passing the existing child as the convert view rebinds that row in place, without a
            // full notifyDataSetChanged.
            adapter.getView(position, list.getChildAt(i), list);
            matched = true;
        }
        return matched;
    }

    protected void removeFromPlaylist(PlaylistDisplay playlist, int position)
    {
        PlaylistManager.getInstance().removeFromPlaylist(playlist, position);
    }

    public void removePlaylist(PlaylistDisplay playlist)
    {
        PlaylistManager.getInstance().deletePlaylist(playlist);
    }

    // ---- context menu of an inventory item (the host activity routes its calls here)

    /** Builds the menu for the item of the row or view; does not call the activity back. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        contextItem = findContextItem(v, menuInfo);
        // With no item or no activity, the menu is left empty and contextItem may stay null, so a
        // later selection falls through to super.
        if (contextItem == null || getActivity() == null)
            return;
        getActivity().getMenuInflater().inflate(R.menu.v3_context_menu, menu);
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_add_to_playlist);
        menu.setHeaderTitle(contextItem.getName());
        onCreateContextMenu(menu, contextItem);
    }

    /** Shows the menu entries that fit the item (all but add-to-playlist start hidden). */
    public void onCreateContextMenu(ContextMenu menu, Itemable item)
    {
    }

    private static Itemable findContextItem(View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The view's tag is the fallback item, used for views that are not adapter views or carry
        // no adapter menu info.
        Object item = v == null ? null : v.getTag();
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo && (v instanceof AdapterView || v instanceof HListView))
        {
            // Header rows are subtracted from list positions. For example, position 3 in a
            // ListView with 1 header gives item 2.
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position
                    - (v instanceof ListView ? ((ListView) v).getHeaderViewsCount() : 0);
            Adapter a = v instanceof HListView ? ((HListView) v).getAdapter() : ((AdapterView<?>) v).getAdapter();
            while (a instanceof WrapperListAdapter)
                a = ((WrapperListAdapter) a).getWrappedAdapter();
            // Only an adapter that implements InventoryItemsContainer can supply the item; any
            // other adapter yields null.
            item = a instanceof InventoryItemsContainer ? ((InventoryItemsContainer) a).getArrayListItem(position) : null;
        }
        return item instanceof Itemable ? (Itemable) item : null;
    }

    /** Shares the item or adds it to a playlist (PlaylistManager adds a group's tracks). */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Without a stored item or a host listener, the event goes to super, so other fragments
        // can handle it.
        if (contextItem == null || listener == null)
            return super.onContextItemSelected(menuItem);
        if (menuItem.getItemId() == R.id.action_share)
            listener.onInventoryItemRequestToShare(contextItem);
        else if (menuItem.getItemId() == R.id.action_add_to_playlist)
            listener.onInventoryItemRequestToAddToPlaylist(contextItem);
        else
            return super.onContextItemSelected(menuItem);
        // True consumes the event once share or add-to-playlist was forwarded.
        return true;
    }
}
