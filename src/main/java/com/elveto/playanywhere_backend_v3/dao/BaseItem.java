/*
 * Gives every data object an id and a name read from its row, and makes it Parcelable by writing
 * the whole object as one Serializable. Each subclass builds its CREATOR with creator(), which
 * reads that object back and casts it to the subclass, so a Parcel has to hold the same class it
 * was written from.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Array;

/** Common base of the data objects: id and name, read from a database row and parcelled by serialization. */
public abstract class BaseItem implements Itemable, Parcelable, Serializable
{
    protected long id;
    protected String name;

    protected BaseItem(Cursor c)
    {
        id = lng(c, "id");
        name = str(c, "name");
    }

    @Override
    public long getPrimaryId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(this);
    }

    @Override
    public String toString()
    {
        return name;
    }

    protected static <T> Creator<T> creator(final Class<T> type)
    {
        return new Creator<T>()
        {
            @Override
            public T createFromParcel(Parcel source)
            {
                return type.cast(source.readSerializable());
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size)
            {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }

    /**
     * A missing column (index -1) and an SQL NULL both give 0, the same as a stored zero.
     */
    static long lng(Cursor c, String column)
    {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    static int num(Cursor c, String column)
    {
        // Narrows by a plain cast, so a value outside the int range wraps.
        return (int) lng(c, column);
    }

    static String str(Cursor c, String column)
    {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }
}
