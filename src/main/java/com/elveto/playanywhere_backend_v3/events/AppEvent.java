/*
 * Carries an event's name, link, title and type, fixed once built, and turns them into the
 * parameter map for the Event.Create call.
 */
package com.elveto.playanywhere_backend_v3.events;

import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;

/** An analytics event sent to the server by EventManager. */
public class AppEvent
{
    private final String name;
    private final String link;
    private final String title;
    private final String type;

    /**
     * Short form for events without a link or title; both are passed on as null.
     */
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
        return CommunicationManager.params("name", name, "link", link, "title", title, "type", type);
    }
}
