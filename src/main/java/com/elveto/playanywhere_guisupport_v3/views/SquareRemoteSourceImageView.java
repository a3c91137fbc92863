package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/** A RemoteSourceImageView as high as it is wide. */
public class SquareRemoteSourceImageView extends RemoteSourceImageView
{
    public SquareRemoteSourceImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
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

    /** Sets the drawable; setAlbumId always loads, so there is nothing to reset. */
    public void setImageDrawable(Drawable drawable, boolean reset)
    {
        setImageDrawable(drawable);
    }
}
