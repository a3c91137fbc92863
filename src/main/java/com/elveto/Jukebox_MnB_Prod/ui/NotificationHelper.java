/*
 * Builds and maintains the foreground media-playback notification for a Service and is given to
 * the playback backend as its notification builder. init must run first to get the
 * NotificationManager; until then every build, update and cancel call returns without effect.
 * buildNotification creates the collapsed view and, on Jelly Bean and later, the expanded
 * RemoteViews, starts the service in the foreground, and asks a FakeRemoteSourceImageView to fetch
 * album art. When the art arrives, onRemoteImageDrawableObtained puts it into the views and posts
 * the notification again under the same id. Later play, next and prev changes for the same track
 * only rewrite button state; the build, update and cancel methods are synchronized on the
 * instance.
 */
package com.elveto.Jukebox_MnB_Prod.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.views.FakeRemoteSourceImageView;

public class NotificationHelper implements PlaybackManager.NotificationBuilder, FakeRemoteSourceImageView.FakeRemoteSourceImageViewHolder
{
    private static final String TAG = "NotificationHelper";

    /**
     * Used as the startForeground id and as the notify and cancel id, so each update replaces the
     * same notification instead of adding one.
     */
    private final static int MUSIC_SERVICE = 1;


    private static volatile NotificationHelper mInstance;
    private FakeRemoteSourceImageView mImageView;
    private NotificationManager mNotificationManager;
    private RemoteViews mNotificationTemplate;
    private RemoteViews mExpandedView;
    /**
     * Compared by reference in buildNotification to decide whether a full rebuild is needed.
     */
    private TrackDisplay mLastTrack;
    private Notification mNotification = null;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static NotificationHelper getInstance()
    {
        if(mInstance==null)
        {
            synchronized (NotificationHelper.class)
            {
                if(mInstance==null)
                {
                    mInstance = new NotificationHelper();
                }
            }
        }
        return mInstance;
    }


    @Override
    public String getPendingIntentAction()
    {
        return MainActivity.ACTION_NOTIFICATION_SHOW;
    }

    @Override
    public Class<?> getPendingIntentActivityClass()
    {
        return MainActivity.class;
    }

    public void init(Service service)
    {
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Removes the foreground notification and cancels any pending album-art load. mLastTrack is
     * kept, but the null notification forces the next buildNotification to do a full rebuild.
     */
    public synchronized void cancel(Service service)
    {
        if (mNotificationManager == null)
            return;
        service.stopForeground(true);

        if (mImageView != null)
            mImageView.setCanceled();

        mNotification = null;
    }

    public synchronized void buildNotification(Service service,
                                               TrackDisplay track,
                                               ImageWorker imageWorker,
                                               boolean isPlaying, boolean canNext, boolean canPrev,
                                               PendingIntent pendingIntent)
    {
        if (mNotificationManager == null)
            return;

        // The same track object with a live notification only changes play, next and prev state
        // and leaves text and artwork alone. A different but equal TrackDisplay still rebuilds,
        // because the test is by reference.
        if (mNotification != null && mLastTrack == track)
        {
            updateNotification(isPlaying, canNext, canPrev);
            return;
        }

        // A null track that differs from the last one returns here and leaves any current
        // notification as it is.
        if (track == null)
            return;

        mNotificationTemplate = new RemoteViews(service.getPackageName(), R.layout.notification_player);

        String trackName = track.getName();
        String artistName = track.getArtistName();
        String albumName = track.getAlbumName();
        // The bitmap argument is null, so the placeholder thumbnail shows until album art arrives.
        initLayout(mNotificationTemplate, false, trackName, artistName, albumName, null);

        String appName = service.getString(R.string.app_name);
        // For example, an app name "Player" gives "notification_channel_playanywhere_Player".
        String channelId = "notification_channel_playanywhere_"+appName;
        int importance = NotificationManager.IMPORTANCE_LOW;

        // Channels exist only from Android O; creating a channel with an id that already exists
        // does not add a second one, so this runs on every rebuild.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId, appName,importance);
            mNotificationManager.createNotificationChannel(channel);
        }


        mNotification = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContent(mNotificationTemplate)
                .build();

        // The ongoing flag keeps the user from swiping the notification away.
        mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT;

        // Uses the private overload on the template alone; the public one would call notify before
        // startForeground has posted the notification.
        updateNotification(mNotificationTemplate, isPlaying, canNext, canPrev);


        if (Utils.hasJellyBean())
        {
            mExpandedView = new RemoteViews(service.getPackageName(), R.layout.notification_player_big);
            mNotification.bigContentView = mExpandedView;

            initLayout(mExpandedView, true, trackName, artistName, albumName, null);
            updateNotification(mExpandedView, isPlaying, canNext, canPrev);
        }


        // Posts the notification and ties it to the service's foreground state.
        service.startForeground(MUSIC_SERVICE, mNotification);

        // Reuses the image view when it already targets this album. A different album cancels the
        // old loader, so its late result is dropped in onRemoteImageDrawableObtained.
        if (imageWorker != null)
        {
            if (mImageView == null)
                mImageView = new FakeRemoteSourceImageView(service, this);
            else if (mImageView.getLastId() != track.getAlbumId())
            {
                mImageView.setCanceled();
                mImageView = new FakeRemoteSourceImageView(service, this);
            }
            mImageView.setAlbumId(track.getAlbumId(), imageWorker);
        }

        // Recorded only after a full build, so the early returns above never mark a track as
        // shown.
        mLastTrack = track;
    }

