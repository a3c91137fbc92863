/*
 * Builds and runs the read queries for albums, artists, genres, playlists, tracks and messages
 * through DatabaseManager. Small static builders supply each kind's base query and take a WHERE
 * fragment, so lists, single reloads and counts share the same joins, grouping and ordering. Track
 * lists all start from DatabaseManager.TRACKS, with extra clauses appended by tracks.
 * getListOfTracksDisplay and reload dispatch on the item's runtime type, and startFetchingUtility
 * moves any such query off the main thread.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Artist;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import static com.elveto.playanywhere_backend_v3.managers.DatabaseManager.COUNTS;
import static com.elveto.playanywhere_backend_v3.managers.DatabaseManager.TRACKS;
import static com.elveto.playanywhere_backend_v3.managers.DatabaseManager.args;

/** The lists, counts and lookups of the inventory and the inbox, read from the database. */
public class QueryManager
{
    private static final String TAG = "QueryManager";
    /**
     * Package-visible and filled lazily by getInstance.
     */
    static QueryManager instance;
    /**
     * Taken once when the instance is built; every query below goes through it.
     */
    private final DatabaseManager db = DatabaseManager.getInstance();

    /** A query run off the main thread whose result is handed over on it. */
    public interface InventoryFetchingCallable
    {
        ArrayList<Itemable> fetchItems();

        void postItems(ArrayList<Itemable> items);
    }

    public static synchronized QueryManager getInstance()
    {
        if (instance == null)
            instance = new QueryManager();
        return instance;
    }

