package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** An album with its artist, its track counts by state, its length and the date it was first opened. */
public class AlbumDisplay extends CountedItem
{
    public static final Creator<AlbumDisplay> CREATOR = creator(AlbumDisplay.class);

    private long seenDate;
    private String artistName;
    private int duration;

    public AlbumDisplay(Cursor c)
    {
        super(c);
        seenDate = lng(c, "seen_date");
        artistName = str(c, "artist_name");
        duration = num(c, "duration");
    }

    public String getArtistName()
    {
        return artistName;
    }

    /** Seconds. */
    public int getDuration()
    {
        return duration;
    }

    public long getSeenDate()
    {
        return seenDate;
    }

    public void setSeenDate(long seenDate)
    {
        this.seenDate = seenDate;
    }

    public boolean hasBeenSeen()
    {
        return seenDate > 0;
    }

    public boolean shouldHaveNewBadge()
    {
        return !hasBeenSeen();
    }
}
