package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.graphics.Bitmap;

/** ImageWorker for playlist tiles: images larger than the tile size are scaled down to it. */
public class PlaylistMeshWorker extends ImageWorker
{
    private final int size;

    public PlaylistMeshWorker(Context context, int sizePx)
    {
        super(context);
        size = Math.max(1, sizePx);
    }

    @Override
    protected Bitmap processBitmap(Bitmap bitmap)
    {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= size)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / longest, bitmap.getHeight() * size / longest, true);
    }
}
