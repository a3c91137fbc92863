package com.elveto.Jukebox_MnB_Prod.fragments.base;

import android.view.View;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_guisupport_v3.fragments.base.BasePlayerFragment;
import com.elveto.playanywhere_guisupport_v3.views.StateButton;

/**
 * Class inherited from BasePlayerFragment, overwrites onClick
 * for the playback control buttons
 */
public abstract class LayoutBasePlayerFragment extends BasePlayerFragment {

    /**
     * Receives the onClick from the play/pause, backwards and forwards buttons
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.compact_playing_controls_button_playpause:
            case R.id.music_nowplaying_playing_controls_button_playpause:
                // The button state follows the action just taken: 1 (play) after pausing, 0 (stop)
                // after playing. It is not read back from the playback manager.
                if (mPlaybackManager.isPlaying()) {
                    mPlaybackManager.pause();
                    if (view instanceof StateButton) {
                        ((StateButton) view).updateToState(1);
                    }

                } else {
                    mPlaybackManager.play();
                    if (view instanceof StateButton) {
                        ((StateButton) view).updateToState(0);
                    }

                }
                break;

            case R.id.compact_playing_controls_button_backwards:
            case R.id.music_nowplaying_playing_controls_button_backwards:
                // At the first or last track, back and forward clicks do nothing.
                if (mPlaybackManager.hasPrevious()) {
                    mPlaybackManager.prev();
                }
                break;

            case R.id.compact_playing_controls_button_forwards:
            case R.id.music_nowplaying_playing_controls_button_forwards:
                if (mPlaybackManager.hasNext()) {
                    mPlaybackManager.next();
                }
                break;

        }

    }

    /**
     * Checks if there is a big difference between the track's own duration and the given one.
     * If the difference exceeds the configured percentage, the track's duration is used instead.
     *
     * @param data         the item whose duration is compared
     * @param realDuration the duration in milliseconds
     * @return the duration to use, in milliseconds
     */
    protected static long fixDurationIfNeeded(Itemable data, long realDuration) {
        if (data == null) {//Pre-condition check
            return realDuration;
        }

        // Items that are not Tracks keep a duration of 0, so realDuration is returned for them.
        long trackDur = 0;
        if (data instanceof Track) {
            trackDur = ((Track) data).getDuration();
        }

        if (trackDur <= 0) { //Pre-condition check
            return realDuration;
        }
        // Track durations are in seconds. For example, 200 s becomes 200000 ms.
        trackDur *= 1000;//In milliseconds

        long percentsToCompare = Configuration.getPercentsDifferenceToCompareDurations();
        // A value of 0 or less turns the check off, and realDuration is always returned.
        if (percentsToCompare > 0) {//If the percentage is not set to 0, do the check to see if there is a huge difference
            long percentsDiff = (trackDur * percentsToCompare) / 100;
            // With 200000 ms and 10 percent, the tolerance is 20000. A real duration of 170000 is
            // off by 30000, so 200000 is used; 190000 is kept. A difference exactly equal to the
            // tolerance keeps realDuration.
            if (Math.abs(trackDur - realDuration) > percentsDiff) {
                return trackDur;
            }
        }

        return realDuration;

    }


}