    /** Runs fetchItems() in the background, then postItems(result) on the main thread. */
    public void startFetchingUtility(final InventoryFetchingCallable callable)
    {
        // Exceptions thrown by postItems arise on the main thread, outside the catch below.
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final ArrayList<Itemable> items = callable.fetchItems();
                    Utils.runOnMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callable.postItems(items);
                        }
                    });
                }
                catch (RuntimeException e)
                {
                    // On failure postItems is never called, so the caller gets neither a result
                    // nor an error call.
                    Logger.log(TAG, "fetchItems failed", e);
                }
            }
        });
    }

    private static String albums(String where)
    {
        // LEFT JOINs keep albums with no tracks in the list; the where fragment sits before GROUP
        // BY, so it filters rows before the aggregate columns of COUNTS are computed.
        return "SELECT al.*, ar.name AS artist_name, " + COUNTS + " FROM albums al LEFT JOIN artists ar ON ar.id = al.artist_id"
                + " LEFT JOIN tracks t ON t.album_id = al.id" + where + " GROUP BY al.id ORDER BY al.name COLLATE NOCASE";
    }

    private static String artists(String where)
    {
        // The inner JOIN on tracks means only artists with at least one track appear; the albums
        // column counts distinct album ids among those tracks.
        return "SELECT ar.id, ar.name, COUNT(DISTINCT t.album_id) AS albums, " + COUNTS + " FROM artists ar"
                + " JOIN tracks t ON t.artist_id = ar.id" + where + " GROUP BY ar.id ORDER BY ar.name COLLATE NOCASE";
    }

    private static String genres(String where)
    {
        // As with artists, the inner JOIN leaves out genres that have no tracks.
        return "SELECT g.id, g.name, " + COUNTS + " FROM genres g JOIN tracks t ON t.genre_id = g.id" + where
                + " GROUP BY g.id ORDER BY g.name COLLATE NOCASE";
    }

    private static String playlists(String where)
    {
        // LEFT JOINs keep empty playlists; tracks are reached through playlist_tracks, so a track
        // listed twice is joined twice.
        return "SELECT p.*, " + COUNTS + " FROM playlists p LEFT JOIN playlist_tracks pt ON pt.playlist_id = p.id"
                + " LEFT JOIN tracks t ON t.id = pt.track_id" + where + " GROUP BY p.id ORDER BY p.name COLLATE NOCASE";
    }

    /** " WHERE t.state IN (?, ...)" for the states, or "" for null. */
    private static String statesWhere(int[] states)
    {
        // null means no filter; e.g. {1, 3} gives " WHERE t.state IN (?, ?)", paired with the
        // arguments from statesArgs.
        if (states == null)
            return "";
        String[] marks = new String[states.length];
        Arrays.fill(marks, "?");
        return " WHERE t.state IN (" + TextUtils.join(", ", marks) + ")";
    }

    private static String[] statesArgs(int[] states)
    {
        // Same length as the marks built by statesWhere, and empty for null, so placeholders and
        // arguments match; e.g. {1, 3} gives {"1", "3"}.
        String[] args = new String[states == null ? 0 : states.length];
        for (int i = 0; i < args.length; i++)
            args[i] = String.valueOf(states[i]);
        return args;
    }

    public int getCountOfAlbumsDisplay()
    {
        // Counts every album row, while the artist and genre counts below reuse the grouped list
        // queries and so leave out those with no tracks.
        return db.count("SELECT id FROM albums");
    }

    public int getNumberOfArtistDisplay()
    {
        return db.count(artists(""));
    }

    public int getNumberOfGenresDisplay()
    {
        return db.count(genres(""));
    }

    public int getNumberOfPlaylistDisplay()
    {
        return db.count("SELECT id FROM playlists");
    }

    /** Tracks whose state is one of the given ones; null counts all. */
    public int getNumberOfTracksDisplay(int[] trackStates)
    {
        // Uses the same filter and arguments as getListOfTracksDisplayByTrackState.
        return db.count("SELECT t.id FROM tracks t" + statesWhere(trackStates), statesArgs(trackStates));
    }

    /** Messages by sequence from offset, at most limit of them; -1 means no offset or no limit. */
    public ArrayList<Itemable> getListOfMessageOrderbySequence(int offset, int limit)
    {
        // SQLite treats a negative LIMIT as no limit, so -1 returns every remaining row, and a
        // negative offset is raised to 0; e.g. offset 20, limit 10 gives the 21st to 30th
        // messages. Ordering by id after sequence keeps rows with equal sequences in a fixed order
        // between pages.
        return db.query(Message.class, "SELECT * FROM messages ORDER BY sequence, id LIMIT CAST(? AS INTEGER)"
                + " OFFSET CAST(? AS INTEGER)", args(limit, Math.max(offset, 0)));
    }

    public ArrayList<Itemable> getListOfAlbumsDisplay()
    {
        return db.query(AlbumDisplay.class, albums(""));
    }

    /** The albums holding tracks of the artist of that name, or made by them. */
    public ArrayList<Itemable> getListOfAlbumsDisplayByArtistsName(String artistName)
    {
        // The name is bound twice, once per placeholder, and must match exactly; an album meeting
        // both conditions still appears once because rows are grouped by album id.
        return db.query(AlbumDisplay.class, albums(" WHERE al.artist_id IN (SELECT id FROM artists WHERE name = ?)"
                + " OR al.id IN (SELECT album_id FROM tracks WHERE artist_id IN (SELECT id FROM artists WHERE name = ?))"),
                artistName, artistName);
    }

    public ArrayList<Itemable> getListOfArtistDisplay()
    {
        return db.query(ArtistDisplay.class, artists(""));
    }

    public ArrayList<Itemable> getListOfGenresDisplay()
    {
        return db.query(GenreDisplay.class, genres(""));
    }

    public ArrayList<Itemable> getListOfPlaylistDisplay()
    {
        return db.query(PlaylistDisplay.class, playlists(""));
    }

    public ArrayList<Itemable> getListOfTracksDisplay()
    {
        return tracks(" ORDER BY t.name COLLATE NOCASE");
    }

    public ArrayList<Itemable> getListOfTracksDisplayByAlbum(AlbumDisplay album)
    {
        // Ordered by track number, with ties broken by id.
        return tracks(" WHERE t.album_id = ? ORDER BY t.number, t.id", album.getPrimaryId());
    }

    public ArrayList<Itemable> getListOfTracksDisplayByArtist(ArtistDisplay artist)
    {
        return tracks(" WHERE t.artist_id = ? ORDER BY album_name COLLATE NOCASE, t.album_id, t.number", artist.getPrimaryId());
    }

    /** The artist's tracks on the album; all of the album's tracks for a null artist. */
    public ArrayList<Itemable> getListOfTracksDisplayByArtistAndAlbum(Artist artist, AlbumDisplay album)
    {
        // A null artist falls back to the album's full list.
        if (artist == null)
            return getListOfTracksDisplayByAlbum(album);
        return tracks(" WHERE t.artist_id = ? AND t.album_id = ? ORDER BY t.number, t.id", artist.getPrimaryId(),
                album.getPrimaryId());
    }

    public ArrayList<Itemable> getListOfTracksDisplayByGenre(GenreDisplay genre)
    {
        return tracks(" WHERE t.genre_id = ? ORDER BY t.name COLLATE NOCASE", genre.getPrimaryId());
    }

    /** In playlist order; a track may appear more than once. */
    public ArrayList<Itemable> getListOfTracksDisplayByPlaylist(PlaylistDisplay playlist)
    {
        // The join yields one row per playlist entry, so a duplicated track comes back once per
        // entry; removeFromPlaylist counts positions in this same order.
        return tracks(" JOIN playlist_tracks pt ON pt.track_id = t.id WHERE pt.playlist_id = ? ORDER BY pt.position",
                playlist.getPrimaryId());
    }

    public ArrayList<Itemable> getListOfTracksDisplayByTrackState(int[] trackStates)
    {
        // null states returns every track.
        return db.query(TrackDisplay.class, TRACKS + statesWhere(trackStates) + " ORDER BY t.name COLLATE NOCASE",
                statesArgs(trackStates));
    }

    /** The tracks of an album, artist, genre or playlist, or the track itself. */
    public ArrayList<Itemable> getListOfTracksDisplay(Itemable parent)
    {
        // Dispatch follows the runtime type; null or an unhandled type yields a new, empty list.
        if (parent instanceof AlbumDisplay)
            return getListOfTracksDisplayByAlbum((AlbumDisplay) parent);
        if (parent instanceof ArtistDisplay)
            return getListOfTracksDisplayByArtist((ArtistDisplay) parent);
        if (parent instanceof GenreDisplay)
            return getListOfTracksDisplayByGenre((GenreDisplay) parent);
        if (parent instanceof PlaylistDisplay)
            return getListOfTracksDisplayByPlaylist((PlaylistDisplay) parent);
        ArrayList<Itemable> items = new ArrayList<>();
        if (parent instanceof TrackDisplay)
            items.add(parent);
        return items;
    }

    /** A fresh copy of the item from the database (counts and states current), or null when it is gone. */
    public Itemable reload(Itemable item)
    {
        // A null item leaves id null, fails every instanceof test and returns null.
        String id = item == null ? null : String.valueOf(item.getPrimaryId());
        ArrayList<Itemable> items;
        // Each kind reruns its own list query narrowed to one id, so the copy has the same columns
        // and counts as the lists; tracks go through DatabaseManager.getTrack instead.
        if (item instanceof AlbumDisplay)
            items = db.query(AlbumDisplay.class, albums(" WHERE al.id = ?"), id);
        else if (item instanceof ArtistDisplay)
            items = db.query(ArtistDisplay.class, artists(" WHERE ar.id = ?"), id);
        else if (item instanceof GenreDisplay)
            items = db.query(GenreDisplay.class, genres(" WHERE g.id = ?"), id);
        else if (item instanceof PlaylistDisplay)
            items = db.query(PlaylistDisplay.class, playlists(" WHERE p.id = ?"), id);
        else if (item instanceof TrackDisplay)
            return db.getTrack(item.getPrimaryId());
        else
            return null;
        // An id no longer present, or an artist or genre now without tracks, gives an empty result
        // and so null.
        return items.isEmpty() ? null : items.get(0);
    }

    private ArrayList<Itemable> tracks(String clauses, Object... values)
    {
        // values become string arguments through args, in the order of the placeholders in
        // clauses.
        return db.query(TrackDisplay.class, TRACKS + clauses, args(values));
    }
}
