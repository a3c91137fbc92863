package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;
import android.os.Bundle;

/** An inbox message; its link type ("ext_html", "ext_image", "ext_pdf", "ext_video", "ext_audio") picks the viewer. */
public class Message extends BaseItem
{
    public static final Creator<Message> CREATOR = creator(Message.class);
    private static final String KEY = "com.elveto.playanywhere_backend_v3.dao.message";

    private String description, linkType, link;
    private long date;
    private boolean isNew;

    public Message(Cursor c)
    {
        super(c);
        description = str(c, "description");
        linkType = str(c, "link_type");
        link = str(c, "link");
        date = lng(c, "date");
        isNew = num(c, "is_new") != 0;
    }

    /** The message stored by toBundle(), or null. */
    public static Message getBundleObject(Bundle bundle)
    {
        if (bundle == null)
            return null;
        bundle.setClassLoader(Message.class.getClassLoader());
        return bundle.getParcelable(KEY);
    }

    /** Extras for the Intent that opens the message (Intent.putExtras). */
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY, this);
        return bundle;
    }

    public String getDescription()
    {
        return description;
    }

    public String getLinkType()
    {
        return linkType;
    }

    public String getLink()
    {
        return link;
    }

    /** Milliseconds. */
    public long getDate()
    {
        return date;
    }

    public boolean isNew()
    {
        return isNew;
    }
}
