package com.elveto.playanywhere_backend_v3.managers;

import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/** Reports analytics events to the server (Event.Create); events that could not be sent wait for the next report. */
public class EventManager
{
    private static final String TAG = "EventManager";
    static EventManager instance;
    private final ArrayList<AppEvent> pending = new ArrayList<AppEvent>();

    public static synchronized EventManager getInstance()
    {
        if (instance == null)
            instance = new EventManager();
        return instance;
    }

    /** sendNow false only queues the event for the next report that is sent. */
    public void reportEvent(AppEvent event, boolean sendNow)
    {
        synchronized (pending)
        {
            pending.add(event);
        }
        if (sendNow)
            Utils.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    flush();
                }
            });
    }

    private void flush()
    {
        while (true)
        {
            AppEvent event;
            synchronized (pending)
            {
                if (pending.isEmpty())
                    return;
                event = pending.remove(0);
            }
            try
            {
                Map<?, ?> response = CommunicationManager.call("Event.Create", event.toParams());
                Logger.log(TAG, "Event.Create: " + response.get(CommunicationManager.CODE));
            }
            catch (IOException e)
            {
                synchronized (pending)
                {
                    pending.add(0, event);
                }
                Logger.log(TAG, "Event.Create not sent: " + e.getMessage());
                return;
            }
        }
    }
}
