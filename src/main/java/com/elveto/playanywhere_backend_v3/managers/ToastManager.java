/*
 * Shows toasts built from plain text, a string resource or a server error code. Every path goes
 * through show, which drops null or empty text and posts the toast through Utils.runOnMain, so any
 * thread may call it.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.widget.Toast;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.util.Utils;

/** Toasts from any thread, shown on the main thread. */
public class ToastManager
{
    private static ToastManager instance;

    public static synchronized ToastManager getInstance()
    {
        if (instance == null)
            instance = new ToastManager();
        return instance;
    }

    public void displayToastMessage(String message)
    {
        show(message, Toast.LENGTH_LONG);
    }

    public void displayShortToastMessage(int stringRes)
    {
        // The resource is resolved on the calling thread; only the toast waits for the main
        // thread.
        show(MainManager.getContext().getString(stringRes), Toast.LENGTH_SHORT);
    }

    /** A message for a server error code. */
    public void displayToastMessageForErrorCode(long code)
    {
        Context context = MainManager.getContext();
        String message;
        // Only 401, 404, 409 and 500 have their own strings; any other code, for example 403, is
        // formatted into error_code_other.
        if (code == 401)
            message = context.getString(R.string.error_code_401);
        else if (code == 404)
            message = context.getString(R.string.error_code_404);
        else if (code == 409)
            message = context.getString(R.string.error_code_409);
        else if (code == 500)
            message = context.getString(R.string.error_code_500);
        else
            message = context.getString(R.string.error_code_other, code);
        show(message, Toast.LENGTH_LONG);
    }

    private void show(final String message, final int duration)
    {
        if (message == null || message.isEmpty())
            return;
        Utils.runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                // The context is read from MainManager when the toast runs, not when it was
                // requested.
                Toast.makeText(MainManager.getContext(), message, duration).show();
            }
        });
    }
}
