package com.elveto.playanywhere_guisupport_v3.adapters;

import com.elveto.playanywhere_backend_v3.dao.Itemable;

import java.util.ArrayList;

/** The query behind an inventory list; fetchItems runs off the main thread. */
public interface InventoryFetcher
{
    ArrayList<Itemable> fetchItems();

    /** Number of null placeholder cells appended after the fetched items. */
    int getNullItemsCount();

    /** Ad zone of the list, or null for no ads. */
    String getZoneName();
}
