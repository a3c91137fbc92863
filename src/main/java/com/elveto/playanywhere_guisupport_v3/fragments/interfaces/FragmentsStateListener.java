package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

import android.support.v4.app.Fragment;

/** Told when a drawer fragment attaches or detaches. */
public interface FragmentsStateListener
{
    void onFragmentAttached(Fragment fragment);

    void onFragmentDetached(Fragment fragment);
}
