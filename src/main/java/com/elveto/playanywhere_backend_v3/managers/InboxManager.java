/*
 * Reads the server's messages one page at a time with Message.ReadAll on background threads. Each
 * message is upserted into the "messages" table with a "fetched" stamp. A refresh starts at page 1
 * with a new stamp and afterwards deletes every row with another stamp. Next-page reads reuse that
 * stamp, so their rows survive until the next refresh. loadedPage, stamp and lastPage carry state
 * from one read to the next. read is synchronized so reads never overlap. Broadcasts tell the UI
 * when a read ends and when the new-message badge flips.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The inbox: reads the server's messages page by page into the database (a refresh starts again from page 1),
 * tells the server of deleted ones and knows whether a new one is there.
 */
public class InboxManager
{
    private static final String TAG = "InboxManager";
    static InboxManager instance;

    /**
     * Last page read successfully; the next read asks for loadedPage + 1.
     */
    private int loadedPage;
    /**
     * The "fetched" value shared by every page since the last refresh.
     */
    private long stamp;
    /**
     * Starts true, so readNextPage does nothing before the first successful read. It is volatile
     * because containsLastPage reads it on other threads.
     */
    private volatile boolean lastPage = true;

    public static class InboxMessages
    {
        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "InboxManager", name);
        }

        /**
         * Receivers match the second element of each pair, which is the Intent action used below.
         */
        public static final Pair<Integer, String> MESSAGE_READ_INBOX_REFRESH = m(2201, "MESSAGE_READ_INBOX_REFRESH");
        public static final Pair<Integer, String> MESSAGE_TAB_BADGE_CHANGED = m(2202, "MESSAGE_TAB_BADGE_CHANGED");
        public static final Pair<Integer, String> MESSAGE_DELETE_INBOX_REFRESH = m(2203, "MESSAGE_DELETE_INBOX_REFRESH");
    }

    public static synchronized InboxManager getInstance()
    {
        if (instance == null)
            instance = new InboxManager();
        return instance;
    }

    /** Reads page 1 again in the background; the messages of other pages leave the database. */
    public void readInbox()
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                read(true);
            }
        });
    }

    /** Reads the page after the ones read, if any, in the background. */
    public void readNextPage()
    {
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                read(false);
            }
        });
    }

    /**
     * Runs on a background thread. synchronized keeps a refresh and a next-page read from mixing
     * their page and stamp.
     */
    private synchronized void read(boolean refresh)
    {
        if (!refresh && lastPage)
            return;
        // Sampled before the read so the badge broadcast goes out only when the state actually
        // flips.
        boolean badge = showNewBadge();
        long pageStamp = refresh ? System.currentTimeMillis() : stamp;
        // For example, after pages 1 and 2 have been read, the next-page read asks for page 3.
        int page = refresh ? 1 : loadedPage + 1;
        try
        {
            Map<?, ?> data = (Map<?, ?>) CommunicationManager.request("Message.ReadAll", Collections.singletonMap("page", (long) page));
            DatabaseManager db = DatabaseManager.getInstance();
            for (Object row : (List<?>) data.get("messages"))
            {
                ContentValues values = DatabaseManager.values((Map<?, ?>) row, "id", "name", "description", "link_type",
                        "link", "sequence", "date");
                values.put("fetched", pageStamp);
                // is_new is handed to upsert apart from the other columns.
                db.upsert("messages", values, DatabaseManager.values((Map<?, ?>) row, "is_new"));
            }
            // Runs only after every row of page 1 carries the new stamp. Rows of pages 2 and later
            // from the last refresh keep the old stamp and are removed. A failed request deletes
            // nothing.
            if (refresh)
                db.getWritableDatabase().delete("messages", "fetched <> ?", DatabaseManager.args(pageStamp));
            // These change only after a successful read, so after a failure the same page is asked
            // for again.
            stamp = pageStamp;
            loadedPage = page;
            // Only an explicit false means more pages remain; a missing or null last_page counts
            // as the last page.
            lastPage = !Boolean.FALSE.equals(data.get("last_page"));
        }
        catch (IOException | RuntimeException e)
        {
            Logger.log(TAG, "reading the inbox failed", e);
        }
        // Sent after a failure too, so listeners waiting for the read learn that it ended.
        Utils.broadcast(new Intent(InboxMessages.MESSAGE_READ_INBOX_REFRESH.second));
        if (badge != showNewBadge())
            Utils.broadcast(new Intent(InboxMessages.MESSAGE_TAB_BADGE_CHANGED.second));
    }

    /** Tells the server of messages already deleted from the database. */
    public void onMessageDeleted(final ArrayList<Message> messages)
    {
        // Sent before the server call. A failed Message.Delete is only logged and not retried.
        Utils.broadcast(new Intent(InboxMessages.MESSAGE_DELETE_INBOX_REFRESH.second));
        final ArrayList<Long> ids = new ArrayList<>();
        for (Message message : messages)
            ids.add(message.getPrimaryId());
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CommunicationManager.request("Message.Delete", Collections.singletonMap("ids", ids));
                }
                catch (IOException | RuntimeException e)
                {
                    Logger.log(TAG, "deleting messages on the server failed", e);
                }
            }
        });
    }

    /** The message is no longer new. */
    public void onMessageRead(Message message)
    {
        // Writes on the calling thread.
        DatabaseManager.getInstance().getWritableDatabase().execSQL("UPDATE messages SET is_new = 0 WHERE id = ?",
                new Object[]{message.getPrimaryId()});
        Utils.broadcast(new Intent(InboxMessages.MESSAGE_TAB_BADGE_CHANGED.second));
    }

    /** False while the server holds more pages than the ones read. */
    public boolean containsLastPage()
    {
        return lastPage;
    }

    /** Some message is new. */
    public boolean showNewBadge()
    {
        // The badge state comes from the database rows, so it survives restarts and refreshes.
        return DatabaseManager.getInstance().count("SELECT id FROM messages WHERE is_new = 1") > 0;
    }
}
