/*
 * Creates an ImageView in code and hands it, together with the message's link URL, to a new
 * ImageUrlDownloadWorker that fills it. The view is returned straight away as the fragment's whole
 * layout.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;

/**
 * Shows an "ext_image" message: the image its link names.
 */
public class ImageMessageFragment extends MessageFragment
{
    public static ImageMessageFragment newInstance(Message message)
    {
        return withMessage(new ImageMessageFragment(), message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ImageView imageView = new ImageView(getActivity());
        // The description becomes the image's accessibility text.
        imageView.setContentDescription(getMessage().getDescription());
        // A new worker is created for each view created; the URL comes from
        // MessageFragment.getLinkUrl.
        new ImageUrlDownloadWorker(getActivity()).loadImage(getLinkUrl(), imageView);
        return imageView;
    }
}
