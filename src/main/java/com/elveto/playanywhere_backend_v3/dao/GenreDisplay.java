package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A genre with the counts of its tracks by state. */
public class GenreDisplay extends CountedItem
{
    public static final Creator<GenreDisplay> CREATOR = creator(GenreDisplay.class);

    public GenreDisplay(Cursor c)
    {
        super(c);
    }

    public int getTrackCount()
    {
        return totalCount;
    }
}
