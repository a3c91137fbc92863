package com.elveto.Jukebox_MnB_Prod.fragments.message;

import android.support.v4.app.Fragment;

import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

/**
 * Base of the inbox message viewers: the message travels in the arguments, and a link without a
 * scheme is a path on the content server.
 */
public abstract class MessageFragment extends Fragment
{
    static <T extends MessageFragment> T withMessage(T fragment, Message message)
    {
        fragment.setArguments(message.toBundle());
        return fragment;
    }

    protected Message getMessage()
    {
        return Message.getBundleObject(getArguments());
    }

    protected String getLinkUrl()
    {
        return CommunicationManager.fileUrl(getMessage().getLink());
    }
}
