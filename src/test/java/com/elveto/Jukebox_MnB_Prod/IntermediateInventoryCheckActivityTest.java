/*
 * Runs the inventory sync screen shown after sign-in and checks that it hands over to the main
 * screen whether the sync works or not. syncThenMain starts the activity, takes the intent it
 * launched and asserts the progress dialog, the finishing state and the MainActivity target. The
 * test runs it once against the running server and once after stopping it, so the error path
 * reuses the same checks.
 */
package com.elveto.Jukebox_MnB_Prod;

import android.content.Intent;

import com.elveto.Jukebox_MnB_Prod.activities.IntermediateInventoryCheckActivity;
import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The first login's inventory sync screen. */
public class IntermediateInventoryCheckActivityTest extends AppTestBase
{
    private Intent syncThenMain()
    {
        IntermediateInventoryCheckActivity activity = Robolectric.setupActivity(IntermediateInventoryCheckActivity.class);
        // The launched intent is taken before any further checks, because every assertion below is
        // about this handover.
        Intent main = nextStarted(activity);
        assertNotNull(activity.mProgressDialog);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void theFirstSyncFillsTheInventoryThenOpensMainEvenAfterAnError() throws Exception
    {
        signIn();
        // Only this successful first sync is checked for the extra that asks MainActivity to
        // refresh its theme; the result of the second call is not checked for it.
        assertTrue(syncThenMain().getBooleanExtra(MainActivity.KEY_REFRESH_THEME, false));
        assertFalse(PersistentConfiguration.getInstance().getFirstLogin());
        assertEquals("Last Train Home", DatabaseManager.getInstance().getTrack(102).getName());
        server.stop();
        syncThenMain();
        assertEquals("Your music could not be loaded.", ShadowToast.getTextOfLatestToast());
    }
}
