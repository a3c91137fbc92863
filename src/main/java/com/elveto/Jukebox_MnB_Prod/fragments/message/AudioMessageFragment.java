package com.elveto.Jukebox_MnB_Prod.fragments.message;

import com.elveto.playanywhere_backend_v3.dao.Message;

/**
 * Shows an "ext_audio" message: its link played with the same media controls as a video.
 */
public class AudioMessageFragment extends VideoMessageFragment
{
    public static AudioMessageFragment newInstance(Message message)
    {
        return withMessage(new AudioMessageFragment(), message);
    }
}
