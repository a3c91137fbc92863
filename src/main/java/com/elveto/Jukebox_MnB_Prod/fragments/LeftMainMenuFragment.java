/*
 * Runs the left sliding navigation menu: it shows a header with the username, a sync indicator and
 * buttons, and holds one inner fragment at a time in the nav_contents container. The navigation
 * list is placed there when the activity is created. The settings and share buttons slide their
 * fragments in, and the close button swaps the list back. Button visibility is not changed in the
 * click handlers but in onFragmentDetached, which picks a state from the type of the fragment
 * passed in. Between onStart and onStop a broadcast receiver keeps the username, the sync
 * indicator and the saved-content views current.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;

import java.lang.ref.WeakReference;

public class LeftMainMenuFragment extends Fragment
        implements NavListViewFragment.ListViewCreatedListener, FragmentsStateListener {

    private static final String TAG = "LeftMainMenuFragment";
    /**
     * Taken from the hosting activity in onAttach; it stays null if the activity does not
     * implement the interface.
     */
    private MainMenuCreatedListener listener;
    /**
     * Cast right after listener in onAttach, so if the first cast fails this one is never tried
     * and stays null too.
     */
    private OnInventoryItemViewClickListener clickListener;
    private NavListViewFragment listViewFragment;
    private NavSettingsFragment settingsFragment;
    private ShareFragment shareFragment;

    private ImageButton butSettings;
    private ImageButton butSharing;
    private Button butClose;
    private TextView textView;

    private ProgressBar mSyncingIcon;
    private TextView mSyncingText;
    private RelativeLayout rlUserInfo;

    /**
     * Created in onActivityCreated, registered in onStart and unregistered in onStop.
     */
    private StatusTracker statusTracker;

    public interface MainMenuCreatedListener {
        /**
         * Provides the feedback of the creation of the menu.
         *
         * @return <b>true</b> if the first menu item should be selected.
         */
        boolean onMainMenuCreatedListener();
    }

    public ListView getListView() {
        // Null until onActivityCreated creates the list fragment.
        return listViewFragment != null ? listViewFragment.getListView() : null;
    }

    public NavListViewFragment getNavListViewFragment(){
        return listViewFragment;
    }

    @Override
    public void onListViewCreatedListener() {
        // The activity decides whether the first entry is opened; if it is, position 0 is reported
        // as clicked.
        if (listener != null && listener.onMainMenuCreatedListener()) {
            clickListener.onLeftMenuItemClicked(0, true);
        }
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
        // Settings or share has left the container, so close is hidden and settings is shown again
        // and re-enabled, undoing the disable in onButSettings.
        if (fragment instanceof NavSettingsFragment || fragment instanceof ShareFragment) {
            if (butClose != null) butClose.setVisibility(View.GONE);
            if (butSettings != null) {
                butSettings.setVisibility(View.VISIBLE);
                butSettings.setEnabled(true);
            }
        }
        else if (fragment instanceof NavListViewFragment) {
            if (butSettings != null) butSettings.setVisibility(View.GONE);
            if (butClose != null) {
                butClose.setVisibility(View.VISIBLE);
                butClose.setEnabled(true);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is only printed, and the callback fields are left as they were.
        try {
            listener = (MainMenuCreatedListener) activity;
            clickListener = (OnInventoryItemViewClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but onActivityCreated runs again for each
        // new activity and builds fresh inner fragments and a fresh receiver.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_left_sliding_menu, container, false);
        textView = view.findViewById(R.id.user_name);
        butSettings = view.findViewById(R.id.options_button);
        butSharing = view.findViewById(R.id.sharing_button);
        butClose = view.findViewById(R.id.close_button);
        rlUserInfo = view.findViewById(R.id.user_info);
        mSyncingIcon = view.findViewById(R.id.syncing_media_progress_bar);
        mSyncingText = view.findViewById(R.id.syncing_media);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Holds the fragment through a WeakReference, so a registered receiver does not keep a
        // dead fragment reachable.
        statusTracker = new StatusTracker(this);

        //<editor-fold desc="Menu Fragment navigation setup">
        settingsFragment = new NavSettingsFragment();
        shareFragment = new ShareFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        listViewFragment = new NavListViewFragment();
        // replace drops whatever already fills nav_contents, and no back stack entry is added.
        fragmentTransaction.replace(R.id.nav_contents, listViewFragment);

        // commit only schedules the transaction, so the setListeners calls below still run before
        // the list fragment is attached.
        fragmentTransaction.commit();

        settingsFragment.setListeners(this);
        shareFragment.setListeners(this);
        listViewFragment.setListeners(this, clickListener, this);
        // Starting button state matches the list being shown.
        butSettings.setVisibility(View.VISIBLE);
        butSettings.setEnabled(true);
        butClose.setVisibility(View.GONE);
        //</editor-fold>

        //<editor-fold desc="ButtonsListeners">
        butSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButSettings();
            }
        });
        butSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share slides in directly; unlike settings, its button is not disabled.
                slideInToContent(shareFragment);
            }
        });
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButClose();
            }
        });
        //</editor-fold>
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // Each manager adds its own actions to one shared filter, so a single registration covers
        // signup, sync and cache messages.
        SignupManager.getInstance().updateWithUsernameFilter(intentFilter);
        SyncManager.getInstance().updateOrCreateFilter(intentFilter);
        CacheManager.getInstance().updateOrCreateCacheMessageFilter(intentFilter);
        getActivity().registerReceiver(statusTracker, intentFilter);
        // Broadcasts sent while stopped were missed, so the username and sync state are read
        // directly here.
        updateUsername();
        if(SyncManager.getInstance().isServiceRunning()){
            showSyncingMedia();
        }
        else{
            hideSyncingMedia();
        }
    }



    @Override
    public void onStop() {
        super.onStop();
        try {
            getActivity().unregisterReceiver(statusTracker);
        } catch (Throwable throwable) {
            // the receiver may not be registered
        }
    }



    private void slideInToContent(Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        fragmentTransaction.replace(R.id.nav_contents, fragment);

        fragmentTransaction.commit();
        // Runs the replace at once, so the detach callback changes the buttons before the caller
        // goes on; onButSettings relies on this to disable settings only after it has been
        // re-shown as hidden.
        fragmentManager.executePendingTransactions();
    }

    private void onButSettings() {
        settingsFragment.updateData(false);
        slideInToContent(settingsFragment);
        butSettings.setEnabled(false);
    }

    private void onButClose() {
        closeInnerFragment(true);
    }

    private void closeInnerFragment(boolean animate) {
        Logger.log(TAG, "closeInnerFragment(" + animate + ")");
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Framework animations slide the opposite way from slideInToContent, so the list appears
        // to come back.
        if (animate)
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        fragmentTransaction.replace(R.id.nav_contents, listViewFragment);
        // Without executePendingTransactions the swap happens later, and the buttons change only
        // when the detach callback fires.
        fragmentTransaction.commit();

        // Stays disabled until onFragmentDetached sees the list removed again.
        butClose.setEnabled(false);
    }

    /**
     * Puts the list back without animation if settings or share is visible; does nothing while the
     * list is showing.
     */
    public void onClosed() {
        if (settingsFragment.isVisible() || shareFragment.isVisible())
            closeInnerFragment(false);
    }

    private void showSyncingMedia(){
        mSyncingIcon.setVisibility(View.VISIBLE);
        mSyncingText.setVisibility(View.VISIBLE);
    }

    private void hideSyncingMedia(){
        mSyncingIcon.setVisibility(View.GONE);
        mSyncingText.setVisibility(View.GONE);
    }
    /**
     * Update username in navigation drawer
     */
    private void updateUsername(){
        textView.setText(PersistentConfiguration.getInstance().getConsumerUsername());
        textView.setSelected(true);
    }

    private final static class StatusTracker extends BroadcastReceiver {
        private final WeakReference<LeftMainMenuFragment> mReference;

        public StatusTracker(LeftMainMenuFragment uiReference){
            mReference = new WeakReference<>(uiReference);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The fragment has been collected, so the message is ignored.
            if(mReference.get() == null){
                return;
            }

            final String action = intent.getAction();

            // Each action is compared with the string held in the second element of the manager's
            // message pair.
            if(action.equals(SignupManager.SignupMessages.MESSAGE_USERNAME_REFRESH.second)){
                mReference.get().updateUsername();
            } else if (action.equals(SyncManager.SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second)){
                mReference.get().showSyncingMedia();
            } else if (action.equals(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second)){
                mReference.get().hideSyncingMedia();
            } else if (action.equals(CacheManager.CacheMessages.MESSAGE_PURGE_COMPLETED.second) || action.equals(CacheManager.CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.second) || action.equals(CacheManager.CacheMessages.MESSAGE_TRACK_DELETED.second)){
                mReference.get().listViewFragment.refreshSavedContents();
                mReference.get().settingsFragment.updateData(true);
            }
        }
    }
}
