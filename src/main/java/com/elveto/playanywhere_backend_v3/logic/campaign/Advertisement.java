package com.elveto.playanywhere_backend_v3.logic.campaign;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elveto.playanywhere_backend_v3.util.Logger;

/**
 * One ad placement: an image and an optional link. Ads come only from a configured ad zone
 * (Configuration.getAdNumberByZone); with none configured no Advertisement is ever shown.
 */
public class Advertisement
{
    private static final String TAG = "Advertisement";
    private final String imageUrl;
    private final String link;

    public Advertisement(String imageUrl, String link)
    {
        this.imageUrl = imageUrl;
        this.link = link;
    }

    /** The image to show: an absolute URL or a server path. */
    public String getDisplayInfo()
    {
        return imageUrl;
    }

    public void onView()
    {
        Logger.log(TAG, "viewed " + imageUrl);
    }

    public boolean hasAction()
    {
        return link != null && link.length() > 0;
    }

    /** Opens the ad's link. */
    public void onAction(Activity activity)
    {
        if (hasAction())
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
