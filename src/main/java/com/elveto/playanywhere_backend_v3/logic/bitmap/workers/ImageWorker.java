/*
 * Shows images in ImageViews, taking them from any attached BitmapCache or else downloading them
 * on a background thread. The wanted map records the URL each view last asked for, so a view
 * reused for another image gets no stale result. The loading set lets parallel requests for one
 * URL share a single download. After a download the bitmap goes into every cache, and deliver() on
 * the main thread sets it on all views still waiting for that URL.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images by URL or server path into ImageViews: from its memory caches, else downloaded and
 * decoded in the background and set on the main thread if the view still wants that image.
 * Loading image and result are both delivered through ImageView.setImageDrawable.
 */
public class ImageWorker
{
    private static final String TAG = "ImageWorker";
    protected final Context context;
    private final ArrayList<BitmapCache> caches = new ArrayList<>();
    /**
     * Weak keys let views that are gone drop out without being removed; every access synchronizes
     * on the map itself.
     */
    private final WeakHashMap<ImageView, String> wanted = new WeakHashMap<>();
    private final HashSet<String> loading = new HashSet<>();
    private int loadingImage;

    public ImageWorker(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public void setLoadingImage(int drawableRes)
    {
        loadingImage = drawableRes;
    }

    /**
     * Caches are asked in the order they were added; a duplicate or null is ignored.
     */
    public void addBitmapCache(BitmapCache cache)
    {
        if (cache != null && !caches.contains(cache))
            caches.add(cache);
    }

    /** Album covers live on the server as files/image/album-<id>.png. */
    public void loadAlbumArt(long albumId, ImageView view)
    {
        loadImage("files/image/album-" + albumId + ".png", view);
    }

    public void loadImage(String urlOrPath, ImageView view)
    {
        if (view == null)
            return;
        // fileUrl gives the address to fetch; a null address ends the call once the loading image
        // is set.
        final String url = CommunicationManager.fileUrl(urlOrPath);
        Bitmap cached = url == null ? null : fromCache(url);
        synchronized (wanted)
        {
            // Removing first cancels this view's earlier request, so an older download finishing
            // later won't overwrite the new image.
            wanted.remove(view);
            if (cached == null && url != null)
                wanted.put(view, url);
        }
        if (cached != null)
        {
            view.setImageDrawable(new BitmapDrawable(view.getResources(), cached));
            return;
        }
        if (loadingImage != 0)
            view.setImageDrawable(view.getResources().getDrawable(loadingImage));
        if (url == null)
            return;
        synchronized (loading)
        {
            // A second request for a URL already in flight only registers the view in wanted; the
            // running download delivers to it.
            if (!loading.add(url))
                return;
        }
        Utils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                final Bitmap bitmap = download(url);
                synchronized (loading)
                {
                    // Removed before delivery so a URL that failed can be requested again by a
                    // later loadImage.
                    loading.remove(url);
                }
                if (bitmap != null)
                    for (BitmapCache cache : caches)
                        cache.put(url, bitmap);
                // Views are touched only on the main thread, hence the post; a null bitmap still
                // goes through deliver so the waiting views are cleared from wanted.
                Utils.runOnMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        deliver(url, bitmap);
                    }
                });
            }
        });
    }

    /**
     * Views are collected and removed under the lock, then updated outside it; on failure they
     * keep the loading image.
     */
    private void deliver(String url, Bitmap bitmap)
    {
        ArrayList<ImageView> views = new ArrayList<>();
        synchronized (wanted)
        {
            for (Map.Entry<ImageView, String> e : wanted.entrySet())
                if (url.equals(e.getValue()))
                    views.add(e.getKey());
            for (ImageView v : views)
                wanted.remove(v);
        }
        if (bitmap == null)
            return;
        Resources res = context.getResources();
        for (ImageView v : views)
            v.setImageDrawable(new BitmapDrawable(res, bitmap));
    }

    private Bitmap fromCache(String url)
    {
        for (BitmapCache cache : caches)
        {
            Bitmap b = cache.get(url);
            if (b != null)
                return b;
        }
        return null;
    }

    private Bitmap download(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any status but 200 counts as failure, as does a stream that doesn't decode.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            try
            {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : processBitmap(bitmap);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a timeout, is logged and turns into a null result.
            Logger.log(TAG, "image " + url, e);
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Hook for subclasses to reshape a decoded image before it is cached. */
    protected Bitmap processBitmap(Bitmap bitmap)
    {
        return bitmap;
    }
}
