/*
 * Coupon redemption screen. The user types a code, or scans one with the camera when that
 * permission is already granted, and the code goes to CouponManager. Submitting first checks that
 * the code is non-empty and the device is online. CouponManager's reply comes back as broadcasts;
 * a receiver registered only between onStart and onStop turns them into loading-state changes on
 * the submit button and clears the field. Focus changes on the code field show or hide the soft
 * keyboard through a Handler created in onActivityCreated. When connectivity comes back, the back
 * stack is popped.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.activities.BarcodeScannerActivity;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import java.lang.ref.WeakReference;

public class AddContentFragment extends LayoutBaseViewFragment {

    /**
     * Help dialog for QR codes. Its positive button has an empty handler, so clicking it just
     * dismisses the dialog, which is the AlertDialog default.
     */
    public static class QrCodeHelpDialogFragment extends DialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();

            builder.setTitle(R.string.qr_code_help_title);

            builder.setPositiveButton(getString(R.string.qr_code_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            // The layout is inflated with a null parent because the dialog supplies its own
            // container.
            return builder.setView(inflater.inflate(R.layout.v3_qrcode_help_dialog, null)).create();
        }
    }

    private static final String TAG = "AddContentFragment";

    private EditText editCode;
    /**
     * Focus sink: handing focus to this layout takes focus off editCode, and the focus listener
     * then hides the keyboard.
     */
    private LinearLayout llDummy;

    private ProgressButton prgrbutSubmit;

    /**
     * Non-null only between onStart and onStop. The null checks there prevent a double register or
     * double unregister.
     */
    private BroadcastReceiver mBCReceiver;
    /**
     * Null until onActivityCreated. setImeVisibility posts to it and assumes it exists.
     */
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.v3_add_album_fragment, container, false);

        TextView txDescription = (TextView) rootView.findViewById(R.id.add_album_description);
        txDescription.setText(getString(R.string.add_album_description_short));

        this.llDummy = (LinearLayout) rootView.findViewById(R.id.dummy_ll);

        this.editCode = (EditText) rootView.findViewById(R.id.coupon_code);
        editCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setImeVisibility(true);
                } else {
                    setImeVisibility(false);
                }
            }
        });


        ImageButton mImbutScanButton = (ImageButton) rootView.findViewById(R.id.scan_button);
        mImbutScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment is detached. Both checks stop the
                // permission check and the scan from running without an activity.
                if (!isAdded())
                    return;

                FragmentActivity activity = getActivity();

                if (activity == null)
                    return;

                // No permission request happens here. Without the CAMERA permission the user only
                // sees a toast and no scan starts.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    CouponManager.getInstance().scanCoupon(activity, BarcodeScannerActivity.class);
                } else {
                    ToastManager.getInstance().displayShortToastMessage(R.string.missing_permission_camera);
                }
            }
        });

        this.prgrbutSubmit = (ProgressButton) rootView.findViewById(R.id.btn_submit_coupon);
        prgrbutSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taking focus first hides the keyboard before any toast appears.
                llDummy.requestFocus();
                String couponCode = editCode.getText().toString();
                // Emptiness is checked before connectivity. An empty code on an offline device
                // therefore shows only the empty_coupon toast.
                if (TextUtils.isEmpty(couponCode)) {
                    ToastManager.getInstance().displayShortToastMessage(R.string.empty_coupon);
                    return;
                }
                if (!Utils.isDeviceOnline()) {
                    ToastManager.getInstance().displayShortToastMessage(R.string.offline_operation);
                    return;
                }
                // Progress and results come back as broadcasts, which are handled by
                // BroadcastEventsReceiver.
                CouponManager.getInstance().submitCouponContents(couponCode);
            }
        });

        TextView txHelpLabel = (TextView) rootView.findViewById(R.id.txt_help);
        txHelpLabel.setClickable(true);
        txHelpLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                llDummy.requestFocus();
                QrCodeHelpDialogFragment qrCodeHelpDialog = new QrCodeHelpDialogFragment();
                // TAG doubles as the dialog fragment's tag.
                qrCodeHelpDialog.show(getFragmentManager(), TAG);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A no-argument Handler binds to the current thread's Looper. Here that is the thread
        // running onActivityCreated, so posted runnables run on that same thread.
        this.mHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so returning to this screen restores it.
        listener.setTitle(getString(R.string.add_content_tab));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is tied to the visible lifetime. Coupon broadcasts sent while the fragment
        // is stopped are not received, and the button state is not updated for them.
        if (mBCReceiver == null) {
            mBCReceiver = new BroadcastEventsReceiver(this);
            getActivity().registerReceiver(mBCReceiver, CouponManager.getInstance().getCouponFilter());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mBCReceiver != null) {
            getActivity().unregisterReceiver(mBCReceiver);
            mBCReceiver = null;
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // BASE CLASS METHOD
    // ------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isSingleModeFragment() {
        return false;
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    /**
     * This screen has no inventory list, so there is no parent item and no adapter.
     */
    @Override
    public Itemable getParentItem() {
        return null;
    }

    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        return null;
    }

    @Override
    protected String getTagString() {
        return TAG;
    }

    //------------------------------------------------------------------------------------------------------------------
    // BASE CLASS METHOD
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
        // Get list of broadcast message you are interested in
        if (filter == null)
            filter = new IntentFilter();
        // No actions are added, so no data-set-changed broadcasts are of interest here.
        return filter;
    }

    @Override
    protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter) {
        // Get list of broadcast message you are interested in
        if (filter == null)
            filter = new IntentFilter();

        // The download-update filter receives ConnectivityControlManager's actions in place of any
        // download actions.
        ConnectivityControlManager.getInstance().updateIntentFilter(filter);

        return filter;
    }

    @Override
    protected void notifyDataSetChanged() {
    }

    @Override
    protected void notifyOnDownloadUpdate() {
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable item) {
        return false;
    }

    @Override
    protected void onConnectivityChanged(boolean newState) {
        super.onConnectivityChanged(newState);

        if (!isAdded())
            return;
        // Popping happens only when the new state is true. popBackStackImmediate throws
        // IllegalStateException if it is called after the state has been saved; catching Throwable
        // keeps such failures from crashing the screen.
        if (newState) {
            try {
                getFragmentManager().popBackStackImmediate();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Driven by the coupon progress broadcasts: the display action turns loading on and the hide
     * action turns it off.
     */
    private void updateProgressButton(boolean show) {
        if (show) {
            this.prgrbutSubmit.enableLoadingState();
        } else {
            this.prgrbutSubmit.disableLoadingState();
        }
    }

    /**
     * Clears the typed code after CouponManager reports that a response was read.
     */
    private void onCouponResponseRead() {
        this.editCode.setText("");
    }

    /**
     * Posted instead of called directly, so the keyboard is requested on a later message, after
     * the focus change has been handled. The isAdded check covers a post that runs after the
     * fragment has been detached.
     */
    private Runnable mShowImeRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isAdded())
                return;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editCode, 0);
            }
        }
    };

    private void setImeVisibility(boolean bVisible) {

        if (!isAdded())
            return;

        if (bVisible) {
            mHandler.post(mShowImeRunnable);
        } else {
            // A show that was posted but has not yet run is cancelled. Without this, a quick
            // focus-in then focus-out would reopen the keyboard after it was hidden.
            mHandler.removeCallbacks(mShowImeRunnable);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editCode.getWindowToken(), 0);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // BROADCASTRECEIVER CLASS
    // ------------------------------------------------------------------------------------------------------------------

    private static final class BroadcastEventsReceiver extends BroadcastReceiver {

        /**
         * A static nested class with a weak reference, so a registered receiver never keeps the
         * fragment alive. A cleared reference makes onReceive do nothing.
         */
        private final WeakReference<AddContentFragment> mReference;

        public BroadcastEventsReceiver(AddContentFragment parent) {
            mReference = new WeakReference<AddContentFragment>(parent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mReference.get() == null)
                return;

            String action = intent.getAction();
            Logger.log(TAG, "onReceive: action=" + action);
            // Actions are matched against the second element of each CouponMessages pair. Any
            // other action is logged and then ignored.
            if (action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second)) {
                mReference.get().updateProgressButton(true);
            } else if (action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG.second)) {
                mReference.get().updateProgressButton(false);
            } else if (action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second)) {
                mReference.get().onCouponResponseRead();
            }
        }
    }
}
