package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;

/** An ImageView whose picture (an album cover) is loaded from the server by an ImageWorker. */
public class RemoteSourceImageView extends ImageView
{
    private long lastId;

    public RemoteSourceImageView(Context context)
    {
        super(context);
    }

    public RemoteSourceImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Loads the cover of the album asynchronously; the worker shows its loading image meanwhile. */
    public void setAlbumId(long albumId, ImageWorker worker)
    {
        lastId = albumId;
        if (worker != null)
            worker.loadAlbumArt(albumId, this);
    }

    public long getLastId()
    {
        return lastId;
    }
}
