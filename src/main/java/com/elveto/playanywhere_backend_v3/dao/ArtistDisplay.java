package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** An artist with the counts of its albums and of its tracks by state. */
public class ArtistDisplay extends Artist
{
    public static final Creator<ArtistDisplay> CREATOR = creator(ArtistDisplay.class);

    private int albumsCount;

    public ArtistDisplay(Cursor c)
    {
        super(c);
        albumsCount = num(c, "albums");
    }

    public int getAlbumsCount()
    {
        return albumsCount;
    }

    public int getTracksCount()
    {
        return totalCount;
    }
}
