package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** An artist with the counts of its albums, tracks and saved tracks. */
public class ArtistDisplay extends Artist
{
    public static final Creator<ArtistDisplay> CREATOR = creator(ArtistDisplay.class);

    private int albumsCount, tracksCount, savedCount;

    public ArtistDisplay(Cursor c)
    {
        super(c);
        albumsCount = num(c, "albums");
        tracksCount = num(c, "total");
        savedCount = num(c, "saved");
    }

    public int getAlbumsCount()
    {
        return albumsCount;
    }

    public int getTracksCount()
    {
        return tracksCount;
    }

    public boolean isSaved()
    {
        return tracksCount > 0 && savedCount == tracksCount;
    }
}
