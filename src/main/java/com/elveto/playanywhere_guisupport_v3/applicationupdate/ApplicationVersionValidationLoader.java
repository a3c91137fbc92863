/*
 * Checks with the server whether this app version may still run, then runs exactly one of three
 * caller-supplied runnables on the UI thread. The network call runs in the background. Its reply
 * picks the runnable: upToDate when the reply map's "allowed" is true, mustExit when it is false,
 * and failed for every other reply or an IOException. Nothing runs if the activity is finishing by
 * the time the UI thread gets to it.
 */
package com.elveto.playanywhere_guisupport_v3.applicationupdate;

import android.app.Activity;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.IOException;
import java.util.Map;

/**
 * Asks the server whether this app version may still run (AppVersion.Check) and then runs one of three
 * runnables on the UI thread: mustExit when the version is refused, upToDate when it is allowed, failed when
 * the server could not give a verdict.
 */
public class ApplicationVersionValidationLoader
{
    private static final String TAG = "ApplicationVersionValidationLoader";
    private final Activity activity;
    private final Runnable mustExit;
    private final Runnable upToDate;
    private final Runnable failed;

    public ApplicationVersionValidationLoader(Activity activity, Runnable mustExit, Runnable upToDate, Runnable failed)
    {
        this.activity = activity;
        this.mustExit = mustExit;
        this.upToDate = upToDate;
        this.failed = failed;
    }

    public void execute()
    {
        final int versionCode = Configuration.getApplicationVersionCode();
        // The request blocks, so it runs off the UI thread; the chosen runnable is handed back
        // through runOnUiThread below.
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // Default verdict: any reply that does not set result below ends in failed.
                Runnable result = failed;
                try
                {
                    Object data = CommunicationManager.request("AppVersion.Check",
                            CommunicationManager.params("version_code", (long) versionCode));
                    if (data instanceof Map)
                    {
                        Object allowed = ((Map<?, ?>) data).get("allowed");
                        // Only real Boolean values count; for example a String "true", or a
                        // missing key, leaves result as failed.
                        if (Boolean.TRUE.equals(allowed))
                            result = upToDate;
                        else if (Boolean.FALSE.equals(allowed))
                        {
                            // The toast is requested before mustExit is chosen, so the user sees
                            // the reason even if mustExit closes the screen.
                            ToastManager.getInstance().displayToastMessage(activity.getString(R.string.app_version_unsupported));
                            result = mustExit;
                        }
                    }
                }
                catch (IOException e)
                {
                    // The error is only logged, and result stays failed.
                    Logger.log(TAG, "AppVersion.Check failed: " + e.getMessage());
                }
                // result is reassigned above, so a final copy is needed for the anonymous Runnable
                // to read it.
                final Runnable chosen = result;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A finishing activity gets no callback, so none of the three runnables
                        // runs after the screen is closing.
                        if (!activity.isFinishing())
                            chosen.run();
                    }
                });
            }
        });
    }
}
