package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;

/** An artist of the inventory. */
public abstract class Artist extends CountedItem
{
    protected Artist(Cursor c)
    {
        super(c);
    }
}
