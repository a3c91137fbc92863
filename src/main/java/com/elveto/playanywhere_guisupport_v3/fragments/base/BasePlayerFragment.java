/*
 * Base class for the player screens. It forwards playback broadcasts to abstract update hooks
 * while started, and drives a time-refresh loop while resumed. onAttach sets the managers, and
 * onActivityCreated builds the image worker from them. onStart and onStop register and unregister
 * the receiver. The loop starts only once a subclass calls initializeTimeHandlerToRefresh. Each
 * tick calls refreshCurrentTime and schedules the next tick with the delay it returns. onPause
 * cancels the pending tick, and onResume restarts the loop if it was wanted.
 */
package com.elveto.playanywhere_guisupport_v3.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager.PlaybackMessages;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.PlayingFragmentsHolder;

/**
 * Base of the player screens. From start to stop it turns the playback broadcasts into the update
 * hooks; while resumed it runs the clock loop, rescheduled with the delay that refreshCurrentTime returns.
 */
public abstract class BasePlayerFragment extends Fragment implements View.OnClickListener
{
    protected PlaybackManager mPlaybackManager;
    protected ImageWorker mImageWorker;
    protected CacheManager mBitmapCacheProvider;
    protected Activity mActivity;
    protected PlayingFragmentsHolder mPlayerFragmentsHolder;
    protected OnInventoryItemViewClickListener mInventoryItemClickListener;

    /**
     * Bound to the main looper, so every refresh tick and every update hook it triggers runs on
     * the UI thread.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to true only by initializeTimeHandlerToRefresh; nothing in this class clears it, so
     * after the first call the loop resumes with every onResume.
     */
    private boolean refreshWanted;
    /**
     * True between onPause and onResume; while it is set, queueNextRefresh posts nothing.
     */
    private boolean refreshPaused;

    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The subclass chooses the pace. For example, returning 500 ticks again in half a
            // second, and returning 0 stops the loop until the next resume or initialize call.
            queueNextRefresh(refreshCurrentTime());
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A track change refreshes the track info before the controls.
            if (PlaybackMessages.MESSAGE_TRACK_CHANGED.second.equals(action))
            {
                updateNowPlayingInfo();
                updatePlaybackControls();
            }
            else if (PlaybackMessages.MESSAGE_STATE_CHANGED.second.equals(action))
                updatePlaybackControls();
            else if (PlaybackMessages.MESSAGE_QUEUE_CHANGED.second.equals(action))
            {
                // A queue change runs all three updates, with the queue first, so the info and
                // controls read the new queue.
                updateOnQueueChanged(true);
                updatePlaybackControls();
                updateNowPlayingInfo();
            }
            else if (PlaybackMessages.MESSAGE_LOADING_STARTED.second.equals(action))
                displayLoading();
            else if (PlaybackMessages.MESSAGE_LOADING_FINISHED.second.equals(action))
                removeLoading();
            else if (PlaybackMessages.MESSAGE_DOWNLOAD_PROGRESS.second.equals(action))
                updateDownloadProgress(intent.getIntExtra(Utils.EXTRA_PROGRESS, 0));
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
        mPlaybackManager = PlaybackManager.getInstance();
        mBitmapCacheProvider = CacheManager.getInstance();
        // Both holder fields stay null if the activity does not implement the interface, so
        // subclasses must check them before use.
        if (activity instanceof PlayingFragmentsHolder)
            mPlayerFragmentsHolder = (PlayingFragmentsHolder) activity;
        if (activity instanceof OnInventoryItemViewClickListener)
            mInventoryItemClickListener = (OnInventoryItemViewClickListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // getBitmapCache reads mBitmapCacheProvider, so it depends on onAttach having run first.
        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.addBitmapCache(getBitmapCache());
        updateOnCampaignInit();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // PlaybackManager fills in the actions that the receiver above tests for.
        PlaybackManager.updatePlaybackFilter(filter);
        // This registration is paired with the unregister in onStop; both use getActivity(), so
        // they act on the same activity.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared before queueNextRefresh, which would otherwise refuse to post.
        refreshPaused = false;
        // A 1 ms delay makes the first tick come almost at once, without running
        // refreshCurrentTime inside onResume.
        if (refreshWanted)
            queueNextRefresh(1);
    }

    @Override
    public void onPause()
    {
        // With the flag set, a tick already running cannot repost itself through queueNextRefresh.
        refreshPaused = true;
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        getActivity().unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onClick(View v)
    {
    }

    /** Starts the loop that refreshes the playback time; it runs while the fragment is resumed. */
    protected void initializeTimeHandlerToRefresh()
    {
        // The flag must be set before queueing, because queueNextRefresh posts only when
        // refreshWanted is true.
        refreshWanted = true;
        queueNextRefresh(1);
    }

    /** Schedules the next refreshCurrentTime() after delayMs; a delay of 0 or less ends the loop. */
    protected void queueNextRefresh(long delayMs)
    {
        // Removing the pending tick first keeps at most one tick queued, even when a subclass
        // calls this directly between ticks.
        refreshHandler.removeCallbacks(refreshRunnable);
        if (refreshWanted && !refreshPaused && delayMs > 0)
            refreshHandler.postDelayed(refreshRunnable, delayMs);
    }

    /** The album-art cache of the image worker. */
    protected BitmapCache getBitmapCache()
    {
        return mBitmapCacheProvider.getAlbumArtCache();
    }

    /** @return delay in milliseconds until the next refresh */
    protected abstract long refreshCurrentTime();

    protected abstract void updateNowPlayingInfo();

    protected abstract void updatePlaybackControls();

    public abstract void updateOnQueueChanged(boolean queueChanged);

    protected abstract void updateOnCampaignInit();

    protected abstract void displayLoading();

    protected abstract void removeLoading();

    /** Buffering or download progress of the current track, 0..100. */
    protected abstract void updateDownloadProgress(int percent);
}
