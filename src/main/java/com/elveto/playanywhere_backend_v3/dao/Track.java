package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A track as stored: catalogue data plus its download state (0 streamed, 1 cached, 2 locked). */
public abstract class Track extends BaseItem
{
    protected long albumId, artistId, genreId;
    protected int duration, number, state;
    protected boolean inQueue;
    protected String url;

    protected Track(Cursor c)
    {
        super(c);
        albumId = lng(c, "album_id");
        artistId = lng(c, "artist_id");
        genreId = lng(c, "genre_id");
        duration = num(c, "duration");
        number = num(c, "number");
        state = num(c, "state");
        inQueue = num(c, "in_queue") != 0;
        url = str(c, "url");
    }

    /** Seconds. */
    public int getDuration()
    {
        return duration;
    }

    public long getAlbumId()
    {
        return albumId;
    }

    public long getArtistId()
    {
        return artistId;
    }

    public long getGenreId()
    {
        return genreId;
    }

    public int getNumber()
    {
        return number;
    }

    public int getState()
    {
        return state;
    }

    /** Server path, such as "files/track/12.wav". */
    public String getUrl()
    {
        return url;
    }
}
