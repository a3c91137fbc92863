package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.managers.SignoutManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;
import com.elveto.playanywhere_guisupport_v3.views.Switch;

import java.lang.ref.WeakReference;

public class NavSettingsFragment extends Fragment {
    private final static String TAG = "NavSettingsFragment";

    private Spinner mSpinner;
    private Switch switchLoop;
    private Switch switchShuffle;
    private Switch switch3gOnly;
    private Switch switchAutoDnldWifi;
    private SeekBar seek;
    private TextView min;
    private TextView max;
    private TextView diff;
    private TextView current;
    private TextView capacity;
    private TextView version;
    private Button butLogout;
    private Button butSync;
    private FragmentsStateListener fragmentsStateListener;
    private DiskManager mDiskManager;

    public void setListeners(FragmentsStateListener listener){
        fragmentsStateListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v3_settings_fragment,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        final Activity context = getActivity();
        
        // Not null here, because onCreateView always returns the inflated layout.
        final View settingsView = getView();
        

        min = (TextView) settingsView.findViewById(R.id.cache_min);
        diff = (TextView) settingsView.findViewById(R.id.cache_diff);
        max = (TextView) settingsView.findViewById(R.id.cache_max);
        current = (TextView) settingsView.findViewById(R.id.current_cache_text);
        capacity = (TextView) settingsView.findViewById(R.id.cache_capacity);
        version = (TextView) settingsView.findViewById(R.id.version);
        seek = (SeekBar)settingsView.findViewById(R.id.seek);
        // Must be assigned before the seek listener below can call updateTextDisplay.
        mDiskManager = DiskManager.getInstance();

        // set the statics
        min.setText("0 MB");
        version.setText("v." + Configuration.getApplicationVersionName());

        // Wire a listener for the slider, and update the display whenever is should display.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // The stored cache limit is kept in slider progress units, because it is written
                // from getProgress() and read back with setProgress().
                final int currentCacheLimit = PersistentConfiguration.getInstance().getCacheLimit();
                final int newValue = seek.getProgress();
                // If the new setting is less than the current setting.. (decreasing cache size)
                if (newValue < currentCacheLimit) {
                    // Display the cache clear alert dialog.
                    final String alertMessage = context.getResources().getString(R.string.lowering_cache_warning);

                    final String positiveMessage = context.getResources().getString(R.string.continue_lowering_cache); 
                    
                    final String negativeMessage = context.getResources().getString(R.string.alert_dialog_cancel); 
                    
                    AlertDialog.Builder cacheClearAlert = new AlertDialog.Builder(context);
                    cacheClearAlert.setMessage(alertMessage).setCancelable(true).setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // amount has already been validated as less than cache

                            // start cache purge
                            CacheManager.getInstance().startPurgingCacheAsyncTask(newValue, context);
                        }
                    }).setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if cancel, reset the cache limit to previous value.
                            NavSettingsFragment.this.seek.setProgress(PersistentConfiguration.getInstance().getCacheLimit());
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Back or a tap outside keeps the limit too, so the slider goes back.
                            NavSettingsFragment.this.seek.setProgress(PersistentConfiguration.getInstance().getCacheLimit());
                        }
                    }); 
                    AlertDialog alert = cacheClearAlert.create();
                    alert.show();
                } else {
                    // set the new cache limit
                    PersistentConfiguration.getInstance().setCacheLimit(newValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls alike, since fromUser
                // is ignored, so the size label also follows resets from the cancel button and
                // updateData.
                updateTextDisplay();
            }
        });

        butLogout = (Button) settingsView.findViewById(R.id.buttonLogout);
        butLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                SignoutManager.getInstance().processSignOutBackend(true);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(getActivity()).setMessage(
                        getString(R.string.signout_dialog_text))
                        .setPositiveButton(getString(R.string.yes),
                                dialogClickListener)
                        .setNegativeButton(getString(R.string.no),
                                dialogClickListener).show();
            }
        });
        
        // Decide if we should hide the Sign Out button
        boolean signOutEnabled = false;
        // Any value of sign_out_flag other than "true", in any letter case, hides the sign out
        // button.
        if (getResources().getString(R.string.sign_out_flag).equalsIgnoreCase("true")) {
                signOutEnabled = true;
        }
        // If we're not configured to sign out, remove the button.
        if(!signOutEnabled){
            butLogout.setVisibility(View.GONE);
        }


        butSync = (Button) settingsView.findViewById(R.id.buttonSync);
        butSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isDeviceOnline()) {
                    SyncManager.getInstance().syncIntent();
                }
                else{
                    Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mSpinner = (Spinner) settingsView.findViewById(R.id.default_click_action_picker);
        switchLoop = (Switch)settingsView.findViewById(R.id.switchLoop);
        switchShuffle = (Switch)settingsView.findViewById(R.id.switchShuffle);
        switch3gOnly = (Switch)settingsView.findViewById(R.id.switch3GCache);
        switchAutoDnldWifi = (Switch)settingsView.findViewById(R.id.switchAutoDnld);
        
        // Check if switch3gOnly should display depending on the shouldCacheOn3GBeVisible value.
        switch3gOnly.setVisibility(Configuration.shouldCacheOn3GBeVisible() ? View.VISIBLE : View.GONE);
        switch3gOnly.setChecked(PersistentConfiguration.getInstance().getCacheOn3GValue());
        // Reflect the stored auto download on Wi-Fi setting.
        switchAutoDnldWifi.setChecked((PersistentConfiguration.getInstance().getAutoDownloadOnWifi()));
        
        
        // Loop and shuffle switches have no action
        switchLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });

        switchShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });
        
        // Set the listener on the switch3gOnly and notify the cache manager of the new value.
        switch3gOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the new cache on 3G setting.
                PersistentConfiguration.getInstance().setCacheOn3GValue(switch3gOnly.isChecked());
                // Notify the cache manager of the new setting.
                CacheManager.getInstance().onChangedCachingOn3gMode(switch3gOnly.isChecked());
            }
        });
        // Set the listener on the switchAutoDnldWifi and notify the cache manager of the new value.
        switchAutoDnldWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the switch state first, then notifies the cache manager of the same
                // value.
                PersistentConfiguration.getInstance().setAutoDownloadOnWifi(switchAutoDnldWifi.isChecked());
                // Notify the cache manager of the new auto download setting.
                CacheManager.getInstance().onChangedAutoDownloadOnWifiMode(switchAutoDnldWifi.isChecked());

            }
        });
        //On Click Consumption MenuSettings
        String consumptionMode[] = new String[] {  getString( R.string.menuPopUp ),
                getString( R.string.menuPlayNow ),
                getString( R.string.menuPlayNext ),
                getString( R.string.menuPlayLast ),
                getString( R.string.menuReplaceQueue )
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>( getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                consumptionMode );
        mSpinner.setAdapter(adapter);
        // The stored value is a position in consumptionMode, so reordering that array changes what
        // saved settings mean.
        mSpinner.setSelection(PersistentConfiguration.getInstance().getDefaultClickAction());
        // The spinner may report the initial selection once after layout, which just stores the
        // same index again.
        mSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                                                    PersistentConfiguration.getInstance().setDefaultClickAction( position );
                                                }

                                                @Override
                                                public void onNothingSelected( AdapterView<?> parent ) {

                                                }
                                            }
        );
    }

    @Override
    public void onStart(){
    	super.onStart();
        // The button label is set from the service state here because a sync may have started
        // or finished while the handler was not registered.
        if(SyncManager.getInstance().isServiceRunning()){
            butSync.setEnabled(false);
            butSync.setText(getResources().getString(R.string.syncing));
        }
        else{
            butSync.setEnabled(true);
            butSync.setText(getResources().getString(R.string.sync));
        }
        
        // Register the sync listener again on every start so the sync button follows the sync status.
        SyncManager.getInstance().removeHandler(TAG);
        // The handler is created on the main thread, so its messages arrive there and can touch
        // butSync.
        SyncManager.getInstance().addHandler(TAG, new SettingsListenerHandler(this));

    }

    @Override
    public void onResume()
    {
    	super.onResume();
        // Make sure the elements are updated from the latest intel we have.
        this.updateData(false);
    }    
    
    
    @Override
    public void onStop(){
        super.onStop();
        
        // When we have the tab open we have a sync button, and we show sync messages.
        // But when we don't have it, sync should not notify our listener. So stop listening.
        SyncManager.getInstance().removeHandler(TAG);
        
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // setListeners must be called before the fragment is attached, or the attach notification
        // is skipped.
        if (null != fragmentsStateListener) {
            fragmentsStateListener.onFragmentAttached(this);
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        if (null != fragmentsStateListener) {
            fragmentsStateListener.onFragmentDetached(this);
        }
    }


    /**
     * Treats the slider progress as a percentage of totalMemory(). For example, progress 25 with a
     * totalMemory() of 8000 gives 0.25 * 8000 = 2000, which is passed to formatSize. The cast to
     * long drops any fraction.
     */
    private void updateTextDisplay() {
        int howMuch = seek.getProgress();
        double percent = howMuch * 0.01;
        double value =  percent * mDiskManager.totalMemory() ;
        long actualSize = (long)value;
        diff.setText(mDiskManager.formatSize(actualSize));
    }



    /**
     * Called from outside the lifecycle too, hence the isAdded guard. Pass true to keep the slider
     * where the user left it and refresh only the text fields.
     */
    public void updateData(boolean ignoreSliderUpdate) {
        // Validate the fragment is attached to an activity before continuing.
        if (!isAdded()){
            return;
        } 
     
        final long totalMemory = mDiskManager.totalMemory();
        final long cachedSize = mDiskManager.cachedSize();
        
        // Update "Cached: " text programmatically.
        current.setText(getResources().getString(R.string.currently_cached) + mDiskManager.formatSize(cachedSize));
        // Update "Capacity: " text programmatically.
        capacity.setText(getResources().getString(R.string.capacity) + mDiskManager.formatSize(totalMemory));
        // Update the maximum cache limit text.
        max.setText(mDiskManager.formatSize(totalMemory));
        
        // Handle drawing the slider in this case.
        if (!ignoreSliderUpdate){
            // setProgress does not notify the listener when the value is unchanged, so the label
            // is refreshed explicitly below.
            seek.setProgress(PersistentConfiguration.getInstance().getCacheLimit());
            updateTextDisplay();
        }

    }
    
    /**
     * To handle sync messages.
     *
     */
    private static class SettingsListenerHandler extends Handler {
        
        // To protect against traditional memory leaks
        private WeakReference<NavSettingsFragment> fragment;
        
        public SettingsListenerHandler(NavSettingsFragment f) {
            fragment = new WeakReference<NavSettingsFragment>(f);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Fail gracefully.
            NavSettingsFragment f = fragment.get();
            if (null == f){
                return;
            } 
            // Validate the fragment is attached to an activity before continuing.
            if (!f.isAdded()){
                return;
            }
            
            // Sync started.
            if(msg.what == SyncManager.SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.first.intValue()){
                f.butSync.setEnabled(false);
                f.butSync.setText(f.getResources().getString(R.string.syncing));
            }
            else if(msg.what == SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.first.intValue()){
                f.butSync.setEnabled(true);
                f.butSync.setText(f.getResources().getString(R.string.sync));
            }
        }
    }
}
