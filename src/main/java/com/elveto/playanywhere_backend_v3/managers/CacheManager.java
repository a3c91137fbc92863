/*
 * Keeps downloaded track files in a tracks folder and a per-track state in the database, using one
 * background worker that works through a queue of pending downloads. save and cacheForPlayback add
 * ids to the queue with a target state. The worker takes the oldest entry and fetches it into a
 * ".part" file, which is renamed to the final name; it then records the state and broadcasts
 * progress and the outcome. The monitor of the pending map guards the worker flag and is held
 * whenever the current id, target and cancel flag change together. This lets drop, clearCache,
 * stopDownloads and a mode change cancel a download in flight, which fetch checks after each read.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache of track files (filesDir/tracks/<id>.wav). Saving an item downloads its tracks
 * one after another in the background (state 2, locked); playback keeps copies of streamed tracks when
 * the network mode allows (state 1, cached). Also purges to a limit, cleans orphans and holds the
 * memory caches of images.
 */
public class CacheManager
{
    private static final String TAG = "CacheManager";
    /**
     * Values of the tracks table's state column. They are ordered so that enqueue can merge
     * targets with Math.max, and a save (LOCKED) then wins over a playback copy (CACHED).
     */
    private static final int STREAMED = 0, CACHED = 1, LOCKED = 2;

