/*
 * Fills a gallery of one artist's albums with cover tiles, ad slots and each album's caching
 * status. getView reuses rows through ViewHolder. When itemsOffset is positive, position 0 is a
 * fixed "all songs" tile. If ads are allowed, every adNumb-th position is an ad slot bound through
 * the base class, where adNumb comes from Configuration for the fetcher's zone. Other positions
 * are mapped through getArrayListIndex to an item. An AlbumDisplay tile shows a saved icon once
 * all its tracks are cached or locked, and a progress wheel while some still are not. The selector
 * mark appears only at indexSelected while selectorVisibility is true.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ContentsListViewFragment;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class AlbumsOfArtistGalleryAdapter extends ContentsListViewFragment.ContentsListAdapter {
    private static final String TAG = "AlbumsOfArtistGalleryAdapter";
    /**
     * Loads album covers, while advImageWorker loads ad images, so the two kinds of tile keep
     * separate workers.
     */
    protected ImageWorker imageWorker;

    protected ImageWorker advImageWorker;

    /**
     * Defaults to 0, so the first tile is marked until a caller picks another.
     */
    protected int indexSelected = 0;

    protected boolean selectorVisibility = true;

    public AlbumsOfArtistGalleryAdapter(final Context context, final InventoryFetcher inventoryFetcher,
                                        ImageWorker imageWorker,
                                        final ImageWorker advImageWorker) {
        super();
        this.context = context;
        this.inventoryFetcher = inventoryFetcher;
        this.imageWorker = imageWorker;
        this.advImageWorker = advImageWorker;
    }

    /**
     * Only stores the index. Tiles show it the next time getView runs for them.
     */
    public void setIndexSelected(final int indexSelected) {
        this.indexSelected = indexSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and view lookups happen once per new view, and the holder is kept in the tag
        // for recycled views.
        if(null == convertView) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.v3_contents_album_of_artist, null);
            ViewHolder holder = new ViewHolder();
            holder.album = (RemoteSourceImageView) convertView.findViewById(R.id.album);
            holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.caching_prgrBarWheel);
            holder.imgStatusIcon = (ImageView) convertView.findViewById(R.id.album_status_icon);
            holder.txtAllSongsTitle = (TextView) convertView.findViewById(R.id.allsongs_title);
            holder.imgSelector = (ImageView) convertView.findViewById(R.id.selector);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // Set before the branches, so the selector rule applies equally to the all-songs tile, ad
        // slots and albums.
        holder.imgSelector.setVisibility(selectorVisibility && position == indexSelected ? View.VISIBLE : View.GONE);
        // The leading tile exists only when the list is offset. holder.id is reset to 0 so that a
        // later album reusing this view reloads its cover.
        if(position == 0 && itemsOffset > 0) {
            holder.album.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.album_of_artist_background));
            holder.imgStatusIcon.setVisibility(View.GONE);
            holder.progressWheel.setVisibility(View.GONE);
            holder.txtAllSongsTitle.setVisibility(View.VISIBLE);
            holder.id = 0;
        } else {
            holder.txtAllSongsTitle.setVisibility(View.GONE);
            // -1 when ads are not allowed fails the adNumb > 0 test, which turns ad slots off.
            // With adNumb 4, positions 3, 7 and 11 become ads because (3 + 1) % 4 == 0.
            int adNumb = isAdsAppearanceAllowed() ? Configuration.getAdNumberByZone(inventoryFetcher.getZoneName()) : -1;
            if(adNumb > 0 && (position + 1) % adNumb == 0) {
                // Records this position as an ad placement with no ad object attached.
                indexToPlacement.put(position, null);
                bindAdItemToView(null, holder);
                holder.imgStatusIcon.setVisibility(View.GONE);
                holder.progressWheel.setVisibility(View.GONE);
                holder.id = 0;
            } else {

                // Converts the adapter position into an index of the item list before fetching the
                // item.
                final Itemable item = (Itemable) getItem(getArrayListIndex(position));

                if(item instanceof AlbumDisplay) {
                    final AlbumDisplay album = (AlbumDisplay) item;

                    // Reloads the cover only when the recycled holder last showed a different
                    // album. A new holder, and one last used for the tile or an ad, has id 0.
                    if(holder.id != album.getPrimaryId()) {
                        holder.album.setVisibility(View.VISIBLE);
                        holder.album.setAlbumId(album.getPrimaryId(), imageWorker);
                    }

                    final int total = album.getTotalCount();
                    final int syncing = album.getSyncingCount();
                    final int cached = album.getCachedCount();
                    final int locked = album.getLockedCount();

                    if(syncing + cached + locked > 0) {
                        // Syncing tracks do not count toward completion. Only when cached plus
                        // locked equals total is the saved icon shown instead of the wheel.
                        if(total == (cached + locked)) {
                            holder.progressWheel.setVisibility(View.GONE);
                            holder.imgStatusIcon.setVisibility(View.VISIBLE);
                            holder.imgStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.saved));
                        } else {
                            holder.imgStatusIcon.setVisibility(View.GONE);
                            holder.progressWheel.setVisibility(View.VISIBLE);
                            // Maps completed tracks onto the wheel's 0–360 range. For example,
                            // total 10 with 3 cached and 2 locked gives 360 * 5 / 10 = 180, a half
                            // circle.
                            int progress = (360 * (cached + locked)) / total;
                            // Caps the value at a full circle if the counts ever add up to more
                            // than total.
                            progress = Math.min(progress, 360);
                            holder.progressWheel.setProgress(progress);
                        }

                    } else {
                        holder.imgStatusIcon.setVisibility(View.GONE);
                        holder.progressWheel.setVisibility(View.GONE);
                    }

                    // Stored so the next bind of this holder can skip reloading an unchanged
                    // cover.
                    holder.id = album.getPrimaryId();
                }
            }
        }


        return convertView;
    }

    /**
     * Renders the ad into the same image view that album covers use, with the ad worker.
     */
    protected void bindAdItemToView(final Advertisement adv, final ViewHolder holder) {
        applyAdPlacementInfoToView(adv, holder.album, advImageWorker, holder);
    }

    public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder {
        public RemoteSourceImageView album;

        /**
         * Primary id of the album last shown, or 0 after the all-songs tile, an ad slot, or a
         * freshly inflated view.
         */
        public long id;

        public ProgressWheel progressWheel;

        public ImageView imgStatusIcon;

        public TextView txtAllSongsTitle;

        public ImageView imgSelector;
    }

    @Override
    public ArrayList<Itemable> getAllItems() {
        // Returns the adapter's own list rather than a copy.
        return items;
    }

    /**
     * Like setIndexSelected, this takes effect only on the next getView.
     */
    public void setSelectorVisibility(final boolean visible) {
        this.selectorVisibility = visible;
    }
}
