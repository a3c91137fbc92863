/*
 * Home-screen grid of top-level items. onActivityCreated reuses the existing HomeScreenGridAdapter
 * or creates one bound to this fragment as its HomeScreenContainer. It then runs the
 * onCreatedAdapter hook and attaches the adapter to the grid, whose taps enter the tapped item
 * through the listener. Ad cells are drawn through bindAdItemToView, and preview, add-album and
 * scan-album buttons go through onClick. getParentItem is null because the grid has no parent.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenGridAdapter;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

public abstract class GridViewFragment extends LayoutBaseViewFragment
        implements InventoryItemsBaseAdapter.HomeScreenContainer, View.OnClickListener {
    public static final String TAG = "GridViewFragment";
    /**
     * Created only when null, so the same adapter and its data are kept if onActivityCreated runs
     * again on this fragment instance.
     */
    protected HomeScreenGridAdapter adapter;
    protected GridView gridView;

    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (adapter == null) {
            adapter = new HomeScreenGridAdapter(getActivity(), this);
        }
        // Subclasses get the adapter after it exists but before the grid is bound to it.
        onCreatedAdapter();
        gridView = (GridView) getView().findViewById(R.id.home_grid_view);
        gridView.setAdapter(adapter);
        gridView.setFastScrollEnabled(true);
        getActivity().registerForContextMenu(gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view,
                                    final int position, long id) {
                // we enter the clicked item
                listener.onInventoryItemClickedToEnter(position, adapter, null, view);
            }
        });

    }

    @Override
    protected void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void notifyOnDownloadUpdate() {
        if (gridView != null) {
            // Redraws the visible cells without telling the adapter its data changed.
            gridView.invalidateViews();
        }
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable item) {
        // Per-item download updates are not handled here; the grid is left untouched and false is
        // returned.
        return false;
    }

    @Override
    public void bindAdItemToView(Advertisement selectedAd,
                                 InventoryItemsBaseAdapter.BaseViewHolder baseViewHolder) {
        HomeScreenGridAdapter.ViewHolder vh = null;
        if (baseViewHolder instanceof HomeScreenGridAdapter.ViewHolder) {
            vh = (HomeScreenGridAdapter.ViewHolder) baseViewHolder;
        }

        // Holders of any other type are left unchanged.
        if (vh == null) { //Pre-condition check
            return;
        }

        // Both art layouts are hidden so only the ad image shows in the cell; the helper then
        // fills it using mAdvImageWorker.
        vh.albumArtLayout.setVisibility(View.GONE);
        vh.nonArtLayout.setVisibility(View.GONE);
        vh.imgAdvertisement.setVisibility(View.VISIBLE);
        InventoryItemsBaseAdapter.applyAdPlacementInfoToView(selectedAd, vh.imgAdvertisement,
                                                             mAdvImageWorker, baseViewHolder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v3_home_fragment_gridview, container, false);
    }

    /**
     * Handles the preview, add album and scan album buttons
     *
     * @param view affected view
     */
    @Override
    public void onClick(View view) {
        // The preview button uses its tag's holder, including the holder's own adapter; a missing
        // holder means no action.
        if (view.getId() == R.id.preview_button) {
            HomeScreenGridAdapter.ViewHolder holder =
                    view.getTag() instanceof HomeScreenGridAdapter.ViewHolder ?
                            (HomeScreenGridAdapter.ViewHolder) view.getTag()
                            : null;

            if (holder != null) {
                listener.onInventoryItemClickedToPlay(holder.index, holder.adapter,
                                                      1, null);
            }
        } else if (view.getId() == R.id.home_grid_view_image_plus) {
            listener.onAddAlbumClick();
        } else if (view.getId() == R.id.home_grid_view_image_camera) {
            listener.onScanAlbumClick();
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    protected void onCreatedAdapter() {

    }

    @Override
    public String getCurrentActiveSearchQuery() {
        // The active search query is owned by the listener, not stored in this fragment.
        return listener.getCurrentActiveQuery();
    }

    @Override
    public Itemable getParentItem() {
        // Always a top level item
        return null;
    }


}
