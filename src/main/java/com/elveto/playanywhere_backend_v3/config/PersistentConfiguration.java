package com.elveto.playanywhere_backend_v3.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.elveto.playanywhere_backend_v3.managers.MainManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import java.util.UUID;

/** User settings and the session, kept in SharedPreferences. */
public class PersistentConfiguration
{
    private static final String PREFS = "playanywhere_backend_settings";
    private static final String SESSION_ID = "session_id";
    private static final String USERNAME = "consumer_username";
    private static final String FIRST_LOGIN = "first_login";
    private static final String SERVER_URL = "server_url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";

    private static final PersistentConfiguration instance = new PersistentConfiguration();

    public static PersistentConfiguration getInstance()
    {
        return instance;
    }

    private SharedPreferences prefs()
    {
        return MainManager.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getSessionID()
    {
        return prefs().getString(SESSION_ID, null);
    }

    public void setSessionID(String sessionId)
    {
        prefs().edit().putString(SESSION_ID, sessionId).apply();
    }

    public void removeSessionID()
    {
        prefs().edit().remove(SESSION_ID).apply();
    }

    /** Forgets the signed-in account: session, user name and first-login flag. */
    public void clearSession()
    {
        prefs().edit().remove(SESSION_ID).remove(USERNAME).remove(FIRST_LOGIN).apply();
    }

    /** A random id made once per installation, sent with every server call. */
    public synchronized String getDeviceID()
    {
        String id = prefs().getString("device_id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs().edit().putString("device_id", id).apply();
        }
        return id;
    }

    public String getConsumerUsername()
    {
        return prefs().getString(USERNAME, "");
    }

    public void setConsumerUsername(String username)
    {
        prefs().edit().putString(USERNAME, username).apply();
    }

    /** True from a sign-in until the first inventory sync has finished. */
    public boolean getFirstLogin()
    {
        return prefs().getBoolean(FIRST_LOGIN, false);
    }

    public void setFirstLogin(boolean firstLogin)
    {
        prefs().edit().putBoolean(FIRST_LOGIN, firstLogin).apply();
    }

    /** Cache limit as a percentage of DiskManager.totalMemory(). */
    public int getCacheLimit()
    {
        return prefs().getInt("cache_limit", 50);
    }

    public void setCacheLimit(int limit)
    {
        prefs().edit().putInt("cache_limit", limit).apply();
    }

    public boolean getCacheOn3GValue()
    {
        return prefs().getBoolean("cache_on_3g", false);
    }

    public void setCacheOn3GValue(boolean value)
    {
        prefs().edit().putBoolean("cache_on_3g", value).apply();
    }

    public boolean getAutoDownloadOnWifi()
    {
        return prefs().getBoolean("auto_download_on_wifi", false);
    }

    public void setAutoDownloadOnWifi(boolean value)
    {
        prefs().edit().putBoolean("auto_download_on_wifi", value).apply();
    }

    /** 0 pop-up menu, 1 play now, 2 play next, 3 play last, 4 replace queue. */
    public int getDefaultClickAction()
    {
        return prefs().getInt("default_click_action", PlaybackManager.PLAY_NOW);
    }

    public void setDefaultClickAction(int action)
    {
        prefs().edit().putInt("default_click_action", action).apply();
    }

    /** The content server's base URL, always ending with '/'. */
    public String getServerUrl()
    {
        return prefs().getString(SERVER_URL, DEFAULT_SERVER_URL);
    }

    public void setServerUrl(String url)
    {
        prefs().edit().putString(SERVER_URL, url.endsWith("/") ? url : url + "/").apply();
    }

    /** Server time minus device time, in milliseconds. */
    public void setServerTimeOffset(long offsetMs)
    {
        prefs().edit().putLong("server_time_offset", offsetMs).apply();
    }

    /** The last app theme received, as JSON, or null. */
    public String getAppThemeJson()
    {
        return prefs().getString("app_theme", null);
    }

    public void setAppThemeJson(String json)
    {
        prefs().edit().putString("app_theme", json).apply();
    }
}
