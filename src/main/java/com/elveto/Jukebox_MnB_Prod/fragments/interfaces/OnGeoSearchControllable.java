package com.elveto.Jukebox_MnB_Prod.fragments.interfaces;

/**
 * A store locator page whose progress indicator the host shows while a search runs.
 */
public interface OnGeoSearchControllable
{
    void displayProgressIndicator();

    void hideProgressIndicator();
}
