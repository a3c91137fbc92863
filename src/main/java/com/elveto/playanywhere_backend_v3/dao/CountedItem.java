package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** An item that groups tracks, with the counts of its tracks by state read from its row. */
public abstract class CountedItem extends BaseItem
{
    protected int totalCount, syncingCount, cachedCount, lockedCount, savedCount;

    protected CountedItem(Cursor c)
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
