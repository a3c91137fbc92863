/*
 * Provides a singleton that adds the platform's connectivity-change broadcast to a receiver's
 * intent filter, so screens learn when the network changes.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

/** Connectivity changes for the screens' receivers; the state itself is Utils.isDeviceOnline(). */
public class ConnectivityControlManager
{
    private static ConnectivityControlManager instance;

    public static synchronized ConnectivityControlManager getInstance()
    {
        if (instance == null)
            instance = new ConnectivityControlManager();
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void updateIntentFilter(IntentFilter filter)
    {
        // CONNECTIVITY_ACTION is deprecated in the platform, which is why the warning is
        // suppressed.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
