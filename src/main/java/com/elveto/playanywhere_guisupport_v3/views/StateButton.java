package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An ImageButton that shows one of several drawables, chosen by state index. */
public class StateButton extends ImageButton
{
    private int[] stateDrawables;
    private int state = -1;

    public StateButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** The drawable resources of the states: index 0 is state 0, and so on. Shows state 0 at once. */
    public void setStateDrawables(int[] drawableResIds)
    {
        stateDrawables = drawableResIds;
        state = -1;
        updateToState(0);
    }

    /** Shows the drawable of the state; an index without a drawable is ignored. */
    public void updateToState(int index)
    {
        if (stateDrawables == null || index < 0 || index >= stateDrawables.length || index == state)
            return;
        state = index;
        setImageResource(stateDrawables[index]);
    }
}
