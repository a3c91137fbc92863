/*
 * Holds the play queue and the current index and drives PlaybackService, all on the main thread.
 * Changing track loads the track into a running service. With no service it sets pendingPlay and
 * starts one, and the service's onCreate calls onServiceCreated, which loads the current track and
 * applies the pending play. The service reports back through handleRequest, onCompletion and
 * onServiceDestroyed. The UI learns of every change through the broadcasts built by send.
 * refreshTrack swaps in a fresh database record for a queued track, on the main thread.
 * getInstance creates the single instance lazily, and MainManager resets it to null for a new
 * application.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;

/**
 * The play queue and the player's state. PlaybackService plays the current track; until it runs,
 * requests start it and wait. All methods are meant for the main thread.
 */
public class PlaybackManager
{
    /**
     * The action values that addToQueue takes.
     */
    public static final int PLAY_NOW = 1, PLAY_NEXT = 2, PLAY_LAST = 3, REPLACE_QUEUE = 4;

    /** The app's notification; the service calls it as playback changes. */
    public interface NotificationBuilder
    {
        String getPendingIntentAction();

        Class<?> getPendingIntentActivityClass();

        void init(Service service);

        void buildNotification(Service service, TrackDisplay track, ImageWorker imageWorker, boolean isPlaying,
                               boolean canNext, boolean canPrev, PendingIntent contentIntent);

        void cancel(Service service);

        void cancelNotification(Service service);
    }

    /** Requests the notification buttons send to PlaybackService. */
    public enum PlaybackRequests
    {
        ACTION_PLAY, ACTION_PAUSE, ACTION_NEXT, ACTION_PREV;

        public String getAction()
        {
            // Each constant gets its own action string, which handleRequest compares against.
            return "com.elveto.playanywhere_backend_v3.PlaybackManager." + name();
        }
    }

