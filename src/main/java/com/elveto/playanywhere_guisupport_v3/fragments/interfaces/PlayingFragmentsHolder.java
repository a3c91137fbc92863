package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

/** The activity holding the player fragments. */
public interface PlayingFragmentsHolder
{
    void onPlayerWantsSlidingDrawerOpened();

    void onPlayQueueEmpty();

    void onPlayerDataAvailable();
}
