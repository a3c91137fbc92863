/*
 * A compact now-playing bar: it shows the current track's title, artist and album, its album art,
 * a progress bar with current time and duration, and previous, play/pause and next buttons. When
 * the queue is empty, an invitation text is shown instead. All state is read from the inherited
 * playback manager. initViews binds the views in onActivityCreated, before the periodic refresh is
 * started. refreshCurrentTime redraws the time and progress and returns the delay in milliseconds
 * before its next run, adjusted to track length and bar width.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBasePlayerFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;
import com.elveto.playanywhere_guisupport_v3.views.StateButton;

import java.util.ArrayList;

public class CompactPlayerFragment extends LayoutBasePlayerFragment {
	
	
	private LinearLayout llControls;
	private LinearLayout llTextArea;
	
	private static final String TAG = "CompactPlayerFragment";
	private SquareRemoteSourceImageView mMediaArt;
	private TextView mTextViewSongName; 
	private TextView mTextViewArtistAlbumNames;
	private TextView mTextViewTrackDuration;
	private TextView mTextViewTrackCurrentTime;
	private StateButton mButtonBackwards;
	private StateButton mButtonForewards;
	private StateButton mPlayButton;
	private TextView mTextViewInvitation;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBarLoadingTrack;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v3_home_fragment_compact_player, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views must be bound before the timer starts, because every refresh writes to them.
		initViews();
		mImageWorker.setLoadingImage(R.drawable.thumb_small);
		initializeTimeHandlerToRefresh();
	}
	
	
	@Override
	protected void updateOnCampaignInit() {
	}
	
	@Override
	protected BitmapCache getBitmapCache() {
		return mBitmapCacheProvider.getCompactPlayerFragmentAlbumArtCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-syncs the buttons, track info and empty-queue layout, which may have changed while
		// the fragment was paused.
		updatePlaybackControls();
		updateNowPlayingInfo();
		updateOnQueueChanged(false);
		Logger.log(TAG, "onResume");
	}

	@Override
	public void updateOnQueueChanged(boolean keepPlaying) {
		Logger.log(TAG, "updateOnQueueChanged");
		ArrayList<Itemable> queue = mPlaybackManager.getQueueList();
		onPlayQueueUpdated(queue == null || queue.isEmpty());
	}
	
	
	@Override
	protected void updateNowPlayingInfo(){
		
		// With an empty queue the holder is told and the invitation is shown; the method returns
		// before asking for a current track.
		if (mPlaybackManager.isEmptyQueueList()) {
			mPlayerFragmentsHolder.onPlayQueueEmpty();
			onPlayQueueUpdated(true);
			return;
		}
		
		TrackDisplay track = mPlaybackManager.getCurrentTrack();
		if (track == null) {
			return;
		}
		
		onPlayQueueUpdated(false);
		
		if (mPlayerFragmentsHolder != null) {
			mPlayerFragmentsHolder.onPlayerDataAvailable();
		}
		
		mTextViewSongName.setText(track.getName());
		String artist_album = getString(R.string.compact_player_artist_album_text,
				track.getAlbumName(), track.getArtistName());
		mTextViewArtistAlbumNames.setText(artist_album);
		
		mMediaArt.setAlbumId(track.getAlbumId(),mImageWorker);
		// The duration is in milliseconds and is shown in seconds, for example 215000 becomes 215.
		if (mPlaybackManager.getDuration()>0){
			long duration_seconds = mPlaybackManager
					.getDuration() / 1000;
			String duration_string = GuiUtil
					.makeTimeString(getActivity(), duration_seconds);
			mTextViewTrackDuration.setText(duration_string);
		} else {
			mTextViewTrackDuration.setText(getString(R.string.no_duration));
		}
	}
	
	@Override
	protected void updatePlaybackControls() {
		
		// State 0 is the first drawable given in initViews: stop while playing, play while paused.
		// For the skip buttons, state 1 is the off drawable, shown when there is no previous or
		// next track.
		mPlayButton
				.updateToState(mPlaybackManager.isPlaying() ? 0
						: 1);
		mButtonBackwards
				.updateToState(mPlaybackManager.hasPrevious() ? 0
						: 1);
		mButtonForewards
				.updateToState(mPlaybackManager.hasNext() ? 0
						: 1);
		
		llControls.setVisibility(mPlaybackManager.isEmptyQueueList() ? View.GONE : View.VISIBLE);
		llTextArea.setVisibility(mPlaybackManager.isEmptyQueueList() ? View.GONE : View.VISIBLE);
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
	protected long refreshCurrentTime() {
		// Until the playback service is bound, it simply checks again in 500 ms.
		if (mPlaybackManager.isServiceBound()==false){
			return 500;
		}
		try {
					long next;
		
					long pos = mPlaybackManager
							.getCurrentPlayingPosition();
					long duration = mPlaybackManager.getDuration();
		
					// While loading, with an empty queue, or with an unknown position or duration,
					// both times show the no-duration text and the bars are zeroed; they are only
					// written when not already zero.
					if (mPlaybackManager.isLoading()
							|| mPlaybackManager.isEmptyQueueList() || pos < 0
							|| duration <= 0) {
						mTextViewTrackCurrentTime
								.setText(getString(R.string.no_duration));
						mTextViewTrackDuration
								.setText(getString(R.string.no_duration));
						if (mProgressBar.getProgress() != 0) {
							mProgressBar.setProgress(0);
						}
						if (mProgressBar.getSecondaryProgress() != 0) {
							mProgressBar.setSecondaryProgress(0);
						}
					} else {
						duration = fixDurationIfNeeded(
								mPlaybackManager.getCurrentTrack(),
								duration);
						refreshCurrentTimeText(pos, duration);
		
						// normalize progress and update the progress bar
						long val = 1000 * pos / duration;
						mProgressBar.setProgress((int) val);
		
						if (mPlaybackManager.isPlaying()) {
							mTextViewTrackCurrentTime.setVisibility(View.VISIBLE);
						} else {
							// blink the counter
							int vis = mTextViewTrackCurrentTime.getVisibility();
							mTextViewTrackCurrentTime
									.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
											: View.INVISIBLE);
							return 500;
						}
					}
					// The time left until the next whole second: position 12345 gives 655.
					next = 1000 - pos % 1000;
		
					int width = mProgressBar.getWidth();
					if (width == 0) {
						width = 320; // fallback width before layout
					}

					// Milliseconds per bar pixel. Example: a 240000 ms track on a 320 px bar gives
					// 750, which is more than 655, so 655 is returned. A 3000 ms track gives 9,
					// which is raised to 20.
					long smoothRefreshtime = duration / width;
					if (smoothRefreshtime > next) {
						// return the number of milliseconds
						// until the next full second, so
						// the counter can be updated at just the right time
						return next;
					}
					// we update the textbox less often if the progressbar can not be so
					// smooth
					if (smoothRefreshtime < 20) {
						return 20;
					}
					return smoothRefreshtime;
				} catch (Exception ex) {
					return 500;
				}		
	}

	
	private void initViews() {
		View layoutView = getView();
		llControls=(LinearLayout) layoutView.findViewById(R.id.compact_container_playing_controls);
		llTextArea=(LinearLayout) layoutView.findViewById(R.id.text_area);
		mMediaArt = (SquareRemoteSourceImageView)layoutView.findViewById(R.id.compact_player_album_art);
		mTextViewSongName = (TextView)layoutView.findViewById(R.id.compact_player_title);
		mTextViewArtistAlbumNames = (TextView)layoutView.findViewById(R.id.compact_player_album_artist_name);
		mTextViewTrackDuration = (TextView)layoutView.findViewById(R.id.music_nowplaying_playing_progress_song_length);
		mTextViewTrackCurrentTime = (TextView)layoutView.findViewById(R.id.music_nowplaying_playing_progress_current_time);
		mTextViewInvitation = (TextView)layoutView.findViewById(R.id.invitation);
		mButtonBackwards = (StateButton)layoutView.findViewById(R.id.compact_playing_controls_button_backwards);
		mButtonForewards = (StateButton)layoutView.findViewById(R.id.compact_playing_controls_button_forwards);
		mPlayButton = (StateButton)layoutView.findViewById(R.id.compact_playing_controls_button_playpause);
		// The index in each drawable array matches the state number passed to updateToState.
		mPlayButton.setStateDrawables(new int[]{R.drawable.playbar_btn_stop, R.drawable.playbar_btn_play});
		mButtonForewards.setStateDrawables(new int[]{R.drawable.nowplaying_player_ff_selector, R.drawable.player_ff_off});
		mButtonBackwards.setStateDrawables(new int[]{R.drawable.nowplaying_player_frw_selector, R.drawable.player_frw_off});
		mPlayButton.setOnClickListener(this);
		mButtonBackwards.setOnClickListener(this);
		mButtonForewards.setOnClickListener(this);
		mProgressBar = (ProgressBar)layoutView.findViewById(R.id.music_nowplaying_playing_progressbar);
		// This scale of 1000 is what refreshCurrentTime and updateDownloadProgress compute
		// against.
		mProgressBar.setMax(1000);
		mProgressBarLoadingTrack = (ProgressBar)layoutView.findViewById(R.id.music_nowplaying_playing_progressbar_loading_track);
		if (mPlaybackManager.isLoading()) {
			mProgressBarLoadingTrack.setVisibility(View.VISIBLE);
		} else {
			mProgressBarLoadingTrack.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void updateDownloadProgress(int percent) {	
		// Maps a download percentage onto the bar's scale: 40 percent gives 0.4 × 1000 = 400 as
		// secondary progress.
		double percentDouble = percent;
		double maxValueDouble = mProgressBar.getMax();
		double factor = percentDouble / 100.0F;
		mProgressBar.setSecondaryProgress((int) (factor * maxValueDouble));
	}
	

	private void refreshCurrentTimeText(
			long pos, long duration) {
		long currentSeconds = pos / 1000;
		long totalSeconds = duration / 1000;
		// Keeps the shown time from passing the duration: position 182000 with duration 181000
		// shows 181 seconds, not 182.
		if (currentSeconds > totalSeconds) {
			currentSeconds = totalSeconds;
		}
		String currentTime = GuiUtil.makeTimeString(
				getActivity(), currentSeconds);
		mTextViewTrackCurrentTime.setText(currentTime);
	}
	
	/**
	 * Swaps the controls and track text for the invitation when the queue is empty, and back again
	 * when it is not.
	 */
	private void onPlayQueueUpdated(boolean empty) {
		if (empty) {
			mTextViewTrackCurrentTime
					.setText(R.string.no_duration);
			mTextViewTrackDuration
					.setText(R.string.no_duration);
			mProgressBar.setProgress(0);
		}
		
		llControls.setVisibility(empty ? View.GONE : View.VISIBLE);
		llTextArea.setVisibility(empty ? View.GONE : View.VISIBLE);
		mTextViewInvitation.setVisibility(empty ? View.VISIBLE : View.GONE);
		
		// reset the album art to the placeholder
		if (empty){
			// Only the empty case resets the art; a filled queue gets its art from
			// updateNowPlayingInfo.
			mMediaArt.setImageDrawable(getResources().getDrawable(R.drawable.thumb_small),true);
		}
	}



	
}
