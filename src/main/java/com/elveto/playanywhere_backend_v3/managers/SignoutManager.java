/*
 * Signs the device out in two stages. Playback stops at once on the caller's thread. A background
 * task then optionally tells the server, wipes the stored session, the database and the cache, and
 * broadcasts MESSAGE_SIGNOUT_CALLBACK. Listeners register with getSignoutFilter, or add the action
 * to an existing filter with updateIntentFilter.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.IOException;

/** Signs this device out: tells the server, then forgets the session, the inventory and the cache. */
public class SignoutManager
{
    private static final String TAG = "SignoutManager";
    private static SignoutManager instance;

    public static final class SignoutMessages
    {
        public static final Pair<Integer, String> MESSAGE_SIGNOUT_CALLBACK = Utils.message(1301, "SignoutManager", "MESSAGE_SIGNOUT_CALLBACK");
    }

    public static synchronized SignoutManager getInstance()
    {
        if (instance == null)
            instance = new SignoutManager();
        return instance;
    }

    public IntentFilter getSignoutFilter()
    {
        return Utils.addActions(new IntentFilter(), SignoutMessages.MESSAGE_SIGNOUT_CALLBACK);
    }

    public void updateIntentFilter(IntentFilter filter)
    {
        Utils.addActions(filter, SignoutMessages.MESSAGE_SIGNOUT_CALLBACK);
    }

    /** notifyServer: remove this device from the account (ConsumerDevice.Delete) first, whatever the answer. */
    public void processSignOutBackend(final boolean notifyServer)
    {
        // Stopped before the background work so nothing keeps playing tracks whose data is about
        // to be cleared.
        PlaybackManager.getInstance().stop();
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked before clearSession, since clearing first would make isLoggedIn false
                // and skip the server call.
                if (notifyServer && SignupManager.getInstance().isLoggedIn())
                {
                    try
                    {
                        CommunicationManager.call("ConsumerDevice.Delete", null);
                    }
                    catch (IOException e)
                    {
                        // A network failure is only logged; the local sign-out goes on regardless.
                        Logger.log(TAG, "ConsumerDevice.Delete: " + e.getMessage());
                    }
                }
                PersistentConfiguration.getInstance().clearSession();
                DatabaseManager.getInstance().clearAll();
                CacheManager.getInstance().clearCache();
                // Sent after the three clear calls return, so receivers can rely on the signed-out
                // state.
                Utils.broadcast(new Intent(SignoutMessages.MESSAGE_SIGNOUT_CALLBACK.second));
            }
        });
    }
}
