/*
 * Shared static helpers: a cached thread pool for background work, a lazily created main-looper
 * handler for posting to the UI thread, broadcasts sent from that thread, and message constants
 * that pair a handler id with a broadcast action. They also check the SDK level, connectivity,
 * e-mail addresses and URL text. The managers combine them by running work through runInBackground
 * and reporting through broadcast and runOnMain.
 */
package com.elveto.playanywhere_backend_v3.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.EditText;

import com.elveto.playanywhere_backend_v3.managers.MainManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Static helpers of the backend. */
public class Utils
{
    public static final String EXTRA_ITEM = "com.elveto.playanywhere_backend_v3.extra_item";
    public static final String EXTRA_NAME = "com.elveto.playanywhere_backend_v3.extra_name";
    public static final String EXTRA_COUNT = "com.elveto.playanywhere_backend_v3.extra_count";
    public static final String EXTRA_PROGRESS = "com.elveto.playanywhere_backend_v3.extra_progress";

    /**
     * A cached pool starts threads as needed and reuses idle ones, so background tasks do not
     * queue behind each other.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    public static void runInBackground(Runnable r)
    {
        BACKGROUND.execute(r);
    }

    /**
     * Synchronized so the handler is created only once; even a call made on the main thread queues
     * the runnable instead of running it at once.
     */
    public static synchronized void runOnMain(Runnable r)
    {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    /** Sends the broadcast from the main thread on the application context. */
    public static void broadcast(final Intent intent)
    {
        // Even on the main thread the broadcast is queued, so it goes out after the main thread's
        // current work.
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                MainManager.getContext().sendBroadcast(intent);
            }
        });
    }

    /** A message constant: its id and the action "com.elveto.playanywhere_backend_v3.<manager>.<name>". */
    public static Pair<Integer, String> message(int id, String manager, String name)
    {
        // For example, id 2101 with manager "SyncManager" and name
        // "ACTION_STARTED_SYNCING_INVENTORY" gives that id and the action with the prefix,
        // "SyncManager." and the name.
        return new Pair<Integer, String>(id, "com.elveto.playanywhere_backend_v3." + manager + "." + name);
    }

    @SafeVarargs
    public static IntentFilter addActions(IntentFilter filter, Pair<Integer, String>... messages)
    {
        // Only the action strings are added and the ids are ignored; the same filter is returned
        // so calls can chain.
        for (Pair<Integer, String> m : messages)
            filter.addAction(m.second);
        return filter;
    }

    public static boolean hasJellyBean()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @SuppressWarnings("deprecation")
    public static boolean isDeviceOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) MainManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEmailValid(String email)
    {
        // Spaces around the address are ignored when matching; null is invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Shows the dialog with the soft keyboard open on the field. */
    public static void showAlertWithKeyboardForEditText(Activity activity, AlertDialog.Builder builder, EditText editText)
    {
        AlertDialog dialog = builder.create();
        // The input mode is set before show so the keyboard opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        editText.requestFocus();
    }

    public static <T> ArrayList<T> toArrayList(T item)
    {
        ArrayList<T> list = new ArrayList<T>();
        list.add(item);
        return list;
    }

    /** Trims the URL and adds "http://" when it has no scheme. */
    public static String validateHttpUrl(String url)
    {
        if (url == null)
            return null;
        url = url.trim();
        return url.isEmpty() || url.contains("://") || url.startsWith("mailto:") ? url : "http://" + url;
    }
}
