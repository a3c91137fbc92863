/*
 * Sends coupon codes to the server's Coupon.Read method and reports the result as broadcasts.
 * Codes come in typed, through submitCouponContents, or scanned: scanCoupon starts a scanner
 * activity, and onActivityResult passes its text back to submitCouponContents. Around each call,
 * broadcasts show and hide a progress dialog. A successful read by a logged-in user past the first
 * login then triggers an inventory sync on the main thread.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.Map;

/** Redeems coupon codes, typed or scanned as QR codes; the granted albums arrive with the next sync. */
public class CouponManager
{
    /** Request code of the scanner activity started by scanCoupon. */
    private static final int REQUEST_SCAN_COUPON = 0x0C0D;
    private static CouponManager instance;

    public static final class CouponMessages
    {
        private static Pair<Integer, String> m(int id, String name)
        {
            return Utils.message(id, "CouponManager", name);
        }

        /**
         * Broadcast actions, each with a numeric id built by Utils.message. getCouponFilter
         * registers all five of them.
         */
        public static final Pair<Integer, String> MESSAGE_COUPON_READ_RESPONSE = m(1201, "MESSAGE_COUPON_READ_RESPONSE");
        public static final Pair<Integer, String> MESSAGE_COUPON_READ_RESPONSE_ERROR = m(1202, "MESSAGE_COUPON_READ_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_COUPON_READ_CONNECTION_ERROR = m(1203, "MESSAGE_COUPON_READ_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG = m(1204, "MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_COUPON_HIDE_PROGRESS_DIALOG = m(1205, "MESSAGE_COUPON_HIDE_PROGRESS_DIALOG");
    }

    public static synchronized CouponManager getInstance()
    {
        if (instance == null)
            instance = new CouponManager();
        return instance;
    }

    public IntentFilter getCouponFilter()
    {
        return Utils.addActions(new IntentFilter(), CouponMessages.MESSAGE_COUPON_READ_RESPONSE,
                CouponMessages.MESSAGE_COUPON_READ_RESPONSE_ERROR, CouponMessages.MESSAGE_COUPON_READ_CONNECTION_ERROR,
                CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG, CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG);
    }

    /** Sends the code (Coupon.Read); a redeemed coupon starts an inventory sync unless the first sync is still due. */
    public void submitCouponContents(String code)
    {
        // The progress dialog is shown before the request. The handler hides it for every outcome,
        // because callAsync calls it on success, server error and connection error alike.
        Utils.broadcast(new Intent(CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second));
        // The code is trimmed before sending; a null code would fail here, which is why
        // onActivityResult checks it first.
        CommunicationManager.callAsync("Coupon.Read", CommunicationManager.params("code", code.trim()),
                CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second, CouponMessages.MESSAGE_COUPON_READ_RESPONSE_ERROR.second,
                CouponMessages.MESSAGE_COUPON_READ_CONNECTION_ERROR.second, new CommunicationManager.ResponseHandler()
                {
                    @Override
                    public String onResponse(String action, Map<String, Object> response)
                    {
                        Utils.broadcast(new Intent(CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG.second));
                        // A sync starts only on the success action, only for a logged-in user, and
                        // only after the first login.
                        if (action.equals(CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second) && SignupManager.getInstance().isLoggedIn()
                                && !PersistentConfiguration.getInstance().getFirstLogin())
                        {
                            Utils.runOnMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Checked on the main thread, so no second sync starts while
                                    // one runs.
                                    if (!SyncManager.getInstance().isServiceRunning())
                                        SyncManager.getInstance().syncIntent();
                                }
                            });
                        }
                        // The action chosen by the response code is passed through unchanged.
                        return action;
                    }
                });
    }

    /** Starts the QR scanner; the host activity passes its result to onActivityResult. */
    public void scanCoupon(Activity activity, Class<?> scannerActivity)
    {
        // The explicit class sends the intent to the given activity, and the action and SCAN_MODE
        // extra follow the ZXing scanner's intent convention.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setClass(activity, scannerActivity);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        activity.startActivityForResult(intent, REQUEST_SCAN_COUPON);
    }

    /** Submits a scanned code. Returns false when the result is not the scanner's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes return false, so the host can pass the result on to other handlers.
        if (requestCode != REQUEST_SCAN_COUPON)
            return false;
        // A missing intent or an empty scan submits nothing but still counts as handled.
        String code = data == null ? null : data.getStringExtra("SCAN_RESULT");
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(code))
            submitCouponContents(code);
        return true;
    }
}
