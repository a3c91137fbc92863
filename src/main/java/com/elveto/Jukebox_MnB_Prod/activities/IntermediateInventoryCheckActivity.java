/*
 * Waits for an inventory sync to end, then opens MainActivity and closes itself. onCreate shows a
 * progress dialog that cannot be cancelled if the sync service is already running, and otherwise
 * starts a sync. onStart registers a receiver for the sign-out filter plus four inventory sync
 * actions, and onStop unregisters it. A "started" broadcast shows the dialog. "Finished", "page
 * update" and "error" broadcasts all call hideFirstLoginProgressDialog; the error case also shows
 * a toast first. That method always starts MainActivity, passing along the refresh-theme flag read
 * in onStart.
 */
package com.elveto.Jukebox_MnB_Prod.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.managers.SignoutManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;

import java.lang.ref.WeakReference;

/**
 * Shows a progress dialog while an inventory sync runs, and leads the user
 * to the Main page when it's finished.
 */
public class IntermediateInventoryCheckActivity extends Activity {

    private static final class BroadcastEventsReceiver extends BroadcastReceiver {
        /**
         * Holds the activity weakly, so a queued broadcast does not keep a finished activity
         * alive. If the activity has been collected, onReceive just returns.
         */
        private final WeakReference<IntermediateInventoryCheckActivity> mReference;

        public BroadcastEventsReceiver(IntermediateInventoryCheckActivity act) {
            this.mReference = new WeakReference<IntermediateInventoryCheckActivity>(act);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            IntermediateInventoryCheckActivity act = mReference.get();
            if(act == null) {
                return;
            }
            String action = intent.getAction();
            // The second element of each SyncMessages pair is the action string that onStart adds
            // to the filter, so each comparison matches one registered action.
            if (action.equals(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second)) {
                act.hideFirstLoginProgressDialog();
            } else if (action.equals(SyncManager.SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second)) {

                act.displayFirstLoginProgressDialog();

            } else if (action.equals(SyncManager.SyncMessages.ACTION_INVENTORY_PAGE_UPDATE.second)) {
                act.hideFirstLoginProgressDialog();

            } else if(action.equals(SyncManager.SyncMessages.ACTION_INVENTORY_ERROR.second)) {

                ToastManager.getInstance().displayToastMessage(
                        act.getString(R.string.inv_light_error));
                act.hideFirstLoginProgressDialog();
            }
        }
    }

    /**
     * Starts as true and is replaced in onStart by the launching intent's extra, if present. It is
     * then forwarded to MainActivity when this screen leaves.
     */
    private boolean refreshThemeInMain = true;

    private BroadcastEventsReceiver mBCReceiver;

    /**
     * Stays null until the first display call. The null check there means repeated "started"
     * broadcasts never stack a second dialog.
     */
    public ProgressDialog mProgressDialog;

    /**
     * Displays the progress dialog.
     */
    public void displayFirstLoginProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.first_login_dailog));
            mProgressDialog.show();
        }
    }

    /**
     * Hides the progress dialog.
     */
    public void hideFirstLoginProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
        // Navigation happens whether or not a dialog was ever shown. Any finish, page-update or
        // error broadcast therefore ends this screen.
        startActivity(new Intent(this, MainActivity.class).putExtra(
                MainActivity.KEY_REFRESH_THEME, refreshThemeInMain));
        finish();
    }

    /***************************************** LIFE CYCLE METHODS *****************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBCReceiver = new BroadcastEventsReceiver(this);

        // If service is running, show the progress dialog.
        // Otherwise, run the inventory sync.
        if (SyncManager.getInstance().isServiceRunning()) {
            displayFirstLoginProgressDialog();
        } else {
            SyncManager.getInstance().syncIntent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The current field value is the default, so a missing extra keeps true.
        refreshThemeInMain = getIntent().getBooleanExtra(
                MainActivity.KEY_REFRESH_THEME, refreshThemeInMain);

        // Starts from the sign-out filter and adds the sync actions to it. Registering here and
        // unregistering in onStop keeps the receiver active only while the activity is started.
        IntentFilter intentFilter = SignoutManager.getInstance().getSignoutFilter();

        intentFilter.addAction(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        intentFilter.addAction(SyncManager.SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second);
        intentFilter.addAction(SyncManager.SyncMessages.ACTION_INVENTORY_PAGE_UPDATE.second);
        intentFilter.addAction(SyncManager.SyncMessages.ACTION_INVENTORY_ERROR.second);

        registerReceiver(mBCReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBCReceiver);
    }
}