    /**
     * Rewrites button state on both views and posts the notification again; it needs an existing
     * notification. Failures are logged instead of thrown.
     */
    public synchronized void updateNotification(boolean isPlaying, boolean canNext, boolean canPrev)
    {
        if (mNotificationManager == null)
            return;
        if (mNotification == null)
            return;

        try
        {
            if (mNotificationTemplate != null)
                updateNotification(mNotificationTemplate, isPlaying, canNext, canPrev);
            if (Utils.hasJellyBean() && mExpandedView != null)
                updateNotification(mExpandedView, isPlaying, canNext, canPrev);
            mNotificationManager.notify(MUSIC_SERVICE, mNotification);
        }
        catch (Throwable t)
        {
            Logger.log(TAG, "updateNotification-state", t);
        }
    }

    /**
     * Unlike cancel, this also cancels through the NotificationManager, does nothing when no
     * notification is live, and leaves the image loader running.
     */
    @Override
    public synchronized void cancelNotification(Service service)
    {
        if (mNotificationManager == null)
            return;

        if (mNotification == null)
            return;

        mNotificationManager.cancel(MUSIC_SERVICE);
        service.stopForeground(true);

        mNotification = null;
    }

    /**
     * Sets album art on both views and posts the notification again, with the same guards and
     * logging as the button-state update.
     */
    private void updateNotification(Drawable drawable)
    {
        if (mNotificationManager == null)
            return;
        if (mNotification == null)
            return;

        try
        {
            if (mNotificationTemplate != null)
                updateNotification(mNotificationTemplate, drawable);
            if (Utils.hasJellyBean() && mExpandedView != null)
                updateNotification(mExpandedView, drawable);
            mNotificationManager.notify(MUSIC_SERVICE, mNotification);
        }
        catch (Throwable t)
        {
            Logger.log(TAG, "updateNotification-drawable", t);
        }
    }

    /**
     * isPlaying true means playback is running: the button shows pause and sends ACTION_PAUSE.
     * Hidden next/prev buttons use GONE so the layout closes the gap.
     */
    private void updateNotification(RemoteViews remote, boolean isPlaying, boolean canNext, boolean canPrev)
    {
        if (isPlaying)
        {
            remote.setImageViewResource(R.id.button_play, R.drawable.player_pause_black);
            remote.setOnClickPendingIntent(
                    R.id.button_play, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_PAUSE));
        }
        else
        {
            remote.setImageViewResource(R.id.button_play, R.drawable.player_play_black);
            remote.setOnClickPendingIntent(
                    R.id.button_play, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_PLAY));
        }

        if (canNext)
        {
            remote.setOnClickPendingIntent(
                    R.id.button_next, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_NEXT));
            remote.setViewVisibility(R.id.button_next, View.VISIBLE);
        }
        else
            remote.setViewVisibility(R.id.button_next, View.GONE);

        if (canPrev)
        {
            remote.setOnClickPendingIntent(
                    R.id.button_prev, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_PREV));
            remote.setViewVisibility(R.id.button_prev, View.VISIBLE);
        }
        else
            remote.setViewVisibility(R.id.button_prev, View.GONE);

    }

    /**
     * RemoteViews takes bitmaps or resource ids, not Drawable objects, so the drawable is
     * converted first.
     */
    private void updateNotification(RemoteViews remote, Drawable drawable)
    {
        remote.setImageViewBitmap(R.id.notification_image, GuiUtil.drawableToBitmap(drawable));
    }

    /**
     * The collapsed layout puts artist and album on one line: artist "A" and album "B" give "A -
     * B". The big layout shows the artist alone and the album as subtext. With no bitmap, the
     * thumb_med resource is shown.
     */
    private void initLayout(RemoteViews remote, boolean big, String title, String artist, String album, Bitmap bitmap)
    {
        remote.setTextViewText(R.id.notification_title, title);
        remote.setTextViewText(R.id.notification_text, big ? artist : artist + " - " + album);
        if (big)
            remote.setTextViewText(R.id.notification_subtext, album);
        if (bitmap != null)
            remote.setImageViewBitmap(R.id.notification_image, bitmap);
        else
            remote.setImageViewResource(R.id.notification_image, R.drawable.thumb_med);
    }

    /**
     * Runs when an image view's fetch completes. A callback from an image view that has been
     * replaced is cancelled and ignored, so art for an earlier track never reaches the current
     * notification. A null drawable keeps the placeholder.
     */
    @Override
    public void onRemoteImageDrawableObtained(Drawable drawable, FakeRemoteSourceImageView imageView)
    {
        if (imageView != mImageView)
        {
            imageView.setCanceled();
            return;
        }
        if (drawable != null)
        {
            updateNotification(drawable);
        }
    }

}
