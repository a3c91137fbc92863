/*
 * Keeps the user's playlists in two tables: playlists, which holds the name and version, and
 * playlist_tracks, which holds playlist_id, position and track_id. Each outcome is reported as a
 * broadcast. Every public operation is synchronized on the single instance, so changes from
 * different threads run one at a time. Incoming items are expanded to tracks through
 * QueryManager.getListOfTracksDisplay and appended by append, which numbers them after the current
 * last position and bumps the version. After a change the playlist is reloaded with find so the
 * broadcast carries fresh counts, and report builds and sends the intent.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcelable;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;

import static com.elveto.playanywhere_backend_v3.managers.DatabaseManager.args;

/**
 * The user's playlists, kept in the database: every change bumps the playlist's version and is reported by a
 * PlaylistMessages broadcast with Utils.EXTRA_ITEM (the PlaylistDisplay), EXTRA_NAME (its name) and EXTRA_COUNT
 * (the tracks added or now in it).
 */
public class PlaylistManager
{
    private static final String TAG = "PlaylistManager";
    /**
     * Created lazily by getInstance; the synchronized accessor keeps two threads from each making
     * one.
     */
    private static PlaylistManager instance;

    /**
     * Each pair joins an id with an action name built by Utils.message; report uses only the name
     * as the intent action, so receivers register with the pair's second value.
     */
    public static class PlaylistMessages
    {
        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "PlaylistManager", name);
        }

        public static final Pair<Integer, String> ACTION_CREATE_SUCCESSFUL = m(2301, "ACTION_CREATE_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_CREATE_FAILED = m(2302, "ACTION_CREATE_FAILED");
        public static final Pair<Integer, String> ACTION_RENAME_SUCCESSFUL = m(2303, "ACTION_RENAME_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_RENAME_FAILED = m(2304, "ACTION_RENAME_FAILED");
        public static final Pair<Integer, String> ACTION_DELETE_SUCCESSFUL = m(2305, "ACTION_DELETE_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_DELETE_FAILED = m(2306, "ACTION_DELETE_FAILED");
        public static final Pair<Integer, String> ACTION_ADD_SUCCESSFUL = m(2307, "ACTION_ADD_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_ADD_FAILED = m(2308, "ACTION_ADD_FAILED");
        public static final Pair<Integer, String> ACTION_REMOVE_SUCCESSFUL = m(2309, "ACTION_REMOVE_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_REMOVE_FAILED = m(2310, "ACTION_REMOVE_FAILED");
        public static final Pair<Integer, String> ACTION_CHANGE_SUCCESSFUL = m(2311, "ACTION_CHANGE_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_CHANGE_FAILED = m(2312, "ACTION_CHANGE_FAILED");
    }

    public static synchronized PlaylistManager getInstance()
    {
        if (instance == null)
            instance = new PlaylistManager();
        return instance;
    }

    /**
     * Fetched on every use, so each operation goes to whatever writable database DatabaseManager
     * currently provides.
     */
    private SQLiteDatabase db()
    {
        return DatabaseManager.getInstance().getWritableDatabase();
    }

    /** A new playlist of that name (trimmed; refused when empty or taken) with the tracks of the items, if any. */
    public synchronized void createPlaylist(String name, ArrayList<? extends Itemable> items)
    {
        // A null name becomes empty and so fails like a blank one; e.g. "  Rock " is stored as
        // "Rock".
        name = name == null ? "" : name.trim();
        // The name check ignores letter case, so "rock" is refused while "Rock" exists.
        if (name.isEmpty() || isNameTaken(name, 0))
        {
            report(PlaylistMessages.ACTION_CREATE_FAILED, null, name, 0);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = db().insert("playlists", null, values);
        // A null item list gives an empty playlist and an EXTRA_COUNT of 0; the tracks are
        // attached to the row id that insert returned.
        int added = items == null ? 0 : append(id, items);
        report(PlaylistMessages.ACTION_CREATE_SUCCESSFUL, find(id), name, added);
    }

    /** Renames by id; an empty or taken name fails. */
    public synchronized void renamePlaylist(long playlistId, String newName)
    {
        newName = newName == null ? "" : newName.trim();
        // Excluding the playlist's own id lets a rename that only changes letter case, such as
        // "rock" to "Rock", go through.
        boolean ok = !newName.isEmpty() && !isNameTaken(newName, playlistId);
        if (ok)
        {
            db().execSQL("UPDATE playlists SET name = ? WHERE id = ?", new Object[]{newName, playlistId});
            // Success rests on the version bump finding the row, so an unknown id fails even
            // though the UPDATE ran without error.
            ok = bump(playlistId);
        }
        // Reloaded after the change so the broadcast holds the new name and version; EXTRA_COUNT
        // here is the playlist's total, not a change count.
        PlaylistDisplay playlist = find(playlistId);
        report(ok ? PlaylistMessages.ACTION_RENAME_SUCCESSFUL : PlaylistMessages.ACTION_RENAME_FAILED, playlist, newName,
                playlist == null ? 0 : playlist.getTotalCount());
    }

    public synchronized void deletePlaylist(PlaylistDisplay playlist)
    {
        // Track rows go first so no playlist_tracks row is left pointing at the deleted playlist;
        // only the second delete decides success.
        db().delete("playlist_tracks", "playlist_id = ?", args(playlist.getPrimaryId()));
        boolean ok = db().delete("playlists", "id = ?", args(playlist.getPrimaryId())) > 0;
        report(ok ? PlaylistMessages.ACTION_DELETE_SUCCESSFUL : PlaylistMessages.ACTION_DELETE_FAILED, playlist,
                playlist.getName(), 0);
    }

    /** Appends the tracks of the items (tracks, albums, artists, genres, playlists); EXTRA_COUNT = tracks added. */
    public synchronized void addToPlaylist(PlaylistDisplay playlist, ArrayList<? extends Itemable> items)
    {
        long id = playlist.getPrimaryId();
        // A playlist that is gone adds nothing and so reports ACTION_ADD_FAILED; an empty item
        // list, or items with no tracks, fail the same way.
        int added = find(id) == null ? 0 : append(id, items);
        PlaylistDisplay fresh = find(id);
        // Falls back to the caller's object when the reload finds nothing.
        report(added > 0 ? PlaylistMessages.ACTION_ADD_SUCCESSFUL : PlaylistMessages.ACTION_ADD_FAILED,
                fresh == null ? playlist : fresh, playlist.getName(), added);
    }

    /** Removes the track at that position of the playlist's list (QueryManager.getListOfTracksDisplayByPlaylist). */
    public synchronized void removeFromPlaylist(PlaylistDisplay playlist, int position)
    {
        long id = playlist.getPrimaryId();
        // position indexes the same rows, in the same order, as getListOfTracksDisplayByPlaylist,
        // which also joins tracks; e.g. position 2 deletes the third listed row, and only that one
        // even when the track appears twice. The CAST makes the bound text act as a number for
        // OFFSET.
        int removed = db().delete("playlist_tracks", "rowid IN (SELECT pt.rowid FROM playlist_tracks pt JOIN tracks t"
                + " ON t.id = pt.track_id WHERE pt.playlist_id = ? ORDER BY pt.position LIMIT 1 OFFSET CAST(? AS INTEGER))",
                args(id, position));
        // The short-circuit skips the bump when nothing was removed, such as for a position past
        // the end.
        boolean ok = removed > 0 && bump(id);
        PlaylistDisplay fresh = find(id);
        // No name is sent here, and EXTRA_COUNT is the number of rows removed, 0 or 1.
        report(ok ? PlaylistMessages.ACTION_REMOVE_SUCCESSFUL : PlaylistMessages.ACTION_REMOVE_FAILED,
                fresh == null ? playlist : fresh, null, removed);
    }

    /** Replaces the playlist's tracks by these, in this order. */
    public synchronized void changePlaylist(ArrayList<Itemable> tracks, PlaylistDisplay playlist)
    {
        long id = playlist.getPrimaryId();
        boolean ok = find(id) != null;
        if (ok)
        {
            SQLiteDatabase db = db();
            // Clearing and refilling happen in one transaction, so a failure while appending
            // leaves the old track list in place.
            db.beginTransaction();
            try
            {
                db.delete("playlist_tracks", "playlist_id = ?", args(id));
                append(id, tracks);
                db.setTransactionSuccessful();
            }
            catch (RuntimeException e)
            {
                Logger.log(TAG, "changing the playlist failed", e);
                ok = false;
            }
            finally
            {
                // When setTransactionSuccessful was not reached, endTransaction rolls back both
                // the delete and the inserts.
                db.endTransaction();
            }
        }
        // A failed change sends the caller's playlist with a count of 0; a successful one sends
        // the reloaded playlist and its new total.
        PlaylistDisplay fresh = ok ? find(id) : null;
        report(fresh != null ? PlaylistMessages.ACTION_CHANGE_SUCCESSFUL : PlaylistMessages.ACTION_CHANGE_FAILED,
                fresh == null ? playlist : fresh, playlist.getName(), fresh == null ? 0 : fresh.getTotalCount());
    }

    /** Appends the items' tracks at the end and bumps the version; returns how many. */
    private int append(long playlistId, ArrayList<? extends Itemable> items)
    {
        SQLiteDatabase db = db();
        // Positions continue after the highest one, and an empty playlist starts at 0; e.g.
        // existing positions 0, 1, 2 give a first new position of 3.
        long position = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(position) + 1, 0) FROM playlist_tracks"
                + " WHERE playlist_id = ?", args(playlistId));
        int added = 0;
        // Each item is expanded to tracks; an item of a type getListOfTracksDisplay does not
        // handle adds none, and a track reached through several items is inserted once per item.
        for (Itemable item : items)
            for (Itemable track : QueryManager.getInstance().getListOfTracksDisplay(item))
            {
                db.execSQL("INSERT INTO playlist_tracks (playlist_id, position, track_id) VALUES (?, ?, ?)",
                        new Object[]{playlistId, position++, track.getPrimaryId()});
                added++;
            }
        // Bumped even when nothing was added; the bump's result is not used.
        bump(playlistId);
        return added;
    }

    /**
     * Raises the playlist's version by one; true only when a row with that id exists.
     */
    private boolean bump(long playlistId)
    {
        SQLiteStatement statement = db().compileStatement("UPDATE playlists SET version = version + 1 WHERE id = ?");
        statement.bindLong(1, playlistId);
        return statement.executeUpdateDelete() > 0;
    }

    /**
     * Case-insensitive match on the name, ignoring the row with exceptId so a playlist does not
     * clash with itself.
     */
    private boolean isNameTaken(String name, long exceptId)
    {
        return DatabaseManager.getInstance().count("SELECT id FROM playlists WHERE name = ? COLLATE NOCASE AND id <> ?",
                name, String.valueOf(exceptId)) > 0;
    }

    /**
     * Scans the full playlist list for the id, so each call runs the whole grouped query; null
     * when no playlist has it.
     */
    private PlaylistDisplay find(long id)
    {
        for (Itemable playlist : QueryManager.getInstance().getListOfPlaylistDisplay())
            if (playlist.getPrimaryId() == id)
                return (PlaylistDisplay) playlist;
        return null;
    }

    private void report(Pair<Integer, String> message, PlaylistDisplay playlist, String name, int count)
    {
        // EXTRA_COUNT is always present, while the playlist and name extras are added only when
        // non-null; the cast needs the PlaylistDisplay to be Parcelable.
        Intent intent = new Intent(message.second).putExtra(Utils.EXTRA_COUNT, count);
        if (playlist != null)
            intent.putExtra(Utils.EXTRA_ITEM, (Parcelable) playlist);
        if (name != null)
            intent.putExtra(Utils.EXTRA_NAME, name);
        Utils.broadcast(intent);
    }
}
