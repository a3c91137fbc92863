/*
 * Binds track rows for the contents list screens. getView reuses each row's ViewHolder, and bind
 * fills it from the TrackDisplay at that position, reading connectivity, the current track and the
 * cache progress at bind time, so a row shows new state only when it is drawn again. Subclasses
 * change the layout, colors, play marker and subtitle lines through the protected hooks, and
 * finishBindItemToView runs last. Fetch completion runs an optional callback after the base class
 * has handled it.
 */
package com.elveto.Jukebox_MnB_Prod.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.base.ContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

/**
 * Track rows of the contents screens, fetched through an InventoryFetcher. The row buttons go to
 * the fragment's click listener with the ViewHolder as their tag. rowLayoutFlags: FLAG_EDIT rows
 * (the drag list) have no buttons, FLAG_ALBUM rows show the artist instead of the album, FLAG_COVER
 * rows show the album cover.
 */
public class TracksListAdapter extends ContentsListViewFragment.ContentsListAdapter
{
    /**
     * Bit flags combined with OR in rowLayoutFlags; FLAG_ALBUM | FLAG_COVER, which is 96, shows
     * both the artist and the cover.
     */
    public static final int FLAG_EDIT = 2;
    public static final int FLAG_ALBUM = 32;
    public static final int FLAG_COVER = 64;

    /**
     * Optional hook run after every fetch completes; null means nothing extra runs.
     */
    protected Runnable runnableOnFetchCompleted;
    protected final View.OnClickListener anyItemClickListener;
    protected final ImageWorker imageWorker;
    protected final int rowLayoutFlags;

    public TracksListAdapter(Context context, InventoryFetcher fetcher,
            OnInventoryItemViewClickListener inventoryItemClickListener,
            View.OnClickListener anyItemClickListener,
            ImageWorker imageWorker, ImageWorker advImageWorker, int rowLayoutFlags)
    {
        // Row button clicks go to anyItemClickListener, and imageWorker loads the covers of
        // FLAG_COVER rows.
        this.context = context;
        this.inventoryFetcher = fetcher;
        this.anyItemClickListener = anyItemClickListener;
        this.imageWorker = imageWorker;
        this.rowLayoutFlags = rowLayoutFlags;
    }

    public void setRunnableOnFetchCompleted(Runnable runnable)
    {
        runnableOnFetchCompleted = runnable;
    }

    @Override
    protected void onFetchCompleted(boolean bFullRefresh)
    {
        super.onFetchCompleted(bFullRefresh);
        if (runnableOnFetchCompleted != null)
            runnableOnFetchCompleted.run();
    }

    @Override
    public ArrayList<Itemable> getAllItems()
    {
        // Returns the base class's items list itself, so callers see later changes to it.
        return items;
    }

    protected int getTitleColor()
    {
        return context.getResources().getColor(R.color.title_color);
    }

    protected int getSecondarySubtitleColor()
    {
        return context.getResources().getColor(R.color.subtitle2_color);
    }

    protected int getViewIdToInflate()
    {
        return R.layout.v3_home_list_view_item_tracks_3lines;
    }

    protected boolean shouldDisplayPlayMarker()
    {
        return true;
    }

