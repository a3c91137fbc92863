package com.elveto.playanywhere_backend_v3.util;

/** A menu row: id, title and icon; no row overrides its text colour (getColor() -1). */
public class ItemBean
{
    private long id;
    private String title;
    private int image;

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
        return -1;
    }
}
