package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** An album with its artist, its track counts by state, its length and the date it was first opened. */
public class AlbumDisplay extends BaseItem
{
    public static final Creator<AlbumDisplay> CREATOR = creator(AlbumDisplay.class);

    private long seenDate;
    private String artistName;
    private int totalCount, syncingCount, cachedCount, lockedCount, savedCount, duration;

    public AlbumDisplay(Cursor c)
    {
        super(c);
        seenDate = lng(c, "seen_date");
        artistName = str(c, "artist_name");
        totalCount = num(c, "total");
        syncingCount = num(c, "syncing");
        cachedCount = num(c, "cached");
        lockedCount = num(c, "locked");
        savedCount = num(c, "saved");
        duration = num(c, "duration");
    }

    public String getArtistName()
    {
        return artistName;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public int getSyncingCount()
    {
        return syncingCount;
    }

    public int getCachedCount()
    {
        return cachedCount;
    }

    public int getLockedCount()
    {
        return lockedCount;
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

    /** Every track is cached, locked or waiting for its download. */
    public boolean isSaved()
    {
        return totalCount > 0 && savedCount == totalCount;
    }
}
