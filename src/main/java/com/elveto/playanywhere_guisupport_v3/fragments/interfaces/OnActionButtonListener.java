package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

/** Asked by a message screen after its action button ran. */
public interface OnActionButtonListener
{
    boolean shouldActivityFinish();
}
