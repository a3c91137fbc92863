package com.elveto.playanywhere_guisupport_v3.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of an inventory list. Its items come from the container's or the fetcher's fetchItems,
 * run off the main thread when the adapter is attached and on every notifyDataSetChanged; the
 * result is set on the main thread, then onFetchCompleted runs. View positions count itemsOffset
 * leading cells.
 */
public abstract class InventoryItemsBaseAdapter extends BaseAdapter implements InventoryItemsContainer
{
    /** Base of the adapters' row view holders. */
    public static class BaseViewHolder
    {
    }

    /** The fragment that owns a home-screen list: it fetches the items and binds the rows. */
    public interface HomeScreenContainer extends InventoryFetcher
    {
        boolean isAdded();

        void bindItemToView(Itemable item, BaseViewHolder holder);

        void bindAdItemToView(Advertisement ad, BaseViewHolder holder);

        String getCurrentActiveSearchQuery();
    }

    protected Context context;
    protected HomeScreenContainer container;
    protected InventoryFetcher inventoryFetcher;
    protected ArrayList<Itemable> items = new ArrayList<Itemable>();
    protected int itemsOffset;
    protected HashMap<Integer, Advertisement> indexToPlacement = new HashMap<Integer, Advertisement>();
    private int fetchGeneration;
    private boolean fetchStarted;

    protected InventoryItemsBaseAdapter()
    {
    }

    private InventoryFetcher source()
    {
        return container != null ? container : inventoryFetcher;
    }

    /** Starts a fetch; only the newest one's result is applied. */
    protected void fetch()
    {
        final InventoryFetcher source = source();
        if (source == null)
            return;
        fetchStarted = true;
        final int generation = ++fetchGeneration;
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<Itemable> fetched = source.fetchItems();
                final ArrayList<Itemable> result = fetched != null ? fetched : new ArrayList<Itemable>();
                for (int i = source.getNullItemsCount(); i > 0; i--)
                    result.add(null);
                Utils.runOnMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (generation != fetchGeneration)
                            return;
                        items = result;
                        InventoryItemsBaseAdapter.super.notifyDataSetChanged();
                        onFetchCompleted(true);
                    }
                });
            }
        });
    }

    /** Called on the main thread after every fetch has set the items. */
    protected void onFetchCompleted(boolean bFullRefresh)
    {
    }

    /** Fetches the items again; the list is told when they have arrived. */
    @Override
    public void notifyDataSetChanged()
    {
        if (source() == null)
            super.notifyDataSetChanged();
        else
            fetch();
    }

    // ---- positions

    /** Ads are placed only for a list whose fetcher names an ad zone. */
    protected boolean isAdsAppearanceAllowed()
    {
        InventoryFetcher source = source();
        return source != null && source.getZoneName() != null;
    }

    /** Attaching the adapter to a list asks for the count, which starts the first fetch. */
    @Override
    public int getCount()
    {
        if (!fetchStarted)
            fetch();
        return items.size() + itemsOffset;
    }

    /** The index in items of a view position, or -1 for offset cells. */
    public int getArrayListIndex(int position)
    {
        return position < itemsOffset ? -1 : position - itemsOffset;
    }

    /** The item at an index of items (not a view position), or null. */
    @Override
    public Object getItem(int index)
    {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public Object getArrayListItem(int position)
    {
        return getItem(getArrayListIndex(position));
    }

    public Advertisement getAdPlacementInfo(int position)
    {
        return indexToPlacement.get(position);
    }

    public void setItemOffset(int offset)
    {
        itemsOffset = offset;
    }

    public int getItemsOffset()
    {
        return itemsOffset;
    }

    /** Binds the row through the container; returns the bound item, or null for empty cells. */
    protected Itemable bindItemToView(int position, BaseViewHolder holder)
    {
        Object item = getArrayListItem(position);
        Itemable itemable = item instanceof Itemable ? (Itemable) item : null;
        if (container != null)
            container.bindItemToView(itemable, holder);
        return itemable;
    }

    /** Shows the ad's image in the view; without an ad the view is cleared. */
    public static void applyAdPlacementInfoToView(Advertisement ad, ImageView view, ImageWorker worker,
                                                  BaseViewHolder holder)
    {
        if (view == null)
            return;
        if (ad == null || worker == null)
        {
            view.setImageDrawable(null);
            return;
        }
        worker.loadImage(ad.getDisplayInfo(), view);
        ad.onView();
    }

    // ---- local edits (no refetch)

    public ArrayList<Itemable> getItems()
    {
        return items;
    }

    /** Removes the row at a view position. */
    public void remove(int position)
    {
        int index = getArrayListIndex(position);
        if (index >= 0 && index < items.size())
        {
            items.remove(index);
            super.notifyDataSetChanged();
        }
    }

    public void remove(Itemable item)
    {
        if (items.remove(item))
            super.notifyDataSetChanged();
    }

    /** Inserts the item at an index of items. */
    public void insert(Itemable item, int index)
    {
        items.add(Math.max(0, Math.min(index, items.size())), item);
        super.notifyDataSetChanged();
    }

    public boolean isFilterableType()
    {
        return true;
    }

    public boolean isFastScrollType()
    {
        return false;
    }
}
