/*
 * Adds album and artist names to a stored track and reads its state code as flags: 1 is cached, 2
 * is locked, and either one counts as playable offline.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A track with its album and artist names, as the lists and the player show it. */
public class TrackDisplay extends Track
{
    public static final Creator<TrackDisplay> CREATOR = creator(TrackDisplay.class);

    private String albumName, artistName;

    public TrackDisplay(Cursor c)
    {
        super(c);
        // Null when the query has no album_name column.
        albumName = str(c, "album_name");
        artistName = str(c, "artist_name");
    }

    public String getAlbumName()
    {
        return albumName;
    }

    public String getArtistName()
    {
        return artistName;
    }

    public boolean isCached()
    {
        return state == 1;
    }

    public boolean isLocked()
    {
        return state == 2;
    }

    public boolean isPlayableOffline()
    {
        return state == 1 || state == 2;
    }

    public boolean isInQueue()
    {
        return inQueue;
    }

    /**
     * Returns false for every TrackDisplay, whatever its row holds.
     */
    public boolean isLocal()
    {
        return false;
    }
}
