package com.elveto.Jukebox_MnB_Prod.fragments.interfaces;

import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager;

/**
 * Store search requests of the store locator pages, implemented by the host activity.
 */
public interface OnGeoSearchListener
{
    void onGeoSearchByZipcode(String zipcode);

    void onGeoSearchByLocation();

    void onGeoSearchDone(GeoSearchManager.GeoSearchResultEntry entry);
}