    /**
     * Broadcast actions, each with a numeric id built by Utils.message.
     * updateOrCreateCacheMessageFilter registers all seven of them.
     */
    public static class CacheMessages
    {
        /** EXTRA_ITEM the TrackDisplay, EXTRA_PROGRESS 0..100. */
        public static final Pair<Integer, String> MESSAGE_TRACK_DOWNLOAD_PROGRESS = m(5101, "MESSAGE_TRACK_DOWNLOAD_PROGRESS");
        /**
         * EXTRA_ITEM is the track reread from the database with its new state, and EXTRA_PROGRESS
         * is 100.
         */
        public static final Pair<Integer, String> MESSAGE_TRACK_COMPLETED_DOWNLOAD = m(5102, "MESSAGE_TRACK_COMPLETED_DOWNLOAD");
        /**
         * EXTRA_ITEM is the track reread from the database; no progress extra is sent.
         */
        public static final Pair<Integer, String> MESSAGE_TRACK_DOWNLOAD_FAILED = m(5103, "MESSAGE_TRACK_DOWNLOAD_FAILED");
        /** EXTRA_ITEM the saved item. */
        public static final Pair<Integer, String> ACTION_ADD_TO_QUEUE_SUCCESSFUL = m(5104, "ACTION_ADD_TO_QUEUE_SUCCESSFUL");
        /** EXTRA_ITEM the released item. */
        public static final Pair<Integer, String> ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL =
                m(5105, "ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL");
        /**
         * EXTRA_ITEM is set only when release was given a single track; purge and clean send it
         * without an item.
         */
        public static final Pair<Integer, String> MESSAGE_TRACK_DELETED = m(5106, "MESSAGE_TRACK_DELETED");
        /**
         * Sent after every purge once the limit is stored, whether or not any file was deleted.
         */
        public static final Pair<Integer, String> MESSAGE_PURGE_COMPLETED = m(5107, "MESSAGE_PURGE_COMPLETED");

        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "CacheManager", name);
        }
    }

    static CacheManager instance;
    private final BitmapCache albumArtCache;
    private final BitmapCache advCache;
    /** Tracks waiting for their file: id to the state they get once it is there. Guards the fields below. */
    private final LinkedHashMap<Long, Integer> pending = new LinkedHashMap<>();
    /**
     * True while a worker loop exists. It is only read and written under pending, so enqueue
     * starts at most one worker at a time.
     */
    private boolean running;
    /**
     * Id of the track the worker is fetching, or -1 when idle. It is volatile because
     * itemProgressForWheel and fetch read it without the lock.
     */
    private volatile long currentId = -1;
    /**
     * State that the current download records on success. enqueue can raise it while the download
     * runs.
     */
    private volatile int currentTarget;
    /**
     * Last percentage broadcast for the current download: -1 when idle, 0 right after the worker
     * picks a track.
     */
    private volatile int currentProgress = -1;
    /**
     * Set under the lock to abandon the current download. fetch polls it after each read, and
     * download reads it once under the lock to decide whether to record anything.
     */
    private volatile boolean cancelCurrent;

    public static synchronized CacheManager getInstance()
    {
        if (instance == null)
            instance = new CacheManager();
        return instance;
    }

    private CacheManager()
    {
        // One eighth of the maximum heap, capped at 32 MiB, so the int cast cannot overflow. For
        // example, a 192 MiB heap gives 24 MiB, and a 512 MiB heap gives the 32 MiB cap; the ad
        // cache gets a quarter of that.
        int bytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L << 20);
        albumArtCache = new BitmapCache(bytes);
        advCache = new BitmapCache(bytes / 4);
    }

    public static File getTracksDir()
    {
        // mkdirs runs on every call and its result is ignored, so callers can list or write files
        // without checking the folder first.
        File dir = new File(MainManager.getContext().getFilesDir(), "tracks");
        dir.mkdirs();
        return dir;
    }

    public static File getTrackFile(long trackId)
    {
        return new File(getTracksDir(), trackId + ".wav");
    }

    public BitmapCache getAdvBitmapCache()
    {
        return advCache;
    }

    public BitmapCache getAlbumArtCache()
    {
        return albumArtCache;
    }

    /**
     * All three album-art getters return the same cache, so an image loaded for one screen is
     * reused by the others.
     */
    public BitmapCache getPlayingFragmentsAlbumArtCache()
    {
        return albumArtCache;
    }

    public BitmapCache getCompactPlayerFragmentAlbumArtCache()
    {
        return albumArtCache;
    }

    /**
     * Adds the seven cache actions to the given filter, creating a new filter when null is passed.
     */
    public IntentFilter updateOrCreateCacheMessageFilter(IntentFilter filter)
    {
        if (filter == null)
            filter = new IntentFilter();
        return Utils.addActions(filter, CacheMessages.MESSAGE_TRACK_DOWNLOAD_PROGRESS,
                CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD, CacheMessages.MESSAGE_TRACK_DOWNLOAD_FAILED,
                CacheMessages.ACTION_ADD_TO_QUEUE_SUCCESSFUL, CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL,
                CacheMessages.MESSAGE_TRACK_DELETED, CacheMessages.MESSAGE_PURGE_COMPLETED);
    }

    /** Saves a track, album, artist, genre or playlist for offline use: marks its tracks and queues their downloads. */
    public void save(Itemable item)
    {
        DatabaseManager db = DatabaseManager.getInstance();
        // Tracks already locked are skipped. A track whose file already exists (for example a
        // playback copy) becomes locked at once with no download. Any other track is marked as
        // queued and given a download whose target is LOCKED.
        for (TrackDisplay t : tracksOf(item))
        {
            long id = t.getPrimaryId();
            if (t.isLocked())
                continue;
            if (getTrackFile(id).exists())
                db.setTrackState(id, LOCKED, false);
            else
            {
                db.setTrackState(id, STREAMED, true);
                enqueue(id, LOCKED);
            }
        }
        // Sent right after queuing, before any download has finished.
        broadcast(CacheMessages.ACTION_ADD_TO_QUEUE_SUCCESSFUL, item, -1);
    }

    /** Undoes save (and playback caching) of an item: cancels its downloads and deletes its files. */
    public void release(Itemable item)
    {
        for (TrackDisplay t : tracksOf(item))
            drop(t.getPrimaryId());
        broadcast(CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL, item, -1);
        // Carries the item only when a single track was released.
        broadcast(CacheMessages.MESSAGE_TRACK_DELETED, item instanceof TrackDisplay ? item : null, -1);
    }

    /** Download progress in degrees (0..360), or -1 when the track is not downloading. */
    public int itemProgressForWheel(TrackDisplay track)
    {
        // The volatile progress is read once, so the check and the conversion see the same value.
        // For example, 50 percent gives 50 * 360 / 100 = 180 degrees.
        int progress = currentProgress;
        return track != null && track.getPrimaryId() == currentId && progress >= 0 ? progress * 360 / 100 : -1;
    }

    /**
     * Deletes track files, playback copies first and oldest first, until the cache fits the new limit
     * (percent of DiskManager.totalMemory), then stores the limit.
     */
    public void startPurgingCacheAsyncTask(final int newLimit, Activity activity)
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                DiskManager disk = DiskManager.getInstance();
                // The limit is a percentage of totalMemory. For example, a total of 10,000,000 and
                // a newLimit of 25 give 2,500,000.
                long limit = (long) (disk.totalMemory() * (newLimit / 100.0));
                DatabaseManager db = DatabaseManager.getInstance();
                final HashMap<File, Boolean> locked = new HashMap<>();
                ArrayList<File> files = new ArrayList<>();
                for (File f : trackFiles())
                {
                    TrackDisplay t = db.getTrack(idOf(f));
                    // A file whose track is unknown counts as not locked, so it is among the first
                    // to be deleted.
                    locked.put(f, t != null && t.isLocked());
                    files.add(f);
                }
                Collections.sort(files, new Comparator<File>()
                {
                    @Override
                    public int compare(File a, File b)
                    {
                        // Unlocked files sort before locked ones, and within each group files sort
                        // by lastModified, oldest first.
                        return !locked.get(a).equals(locked.get(b)) ? (locked.get(a) ? 1 : -1)
                                : a.lastModified() < b.lastModified() ? -1 : a.lastModified() > b.lastModified() ? 1 : 0;
                    }
                });
                // Starts from DiskManager's cached size and subtracts each deleted file's length
                // until the estimate reaches the limit. For example, with size 3,000,000 and limit
                // 2,500,000, deleting one 800,000-byte file leaves 2,200,000 and stops the loop.
                long size = disk.cachedSize();
                boolean deleted = false;
                for (File f : files)
                {
                    if (size <= limit)
                        break;
                    size -= f.length();
                    // drop also cancels a running download of that id and resets its state. A name
                    // without a numeric id gives -1, and such a file is only deleted.
                    if (idOf(f) >= 0)
                        drop(idOf(f));
                    else
                        f.delete();
                    deleted = true;
                }
                // The new limit is stored even when nothing had to be deleted.
                PersistentConfiguration.getInstance().setCacheLimit(newLimit);
                if (deleted)
                    broadcast(CacheMessages.MESSAGE_TRACK_DELETED, null, -1);
                broadcast(CacheMessages.MESSAGE_PURGE_COMPLETED, null, -1);
            }
        });
    }

    /** Deletes track files whose track is unknown or not saved, and unmarks saved tracks whose file is gone. */
    public void startCleanCacheAsyncTask()
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                DatabaseManager db = DatabaseManager.getInstance();
                boolean deleted = false;
                // listFiles returns null when the folder can't be read; that case is treated as
                // empty.
                File[] files = getTracksDir().listFiles();
                for (File f : files == null ? new File[0] : files)
                    synchronized (pending)
                    {
                        long id = idOf(f);
                        TrackDisplay t = db.getTrack(id);
                        // The current download's files are kept. Any other file is deleted when
                        // its track is unknown, its name does not end in ".wav" (such as a
                        // leftover ".part"), or its track is neither cached nor locked.
                        if (id != currentId && (t == null || !f.getName().endsWith(".wav") || !(t.isCached() || t.isLocked())))
                            deleted |= f.delete();
                    }
                // Second pass: tracks marked cached or locked whose file is missing go back to
                // streamed.
                for (Itemable i : QueryManager.getInstance().getListOfTracksDisplayByTrackState(new int[]{CACHED, LOCKED}))
                    if (!getTrackFile(i.getPrimaryId()).exists())
                        db.setTrackState(i.getPrimaryId(), STREAMED, false);
                if (deleted)
                    broadcast(CacheMessages.MESSAGE_TRACK_DELETED, null, -1);
            }
        });
    }

    /**
     * The argument is not used; cachingAllowed reads the setting back from
     * PersistentConfiguration.
     */
    public void onChangedCachingOn3gMode(boolean on)
    {
        onCachingModeChanged();
    }

    public void onChangedAutoDownloadOnWifiMode(boolean on)
    {
        onCachingModeChanged();
    }

    /** Sign-out: cancels the downloads and deletes every track file. Any thread. */
    public void clearCache()
    {
        // Holding the lock keeps the worker from picking the next entry mid-clear. The cancel flag
        // is raised only when a download is in flight, so the worker records no state for it.
        synchronized (pending)
        {
            pending.clear();
            cancelCurrent = currentId >= 0;
            File[] files = getTracksDir().listFiles();
            for (File f : files == null ? new File[0] : files)
                f.delete();
        }
        // Only the album-art cache is emptied; the ad cache is kept.
        albumArtCache.clear();
        broadcast(CacheMessages.MESSAGE_TRACK_DELETED, null, -1);
    }

    /** Exit: cancels the downloads; saves that did not finish are undone. */
    public void stopDownloads()
    {
        DatabaseManager db = DatabaseManager.getInstance();
        synchronized (pending)
        {
            // The keys are copied before clearing, and the current download is added. Each of
            // these tracks is reset to streamed and not queued, so a save that did not finish
            // leaves no queued mark.
            ArrayList<Long> ids = new ArrayList<>(pending.keySet());
            if (currentId >= 0)
            {
                ids.add(currentId);
                cancelCurrent = true;
            }
            pending.clear();
            for (long id : ids)
                db.setTrackState(id, STREAMED, false);
        }
    }

    /** A track began streaming: keep a copy (state 1) if the network mode allows it and the cache is under its limit. */
    void cacheForPlayback(TrackDisplay t)
    {
        // Nothing happens for a track that is already cached, locked or queued for a save, or when
        // the current network mode forbids copies.
        if (t.isCached() || t.isLocked() || t.isInQueue() || !cachingAllowed())
            return;
        DiskManager disk = DiskManager.getInstance();
        // totalMemory is divided by 100 before multiplying by the limit percentage. For example,
        // 1,000,000 / 100 * 20 = 200,000, so copies are queued only while the cache is under that
        // size. Unlike save, this does not set the track's queued mark.
        if (disk.cachedSize() < disk.totalMemory() / 100 * PersistentConfiguration.getInstance().getCacheLimit())
            enqueue(t.getPrimaryId(), CACHED);
    }

    /** Playback copies are made on Wi-Fi when auto-download on Wi-Fi is on, on other networks when caching on 3G is on. */
    private boolean cachingAllowed()
    {
        ConnectivityManager cm = (ConnectivityManager) MainManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or active network means no network, so no copies are made.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        PersistentConfiguration config = PersistentConfiguration.getInstance();
        // Wi-Fi uses the auto-download setting; any other connected type uses the 3G setting.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? config.getAutoDownloadOnWifi() : config.getCacheOn3GValue();
    }

    private void onCachingModeChanged()
    {
        // Returns when the new mode still allows copies. Otherwise playback copies are dropped
        // from the queue while saves (LOCKED) stay.
        if (cachingAllowed())
            return;
        synchronized (pending)
        {
            for (Iterator<Integer> it = pending.values().iterator(); it.hasNext(); )
                if (it.next() == CACHED)
                    it.remove();
            // A running playback copy is cancelled, but a running save is left to finish.
            if (currentId >= 0 && currentTarget == CACHED)
                cancelCurrent = true;
        }
    }

    private void drop(long id)
    {
        // The lock keeps the worker from starting this id afterwards, or from recording a state
        // after the file is gone. A running download of it sees the cancel flag and records
        // nothing.
        synchronized (pending)
        {
            pending.remove(id);
            if (id == currentId)
                cancelCurrent = true;
            getTrackFile(id).delete();
            DatabaseManager.getInstance().setTrackState(id, STREAMED, false);
        }
        // Called outside the lock, after the state has been reset.
        PlaybackManager.refreshTrack(id);
    }

    private void enqueue(long id, int target)
    {
        synchronized (pending)
        {
            // The track is already downloading. Its target is raised (for example, from CACHED to
            // LOCKED when saved during a playback copy), and any cancel from an earlier drop is
            // undone so the download continues.
            if (id == currentId)
            {
                currentTarget = Math.max(currentTarget, target);
                cancelCurrent = false;
                return;
            }
            Integer old = pending.get(id);
            // A duplicate id keeps the higher target, and re-putting it keeps its place in the
            // LinkedHashMap's insertion order.
            pending.put(id, old == null ? target : Math.max(old, target));
            // Only the enqueue that finds no worker starts one; later ones just add to the map.
            if (running)
                return;
            running = true;
        }
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    long id;
                    synchronized (pending)
                    {
                        // The idle state is set before the empty check, and running is cleared
                        // under the same lock as enqueue's check. So no entry can be left in the
                        // map without a worker.
                        currentId = -1;
                        currentProgress = -1;
                        if (pending.isEmpty())
                        {
                            running = false;
                            return;
                        }
                        // The first entry in insertion order is the oldest one queued.
                        Map.Entry<Long, Integer> next = pending.entrySet().iterator().next();
                        id = next.getKey();
                        currentTarget = next.getValue();
                        pending.remove(id);
                        currentId = id;
                        currentProgress = 0;
                        cancelCurrent = false;
                    }
                    // Runs outside the lock, so enqueue, drop and the cancel paths can act while
                    // the fetch is in progress.
                    download(id);
                }
            }
        });
    }

    /** Downloads one track into its file and records the outcome. */
    private void download(long id)
    {
        DatabaseManager db = DatabaseManager.getInstance();
        File file = getTrackFile(id);
        // Data goes to a ".part" file, which gets the final name only after fetch returns true and
        // no cancel is set.
        File part = new File(file.getPath() + ".part");
        TrackDisplay track = null;
        boolean done = false;
        try
        {
            track = db.getTrack(id);
            // An existing file counts as done with no fetch. An unknown track is not done and gets
            // no state. Network and HTTP errors thrown by fetch are logged and leave done false.
            done = track != null && (file.exists() || fetch(track, part));
        }
        catch (Exception e)
        {
            Logger.log(TAG, "download of track " + id + " failed", e);
        }
        boolean canceled;
        synchronized (pending)
        {
            // The cancel flag is read under the lock, so a drop that already deleted the file and
            // reset the state can't be overwritten here.
            canceled = cancelCurrent;
            // A failed rename makes the download count as failed.
            done = done && !canceled && (file.exists() || part.renameTo(file));
            // Removes the partial file in every outcome; after a successful rename it no longer
            // exists.
            part.delete();
            if (track != null && !canceled)
                db.setTrackState(id, done ? currentTarget : STREAMED, false);
            currentProgress = -1;
        }
        // Cancelled or unknown tracks get neither a broadcast nor a refresh.
        if (track == null || canceled)
            return;
        // The track is reread so that the broadcast item carries its new state.
        broadcast(done ? CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD : CacheMessages.MESSAGE_TRACK_DOWNLOAD_FAILED,
                db.getTrack(id), done ? 100 : -1);
        PlaybackManager.refreshTrack(id);
    }

    private boolean fetch(TrackDisplay track, File part) throws IOException
    {
        // The track's url is resolved against the server with fileUrl.
        HttpURLConnection connection = (HttpURLConnection) new URL(CommunicationManager.fileUrl(track.getUrl())).openConnection();
        try
        {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any status other than 200 throws, and download reports a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            // getContentLength returns -1 when the length is unknown, and then progress stays at
            // 0.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                long got = 0;
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0)
                {
                    // Returns before writing the chunk; download then deletes the partial file.
                    if (cancelCurrent)
                        return false;
                    out.write(buffer, 0, n);
                    got += n;
                    // For example, 3,000,000 of 12,000,000 bytes gives 25. A broadcast is sent
                    // only when the percentage changes, not for every 16 KiB chunk.
                    int progress = total > 0 ? (int) (got * 100 / total) : 0;
                    if (progress != currentProgress)
                    {
                        currentProgress = progress;
                        broadcast(CacheMessages.MESSAGE_TRACK_DOWNLOAD_PROGRESS, track, progress);
                    }
                }
                // A cancel set after the last read still reports the download as not done.
                return !cancelCurrent;
            }
            finally
            {
                in.close();
                out.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** The tracks of an item as the database has them now. */
    private static ArrayList<TrackDisplay> tracksOf(Itemable item)
    {
        ArrayList<TrackDisplay> tracks = new ArrayList<>();
        for (Itemable i : QueryManager.getInstance().getListOfTracksDisplay(item))
        {
            // An entry that is the passed item itself is reread by id so its state is current; the
            // other entries are cast to TrackDisplay.
            TrackDisplay t = i == item ? DatabaseManager.getInstance().getTrack(i.getPrimaryId()) : (TrackDisplay) i;
            if (t != null)
                tracks.add(t);
        }
        return tracks;
    }

    /**
     * Only ".wav" names are kept, so purge never counts or deletes ".part" files.
     */
    private static ArrayList<File> trackFiles()
    {
        ArrayList<File> files = new ArrayList<>();
        File[] all = getTracksDir().listFiles();
        if (all != null)
            for (File f : all)
                if (f.getName().endsWith(".wav"))
                    files.add(f);
        return files;
    }

    private static long idOf(File file)
    {
        String name = file.getName();
        try
        {
            // Parses the text before the first dot. For example, "12.wav" and "12.wav.part" both
            // give 12, and "abc.wav" gives -1.
            return Long.parseLong(name.substring(0, name.indexOf('.') < 0 ? name.length() : name.indexOf('.')));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private static void broadcast(Pair<Integer, String> message, Itemable item, int progress)
    {
        Intent intent = new Intent(message.second);
        // The item is cast to Parcelable to be sent, and the progress extra is left out when it is
        // negative.
        if (item != null)
            intent.putExtra(Utils.EXTRA_ITEM, (Parcelable) item);
        if (progress >= 0)
            intent.putExtra(Utils.EXTRA_PROGRESS, progress);
        Utils.broadcast(intent);
    }
}
