package com.elveto.playanywhere_backend_v3.managers;

import android.app.Application;
import android.content.Context;

/** Sets the backend up for the application and shuts it down on exit. */
public class MainManager
{
    private static Context context;

    public MainManager(Application app, Class<?> mainActivity, PlaybackManager.NotificationBuilder notificationBuilder,
                       Class<?> secondActivity, Class<?> thirdActivity, boolean flag)
    {
        context = app.getApplicationContext();
        // A new Application (as in every Robolectric test) starts from fresh managers.
        PlaybackManager.instance = null;
        CacheManager.instance = null;
        DatabaseManager.instance = null;
        QueryManager.instance = null;
        SyncManager.instance = null;
        InboxManager.instance = null;
        AppThemeManager.instance = null;
        EventManager.instance = null;
        PlaybackManager.getInstance().setNotificationBuilder(notificationBuilder);
    }

    public static Context getContext()
    {
        return context;
    }

    /** Stops playback and downloads. */
    public void onExit(Context context)
    {
        PlaybackManager.getInstance().shutdown();
        CacheManager.getInstance().stopDownloads();
    }

    public void onTerminate(Context context)
    {
        onExit(context);
    }
}
