package com.elveto.playanywhere_backend_v3.util;

import android.util.Log;

/** Log output of the app and the backend. */
public class Logger
{
    public static void log(String tag, String msg)
    {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable t)
    {
        Log.e(tag, String.valueOf(msg), t);
    }
}
