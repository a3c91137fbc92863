package com.elveto.playanywhere_backend_v3.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.MainManager;

/** Fixed settings of this build. */
public class Configuration
{
    public static boolean shouldCheckAppUpdateOnStartup()
    {
        return true;
    }

    public static boolean shouldCleanCacheOnStartup()
    {
        return true;
    }

    public static boolean shouldCacheOn3GBeVisible()
    {
        return true;
    }

    /** How often a failed theme load is retried silently before the user is asked. */
    public static int getAppThemeRetryLimit()
    {
        return 3;
    }

    /** Allowed difference, in percent, between a track's own duration and the player's. */
    public static int getPercentsDifferenceToCompareDurations()
    {
        return 10;
    }

    /** Every Nth cell of a zone shows an ad; 0 means no ads. No zone has ads in this build. */
    public static int getAdNumberByZone(String zoneName)
    {
        return 0;
    }

    public static String getTooManyDevicesURL()
    {
        return CommunicationManager.fileUrl("files/page/devices.html");
    }

    public static String getApplicationVersionName()
    {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getApplicationVersionCode()
    {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getUserAgent()
    {
        return MainManager.getContext().getPackageName() + "/" + getApplicationVersionName() + " (Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static PackageInfo packageInfo()
    {
        Context context = MainManager.getContext();
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
