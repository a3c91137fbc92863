/*
 * Created through PlaybackManager.startService, registers itself with onServiceCreated, and from
 * then takes load, play, pause and seek calls from the manager. Each load releases the old
 * MediaPlayer and prepares a new one asynchronously. Every listener callback compares mp with the
 * current player, so events from a released player are ignored. playWhenReady keeps the wanted
 * play state across preparation. stop runs once per instance, whether reached through shutdown or
 * onDestroy.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.io.File;

/**
 * Plays PlaybackManager's current track with a MediaPlayer, from its cached file when there is one,
 * else from the server, keeps the foreground notification and handles the notification buttons.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener
{
    private static final String TAG = "PlaybackService";
    /**
     * The manager instance is taken once, when the service is constructed.
     */
    private final PlaybackManager manager = PlaybackManager.getInstance();
    private MediaPlayer player;
    private TrackDisplay track;
    /**
     * prepared means start, seek and the duration getters may use the player. playWhenReady is the
     * wanted state, which isPlaying reports. stopped means stop has run.
     */
    private boolean prepared, playWhenReady, stopped;
    private ImageWorker imageWorker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        imageWorker = new ImageWorker(this);
        imageWorker.addBitmapCache(CacheManager.getInstance().getAlbumArtCache());
        manager.getNotificationBuilder().init(this);
        // Comes last, after init, because it may call load, which builds the notification.
        manager.onServiceCreated(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        manager.handleRequest(intent == null ? null : intent.getAction());
        // The service is not recreated after being killed. A null intent is passed on as no
        // action.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // stop returns early when it has already run, so shutdown followed by onDestroy cleans up
        // once.
        stop();
        super.onDestroy();
    }

    /** Releases the player, drops the notification and stops the service. */
    void shutdown()
    {
        stop();
        stopSelf();
    }

    private void stop()
    {
        if (stopped)
            return;
        stopped = true;
        releasePlayer();
        manager.getNotificationBuilder().cancel(this);
        // After this call the manager no longer calls this instance.
        manager.onServiceDestroyed(this);
    }

    /** Prepares a track (null: none) and starts it once prepared when play is true. */
    void load(TrackDisplay t, boolean play)
    {
        // Releasing first sets player to null, so callbacks from the old player fail the mp ==
        // player checks.
        releasePlayer();
        track = t;
        playWhenReady = play;
        if (t == null)
        {
            manager.getNotificationBuilder().cancelNotification(this);
            return;
        }
        File file = CacheManager.getTrackFile(t.getPrimaryId());
        // Checked at load time: an existing cached file plays locally, otherwise the track streams
        // from its server URL.
        boolean local = file.exists();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        PlaybackManager.send(PlaybackManager.PlaybackMessages.MESSAGE_LOADING_STARTED, -1);
        // A local file shows 100 at once; a stream starts at 0 and rises through
        // onBufferingUpdate.
        PlaybackManager.send(PlaybackManager.PlaybackMessages.MESSAGE_DOWNLOAD_PROGRESS, local ? 100 : 0);
        try
        {
            player.setDataSource(local ? file.getPath() : CommunicationManager.fileUrl(t.getUrl()));
            player.prepareAsync();
        }
        catch (Exception e)
        {
            Logger.log(TAG, "cannot play track " + t.getPrimaryId(), e);
            // Setup failures go through onError, which releases the player and resets the state;
            // mp equals player here, so that branch runs.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        if (!local)
            CacheManager.getInstance().cacheForPlayback(t);
        updateNotification();
    }

    void play()
    {
        playWhenReady = true;
        if (player == null)
        {
            // After an error the player is null, so play prepares the current track again.
            load(track, true);
            return;
        }
        // While still preparing, playWhenReady makes onPrepared start the player.
        if (prepared && !player.isPlaying())
            player.start();
        changed();
    }

    void pause()
    {
        playWhenReady = false;
        // Clearing playWhenReady during preparation keeps onPrepared from starting the player.
        if (prepared && player.isPlaying())
            player.pause();
        changed();
    }

    void seekTo(int ms)
    {
        if (prepared)
            player.seekTo(ms);
    }

    int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying()
    {
        return playWhenReady;
    }

    boolean isLoading()
    {
        // True from load until onPrepared, or until an error releases the player.
        return player != null && !prepared;
    }

    void updateNotification()
    {
        // Builds nothing after stop or while there is no track.
        if (track != null && !stopped)
            manager.getNotificationBuilder().buildNotification(this, track, imageWorker, playWhenReady, manager.hasNext(),
                    manager.hasPrevious(), manager.buildContentIntent());
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A released player's late callback is ignored.
        if (mp != player)
            return;
        prepared = true;
        if (playWhenReady)
            mp.start();
        PlaybackManager.send(PlaybackManager.PlaybackMessages.MESSAGE_LOADING_FINISHED, -1);
        // The duration is known only now: the players show the track again with it.
        PlaybackManager.send(PlaybackManager.PlaybackMessages.MESSAGE_TRACK_CHANGED, -1);
        changed();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;
        playWhenReady = false;
        updateNotification();
        // The manager then loads the next track with play set, or only broadcasts the state at the
        // end of the queue.
        manager.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Logger.log(TAG, "player error " + what + "/" + extra);
        if (mp == player)
        {
            releasePlayer();
            playWhenReady = false;
            PlaybackManager.send(PlaybackManager.PlaybackMessages.MESSAGE_LOADING_FINISHED, -1);
            changed();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        if (mp == player)
            PlaybackManager.send(PlaybackManager.PlaybackMessages.MESSAGE_DOWNLOAD_PROGRESS, percent);
    }

    private void changed()
    {
        PlaybackManager.send(PlaybackManager.PlaybackMessages.MESSAGE_STATE_CHANGED, -1);
        updateNotification();
    }

    private void releasePlayer()
    {
        if (player != null)
            player.release();
        player = null;
        // With prepared reset, the getters return -1 and seek does nothing until the next
        // preparation.
        prepared = false;
    }
}
