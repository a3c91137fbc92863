package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.util.AttributeSet;

/** An on/off switch: a click toggles the checked state first, then runs the click listener. */
public class Switch extends android.widget.Switch
{
    public Switch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
