package com.elveto.playanywhere_backend_v3.managers;

import android.app.Activity;
import android.content.Intent;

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
        String name = item != null ? item.getName() : String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        String text;
        if (item == null)
            text = "music with " + name;
        else if (item instanceof TrackDisplay)
            text = "the song \"" + item.getName() + "\" by " + ((TrackDisplay) item).getArtistName();
        else if (item instanceof AlbumDisplay)
            text = "the album \"" + item.getName() + "\"";
        else if (item instanceof ArtistDisplay)
            text = "music by " + item.getName();
        else if (item instanceof GenreDisplay)
            text = item.getName() + " music";
        else if (item instanceof PlaylistDisplay)
            text = "my playlist \"" + item.getName() + "\"";
        else
            text = "\"" + item.getName() + "\"";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, "I'm listening to " + text + ".");
        activity.startActivity(Intent.createChooser(send, null));
    }
}
