package com.elveto.playanywhere_backend_v3.managers;

import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.IOException;

/** Reports analytics events to the server (Event.Create) in the background; an event that can't be sent is dropped. */
public class EventManager
{
    private static final String TAG = "EventManager";
    static EventManager instance;

    public static synchronized EventManager getInstance()
    {
        if (instance == null)
            instance = new EventManager();
        return instance;
    }

    /** The app always sends at once (sendNow true). */
    public void reportEvent(final AppEvent event, boolean sendNow)
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CommunicationManager.call("Event.Create", event.toParams());
                }
                catch (IOException e)
                {
                    Logger.log(TAG, "Event.Create not sent: " + e.getMessage());
                }
            }
        });
    }
}