    public static class PlaybackMessages
    {
        public static final Pair<Integer, String> MESSAGE_TRACK_CHANGED = m(5001, "MESSAGE_TRACK_CHANGED");
        public static final Pair<Integer, String> MESSAGE_STATE_CHANGED = m(5002, "MESSAGE_STATE_CHANGED");
        public static final Pair<Integer, String> MESSAGE_QUEUE_CHANGED = m(5003, "MESSAGE_QUEUE_CHANGED");
        public static final Pair<Integer, String> MESSAGE_LOADING_STARTED = m(5004, "MESSAGE_LOADING_STARTED");
        public static final Pair<Integer, String> MESSAGE_LOADING_FINISHED = m(5005, "MESSAGE_LOADING_FINISHED");
        /** Extra Utils.EXTRA_PROGRESS: buffering of the current track, 0..100. */
        public static final Pair<Integer, String> MESSAGE_DOWNLOAD_PROGRESS = m(5006, "MESSAGE_DOWNLOAD_PROGRESS");

        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "PlaybackManager", name);
        }
    }

    static PlaybackManager instance;
    /**
     * Holds only TrackDisplay items, because addToQueue filters them, and getCurrentTrack relies
     * on that cast.
     */
    private final ArrayList<Itemable> queue = new ArrayList<>();
    /**
     * -1 means there is no current track; otherwise it is a position in the queue.
     */
    private int index = -1;
    /**
     * A play asked for while no service exists. onServiceCreated passes it to load and clears it.
     */
    private boolean pendingPlay;
    /**
     * Set by onServiceCreated, and cleared only by onServiceDestroyed for that same instance.
     */
    private PlaybackService service;
    private NotificationBuilder notificationBuilder;

    public static synchronized PlaybackManager getInstance()
    {
        if (instance == null)
            instance = new PlaybackManager();
        return instance;
    }

    public static void updatePlaybackFilter(IntentFilter filter)
    {
        Utils.addActions(filter, PlaybackMessages.MESSAGE_TRACK_CHANGED, PlaybackMessages.MESSAGE_STATE_CHANGED,
                PlaybackMessages.MESSAGE_QUEUE_CHANGED, PlaybackMessages.MESSAGE_LOADING_STARTED,
                PlaybackMessages.MESSAGE_LOADING_FINISHED, PlaybackMessages.MESSAGE_DOWNLOAD_PROGRESS);
    }

    void setNotificationBuilder(NotificationBuilder builder)
    {
        notificationBuilder = builder;
    }

    NotificationBuilder getNotificationBuilder()
    {
        return notificationBuilder;
    }

    /** Queues the tracks among items by a click action: 1 play now, 2 play next, 3 play last, 4 replace the queue. */
    public void addToQueue(ArrayList<Itemable> items, int action)
    {
        // Items that are not tracks are skipped. A null list, or one with no tracks, leaves the
        // queue alone and sends no broadcast.
        ArrayList<Itemable> tracks = new ArrayList<>();
        if (items != null)
            for (Itemable item : items)
                if (item instanceof TrackDisplay)
                    tracks.add(item);
        if (tracks.isEmpty())
            return;
        // Taken before any clear, so it is true only when the queue held nothing before this call.
        boolean wasEmpty = queue.isEmpty();
        if (action == REPLACE_QUEUE)
            queue.clear();
        // With queue [A,B,C] and index 1, PLAY_NEXT of [X,Y] inserts at 2, giving [A,B,X,Y,C]
        // while B keeps playing. PLAY_LAST inserts at 3. REPLACE_QUEUE inserts at 0, the size of
        // the cleared queue.
        int at = action == PLAY_NOW || action == PLAY_NEXT ? index + 1 : queue.size();
        queue.addAll(at, tracks);
        // PLAY_NOW and REPLACE_QUEUE jump to the first inserted track. Into an empty queue,
        // PLAY_NEXT and PLAY_LAST also start playing it.
        if (action == PLAY_NOW || action == REPLACE_QUEUE || wasEmpty)
            changeTrack(at);
        send(PlaybackMessages.MESSAGE_QUEUE_CHANGED, -1);
        // The notification's next and previous buttons may have changed with the queue.
        if (service != null)
            service.updateNotification();
    }

    /** Empties the queue, stops the player and drops the service and its notification. */
    public void stop()
    {
        // Off the main thread it re-posts itself and returns at once, so the work happens later on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            Utils.runOnMain(new Runnable()
            {
                @Override
                public void run()
                {
                    stop();
                }
            });
            return;
        }
        queue.clear();
        index = -1;
        pendingPlay = false;
        // service.shutdown calls back onServiceDestroyed, which clears the service field.
        if (service != null)
            service.shutdown();
        send(PlaybackMessages.MESSAGE_QUEUE_CHANGED, -1);
        send(PlaybackMessages.MESSAGE_TRACK_CHANGED, -1);
    }

    /** Stops the player and the service; the queue stays. */
    public void shutdown()
    {
        // The queue and index are kept, so a later play starts the service again and loads the
        // same track.
        pendingPlay = false;
        if (service != null)
            service.shutdown();
    }

    public void playAt(int position)
    {
        if (position >= 0 && position < queue.size())
            changeTrack(position);
    }

    public void play()
    {
        if (getCurrentTrack() == null)
            return;
        if (service != null)
            service.play();
        else
        {
            // onServiceCreated will load the current track with play set once the service exists.
            pendingPlay = true;
            startService();
        }
    }

    public void pause()
    {
        pendingPlay = false;
        if (service != null)
            service.pause();
    }

    public void next()
    {
        if (hasNext())
            changeTrack(index + 1);
    }

    public void prev()
    {
        if (hasPrevious())
            changeTrack(index - 1);
    }

    public void seekTo(long ms)
    {
        if (service != null)
            service.seekTo((int) ms);
    }

    /** Milliseconds; -1 while unknown. */
    public long getDuration()
    {
        return service != null ? service.getDuration() : -1;
    }

    /** Milliseconds; -1 while unknown. */
    public long getCurrentPlayingPosition()
    {
        return service != null ? service.getPosition() : -1;
    }

    /** True while playing or about to (loading with play requested). */
    public boolean isPlaying()
    {
        return service != null && service.isPlaying();
    }

    public boolean isLoading()
    {
        return service != null && service.isLoading();
    }

    public boolean hasNext()
    {
        return index + 1 < queue.size();
    }

    public boolean hasPrevious()
    {
        return index > 0;
    }

    public boolean isLoop()
    {
        // The queue stops after its last track; onCompletion does not wrap around.
        return false;
    }

    public boolean isServiceBound()
    {
        return service != null;
    }

    public ArrayList<Itemable> getQueueList()
    {
        // A copy, so changes by the caller don't reach the queue, though the items themselves are
        // shared.
        return new ArrayList<>(queue);
    }

    public boolean isEmptyQueueList()
    {
        return queue.isEmpty();
    }

    public int getCurrentIndex()
    {
        return index;
    }

    public TrackDisplay getCurrentTrack()
    {
        // Null for index -1 and for any index outside the queue.
        return index >= 0 && index < queue.size() ? (TrackDisplay) queue.get(index) : null;
    }

    public TrackDisplay getNextTrack()
    {
        return hasNext() ? (TrackDisplay) queue.get(index + 1) : null;
    }

    public PendingIntent buildPendingIntent(PlaybackRequests request)
    {
        Context context = MainManager.getContext();
        Intent intent = new Intent(context, PlaybackService.class).setAction(request.getAction());
        // Request codes 1 to 4 give each button its own PendingIntent.
        return PendingIntent.getService(context, 1 + request.ordinal(), intent, pendingIntentFlags());
    }

    PendingIntent buildContentIntent()
    {
        Context context = MainManager.getContext();
        Intent intent = new Intent(context, notificationBuilder.getPendingIntentActivityClass())
                .setAction(notificationBuilder.getPendingIntentAction())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags()
    {
        // FLAG_IMMUTABLE exists only from API 23, so older versions get no extra flag.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /** A notification button's request, from PlaybackService.onStartCommand. */
    void handleRequest(String action)
    {
        // The intent from startService carries no action, so it matches nothing here, and a plain
        // start only creates the service.
        if (PlaybackRequests.ACTION_PLAY.getAction().equals(action))
            play();
        else if (PlaybackRequests.ACTION_PAUSE.getAction().equals(action))
            pause();
        else if (PlaybackRequests.ACTION_NEXT.getAction().equals(action))
            next();
        else if (PlaybackRequests.ACTION_PREV.getAction().equals(action))
            prev();
    }

    void onServiceCreated(PlaybackService s)
    {
        // A service started by a notification's play button first loads the track paused here,
        // then gets play through handleRequest in onStartCommand.
        service = s;
        if (getCurrentTrack() != null)
            s.load(getCurrentTrack(), pendingPlay);
        pendingPlay = false;
        send(PlaybackMessages.MESSAGE_STATE_CHANGED, -1);
    }

    void onServiceDestroyed(PlaybackService s)
    {
        // Ignores calls from an older service instance, so the reference to a newer one is kept.
        if (service != s)
            return;
        service = null;
        send(PlaybackMessages.MESSAGE_STATE_CHANGED, -1);
    }

    /** The current track played to its end. */
    void onCompletion()
    {
        // At the end of the queue the index stays on the last track and the service stays alive,
        // not playing.
        if (hasNext())
            changeTrack(index + 1);
        else
            send(PlaybackMessages.MESSAGE_STATE_CHANGED, -1);
    }

    /** Puts the track's current DB state into the queue after its cache state changed. */
    static void refreshTrack(final long id)
    {
        // Posted to the main thread because the queue belongs to it, so this may be called from
        // any thread.
        Utils.runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                PlaybackManager manager = getInstance();
                TrackDisplay fresh = null;
                for (int i = 0; i < manager.queue.size(); i++)
                    if (manager.queue.get(i).getPrimaryId() == id)
                    {
                        // The database is read once and reused when the same track sits in the
                        // queue more than once. A null result leaves the queue unchanged.
                        fresh = fresh != null ? fresh : DatabaseManager.getInstance().getTrack(id);
                        if (fresh == null)
                            return;
                        manager.queue.set(i, fresh);
                        // The player keeps the track it loaded; only listeners are told.
                        if (i == manager.index)
                            send(PlaybackMessages.MESSAGE_TRACK_CHANGED, -1);
                    }
            }
        });
    }

    private void changeTrack(int position)
    {
        // Set before loading so that getCurrentTrack returns the new track.
        index = position;
        if (service != null)
            service.load(getCurrentTrack(), true);
        else
        {
            pendingPlay = true;
            startService();
        }
        // Both messages go out at once, even while the track is still preparing.
        send(PlaybackMessages.MESSAGE_TRACK_CHANGED, -1);
        send(PlaybackMessages.MESSAGE_STATE_CHANGED, -1);
    }

    private void startService()
    {
        Context context = MainManager.getContext();
        context.startService(new Intent(context, PlaybackService.class));
    }

    static void send(Pair<Integer, String> message, int progress)
    {
        Intent intent = new Intent(message.second);
        // A negative progress adds no extra; every message except the progress one passes -1.
        if (progress >= 0)
            intent.putExtra(Utils.EXTRA_PROGRESS, progress);
        Utils.broadcast(intent);
    }
}
