/*
 * Builds a VideoView in code, attaches a MediaController and requests playback of the message's
 * link URL as soon as the view is created. AudioMessageFragment reuses this same path for audio
 * links.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.message;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elveto.playanywhere_backend_v3.dao.Message;

/**
 * Shows an "ext_video" message: its link streamed in a VideoView with media controls.
 */
public class VideoMessageFragment extends MessageFragment
{
    public static VideoMessageFragment newInstance(Message message)
    {
        return withMessage(new VideoMessageFragment(), message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        VideoView videoView = new VideoView(getActivity());
        MediaController controller = new MediaController(getActivity());
        // Anchoring to the video view places the controller's bar over that view.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getLinkUrl()));
        // Playback is requested before the view is attached; VideoView starts once the stream is
        // prepared.
        videoView.start();
        return videoView;
    }
}
