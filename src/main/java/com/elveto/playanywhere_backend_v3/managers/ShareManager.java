/*
 * Turns an item into a text/plain ACTION_SEND intent and opens the system chooser for it, picking
 * a string resource by the item's runtime type. The subject is the item's name, or the app's label
 * when no item is given.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Activity;
import android.content.Intent;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;

/** Shares an album, artist, genre, playlist or track as text through the system's share chooser. */
public class ShareManager
{
    private static ShareManager instance;

    public static synchronized ShareManager getInstance()
    {
        if (instance == null)
            instance = new ShareManager();
        return instance;
    }

    /** item null shares the app itself. */
    public void share(Activity activity, Itemable item)
    {
        // With no item, the app's label is read from its ApplicationInfo through the
        // PackageManager.
        String name = item != null ? item.getName() : String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        String text;
        // Checked in order, so a class passing several tests takes the first; any other Itemable
        // gets the generic share_item text.
        if (item == null)
            text = activity.getString(R.string.share_app, name);
        else if (item instanceof TrackDisplay)
            text = activity.getString(R.string.share_track, name, ((TrackDisplay) item).getArtistName());
        else if (item instanceof AlbumDisplay)
            text = activity.getString(R.string.share_album, name);
        else if (item instanceof ArtistDisplay)
            text = activity.getString(R.string.share_artist, name);
        else if (item instanceof GenreDisplay)
            text = activity.getString(R.string.share_genre, name);
        else if (item instanceof PlaylistDisplay)
            text = activity.getString(R.string.share_playlist, name);
        else
            text = activity.getString(R.string.share_item, name);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title lets the system show its default title.
        activity.startActivity(Intent.createChooser(send, null));
    }
}
