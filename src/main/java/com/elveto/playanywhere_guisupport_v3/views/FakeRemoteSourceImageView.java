package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** A window-less RemoteSourceImageView that hands every loaded drawable to its holder (the notification). */
public class FakeRemoteSourceImageView extends RemoteSourceImageView
{
    public interface FakeRemoteSourceImageViewHolder
    {
        void onRemoteImageDrawableObtained(Drawable drawable, FakeRemoteSourceImageView imageView);
    }

    private FakeRemoteSourceImageViewHolder holder;
    private boolean canceled;

    public FakeRemoteSourceImageView(Context context, FakeRemoteSourceImageViewHolder holder)
    {
        super(context);
        this.holder = holder;
    }

    /** After this no drawable reaches the holder any more. */
    public void setCanceled()
    {
        canceled = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        if (!canceled && holder != null)
            holder.onRemoteImageDrawableObtained(drawable, this);
    }
}
