/*
 * Home screen grid adapter: it builds tile views and leaves the content binding to the base
 * class's bindItemToView. getView inflates a tile once, caches its sub-views in a ViewHolder, and
 * stamps the holder with the position and this adapter. It skips binding whenever the container is
 * not added. After binding, the holder's id is the item's primary id, or 0 when there is no item.
 * getAllItems exposes the items list through InventoryItemsContainer.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.elveto.playanywhere_guisupport_v3.views.RemoteBackgroundRelativeLayout;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class HomeScreenGridAdapter extends InventoryItemsBaseAdapter implements InventoryItemsContainer {

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // INNER CLASSES

    public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder {
        public RemoteBackgroundRelativeLayout albumArtLayout;

        public RemoteSourceImageView imgAlbumCover;

        public ImageView camera;

        public ProgressWheel progressWheel;

        public ImageView imgStatusIcon;

        public TextView title;

        public TextView subtitle1;

        public TextView subtitle2;

        public ImageView bonusBadge;

        public ImageView newBadge;

        public ImageView triangleIcon;

        public ImageView imgAdvertisement;

        public RelativeLayout nonArtLayout;

        public ImageButton plus;

        public ProgressBar loadingProgress;

        /**
         * Primary id of the item last bound, or 0 when bindItemToView returned no item.
         */
        public long id;

        /**
         * Adapter position of the tile, rewritten on every getView call, including calls that skip
         * binding.
         */
        public int index;

        public int version = -1;

        /**
         * Set to this adapter on each getView, so code holding the tile's tag can reach the items
         * through InventoryItemsContainer.
         */
        public InventoryItemsContainer adapter;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS

    public HomeScreenGridAdapter(Context context, HomeScreenContainer container) {
        // Both fields belong to the base class. container.isAdded gates every bind in getView.
        this.context = context;
        this.container = container;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.v3_home_grid_view_item, null);

            ViewHolder holder = new ViewHolder();
            holder.albumArtLayout = (RemoteBackgroundRelativeLayout) convertView
                    .findViewById(R.id.home_grid_view_album);
            holder.nonArtLayout = (RelativeLayout) convertView
                    .findViewById(R.id.home_grid_view_non_album);
            holder.imgAdvertisement = (ImageView) convertView
                    .findViewById(R.id.home_grid_view_ad);

            holder.imgAlbumCover = (RemoteSourceImageView) convertView
                    .findViewById(R.id.home_grid_view_cover);

            holder.progressWheel = (ProgressWheel) convertView
                    .findViewById(R.id.caching_prgrBarWheel);
            // Wheel padding is set once per inflated tile. Recycled tiles keep it, so it is not
            // reapplied per bind.
            holder.progressWheel.setPaddingTop(10);
            holder.progressWheel.setPaddingBottom(0);
            holder.progressWheel.setPaddingLeft(10);
            holder.progressWheel.setPaddingRight(0);
            holder.imgStatusIcon = (ImageView) convertView.findViewById(R.id.track_status_icon);

            holder.title = (TextView) convertView.findViewById(R.id.home_grid_title);
            holder.subtitle1 = (TextView) convertView.findViewById(R.id.home_grid_subtitle1);
            holder.subtitle2 = (TextView) convertView.findViewById(R.id.home_grid_subtitle2);

            holder.bonusBadge = (ImageView) convertView.findViewById(R.id.home_grid_view_image_bonus);
            holder.newBadge = (ImageView) convertView.findViewById(R.id.home_grid_view_image_new);

            holder.camera = (ImageView) convertView.findViewById(R.id.home_grid_view_image_camera);
            holder.plus = (ImageButton) convertView.findViewById(R.id.home_grid_view_image_plus);

            holder.loadingProgress = (ProgressBar) convertView.findViewById(R.id.home_grid_view_progress);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Set before the isAdded check, so even unbound tiles carry their current position and
        // owner.
        holder.index = index;
        holder.adapter = this;

        // While the container is not added, the view is returned as is. A recycled tile still
        // shows its previous content.
        if (!container.isAdded()) {
            return convertView;
        }
        // The base class fills the holder's views and returns the bound item, or null.
        final Itemable item = bindItemToView(index, holder);
        holder.id = item != null ? item.getPrimaryId() : 0;

        return convertView;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // INVENTORY ITEMS CONTAINER

    @Override
    public ArrayList<Itemable> getAllItems() {
        // Returns the adapter's own list rather than a copy.
        return items;
    }
}
