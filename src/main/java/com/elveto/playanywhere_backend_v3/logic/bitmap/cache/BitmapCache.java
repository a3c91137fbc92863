/*
 * Wraps an LruCache whose size unit is bytes, so the least recently used images are dropped once
 * their total passes maxBytes.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Memory cache of decoded images, keyed by their absolute URL and bounded by bytes. */
public class BitmapCache
{
    private final LruCache<String, Bitmap> cache;

    public BitmapCache(int maxBytes)
    {
        cache = new LruCache<String, Bitmap>(maxBytes)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                // Approximates the bitmap's pixel memory; e.g. a 100x50 ARGB_8888 image has about
                // 400 row bytes, times 50 gives 20000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public Bitmap get(String key)
    {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap)
    {
        if (key != null && bitmap != null)
            cache.put(key, bitmap);
    }

    public void clear()
    {
        cache.evictAll();
    }
}
