/*
 * Shows the current and next track, cover art, elapsed time and a seek bar for a player, and sends
 * play, skip and seek input to the playback manager it shares with its base class.
 * onActivityCreated binds every view in initializeViews, then starts the timed refresh. Each
 * update method reads view fields, so initializeViews must run first. refreshCurrentTime moves the
 * clock and bar and returns the delay until its next run. The seek-bar callbacks share
 * mPosOverride and mFromTouch with refreshCurrentTime, so a drag is not overwritten by the real
 * playback position. A slide-in options list hands the current track to an item-click listener for
 * sharing or adding to a playlist.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBasePlayerFragment;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;
import com.elveto.playanywhere_guisupport_v3.views.StateButton;

import java.util.ArrayList;

/**
 * Class to display now-playing info and the player controls
 */
public class PlayerFragment extends LayoutBasePlayerFragment implements SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "PlayerFragment";

    /**
     * Option IDs stored in each ItemBean by prepareArrayList; onItemClick casts the bean's long ID
     * to int and switches on these values.
     */
    private static final int ID_OPTION_FAV = 0;
    private static final int ID_OPTION_SHARE = 1;
    private static final int ID_OPTION_ADD_TO_PLAYLIST = 3;

    private RelativeLayout rlButtonOpen;
    private ImageButton mButtonOpenOptions;
    private ImageButton mButtonShuffle;
    private ImageButton mButtonLoop;
    private ImageButton mButtonCloseOptions;
    private LinearLayout llCloseOptions;
    private Button mActionButton;
    private StateButton mPlayButton;
    private StateButton mButtonBackwards;
    private StateButton mButtonForewards;
    private RelativeLayout rlOptions;

    private TextView mTextViewSongName;
    private TextView mTextViewArtistName;
    private TextView mTextViewAlbumName;
    private TextView mTextViewNextName;

    private TextView mTextViewTrackDuration;
    private TextView mTextViewTrackCurrentTime;

    private ListView lvOptions;

    private SquareRemoteSourceImageView mMediaArt;

    private ProgressBar mProgressBarLoadingTrack;

    /**
     * Position in milliseconds that replaces the service position while the user moves the seek
     * bar; -1 means no override, and refreshCurrentTime then reads the real position.
     */
    private long mPosOverride = -1;

    private SeekBar mSeekBarProgress;

    private ProgressBar mSavingIconProgressBar;
    private ImageView mImageViewSavedIcon;
    private ImageView mImageViewLocalIcon;

    /**
     * Times from SystemClock.elapsedRealtime that onProgressChanged uses to limit real seeks to
     * every 250 ms and clock-text updates to every 5 ms.
     */
    private long mLastSeekEventTime;
    private long mLastShortSeekEventTime;
    private AudioManager mAudioManager;

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. It decides whether a
     * progress change seeks at once, and it stops refreshCurrentTime from blinking the clock.
     */
    private boolean mFromTouch = false;

    private ImageWorker mAdvImageWorker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v3_fragment_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This worker reads from the adv bitmap cache, kept apart from the album-art cache that
        // getBitmapCache returns.
        mAdvImageWorker = new ImageUrlDownloadWorker(getActivity());
        mAdvImageWorker.addBitmapCache(mBitmapCacheProvider.getAdvBitmapCache());

        // Hardware volume keys change the music stream while this activity is shown.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Views must be bound before the timer starts and before onResume calls the update
        // methods, which dereference these fields.
        initializeViews();

        mImageWorker.setLoadingImage(R.drawable.thumb_large);

        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        // Starts the timed refresh of the base class; refreshCurrentTime below returns the delay
        // that is documented as the wait before the next refresh.
        initializeTimeHandlerToRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds all shown state on every resume, because playback may have changed while
        // hidden; the options layer always comes back closed.
        updatePlaybackControls();
        updateNowPlayingInfo();
        updateOptionsLayer(true);
        updateOnQueueChanged(false);
        Logger.log(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initializeViews() {
        View v = getView();

        rlButtonOpen = (RelativeLayout) v.findViewById(R.id.button_layer);
        rlOptions = (RelativeLayout) v.findViewById(R.id.opened_options_layer);

        mTextViewSongName = (TextView) v.findViewById(R.id.music_nowplaying_text_song_name);
        mTextViewArtistName = (TextView) v.findViewById(R.id.music_nowplaying_text_artist_name);
        mTextViewAlbumName = (TextView) v.findViewById(R.id.music_nowplaying_text_album_name);
        mTextViewNextName = (TextView) v.findViewById(R.id.music_nowplaying_text_next_track);

        mTextViewTrackDuration = (TextView) v.findViewById(R.id.music_nowplaying_playing_progress_song_length);
        mTextViewTrackCurrentTime = (TextView) v
                .findViewById(R.id.music_nowplaying_playing_progress_current_time);

        mPlayButton = (StateButton) v.findViewById(R.id.music_nowplaying_playing_controls_button_playpause);
        mButtonBackwards = (StateButton) v
                .findViewById(R.id.music_nowplaying_playing_controls_button_backwards);
        mButtonForewards = (StateButton) v
                .findViewById(R.id.music_nowplaying_playing_controls_button_forwards);

        mButtonShuffle = (ImageButton) v.findViewById(R.id.music_nowplaying_playing_controls_button_shuffle);
        mButtonLoop = (ImageButton) v.findViewById(R.id.music_nowplaying_playing_controls_button_loop);

        // State 0 is the first drawable and state 1 the second. The play button shows stop while
        // playing (0) and play while paused (1). Skip buttons show their off drawable (1) when
        // there is no next or previous track.
        mPlayButton.setStateDrawables(new int[] { R.drawable.playbar_btn_stop, R.drawable.playbar_btn_play });
        mButtonForewards.setStateDrawables(new int[] { R.drawable.nowplaying_player_ff_selector,
                R.drawable.player_ff_off });
        mButtonBackwards.setStateDrawables(new int[] { R.drawable.nowplaying_player_frw_selector,
                R.drawable.player_frw_off });

        mMediaArt = (SquareRemoteSourceImageView) v.findViewById(R.id.music_nowplaying_image_coverart);

        mImageViewSavedIcon = (ImageView) v.findViewById(R.id.music_nowplaying_saved_icon);
        mImageViewLocalIcon = (ImageView) v.findViewById(R.id.music_nowplaying_local_icon);

        mProgressBarLoadingTrack = (ProgressBar) v
                .findViewById(R.id.music_nowplaying_playing_progressbar_loading_track);

        mSeekBarProgress = (SeekBar) v.findViewById(R.id.music_nowplaying_playing_progress_progress_seekbar);
        // Progress is kept in thousandths of the duration; onProgressChanged, refreshCurrentTime
        // and updateDownloadProgress all scale by this max of 1000.
        mSeekBarProgress.setMax(1000);

        Drawable drawable = getResources().getDrawable(R.drawable.progbar_cache_marker);
        // Gives the thumb drawable bounds of its intrinsic size before it is set as the thumb.
        drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        mSeekBarProgress.setThumb(drawable);

        mPlayButton.setOnClickListener(this);
        mButtonBackwards.setOnClickListener(this);
        mButtonForewards.setOnClickListener(this);
        mButtonShuffle.setOnClickListener(this);
        mButtonLoop.setOnClickListener(this);

        mSeekBarProgress.setOnSeekBarChangeListener(this);

        mActionButton = (Button) v.findViewById(R.id.actionBtn);

        mActionButton.setOnClickListener(this);

        // Shuffle and loop stay visible only when their string resource equals "true" ignoring
        // case; any other value hides them.
        if (!getResources().getString(R.string.enable_shuffle).equalsIgnoreCase("true")) {
            mButtonShuffle.setVisibility(View.GONE);
        }

        if (!getResources().getString(R.string.enable_loop).equalsIgnoreCase("true")) {
            mButtonLoop.setVisibility(View.GONE);
        }

        mButtonOpenOptions = (ImageButton) v.findViewById(R.id.btn_open_options);
        mButtonOpenOptions.setOnClickListener(this);
        mButtonCloseOptions = (ImageButton) v.findViewById(R.id.btn_close_options);
        mButtonCloseOptions.setOnClickListener(this);

        llCloseOptions = (LinearLayout) v.findViewById(R.id.close_btn_layer);
        // The whole close layer acts as a close button and reaches onClick through the same case
        // as btn_close_options.
        llCloseOptions.setClickable(true);
        llCloseOptions.setOnClickListener(this);

        lvOptions = (ListView) v.findViewById(R.id.options_list);
        ArrayList<Object> options = prepareArrayList();
        HomeScreenMenuListViewAdapter homeScreenMenuListViewAdapter = new HomeScreenMenuListViewAdapter(
                getActivity(), options);
        lvOptions.setAdapter(homeScreenMenuListViewAdapter);

        lvOptions.setOnItemClickListener(this);

        // The loading spinner starts hidden; displayLoading shows it again.
        removeLoading();
    }

    @Override
    public void onClick(View v) {

        // Full-size and compact control IDs share cases, so one handler serves both layouts. The
        // clicked StateButton is switched at once rather than waiting for updatePlaybackControls.
        switch (v.getId()) {
            case R.id.music_nowplaying_playing_controls_button_playpause:
            case R.id.compact_playing_controls_button_playpause:
                if (mPlaybackManager.isPlaying()) {
                    mPlaybackManager.pause();
                    if (v instanceof StateButton)
                        ((StateButton) v).updateToState(1);
                } else {
                    mPlaybackManager.play();
                    if (v instanceof StateButton)
                        ((StateButton) v).updateToState(0);
                }
                break;
            case R.id.music_nowplaying_playing_controls_button_backwards:
            case R.id.compact_playing_controls_button_backwards:
                // Skips only when a neighbour track exists; otherwise the click does nothing.
                if (mPlaybackManager.hasPrevious())
                    mPlaybackManager.prev();
                break;
            case R.id.music_nowplaying_playing_controls_button_forwards:
            case R.id.compact_playing_controls_button_forwards:
                if (mPlaybackManager.hasNext())
                    mPlaybackManager.next();
                break;
            case R.id.btn_open_options:
                updateOptionsLayer(false);
                break;
            case R.id.btn_close_options:
            case R.id.close_btn_layer:
                updateOptionsLayer(true);
                break;
            default:
                // All other IDs go to the base class, including the action button, shuffle and
                // loop.
                super.onClick(v);
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (!fromUser || !mPlaybackManager.isServiceBound()) {
            // We're not interested in programmatically generated changes to
            // the progress bar's position.
            return;
        }

        long now = SystemClock.elapsedRealtime();

        // During a touch drag a real seek happens at most every 250 ms. Between those, the branch
        // below only moves the clock text, at most every 5 ms. The final position is still
        // applied, because onStopTrackingTouch seeks to mPosOverride. Key changes always seek.
        if (!mFromTouch || (now - mLastSeekEventTime) > 250) {
            // Only seek once every 250ms to avoid flooding the playback
            // manager with calls while the SeekBar is updating.
            mLastSeekEventTime = now;
            // The short-seek time is reset as well, so the text-only branch waits at least 5 ms
            // after a real seek.
            mLastShortSeekEventTime = now;
            // Progress is in thousandths of the duration because the bar max is 1000. For example,
            // 500 of a 240000 ms track is 120000 ms.
            mPosOverride = mPlaybackManager.getDuration() * progress / 1000;
            mPlaybackManager.seekTo(mPosOverride);

            // A key change clears the override at once so refreshing goes back to the real
            // position. During a drag it is kept so onStopTrackingTouch can seek to the last spot.
            if (!mFromTouch) {
                mPosOverride = -1;
            }
        } else if ((now - mLastShortSeekEventTime) > 5) {
            // we're already in short seekevent mode
            // Throttle to once every 5ms (5ms => 200Hz)
            mLastShortSeekEventTime = now;
            // Only the clock text follows the finger here; the bar is already where the user put
            // it, and the real seek waits for the 250 ms branch or for the end of the touch.
            long duration = mPlaybackManager.getDuration();

            mPosOverride = duration * progress / 1000;
            refreshCurrentTimeText(mPosOverride, duration);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // Zeroing the last seek time makes the first change of a drag always pass the 250 ms test
        // and seek. The clock is shown in case the paused blink left it hidden.
        mLastSeekEventTime = 0;
        mFromTouch = true;
        mTextViewTrackCurrentTime.setVisibility(View.VISIBLE);

    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Seeks to the last computed position, which covers a drag whose final change fell in the
        // text-only branch; -1 means nothing moved during the touch.
        if (mPosOverride != -1) {
            mPlaybackManager.seekTo(mPosOverride);
        }

        mPosOverride = -1;
        mFromTouch = false;

    }

    /**
     * Refreshes the current time textview
     *
     * @param position current position in milliseconds
     * @param duration track duration in milliseconds
     */
    private void refreshCurrentTimeText(final long position, final long duration) {
        // Clamped to the duration so the clock never passes the track length; integer division
        // truncates, so 59999 ms shows as 59 seconds.
        long refreshValueSeconds = Math.min(position / 1000, duration / 1000);

        mTextViewTrackCurrentTime
                .setText(GuiUtil.makeTimeString(getActivity(), refreshValueSeconds));
    }

    /**
     * true shows the open button and hides the options; false does the reverse, so the two layers
     * are never visible together.
     */
    protected void updateOptionsLayer(boolean isClosed) {
        rlOptions.setVisibility(isClosed ? View.GONE : View.VISIBLE);
        rlButtonOpen.setVisibility(isClosed ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void updateOnCampaignInit() {
    }

    @Override
    public void updateOnQueueChanged(boolean gotQueueChanged) {
        Logger.log(TAG, "updateOnQueueChanged");
    }

    @Override
    protected BitmapCache getBitmapCache() {
        // Album art for this fragment comes from the playing fragments' cache.
        return mBitmapCacheProvider.getPlayingFragmentsAlbumArtCache();
    }

    @Override
    protected void updateNowPlayingInfo() {
        TrackDisplay currentTrack = mPlaybackManager.getCurrentTrack();
        TrackDisplay nextTrack = mPlaybackManager.getNextTrack();
        // With no current track nothing is updated, and the previous text stays on screen.
        if (currentTrack == null) {
            return;
        }

        mTextViewSongName.setText(currentTrack.getName());
        mTextViewArtistName.setText(currentTrack.getArtistName());
        mTextViewAlbumName.setText(currentTrack.getAlbumName());
        if (nextTrack != null) {
            mTextViewNextName.setText(getString(R.string.player_next_track_text,
                    nextTrack.getName(), nextTrack.getArtistName()));
            mTextViewNextName.setVisibility(View.VISIBLE);
        } else {
            mTextViewNextName.setVisibility(View.GONE);
        }

        // The saved icon is shown when the track is either cached or locked.
        if (currentTrack.isCached() || currentTrack.isLocked()) {
            mImageViewSavedIcon.setVisibility(View.VISIBLE);
        } else {
            mImageViewSavedIcon.setVisibility(View.GONE);
        }

        // Duration is in milliseconds and shown in seconds; zero or a negative value shows the
        // no_duration text.
        if (mPlaybackManager.getDuration() > 0) {
            mTextViewTrackDuration.setText(GuiUtil.makeTimeString(getActivity(),
                    (mPlaybackManager.getDuration()) / 1000L));
        } else {
            mTextViewTrackDuration.setText(getString(R.string.no_duration));
        }

        mMediaArt.setAlbumId(currentTrack.getAlbumId(), mImageWorker);

        // Asks the base class for the next time refresh, with 1 as its argument.
        queueNextRefresh(1);
    }

    @Override
    protected void updatePlaybackControls() {
        // Paused gives state 1 and playing gives state 0, matching what onClick sets.
        mPlayButton.updateToState(!mPlaybackManager.isPlaying() ? 1 : 0);
        mButtonBackwards
                .updateToState(!mPlaybackManager.hasPrevious() ? 1 : 0);
        mButtonForewards
                .updateToState(!mPlaybackManager.hasNext() ? 1 : 0);
    }

    /**
     * Updates the progress bar and time TextViews to the current state.
     *
     * @return delay in milliseconds until the next refresh
     */
    @Override
    protected long refreshCurrentTime() {

        // While the service is unbound, asks to be called again after 500 ms.
        if (!mPlaybackManager.isServiceBound()) {
            return 500;
        }

        try {
            // During a drag the override is used, so the bar stays under the finger.
            long pos = mPosOverride < 0 ? mPlaybackManager.getCurrentPlayingPosition() : mPosOverride;
            long duration = mPlaybackManager.getDuration();
            // While loading, or with no valid position or duration, both clocks show placeholders
            // and the bar is reset to 0.
            if (mPlaybackManager.isLoading() || pos < 0 || duration <= 0) {
                mTextViewTrackCurrentTime.setText(getString(R.string.no_duration));
                mTextViewTrackDuration.setText(getString(R.string.no_duration));

                if (mSeekBarProgress.getProgress() != 0) {
                    mSeekBarProgress.setProgress(0);
                }
            } else {
                // The duration is passed through the base class's fixDurationIfNeeded with the
                // current track before it is used for scaling.
                duration = fixDurationIfNeeded(mPlaybackManager.getCurrentTrack(), duration);

                refreshCurrentTimeText(pos, duration);

                // For example, 60000 ms into a 240000 ms track gives 1000 * 60000 / 240000 = 250.
                int progress = (int) (1000 * pos / duration);
                mSeekBarProgress.setProgress(progress);

                // While dragging, the clock visibility is left alone and the next refresh comes in
                // 500 ms.
                if (mFromTouch) {
                    return 500;
                } else if (!mPlaybackManager.isPlaying()) {
                    // blink the current time while paused
                    int visibility = mTextViewTrackCurrentTime.getVisibility();
                    // Toggled on each 500 ms call, so the paused clock shows for half a second and
                    // hides for half a second.
                    if (visibility == View.INVISIBLE) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    mTextViewTrackCurrentTime.setVisibility(visibility);

                    return 500;
                } else {
                    mTextViewTrackCurrentTime.setVisibility(View.VISIBLE);
                }
            }

            // calculate the number of milliseconds until the next full second,
            // so the counter can be updated at just the right time
            long remaining = 1000 - pos % 1000;

            // The update interval is set to the longest gap between two
            // visual changes (e.g. 1 pixel move).
            int width = mSeekBarProgress.getWidth();

            // A zero width, such as before layout, would divide by zero below, so 320 is used
            // instead.
            if (width == 0) {
                width = 320; // We don't know a width yet -- let's just assume
                // a size of
                // 320.
            }

            // Milliseconds of track per pixel of bar. Take pos 61234: remaining is 766. A 240000
            // ms track at width 320 gives 750, so 750 is returned. The result never drops below
            // 20, and with a duration of zero or less it is always 20.
            long smoothrefreshtime = duration / width;

            if (smoothrefreshtime > remaining)
                return remaining;
            if (smoothrefreshtime < 20) {
                return 20;
            }

            return smoothrefreshtime;

        } catch (Exception ignored) {
        }
        return 500;
    }

    @Override
    protected void displayLoading() {
        mProgressBarLoadingTrack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void removeLoading() {
        mProgressBarLoadingTrack.setVisibility(View.GONE);
    }

    @Override
    protected void updateDownloadProgress(int downloadProgress) {
        // Download progress is a percentage scaled to the bar's max; for example 40 becomes 400 of
        // 1000.
        mSeekBarProgress.setSecondaryProgress((int) ((downloadProgress / 100d)
                * mSeekBarProgress.getMax()));
    }

    private ArrayList<Object> prepareArrayList() {
        ArrayList<Object> optionsList = new ArrayList<>();

        // The entries appear in the list in the order they are added here.
        AddObjectToList(R.drawable.btn_play_share_grey, getString(R.string.butShare), ID_OPTION_SHARE, optionsList);
        AddObjectToList(R.drawable.btn_play_addtoplaylist_grey, getString(R.string.butAddToPlaylist),
                ID_OPTION_ADD_TO_PLAYLIST, optionsList);

        return optionsList;
    }

    /**
     * Wraps an icon, title and ID in an ItemBean and appends it to the given list.
     */
    private void AddObjectToList(int image, String title, long id, ArrayList<Object> objectlist) {
        ItemBean objModel = new ItemBean();
        objModel.setImage(image);
        objModel.setTitle(title);
        objModel.setID(id);
        objectlist.add(objModel);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from the adapter by position; anything that is not an ItemBean is
        // ignored.
        Object o = lvOptions.getAdapter().getItem(position);
        if (o instanceof ItemBean) {
            int itemId = (int) ((ItemBean) o).getID();
            TrackDisplay currentTrack = mPlaybackManager.getCurrentTrack();
            // With no current track the click does nothing and the options layer stays open.
            if (currentTrack == null)
                return;
            switch (itemId) {
                case ID_OPTION_SHARE:
                    mInventoryItemClickListener.onInventoryItemRequestToShare(currentTrack);
                    // The layer closes only after the request has been passed to the listener.
                    updateOptionsLayer(true);
                    break;
                case ID_OPTION_ADD_TO_PLAYLIST:
                    mInventoryItemClickListener.onInventoryItemRequestToAddToPlaylist(currentTrack);
                    updateOptionsLayer(true);
                    break;
            }
        }
    }

    /**
     * Collapses the options layer, the same as pressing its close button.
     */
    public void onClosed() {
        updateOptionsLayer(true);
    }
}
