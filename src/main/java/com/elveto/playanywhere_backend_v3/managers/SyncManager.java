/*
 * Pulls the account inventory from the server one page at a time on a background thread and writes
 * each page into the four inventory tables, stamping every row with the time the sync started.
 * After the last page, rows whose stamp differs from that time are deleted, and playlist entries
 * whose track is gone are removed, so the tables match the server. Each event goes out twice: as a
 * broadcast of the message's action and as an empty message carrying its id to every registered
 * handler. The running flag stops sync() from running twice at once, and the inbox is read after
 * each sync, whether it succeeded or failed.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncs the signed-in account's inventory from the server into the database, page by page in the background, keeping
 * the local state (seen dates, track states). Reports through broadcasts and the handlers added.
 */
public class SyncManager
{
    private static final String TAG = "SyncManager";
    /** Table, then the columns taken from the server objects of the list of the same name. */
    private static final String[][] INVENTORY = {{"artists", "id", "name"}, {"genres", "id", "name"},
            {"albums", "id", "name", "artist_id", "genre_id"},
            {"tracks", "id", "name", "album_id", "artist_id", "genre_id", "duration", "number", "url"}};
    static SyncManager instance;

    /**
     * Keyed by the caller's tag, so adding a handler under a tag already present replaces the
     * older one; guarded by its own monitor, not by the manager's lock.
     */
    private final Map<String, Handler> handlers = new HashMap<>();
    /**
     * Volatile because it is set under the manager's lock on the caller's thread, cleared without
     * that lock on the background thread, and read by isServiceRunning from any thread.
     */
    private volatile boolean running;

    /**
     * Each pair holds the handler message id and the broadcast action that Utils.message builds
     * from the manager name and the constant's name.
     */
    public static class SyncMessages
    {
        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "SyncManager", name);
        }

        public static final Pair<Integer, String> ACTION_STARTED_SYNCING_INVENTORY = m(2101, "ACTION_STARTED_SYNCING_INVENTORY");
        public static final Pair<Integer, String> ACTION_INVENTORY_PAGE_UPDATE = m(2102, "ACTION_INVENTORY_PAGE_UPDATE");
        public static final Pair<Integer, String> ACTION_FINISHED_SYNCING_INVENTORY = m(2103, "ACTION_FINISHED_SYNCING_INVENTORY");
        public static final Pair<Integer, String> ACTION_INVENTORY_ERROR = m(2104, "ACTION_INVENTORY_ERROR");
    }

    /**
     * Lazy singleton; synchronized so two threads calling it first cannot build two instances.
     */
    public static synchronized SyncManager getInstance()
    {
        if (instance == null)
            instance = new SyncManager();
        return instance;
    }

    public boolean isServiceRunning()
    {
        return running;
    }

    /**
     * Starts a sync unless one runs: STARTED, PAGE_UPDATE after each page that more pages follow, then FINISHED
     * (preceded by ERROR when it failed). The inbox is read afterwards.
     */
    public void syncIntent()
    {
        // The check and the set share one lock so two callers at once cannot both pass; a caller
        // that arrives while a sync runs returns with no report at all.
        synchronized (this)
        {
            if (running)
                return;
            running = true;
        }
        // STARTED is sent from the calling thread before the work is queued, so listeners get it
        // before any page update.
        report(SyncMessages.ACTION_STARTED_SYNCING_INVENTORY);
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                boolean ok = sync();
                // Cleared before the final reports, so a listener reacting to ERROR or FINISHED
                // can already start a new sync.
                running = false;
                if (!ok)
                    report(SyncMessages.ACTION_INVENTORY_ERROR);
                report(SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY);
                InboxManager.getInstance().readInbox();
            }
        });
    }

    private boolean sync()
    {
        // One stamp for every page of this sync: each stored row gets it, and afterwards any row
        // without it counts as gone from the server.
        long stamp = System.currentTimeMillis();
        try
        {
            // page_count is re-read from each reply and the loop runs while the incremented page
            // is at most that count: with page_count 3 it requests pages 1, 2 and 3 and reports
            // PAGE_UPDATE after pages 1 and 2 only; with page_count 0 or 1 it stops after one
            // request.
            long page = 1, pageCount;
            do
            {
                Map<?, ?> data = (Map<?, ?>) CommunicationManager.request("Inventory.Read", Collections.singletonMap("page", page));
                // The page is stored before page_count is read, so a reply with a missing
                // page_count still has its rows written before the unboxing throws and sync
                // returns false.
                store(data, stamp);
                pageCount = ((Number) data.get("page_count")).longValue();
                if (page < pageCount)
                    report(SyncMessages.ACTION_INVENTORY_PAGE_UPDATE);
            }
            while (++page <= pageCount);
            // Reached only when every page succeeded; after a failure the stale rows stay, so a
            // partial sync deletes nothing.
            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
            for (String[] table : INVENTORY)
                db.delete(table[0], "synced <> ?", DatabaseManager.args(stamp));
            // Runs after the track deletion so it also drops playlist rows whose tracks were
            // removed just now.
            db.delete("playlist_tracks", "track_id NOT IN (SELECT id FROM tracks)", null);
            PersistentConfiguration.getInstance().setFirstLogin(false);
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            // Bad casts, missing keys and database errors are RuntimeExceptions and end up here as
            // well, turning into ERROR followed by FINISHED.
            Logger.log(TAG, "inventory sync failed", e);
            return false;
        }
    }

    /**
     * Writes one page in a single transaction: if any row throws, endTransaction runs without
     * setTransactionSuccessful, the whole page is rolled back and the exception reaches sync.
     */
    private void store(Map<?, ?> data, long stamp)
    {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (String[] table : INVENTORY)
            {
                List<?> rows = (List<?>) data.get(table[0]);
                // A table missing from the reply is treated as an empty list, so its existing rows
                // are neither updated nor restamped.
                for (Object row : rows == null ? Collections.emptyList() : rows)
                {
                    // The column list is the INVENTORY entry without its table name, e.g.
                    // {"albums", "id", "name", "artist_id", "genre_id"} gives id, name, artist_id,
                    // genre_id.
                    ContentValues values = DatabaseManager.values((Map<?, ?>) row, Arrays.copyOfRange(table, 1, table.length));
                    values.put("synced", stamp);
                    dbm.upsert(table[0], values, null);
                }
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Handlers get only the id, as an empty message, while the broadcast carries the action
     * string; they are sent from a copy of the map taken under the lock.
     */
    private void report(Pair<Integer, String> message)
    {
        Utils.broadcast(new Intent(message.second));
        synchronized (handlers)
        {
            for (Handler handler : new ArrayList<>(handlers.values()))
                handler.sendEmptyMessage(message.first);
        }
    }

    public void addHandler(String tag, Handler handler)
    {
        synchronized (handlers)
        {
            handlers.put(tag, handler);
        }
    }

    public void removeHandler(String tag)
    {
        synchronized (handlers)
        {
            handlers.remove(tag);
        }
    }

    /** Adds the four sync actions to the filter. */
    public void updateOrCreateFilter(IntentFilter filter)
    {
        Utils.addActions(filter, SyncMessages.ACTION_STARTED_SYNCING_INVENTORY, SyncMessages.ACTION_INVENTORY_PAGE_UPDATE,
                SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY, SyncMessages.ACTION_INVENTORY_ERROR);
    }
}
