package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** A user's playlist; its version grows with every change. */
public abstract class Playlist extends CountedItem
{
    protected int version;

    protected Playlist(Cursor c)
    {
        super(c);
        version = num(c, "version");
    }

    public int getVersion()
    {
        return version;
    }
}
