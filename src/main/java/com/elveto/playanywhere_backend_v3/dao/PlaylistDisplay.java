package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A playlist with the counts of its tracks by state. */
public class PlaylistDisplay extends Playlist
{
    public static final Creator<PlaylistDisplay> CREATOR = creator(PlaylistDisplay.class);

    private int totalCount, syncingCount, cachedCount, lockedCount, savedCount;

    public PlaylistDisplay(Cursor c)
    {
        super(c);
        totalCount = num(c, "total");
        syncingCount = num(c, "syncing");
        cachedCount = num(c, "cached");
        lockedCount = num(c, "locked");
        savedCount = num(c, "saved");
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

    /** Every track is cached, locked or waiting for its download. */
    public boolean isSaved()
    {
        return totalCount > 0 && savedCount == totalCount;
    }
}
