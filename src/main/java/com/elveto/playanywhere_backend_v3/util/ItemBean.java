package com.elveto.playanywhere_backend_v3.util;

/** A menu row: id, title, icon and text colour (-1 keeps the row's own colour). */
public class ItemBean
{
    private long id;
    private String title;
    private int image;
    private int color = -1;

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getImage()
    {
        return image;
    }

    public void setImage(int image)
    {
        this.image = image;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }
}
