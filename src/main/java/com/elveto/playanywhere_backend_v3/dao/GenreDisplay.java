package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A genre with the counts of its tracks and saved tracks. */
public class GenreDisplay extends BaseItem
{
    public static final Creator<GenreDisplay> CREATOR = creator(GenreDisplay.class);

    private int trackCount, savedCount;

    public GenreDisplay(Cursor c)
    {
        super(c);
        trackCount = num(c, "total");
        savedCount = num(c, "saved");
    }

    public int getTrackCount()
    {
        return trackCount;
    }

    public boolean isSaved()
    {
        return trackCount > 0 && savedCount == trackCount;
    }
}
