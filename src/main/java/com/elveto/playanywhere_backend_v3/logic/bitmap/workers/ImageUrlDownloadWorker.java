package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;

/** ImageWorker for images named by absolute URLs (splash, ads). */
public class ImageUrlDownloadWorker extends ImageWorker
{
    public ImageUrlDownloadWorker(Context context)
    {
        super(context);
    }
}
