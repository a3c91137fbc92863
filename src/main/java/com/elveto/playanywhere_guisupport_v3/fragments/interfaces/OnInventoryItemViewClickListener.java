package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

import android.view.View;

import com.elveto.playanywhere_backend_v3.dao.Itemable;

import java.util.ArrayList;

/** What the host activity does for inventory screens: enter, play, share, save, playlists, title. */
public interface OnInventoryItemViewClickListener
{
    void onInventoryItemClickedToEnter(int position, InventoryItemsContainer container, Itemable item, View view);

    /** action: 1 play now, 2 play next, 3 play last, 4 replace queue; item is used when container is null. */
    void onInventoryItemClickedToPlay(int index, InventoryItemsContainer container, int action, Itemable item);

    void onInventoryItemRequestToShare(Itemable item);

    void onInventoryItemRequestToSave(Itemable item);

    void onInventoryItemRequestToRelease(Itemable item);

    void onInventoryItemRequestToSaveOrRelease(int index, InventoryItemsContainer container, Itemable item);

    void onInventoryItemRequestToAddToPlaylist(int index, InventoryItemsContainer container, Itemable item);

    void onInventoryItemRequestToAddToPlaylist(ArrayList<Itemable> items);

    void onInventoryItemRequestToAddToPlaylist(Itemable item);

    void onInventoryItemRequestCreatePlaylist();

    void onAddAlbumClick();

    void onScanAlbumClick();

    String getCurrentActiveQuery();

    void setTitle(String title);
}
