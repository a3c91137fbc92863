/*
 * Holds a singleton SQLiteOpenHelper on "inventory.db" that creates the schema and drops and
 * rebuilds it whenever the version changes. Other managers build their SQL from TRACKS and COUNTS
 * and run it through query, which turns each row into a display object through that type's Cursor
 * constructor, or through count. Server objects become rows through values and upsert.
 * setTrackState is the single writer of the download state and queued mark that the cache code
 * relies on.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Map;

/**
 * The local store of the inventory (artists, genres, albums, tracks with their download state), the user's playlists
 * and the inbox. Values always go in as parameters.
 */
public class DatabaseManager extends SQLiteOpenHelper
{
    /** Tracks with their album and artist names; append " WHERE ..." as needed. */
    static final String TRACKS = "SELECT t.*, al.name AS album_name, ar.name AS artist_name FROM tracks t"
            + " LEFT JOIN albums al ON al.id = t.album_id LEFT JOIN artists ar ON ar.id = t.artist_id";
    /** Aggregates over the joined tracks t, as the display objects read them. */
    static final String COUNTS = "COUNT(t.id) AS total, SUM(t.in_queue) AS syncing, SUM(t.state = 1) AS cached,"
            + " SUM(t.state = 2) AS locked, SUM(t.state IN (1, 2) OR t.in_queue) AS saved, SUM(t.duration) AS duration";

    /**
     * The tables that onUpgrade drops and clearAll empties.
     */
    private static final String[] TABLES = {"artists", "genres", "albums", "tracks", "playlists", "playlist_tracks", "messages"};
    static DatabaseManager instance;

    public static synchronized DatabaseManager getInstance()
    {
        if (instance == null)
            instance = new DatabaseManager(MainManager.getContext());
        return instance;
    }

    private DatabaseManager(Context context)
    {
        // Schema version 1. Raising it runs onUpgrade, which discards all local data.
        super(context, "inventory.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE artists (id INTEGER PRIMARY KEY, name TEXT, synced INTEGER)");
        db.execSQL("CREATE TABLE genres (id INTEGER PRIMARY KEY, name TEXT, synced INTEGER)");
        db.execSQL("CREATE TABLE albums (id INTEGER PRIMARY KEY, name TEXT, artist_id INTEGER, genre_id INTEGER,"
                + " seen_date INTEGER NOT NULL DEFAULT 0, synced INTEGER)");
        db.execSQL("CREATE TABLE tracks (id INTEGER PRIMARY KEY, name TEXT, album_id INTEGER, artist_id INTEGER,"
                + " genre_id INTEGER, duration INTEGER, number INTEGER, url TEXT, state INTEGER NOT NULL DEFAULT 0,"
                + " in_queue INTEGER NOT NULL DEFAULT 0, synced INTEGER)");
        // Playlist ids are assigned locally by AUTOINCREMENT rather than by the server.
        db.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, version INTEGER NOT NULL DEFAULT 0)");
        // This table has no key; a playlist's order is kept in position.
        db.execSQL("CREATE TABLE playlist_tracks (playlist_id INTEGER, position INTEGER, track_id INTEGER)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, name TEXT, description TEXT, link_type TEXT, link TEXT,"
                + " sequence INTEGER, date INTEGER, is_new INTEGER, fetched INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Nothing is migrated: every table, including playlists and messages, is dropped and
        // created again empty.
        for (String table : TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    /** Stores the album's seen date. */
    public void update(AlbumDisplay album)
    {
        // Only seen_date is written; other album columns keep their stored values.
        getWritableDatabase().execSQL("UPDATE albums SET seen_date = ? WHERE id = ?",
                new Object[]{album.getSeenDate(), album.getPrimaryId()});
    }

    public void delete(Message message)
    {
        getWritableDatabase().delete("messages", "id = ?", args(message.getPrimaryId()));
    }

    /** The track, or null when unknown. */
    public TrackDisplay getTrack(long trackId)
    {
        // The id is passed as a string argument, and the single row comes back as a TrackDisplay.
        ArrayList<TrackDisplay> tracks = query(TrackDisplay.class, TRACKS + " WHERE t.id = ?", args(trackId));
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    /** State 0 streamed only, 1 cached, 2 locked; inQueue while its download waits. */
    public void setTrackState(long trackId, int state, boolean inQueue)
    {
        // An unknown id updates no row and reports nothing.
        getWritableDatabase().execSQL("UPDATE tracks SET state = ?, in_queue = ? WHERE id = ?",
                new Object[]{state, inQueue ? 1 : 0, trackId});
    }

    /** Empties every table (sign-out). */
    public void clearAll()
    {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are deleted but the tables remain, so no schema rebuild is needed.
        for (String table : TABLES)
            db.delete(table, null, null);
    }

    /** Updates the row with the id in values, or inserts values plus insertOnly when there is none. */
    void upsert(String table, ContentValues values, ContentValues insertOnly)
    {
        SQLiteDatabase db = getWritableDatabase();
        // The match uses the id in values. When values has no id, the match compares against the
        // text "null", so no row is updated and a new row is inserted.
        if (db.update(table, values, "id = ?", args(values.getAsLong("id"))) == 0)
        {
            // Columns given only in insertOnly are set on insert, so an update never overwrites
            // their stored values.
            if (insertOnly != null)
                values.putAll(insertOnly);
            db.insert(table, null, values);
        }
    }

    /** The given columns of a server object (numbers, strings, booleans as 0/1). */
    static ContentValues values(Map<?, ?> row, String... columns)
    {
        ContentValues values = new ContentValues();
        for (String column : columns)
        {
            Object value = row.get(column);
            // Every number is stored as a long, so decimals are truncated (3.7 becomes 3). A
            // missing key stores SQL null.
            if (value instanceof Number)
                values.put(column, ((Number) value).longValue());
            else if (value instanceof Boolean)
                values.put(column, (Boolean) value ? 1 : 0);
            else
                values.put(column, value == null ? null : value.toString());
        }
        return values;
    }

    /** One object a row, built by the type's Cursor constructor. */
    <T> ArrayList<T> query(Class<? extends T> type, String sql, String... args)
    {
        ArrayList<T> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try
        {
            // getConstructor finds only a public constructor taking a Cursor. Any failure, whether
            // a missing constructor or an exception inside it, becomes an IllegalStateException.
            Constructor<? extends T> constructor = type.getConstructor(Cursor.class);
            while (cursor.moveToNext())
                items.add(constructor.newInstance(cursor));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            cursor.close();
        }
        return items;
    }

    int count(String sql, String... args)
    {
        // Wraps the query as a subquery, so any select's row count works. For example, TRACKS + "
        // WHERE t.album_id = ?" counts an album's tracks.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM (" + sql + ")", args);
    }

    static String[] args(Object... values)
    {
        // String.valueOf turns null into the text "null" rather than failing.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
            args[i] = String.valueOf(values[i]);
        return args;
    }
}
