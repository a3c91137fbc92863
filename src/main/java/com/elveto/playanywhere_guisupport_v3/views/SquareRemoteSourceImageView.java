package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/** A RemoteSourceImageView as high as it is wide. */
public class SquareRemoteSourceImageView extends RemoteSourceImageView
{
    public SquareRemoteSourceImageView(Context context)
    {
        super(context);
    }

    public SquareRemoteSourceImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareRemoteSourceImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean byWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        int side = byWidth ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(side, side);
    }

    /** Sets the drawable; with reset the remembered album is forgotten, so the next setAlbumId loads again. */
    public void setImageDrawable(Drawable drawable, boolean reset)
    {
        if (reset)
            lastId = 0;
        setImageDrawable(drawable);
    }
}
