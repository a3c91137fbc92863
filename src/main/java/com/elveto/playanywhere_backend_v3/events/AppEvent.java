package com.elveto.playanywhere_backend_v3.events;

import java.util.HashMap;

/** An analytics event sent to the server by EventManager. */
public class AppEvent
{
    private final String name;
    private final String link;
    private final String title;
    private final String type;

    public AppEvent(String name, String type)
    {
        this(name, null, null, type);
    }

    public AppEvent(String name, String link, String title, String type)
    {
        this.name = name;
        this.link = link;
        this.title = title;
        this.type = type;
    }

    /** The parameters of Event.Create. */
    public HashMap<String, Object> toParams()
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("link", link);
        params.put("title", title);
        params.put("type", type);
        return params;
    }
}