    /**
     * hasBeenPlayed: the row is the current track and shows the play marker in place of the duration.
     */
    protected void finishBindItemToView(TrackDisplay entry, ViewHolder holder, boolean hasBeenPlayed)
    {
        // subtitle2 is always hidden here. The right subtitle shows the duration only when it is
        // positive and the row is not the current track.
        holder.subtitle1.setText((rowLayoutFlags & FLAG_ALBUM) != 0 ? entry.getArtistName() : entry.getAlbumName());
        holder.subtitle2.setVisibility(View.GONE);
        holder.subtitle_right.setVisibility(hasBeenPlayed || entry.getDuration() <= 0 ? View.GONE : View.VISIBLE);
        holder.subtitle_right.setText(GuiUtil.makeTimeString(context, entry.getDuration()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row gets its ViewHolder as its tag once; a recycled row reuses it, and only the
        // index and the bound data change.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(getViewIdToInflate(), parent, false);
            convertView.setTag(new ViewHolder(convertView, anyItemClickListener));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.index = position;
        Object item = getArrayListItem(position);
        if (item instanceof TrackDisplay)
            bind((TrackDisplay) item, holder);
        return convertView;
    }

    private void bind(TrackDisplay track, ViewHolder holder)
    {
        // A row is dimmed when the device is offline and the track cannot play offline.
        boolean dimmed = !Utils.isDeviceOnline() && !track.isPlayableOffline();
        int offline = context.getResources().getColor(R.color.offline_color);
        holder.title.setText(track.getName());
        holder.title.setTextColor(dimmed ? offline : getTitleColor());
        holder.subtitle2.setTextColor(dimmed ? offline : getSecondarySubtitleColor());

        boolean cover = (rowLayoutFlags & FLAG_COVER) != 0;
        holder.icon.setVisibility(cover ? View.VISIBLE : View.GONE);
        if (cover)
            holder.icon.setAlbumId(track.getAlbumId(), imageWorker);

        Itemable current = PlaybackManager.getInstance().getCurrentTrack();
        // The current track is matched by primary id, so the marker appears in any list that shows
        // the playing track.
        boolean playing = shouldDisplayPlayMarker() && current != null && current.getPrimaryId() == track.getPrimaryId();
        holder.playMarker.setVisibility(playing ? View.VISIBLE : View.GONE);

        // A negative progress means nothing is caching: the wheel is hidden and the status icon
        // shows for a saved or queued track. Progress is clamped to 0..360 for the wheel, so 400
        // shows as 360.
        int progress = CacheManager.getInstance().itemProgressForWheel(track);
        holder.wheel.setVisibility(progress >= 0 ? View.VISIBLE : View.GONE);
        holder.wheel.setProgress(Math.min(Math.max(progress, 0), 360));
        holder.statusIcon.setVisibility(progress < 0 && (track.isPlayableOffline() || track.isInQueue()) ? View.VISIBLE : View.GONE);
        // Offline-playable tracks get the saved icon; a queued track not yet offline gets the
        // waiting icon.
        holder.statusIcon.setImageResource(track.isPlayableOffline() ? R.drawable.saved : R.drawable.saved_waiting);
        ContextUtils.applyImageButtonSaveState(holder.save, track.isPlayableOffline(), context.getResources());

        // FLAG_EDIT hides all four row buttons.
        int buttons = (rowLayoutFlags & FLAG_EDIT) != 0 ? View.GONE : View.VISIBLE;
        for (ImageButton button : new ImageButton[]{holder.preview, holder.save, holder.addToPlaylist, holder.share})
            button.setVisibility(buttons);
        // Runs last, so subclass overrides see the row after the common binding.
        finishBindItemToView(track, holder, playing);
    }

    /**
     * Each button's tag is this holder, so the shared click listener can read index to find the
     * row's item.
     */
    public static class ViewHolder extends BaseViewHolder
    {
        public int index;
        public TextView title, subtitle1, subtitle2, subtitle_right;
        public RemoteSourceImageView icon;
        public ImageView playMarker, statusIcon;
        public ProgressWheel wheel;
        public ImageButton preview, save, addToPlaylist, share;

        ViewHolder(View row, View.OnClickListener clickListener)
        {
            title = (TextView) row.findViewById(R.id.home_grid_title);
            subtitle1 = (TextView) row.findViewById(R.id.home_grid_subtitle1);
            subtitle2 = (TextView) row.findViewById(R.id.home_grid_subtitle2);
            subtitle_right = (TextView) row.findViewById(R.id.home_grid_subtitle_right);
            icon = (RemoteSourceImageView) row.findViewById(R.id.rowIcon);
            playMarker = (ImageView) row.findViewById(R.id.play_marker);
            statusIcon = (ImageView) row.findViewById(R.id.track_status_icon);
            wheel = (ProgressWheel) row.findViewById(R.id.caching_prgrBarWheel);
            preview = (ImageButton) row.findViewById(R.id.preview_button);
            save = (ImageButton) row.findViewById(R.id.btn_save);
            addToPlaylist = (ImageButton) row.findViewById(R.id.btn_add_to_playlist);
            share = (ImageButton) row.findViewById(R.id.btn_share);
            for (ImageButton button : new ImageButton[]{preview, save, addToPlaylist, share})
            {
                button.setTag(this);
                button.setOnClickListener(clickListener);
            }
        }
    }
}
