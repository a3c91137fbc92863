/*
 * Inflates a layout that shows the message description and an open button. A click runs
 * openDocument, which sends an ACTION_VIEW intent for the link URL typed as application/pdf. If no
 * app can handle it, a toast appears and the screen stays. Otherwise the host activity is asked
 * whether it should finish.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActionButtonListener;

/**
 * Shows an "ext_pdf" message: its description and a button that opens the document in a PDF viewer;
 * the host then finishes if it asks to.
 */
public class PDFMessageFragment extends MessageFragment
{
    public static PDFMessageFragment newInstance(Message message)
    {
        return withMessage(new PDFMessageFragment(), message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v3_message_pdf, container, false);
        ((TextView) view.findViewById(R.id.message_description)).setText(getMessage().getDescription());
        view.findViewById(R.id.btn_open_document).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openDocument();
            }
        });
        return view;
    }

    private void openDocument()
    {
        try
        {
            // Setting the MIME type together with the data limits the choice to apps that declare
            // PDF support.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(getLinkUrl()), "application/pdf"));
        }
        catch (ActivityNotFoundException e)
        {
            // Without a viewer the method returns before the finish check, so the user stays on
            // the message.
            ToastManager.getInstance().displayShortToastMessage(R.string.app_no_pdf_viewer);
            return;
        }
        // Only a host that implements OnActionButtonListener can ask to finish; any other host
        // stays open after the viewer starts.
        if (getActivity() instanceof OnActionButtonListener && ((OnActionButtonListener) getActivity()).shouldActivityFinish())
            getActivity().finish();
    }
}
