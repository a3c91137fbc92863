/*
 * Shows a compact now-playing strip for one track: album art, a title line, a subtitle built from
 * a format string with album and artist, and a loading spinner. The host must call setData before
 * the view is built, because onActivityCreated reads the stored item and image worker. A tap on
 * the art asks the activity, expected to implement PlayingFragmentsHolder, to open the sliding
 * drawer. Of the base class's update hooks, only displayLoading and removeLoading act; the others
 * are empty, and refreshCurrentTime returns 0.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBasePlayerFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.PlayingFragmentsHolder;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;

public class CompactPlayerPageFragment extends LayoutBasePlayerFragment {

	private static final String TAG = "CompactPlayerPageFragment";
	
	private SquareRemoteSourceImageView mAlbumArt;
	private TextView mTitle;
	private TextView mSubtitle;
	private LinearLayout llTitles;
	/**
	 * Set in onAttach by casting the activity; if the activity does not implement
	 * PlayingFragmentsHolder, the failure is only logged and this stays null.
	 */
	protected PlayingFragmentsHolder mPlayerFragmentsHolder;
	private ProgressBar mProgressBarLoadingTrack;
	
	private Itemable mItem;
	private ImageWorker mImageWorker;
	
	/**
	 * Only stores the track and image worker; onActivityCreated uses them later, so call this
	 * before that step or the art and titles keep whatever the layout defines.
	 */
	public void setData(Itemable itemable, ImageWorker imgWorker) {
		mItem = itemable;
		mImageWorker = imgWorker;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mPlayerFragmentsHolder = (PlayingFragmentsHolder)activity;	
		} catch (ClassCastException cce) {
				cce.printStackTrace();
				Logger.log(TAG, "onAttach", cce);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.v3_compact_player_page, container, false);
		
		mAlbumArt = (SquareRemoteSourceImageView) contentView.findViewById(R.id.album_art);
    	mTitle = (TextView) contentView.findViewById(R.id.title);
    	mSubtitle = (TextView) contentView.findViewById(R.id.album_artist_name);
    	llTitles = (LinearLayout) contentView.findViewById(R.id.text_area);
    	
    	mProgressBarLoadingTrack = (ProgressBar) contentView.findViewById(R.id.music_nowplaying_playing_progressbar_loading_track);
    	// Matches the spinner to a load already under way when the view is created; later changes
    	// arrive through displayLoading and removeLoading.
    	if (mPlaybackManager.isLoading()) {
    		mProgressBarLoadingTrack.setVisibility(View.VISIBLE);
    	} else {
    		mProgressBarLoadingTrack.setVisibility(View.GONE);
    	}
    	
    	mAlbumArt.setClickable(true);
    	mAlbumArt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delegates to the host activity; this fragment does not open the drawer itself.
				mPlayerFragmentsHolder.onPlayerWantsSlidingDrawerOpened();
			}
		});
		return contentView;
	}
	
	@Override
	protected void updatePlaybackControls() {
		// do nothing
	}

	@Override
	protected void updateDownloadProgress(int downloadProgress) {
	}

	@Override
	protected long refreshCurrentTime() {
		// Returns 0; this layout has no time readout to refresh.
		return 0;
	}

	@Override
	protected void updateOnCampaignInit() {
		// do nothing
	}

	@Override
	protected void updateNowPlayingInfo() {
		// do nothing
	}

	/**
	 * Both loading hooks use the spinner found in onCreateView, so they only work after the view
	 * has been created.
	 */
	@Override
	protected void displayLoading() {
		mProgressBarLoadingTrack.setVisibility(View.VISIBLE);
	}

	@Override
	protected void removeLoading() {
		mProgressBarLoadingTrack.setVisibility(View.GONE);
	}

	@Override
	public void updateOnQueueChanged(boolean resetDrawer) {
		// do nothing
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// fill album art and titles from the track
		if(mItem instanceof TrackDisplay) {
			mAlbumArt.setAlbumId(((TrackDisplay)mItem).getAlbumId(), mImageWorker);
			final String title_name = mItem.getName();
			mTitle.setText(title_name);
			// The format string receives the album name first and the artist name second; their
			// order on screen comes from the string resource.
			final String album_artist_name = getString(R.string.compact_player_artist_album_text, ((TrackDisplay)mItem).getAlbumName(), ((TrackDisplay)mItem).getArtistName());
			mSubtitle.setText(album_artist_name);
		}
		
		// get right margin from stopButton's width
		Drawable stopBtnDrawable = getResources().getDrawable(R.drawable.playbar_btn_stop);
		// The cast assumes the titles container sits directly inside a RelativeLayout in
		// v3_compact_player_page.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) llTitles.getLayoutParams();

		int offsetMargin = getResources().getDimensionPixelOffset(R.dimen.compact_player_internal_margin_hor);
		// For example, a 16 px internal margin plus a 48 px-wide stop drawable gives a 64 px right
		// margin, which keeps the titles clear of the stop button.
		final int rightMargin = offsetMargin + stopBtnDrawable.getIntrinsicWidth();
		
		// Only the right margin changes; the left, top and bottom values are copied from the
		// existing params.
		lParams.setMargins(lParams.leftMargin, lParams.topMargin, rightMargin, lParams.bottomMargin);
		// Assigning the params back makes the view pick up the new margin on its next layout pass.
		llTitles.setLayoutParams(lParams);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
