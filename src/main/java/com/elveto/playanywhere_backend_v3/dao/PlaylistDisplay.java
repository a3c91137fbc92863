package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A playlist with the counts of its tracks by state. */
public class PlaylistDisplay extends Playlist
{
    public static final Creator<PlaylistDisplay> CREATOR = creator(PlaylistDisplay.class);

    public PlaylistDisplay(Cursor c)
    {
        super(c);
    }
}
