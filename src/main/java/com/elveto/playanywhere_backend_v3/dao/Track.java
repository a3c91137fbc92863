package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A track as stored: catalogue data plus its download state (0 streamed, 1 cached, 2 locked). */
public abstract class Track extends BaseItem
{
    protected long albumId;
    protected int duration, state;
    protected boolean inQueue;
    protected String url;

    protected Track(Cursor c)
    {
        super(c);
        albumId = lng(c, "album_id");
        duration = num(c, "duration");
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

    /** Server path, such as "files/track/12.wav". */
    public String getUrl()
    {
        return url;
    }
}
