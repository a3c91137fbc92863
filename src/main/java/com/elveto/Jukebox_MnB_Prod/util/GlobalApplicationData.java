/*
 * Application subclass that sets up process-wide state at startup and exposes it through static
 * accessors. onCreate turns on crash reporting, creates a Handler, stores the application context,
 * builds the backend MainManager with the notification helper, records the WebView user agent and
 * screen density, and wraps the default uncaught-exception handler with logging. exitApp and
 * suggestExitApp form the exit path: they broadcast EXIT_MESSAGE and tell the backend before
 * optionally going to the home screen. The static fields stay null or zero until onCreate has run.
 */
package com.elveto.Jukebox_MnB_Prod.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.Jukebox_MnB_Prod.ui.NotificationHelper;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.MainManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = ""
        ,mailTo = "crash-reports@example.com"
        ,mode = ReportingInteractionMode.TOAST
        ,resToastText = R.string.crash_toast_text)
public class GlobalApplicationData extends Application
{
    public static final String TAG = "GlobalApplicationData";
    /**
     * Broadcast action sent by exitApp, so receivers registered for it learn that the app is
     * exiting.
     */
    public final static String EXIT_MESSAGE = "com.elveto.Jukebox_MnB_Prod.exit";

    private static MainManager mainBackendManager;

    public static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialized before the rest of onCreate, so failures later in this method are reported
        // using the annotation's settings.
        ACRA.init(this);
        // Created on the thread that runs onCreate, the main thread, so work posted to it runs on
        // the UI thread.
        handler = new Handler();
        context = getApplicationContext();
        mainBackendManager = new MainManager(this,
                MainActivity.class,
                NotificationHelper.getInstance(),
               MainActivity.class,
                    MainActivity.class,false);
        Log.i("GlobalApplication","USER_AGENT="+ Configuration.getUserAgent());
        WebView web = new WebView(context);
        // A throwaway WebView supplies the platform's default user-agent string, which
        // getUserAgent then returns.
        GlobalApplicationData.setUserAgent(web.getSettings().getUserAgentString());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // densityDpi is dots per inch, for example 160 or 320, not a scale factor.
        deviceDensity = metrics.densityDpi;

        getResources().getString(R.string.app_type);
        // Captured before it is replaced, so the wrapper can pass every exception on.
        final Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                Log.d("UEH","uncaughtException");
                e.printStackTrace();
                Logger.log(TAG, "uncaught exception", e);
                // Passing the exception on keeps whatever handling was installed before, which can
                // include ACRA's reporting.
                ueh.uncaughtException(t, e);
            }
        });
    }

    public static Context getContext()
    {
        return context;
    }

    private static String userAgent;

    public static void setUserAgent(String ua)
    {
        userAgent = ua;
    }
    public static String getUserAgent()
    {
        return userAgent;
    }
    private static int deviceDensity;

	public static int getDeviceDensity()
    {
        return deviceDensity;
    }
	public static Handler getHandler()
	{
		return handler;
	}
	private static Handler handler;
	
	public static void exitApp(final Context context)
	{
		exitApp(context, true);
	}

    /**
     * The broadcast goes out before the backend's onExit call. The home intent needs
     * FLAG_ACTIVITY_NEW_TASK because it is started from the application context, not from an
     * activity.
     */
    public static void exitApp(final Context context, boolean gotoHomeScreen)
    {
        context.sendBroadcast(new Intent(EXIT_MESSAGE));

        if (mainBackendManager != null)
            mainBackendManager.onExit(context);

        if (gotoHomeScreen)
        {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory( Intent.CATEGORY_HOME );
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(homeIntent);
        }
    }

    public static void suggestExitApp(final Activity activity)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.alert_dialog_exit_app, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.exit));
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Uses the static application context rather than the dialog's activity,
                        // and returns to the home screen.
                        exitApp(context);
                    }
                });

        alertDialogBuilder.setNegativeButton(activity.getString(R.string.no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs the same exit steps as the user's path, then releases the backend manager, so later
     * exitApp calls skip it.
     */
    @Override
    public void onTerminate()
    {
        super.onTerminate();
        if (context != null)
        {
            exitApp(context);
            if (mainBackendManager != null)
            {
                mainBackendManager.onTerminate(context);
                mainBackendManager = null;
            }
        }
    }
}
