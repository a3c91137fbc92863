package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The RelativeLayout around an album cover in the grid. */
public class RemoteBackgroundRelativeLayout extends RelativeLayout
{
    public RemoteBackgroundRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
