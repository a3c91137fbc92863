/*
 * Keeps the server's app theme: two nav bar trees and a splash path. getInstance() creates the
 * single instance and applies the theme JSON saved by an earlier run, dropping that copy if it
 * yields no nav items. loadAppThemeAsync() fetches a fresh theme on a background thread, swaps it
 * in through apply(), saves its JSON and reports the outcome with broadcasts that receivers
 * register for through updateIntentFilter. Lookups walk both trees depth first.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app theme from the server (AppTheme.Read): the drawer's normal and locked nav bars and the splash image.
 * The last theme is kept, so a signed-in start shows its splash and works offline.
 */
public class AppThemeManager
{
    private static final String TAG = "AppThemeManager";
    /**
     * Created lazily by getInstance() under the class lock.
     */
    static AppThemeManager instance;

    /**
     * Volatile so the UI thread sees lists assigned by the background load; apply() replaces each
     * list whole rather than editing it.
     */
    private volatile ArrayList<NavItem> normalNavBar;
    private volatile ArrayList<NavItem> lockedNavBar;
    private volatile String splashPath;
    private volatile boolean init;
    /**
     * Guarded by this instance's lock; stops a second load from starting while one runs.
     */
    private boolean loading;

    /**
     * Each pair holds a numeric id and, as second, the string used as the broadcast Intent's
     * action.
     */
    public static final class AppThemeMessages
    {
        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "AppThemeManager", name);
        }

        public static final Pair<Integer, String> MESSAGE_APPTHEME_INIT = m(1401, "MESSAGE_APPTHEME_INIT");
        public static final Pair<Integer, String> MESSAGE_APPTHEME_REFRESH = m(1402, "MESSAGE_APPTHEME_REFRESH");
        public static final Pair<Integer, String> MESSAGE_APPTHEME_RESPONSE_ERROR = m(1403, "MESSAGE_APPTHEME_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_APPTHEME_EMPTY_ERROR = m(1404, "MESSAGE_APPTHEME_EMPTY_ERROR");
        public static final Pair<Integer, String> MESSAGE_APPTHEME_CONNECTION_ERROR = m(1405, "MESSAGE_APPTHEME_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_DISPLAY_PROGRESS_DIALOG = m(1406, "MESSAGE_DISPLAY_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_HIDE_PROGRESS_DIALOG = m(1407, "MESSAGE_HIDE_PROGRESS_DIALOG");
    }

    /** One drawer entry of the theme. */
    public static class NavItem implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public String navItemId;
        public int typeId;
        public String text_default;
        public String long_text;
        public String subtitle;
        public int actionId;
        public String action_link;
        public boolean displayOnInventory;
        public boolean displayOnNoInventory;
        public boolean displayIfEmpty;
        public Serializable extraData;
        public ArrayList<NavItem> children = new ArrayList<NavItem>();
    }

    /** The theme's images; splashUrl is absolute, or null when the theme has no splash image. */
    public static class ImagesEntry
    {
        public String splashUrl;
    }

    public static synchronized AppThemeManager getInstance()
    {
        if (instance == null)
        {
            instance = new AppThemeManager();
            // A saved theme is applied before the instance is returned, so the nav bars are filled
            // even offline; isInit() stays false until a load in this run ends in REFRESH.
            String cached = PersistentConfiguration.getInstance().getAppThemeJson();
            // A saved copy that apply() rejects is cleared so the next start doesn't try it again.
            if (cached != null && !instance.apply(JSONValue.parse(cached)))
                PersistentConfiguration.getInstance().setAppThemeJson(null);
        }
        return instance;
    }

    /** True once a theme was loaded in this run (or, offline, taken from the last run). */
    public boolean isInit()
    {
        return init;
    }

    public ArrayList<NavItem> getNormalNavBar()
    {
        return normalNavBar;
    }

    public ArrayList<NavItem> getLockedNavBar()
    {
        return lockedNavBar;
    }

    public ImagesEntry getImagesEntry()
    {
        ImagesEntry entry = new ImagesEntry();
        // An empty or null splash path gives a null URL without calling fileUrl; a new entry is
        // built on each call.
        entry.splashUrl = splashPath == null || splashPath.isEmpty() ? null : CommunicationManager.fileUrl(splashPath);
        return entry;
    }

    /**
     * Normal bar first, so when both bars hold a type id the normal one wins; null if neither has
     * it.
     */
    public NavItem findNavItemByTypeId(int typeId)
    {
        NavItem item = find(normalNavBar, typeId);
        return item != null ? item : find(lockedNavBar, typeId);
    }

    /**
     * Depth first in list order: an item is checked before its children, and the first match is
     * returned.
     */
    private static NavItem find(List<NavItem> items, int typeId)
    {
        if (items == null)
            return null;
        for (NavItem item : items)
        {
            NavItem found = item.typeId == typeId ? item : find(item.children, typeId);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The label of a nav action: 1 opens the link outside the app, 3 in the app; others are no action (null). */
    public static String getActionTextByActionId(int actionId)
    {
        switch (actionId)
        {
            case 1:
                return "Open link";
            case 3:
                return "Open page";
            default:
                return null;
        }
    }

    /** The event key of a nav type, "" for an unknown type. */
    public static String getTypeKeyByTypeId(int typeId)
    {
        // For example, 28 gives "albums" and 99 gives "".
        switch (typeId)
        {
            case 10: return "inbox";
            case 15: return "add_content";
            case 16: return "getting_started";
            case 20: return "donate";
            case 26: return "store_locator";
            case 27: return "playlists";
            case 28: return "albums";
            case 29: return "songs";
            case 30: return "artists";
            case 31: return "saved";
            case 32: return "genres";
            default: return "";
        }
    }

    public void updateIntentFilter(IntentFilter filter)
    {
        Utils.addActions(filter, AppThemeMessages.MESSAGE_APPTHEME_INIT, AppThemeMessages.MESSAGE_APPTHEME_REFRESH,
                AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR, AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR,
                AppThemeMessages.MESSAGE_APPTHEME_CONNECTION_ERROR, AppThemeMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG,
                AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
    }

    /**
     * Loads the theme in the background. Broadcasts INIT (first load) and REFRESH on success, RESPONSE_ERROR or
     * EMPTY_ERROR on a bad answer, CONNECTION_ERROR when the server can't be reached and no earlier theme is kept.
     */
    public void loadAppThemeAsync()
    {
        // Check and set happen under one lock, so of two concurrent calls only one starts a load;
        // the other returns without any broadcast.
        synchronized (this)
        {
            if (loading)
                return;
            loading = true;
        }
        // Shown here and hidden below, before the result broadcast.
        Utils.broadcast(new Intent(AppThemeMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second));
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // Taken before the call so INIT goes out only from the load that turns init on.
                boolean wasInit = init;
                Pair<Integer, String> result;
                try
                {
                    Map<String, Object> response = CommunicationManager.call("AppTheme.Read", null);
                    Object data = response.get(CommunicationManager.DATA);
                    // Compared as a Long: a CODE that is not a Long equal to 200, such as Integer
                    // 200 or null, gives RESPONSE_ERROR.
                    if (!Long.valueOf(200).equals(response.get(CommunicationManager.CODE)))
                        result = AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR;
                    else if (!apply(data))
                        result = AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR;
                    else
                    {
                        // Saved only after apply() accepted the data, so the stored copy is one
                        // that parsed into nav items.
                        PersistentConfiguration.getInstance().setAppThemeJson(JSONValue.toJSONString(data));
                        result = AppThemeMessages.MESSAGE_APPTHEME_REFRESH;
                    }
                }
                catch (IOException e)
                {
                    // With a theme kept from before, from this run or the saved copy, a network
                    // failure still reports REFRESH and marks init, so the app carries on offline.
                    result = normalNavBar != null ? AppThemeMessages.MESSAGE_APPTHEME_REFRESH : AppThemeMessages.MESSAGE_APPTHEME_CONNECTION_ERROR;
                    Logger.log(TAG, "theme load failed: " + e.getMessage());
                }
                if (result == AppThemeMessages.MESSAGE_APPTHEME_REFRESH)
                    init = true;
                synchronized (AppThemeManager.this)
                {
                    // Cleared before the broadcasts, so a receiver can start a new load at once.
                    loading = false;
                }
                Utils.broadcast(new Intent(AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second));
                // Broadcast order is HIDE, then INIT when this load first set init, then the
                // result.
                if (init && !wasInit)
                    Utils.broadcast(new Intent(AppThemeMessages.MESSAGE_APPTHEME_INIT.second));
                Utils.broadcast(new Intent(result.second));
            }
        });
    }

    /** Takes the nav bars and images from a theme's data; false when it holds no nav item. */
    private boolean apply(Object data)
    {
        // A non-map, including null, is rejected without touching the current theme.
        if (!(data instanceof Map))
            return false;
        Map<?, ?> theme = (Map<?, ?>) data;
        try
        {
            ArrayList<NavItem> normal = parseNavBar(theme.get("normal_nav_bar"));
            ArrayList<NavItem> locked = parseNavBar(theme.get("locked_nav_bar"));
            // Rejecting before any assignment keeps the previous theme whole when the new one has
            // no nav items.
            if (normal.isEmpty() && locked.isEmpty())
                return false;
            Object images = theme.get("images");
            // A splash_url that is not a String throws ClassCastException before this assignment;
            // it is caught below and the whole theme is rejected.
            splashPath = images instanceof Map ? (String) ((Map<?, ?>) images).get("splash_url") : null;
            // The lists are set only after all parsing succeeded, so a bad theme leaves both bars
            // as they were.
            lockedNavBar = locked;
            normalNavBar = normal;
            return true;
        }
        catch (RuntimeException e)
        {
            // Wrong types anywhere in the tree, such as a nav item that is not a Map or a text
            // that is not a String, land here and reject the whole theme.
            Logger.log(TAG, "bad theme", e);
            return false;
        }
    }

    private static ArrayList<NavItem> parseNavBar(Object list)
    {
        ArrayList<NavItem> items = new ArrayList<NavItem>();
        // A missing or non-list value gives an empty list, which is how leaf items get empty
        // children.
        if (list instanceof List)
        {
            for (Object o : (List<?>) list)
                items.add(parseNavItem((Map<?, ?>) o));
        }
        return items;
    }

    private static NavItem parseNavItem(Map<?, ?> m)
    {
        NavItem item = new NavItem();
        // String.valueOf turns a missing id into the text "null" rather than null.
        item.navItemId = String.valueOf(m.get("nav_item_id"));
        item.typeId = number(m.get("type_id"));
        item.text_default = (String) m.get("text_default");
        item.long_text = (String) m.get("long_text");
        item.subtitle = (String) m.get("subtitle");
        item.actionId = number(m.get("action_id"));
        item.action_link = (String) m.get("action_link");
        // Only a Boolean true counts; a missing flag or the string "true" gives false.
        item.displayOnInventory = Boolean.TRUE.equals(m.get("display_on_inventory"));
        item.displayOnNoInventory = Boolean.TRUE.equals(m.get("display_on_no_inventory"));
        item.displayIfEmpty = Boolean.TRUE.equals(m.get("display_if_empty"));
        item.extraData = (Serializable) m.get("extra_data");
        item.children = parseNavBar(m.get("children"));
        return item;
    }

    private static int number(Object o)
    {
        // Non-numbers and missing values become 0; a fraction is truncated, e.g. 2.7 gives 2.
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }
}
