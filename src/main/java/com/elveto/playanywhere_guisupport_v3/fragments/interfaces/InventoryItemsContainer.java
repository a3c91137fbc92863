package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

import com.elveto.playanywhere_backend_v3.dao.Itemable;

import java.util.ArrayList;

/** A list of inventory items addressed by view position (adapters implement it). */
public interface InventoryItemsContainer
{
    /** The item at a view position: an Itemable, or null for offset and placeholder cells. */
    Object getArrayListItem(int position);

    ArrayList<Itemable> getAllItems();
}
