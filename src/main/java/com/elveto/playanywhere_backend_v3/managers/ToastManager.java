package com.elveto.playanywhere_backend_v3.managers;

import android.widget.Toast;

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
        show(MainManager.getContext().getString(stringRes), Toast.LENGTH_SHORT);
    }

    /** A message for a server error code. */
    public void displayToastMessageForErrorCode(long code)
    {
        String message;
        if (code == 401)
            message = "Your session is no longer valid or the password is wrong. Please sign in again.";
        else if (code == 404)
            message = "Not found. Please check what you entered.";
        else if (code == 409)
            message = "This account already exists. Please sign in.";
        else if (code == 500)
            message = "The server had a problem. Please try again later.";
        else
            message = "The request failed (error " + code + "). Please try again.";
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
                Toast.makeText(MainManager.getContext(), message, duration).show();
            }
        });
    }
}
