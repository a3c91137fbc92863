/*
 * Runs the entry screen that either sends a logged-in user on to the app or shows a sign-up form
 * built from server data. onCreate registers one SignupReceiver for signup, coupon, app-theme and
 * signout actions, then walks a permission chain (storage, camera, coarse location) that ends in
 * onCampaignInit, which calls processState. processState picks splash, app-update check, main
 * screen or form download. Server answers arrive through SignupReceiver, which builds forms via
 * processPCPSet and toggles progress states. processForm validates and posts them. mSplashDialog,
 * the traversing flag and mHandler are shared by the splash, navigation and keyboard paths.
 */
package com.elveto.Jukebox_MnB_Prod.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.PCPSet;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;
import com.elveto.playanywhere_backend_v3.managers.ShareManager;
import com.elveto.playanywhere_backend_v3.managers.SignoutManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.applicationupdate.ApplicationVersionValidationLoader;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SignupActivity extends Activity
{
    /**
     * Intent extra key. When it is true, onCampaignInit calls processState with false, so this
     * start skips cache cleaning and the app-update check. The signout branch of SignupReceiver
     * sets it when it restarts this activity.
     */
    public static final String KEY_SKIP_APPUPDATE = "SignupActivitykey_skip_appupdate";

    /**
     * Delay before the soft keyboard is hidden after an edit field loses focus. If another field
     * gains focus within this window, cancelImeDelayed removes the pending hide, so the keyboard
     * stays up while focus moves between fields.
     */
    private static final long HIDE_DELAY_MS            = 500;
    private static final String TAG = "SignupActivity";
    /**
     * Request codes for requestPermissions. onRequestPermissionsResult switches on them to decide
     * which step of the permission chain comes next.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1002;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1003;

    /**
     * Counts app-theme response and empty errors for the life of this activity. Once it exceeds
     * Configuration.getAppThemeRetryLimit(), the receiver shows a retry dialog instead of silently
     * retrying.
     */
    private int appThemeErrorCounter = 0;
    /**
     * Set at the end of each traverseToMain call that does not return early for theme loading.
     * Once it is true, later calls start no activity, so a splash timer and a theme broadcast
     * cannot both open the main screen.
     */
    private boolean traversing = false;

    /**
     * Hold the last posted keyboard runnables so they can be removed from mHandler before they
     * run.
     */
    private ShowImeRunnable mShowImeRunnable = null;
    private HideImeRunnable mHideImeRunnable = null;

    private SignupReceiver mSignupReceiver;
    private SignupManager  mSignupManager;
    private ShareManager   mShareManager;
    private Handler        mHandler;
    private LayoutInflater mLayoutInflater;

    private ViewGroup rlInvisibleLayer;
    private ViewGroup rlVisibleLayer;
    private LinearLayout llContent;
    private LinearLayout llFooter;

    private LinearLayout llForgotPwd;
    private EditText     editForgotPwd;
    private ProgressButton butSubmitForgotEmail;

    private LinearLayout llCoupon;
    private EditText     editCoupon;
    private ProgressButton butSubmitCoupon;

    /**
     * Submit button of the form currently built by processPCPSet. show/hideProgressIndicator
     * toggle its loading state while llContent is the visible panel; it stays null until a set has
     * been rendered.
     */
    private ProgressButton mSetActionButton;
    /**
     * Id of the set currently shown. It is written by displaySignupForm(Map) and by
     * switchToPCPSet, and only when processPCPSet accepted the set.
     */
    private String         mActiveSetId;
    /**
     * Sets parsed from the last PartnerInfo response. Footer links look up their target set in
     * this list.
     */
    private ArrayList<PCPSet> mSets;
    private ImageButton imbutFbLogin;

    /**
     * Loads splash and placement images; initViews creates it and backs it with the advertisement
     * bitmap cache.
     */
    protected ImageWorker mSplashWorker;

    /**
     * Logs the flags of the launching intent.
     */
    @Override
    public Intent getIntent()
    {
        Intent intent = super.getIntent();
        // Flags are printed in hex, so each set bit shows as a separate hex digit in the log.
        Logger.log(TAG, "getIntent Flags=" + Integer.toHexString(intent.getFlags()));
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for createEditText, which inflates email fields from a layout instead of
        // constructing them.
        mLayoutInflater = LayoutInflater.from(this);
        setContentView(R.layout.v3_activity_signup);
        mHandler       = new Handler();
        mSignupManager = SignupManager.getInstance();
        mShareManager  = ShareManager.getInstance();

        // initViews has to run before the permission chain. When every permission is already
        // granted, the chain reaches onCampaignInit synchronously, and that method reads
        // rlInvisibleLayer.
        initViews();

        // Subscribe to Messages from Service:
        mSignupReceiver = new SignupReceiver(this);
        // All actions this receiver handles are collected into one filter. The coupon actions are
        // copied in one by one, and the theme and signout managers then add their own actions to
        // the same filter object.
        IntentFilter signupFilter = mSignupManager.getSignupFilter();
        CouponManager couponManager = CouponManager.getInstance();
        Iterator<String> iter       = couponManager.getCouponFilter().actionsIterator();
        while (iter.hasNext())
        {
            signupFilter.addAction(iter.next());
        }

        AppThemeManager.getInstance().updateIntentFilter (signupFilter);
        SignoutManager.getInstance().updateIntentFilter(signupFilter);


        // Registration comes before syncTime and the permission chain, because either may lead to
        // broadcasts that this receiver must see.
        registerReceiver(mSignupReceiver, signupFilter);

        mSignupManager.syncTime();

        // Starts the chain storage, camera, location, onCampaignInit. Each step either calls the
        // next step directly when its permission is already held, or requests it and lets
        // onRequestPermissionsResult continue.
        checkStoragePermission();
    } // onCreate


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A splash dialog still showing is dismissed here, because a dialog must not outlive the
        // activity window that owns it.
        dismissSplashDialog();

        // Unsubscribe from Messages of Service:
        unregisterReceiver(mSignupReceiver);
    } // onDestroy


    @Override
    public void onBackPressed()
    {
        // Back from the forgot-password panel returns to the sign-up form. From any other panel,
        // back leaves the activity.
        if ( llForgotPwd.getVisibility() == View.VISIBLE )
        {
            displaySignupForm();
        }
        else
        {
            super.onBackPressed();
        }
    } // onBackPressed


    private void dismissSplashDialog()
    {
        if ( mSplashDialog != null )
        {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    } // dismissSplashDialog


    /**
     * Decides where the user goes after the permissions are handled. verifyUpdateable false
     * suppresses cache cleaning and the app-update check; the loader callbacks re-enter with
     * false, so the check is issued at most once. Example: a logged-in user with a forced splash,
     * a splashUrl, update checks on and the device online gets the image splash and the check. On
     * re-entry, showSplashImage returns early because mSplashDialog is set, and main is opened
     * after splash_timer milliseconds.
     */
    private void processState(boolean verifyUpdateable)
    {
        if (mSignupManager.isLoggedIn())
        {
            boolean displaySplashImageScreen = false;
            // A forced splash is shown before any navigation. Without one, a logged-in user goes
            // straight to the update check or to main.
            if ( mSignupManager.forceSplashScreen() )
            {
                // The theme's splash image is preferred; the plain splash layout is the fallback
                // when no splashUrl is configured.
                if (AppThemeManager.getInstance().getImagesEntry().splashUrl != null)
                {
                    showSplashImage(AppThemeManager.getInstance().getImagesEntry().splashUrl);
                    displaySplashImageScreen = true;
                }
                if (!displaySplashImageScreen)
                {
                    showSplashScreen();
                }
                // While the update check runs, the splash stays up; navigation then happens on the
                // processState(false) re-entry.
                if (Configuration.shouldCheckAppUpdateOnStartup() && Utils.isDeviceOnline() && verifyUpdateable)
                {

                    issueAppUpdateCheck();
                } else
                {
                    // The plain splash waits 1000 ms. The image splash reads its delay from the
                    // splash_timer string resource, parsed as an int, so that resource must hold
                    // digits or parseInt throws.
                    int splashTimer = 1000;
                    if (displaySplashImageScreen)
                    {
                        splashTimer = Integer.parseInt(getResources().getString(R.string.splash_timer));
                    }
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            traverseToMain(true);
                        }
                    }, splashTimer);
                }
            } else
            {
                if (Configuration.shouldCheckAppUpdateOnStartup() && Utils.isDeviceOnline() && verifyUpdateable)
                {
                    issueAppUpdateCheck();
                } else
                {
                    traverseToMain(true);
                }

            }
        } else
        {
            // The cache is cleaned only for users who are not logged in, and only on the first
            // pass through this method.
            if (Configuration.shouldCleanCacheOnStartup() && verifyUpdateable)
            {
                CacheManager.getInstance().startCleanCacheAsyncTask();
            }
            if (Configuration.shouldCheckAppUpdateOnStartup() && Utils.isDeviceOnline() && verifyUpdateable)
            {
                issueAppUpdateCheck();
            } else
            {
                // Asks the server for the sign-up form. The PartnerInfo.ReadAll answer comes back
                // through SignupReceiver into displaySignupForm(Map).
                mSignupManager.retrieveForm();
            }
        }
    }

    /**
     * Hands the loader three runnables. The first clears the stored session id, finishes this
     * activity and exits the app. The second and third both continue with processState(false), so
     * no second check is started from here.
     */
    private void issueAppUpdateCheck()
    {
        new ApplicationVersionValidationLoader(this,
                new Runnable() {
                    @Override
                    public void run() {
                        PersistentConfiguration.getInstance().removeSessionID();
                        SignupActivity.this.finish();
                        GlobalApplicationData.exitApp(SignupActivity.this,false);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        processState(false);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        processState(false);
                    }
                }).execute();
    }

    /**
     * Shows the loading state on the submit button of whichever panel is visible, checked in the
     * order form, forgot password, coupon. If none is visible, nothing changes.
     */
    private void showProgressIndicator()
    {
        if ( llContent.getVisibility() == View.VISIBLE )
        {
            if ( mSetActionButton != null )
            {
                mSetActionButton.enableLoadingState();
            }
        }
        else if ( llForgotPwd.getVisibility() == View.VISIBLE )
        {
            butSubmitForgotEmail.enableLoadingState();
        }
        else if ( llCoupon.getVisibility() == View.VISIBLE )
        {
            butSubmitCoupon.enableLoadingState();
        }
    } // showProgressIndicator


    /**
     * Mirror of showProgressIndicator. It also clears the loading state only on the button of the
     * panel that is visible at the moment the hide arrives.
     */
    private void hideProgressIndicator()
    {
        if ( llContent.getVisibility() == View.VISIBLE )
        {
            if ( mSetActionButton != null )
            {
                mSetActionButton.disableLoadingState();
            }
        }
        else if ( llForgotPwd.getVisibility() == View.VISIBLE )
        {
            butSubmitForgotEmail.disableLoadingState();
        }
        else if ( llCoupon.getVisibility() == View.VISIBLE )
        {
            butSubmitCoupon.disableLoadingState();
        }
    } // hideProgressIndicator


    /**
     * One dialog serves every splash variant. A non-null value means a splash is showing, and each
     * show method does nothing while it is set, so at most one splash exists at a time; every
     * dismiss path also sets it back to null.
     */
    protected Dialog mSplashDialog;

    /**
     * Non-cancelable, so the back key cannot close it; it goes away through hideSplashScreen,
     * dismissSplashDialog or a retry dialog's exit button.
     */
    private void showSplashImage(String url)
    {
        if ( mSplashDialog != null )
        {
            return;
        }

        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.application_placement_spalsh_screen);
        ImageView ivCampaignCreative = (ImageView) mSplashDialog.findViewById(R.id.splashscreen_image);
        final LinearLayout linearLayoutButtons = (LinearLayout) mSplashDialog.findViewById(R.id.linearLayoutButtons);

        mSplashWorker.loadImage(url, ivCampaignCreative);
        linearLayoutButtons.setVisibility(View.GONE);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
    }

    /**
     * Same dialog layout as showSplashImage, but the button row stays visible and tapping the
     * image opens main, finishes this activity and dismisses the dialog.
     */
    private void showSplashPlacement(final Advertisement advertisement)
    {
        if ( mSplashDialog != null )
        {
            return;
        }

        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.application_placement_spalsh_screen);
        ImageView            ivCampaignCreative  = (ImageView) mSplashDialog.findViewById(R.id.splashscreen_image);
        ivCampaignCreative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                traverseToMain(true);
                finish();
                dismissSplashDialog();
            }
        });
        final LinearLayout linearLayoutButtons = (LinearLayout) mSplashDialog.findViewById(R.id.linearLayoutButtons);


        // advertisement.onView is called right after the image load is started, not after it
        // completes.
        mSplashWorker.loadImage(advertisement.getDisplayInfo(), ivCampaignCreative);
        advertisement.onView();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        linearLayoutButtons.setVisibility(View.VISIBLE);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
    }

    /**
     * Does nothing when any splash, image or plain, is already showing.
     */
    private void showSplashScreen()
    {
        if ( mSplashDialog == null )
        {
            mSplashDialog = new Dialog(this, R.style.SplashScreen);
            mSplashDialog.setContentView(R.layout.application_spalsh_screen);
            mSplashDialog.setCancelable(false);
            mSplashDialog.show();
        }
    } // showSplashScreen


    /**
     * The dismiss is posted through mHandler even for a delay of 0, so it runs on a later turn of
     * the main loop. The runnable checks for null again because another path may have dismissed
     * the dialog in the meantime.
     */
    private void hideSplashScreen(int delayMS)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                if ( mSplashDialog != null )
                {
                    mSplashDialog.dismiss();
                    mSplashDialog = null;
                }
            }
        };
        mHandler.postDelayed(r, delayMS);
    } // hideSplashScreen


    /**
     * Null or empty text shows nothing. The toast is posted to mHandler, which was created on the
     * main thread in onCreate, so it is shown there.
     */
    private void displayServerError(final String text)
    {
        if (text == null || TextUtils.isEmpty(text))
        {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignupActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    } // displayServerError

    /**
     * First step of the permission chain. Without storage permission the chain pauses here until
     * the user answers the system prompt.
     */
    private void checkStoragePermission()
    {
        // Storage Permission
        if (ContextCompat.checkSelfPermission(SignupActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            // check camera permission
            checkCameraPermission();
        }
    }


    private void checkCameraPermission()
    {
        // Camera Permission
        if (ContextCompat.checkSelfPermission(SignupActivity.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
        else
        {
            // check location permission
            checkLocationPermission();
        }
    }


    private void checkLocationPermission()
    {
        // Location Permission
        if (ContextCompat.checkSelfPermission(SignupActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
        else
        {
            onCampaignInit();
        }
    }


    /**
     * grantResults is not checked. Any answer, denial included, advances the chain, so
     * onCampaignInit always runs once the location prompt has been answered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each case continues from the step after the one that was just answered: storage leads to
        // camera, camera to location, and location to onCampaignInit.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // onCampaignInit even if there is no permission granted
                onCampaignInit();
                break;
            }

            case MY_PERMISSIONS_REQUEST_CAMERA:
                checkLocationPermission();
                break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                checkCameraPermission();
                break;
        }
    }


    /**
     * Runs its body only while the invisible layer is still visible. The first run hides that
     * layer, so any later call does nothing and processState is started once per activity.
     */
    private void onCampaignInit()
    {
        if (rlInvisibleLayer.getVisibility() == View.VISIBLE)
        {
            rlInvisibleLayer.setVisibility(View.GONE);
            rlVisibleLayer.setVisibility(View.VISIBLE);

            // Goes through the overridden getIntent, so the launch flags are logged here as well.
            Intent i = getIntent();
            boolean skipAppUpdate = false;
            if ( i != null )
            {
                skipAppUpdate = i.getBooleanExtra ( KEY_SKIP_APPUPDATE, false );
            }
            processState(!skipAppUpdate);
        }
    }


    /**
     * Error-code routing for error responses. Code 500 on PartnerInfo.ReadAll opens a retry
     * dialog: retry re-fetches the form, and exit dismisses the splash and finishes. Code 598
     * opens the too-many-devices dialog. Any other code shows a toast, except for
     * ConsumerDevice.Create, whose errors get no toast here.
     */
    private void handleErrorCode(long errorCode, String callbackType)
    {
        if (errorCode == 500 && callbackType.equals("PartnerInfo.ReadAll"))
        {
            displayRetryDialog(getResources().getString(R.string.pcp_general_error),
                    new Runnable() {
                        @Override
                        public void run() {
                            SignupManager.getInstance().retrieveForm();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if ( mSplashDialog != null )
                            {
                                mSplashDialog.dismiss();
                                mSplashDialog = null;
                            }
                            finish();
                        }
                    });
        }
        else if (errorCode == 598)
        {
            displayTooManyDeviceError();
        }
        else if (!callbackType.equals("ConsumerDevice.Create"))
        {
            ToastManager.getInstance().displayToastMessageForErrorCode(errorCode);
        }
    }

    /**
     * Lets the user open Configuration.getTooManyDevicesURL() through an ACTION_VIEW intent, or
     * close the dialog. It is cancelable, unlike the retry dialog.
     */
    private void displayTooManyDeviceError()
    {
        AlertDialog.Builder builder;
        // The dark device-default theme is used only on KitKat and later; older devices get the
        // default builder theme.
        if ( Utils.hasKitKat() )
        {
            builder = new AlertDialog.Builder (this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        }
        else
        {
            builder = new AlertDialog.Builder (this);
        }
        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setText(getString(R.string.too_many_dialog_description));

        builder.setTitle(getString(R.string.too_many_dialog_title));
        builder.setView(title);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getResources().getString(R.string.too_many_dialog_postive_btn),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String url = Configuration.getTooManyDevicesURL();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
        builder.setNegativeButton(
                getResources().getString(R.string.too_many_dialog_negative_btn),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Non-cancelable, so the user has to pick retry or exit. The caller's runnables run on the
     * corresponding button click, after which AlertDialog closes itself.
     */
    private void displayRetryDialog(String message, final Runnable positive, final Runnable negative)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this,
                                                               AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setText(message);

        builder.setView(title);
        builder.setCancelable(false);
        builder.setPositiveButton ( getResources().getString (R.string.retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            positive.run();
                                        }
                                    } );
        builder.setNegativeButton ( getResources().getString (R.string.exit),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            negative.run();
                                        }
                                    } );
        builder.create().show();
    }


    /**
     * Looks up the static panels and wires their buttons. The dynamic form views are built later
     * by processPCPSet.
     */
    private void initViews()
    {
        rlInvisibleLayer= (ViewGroup) findViewById ( R.id.invisible_content );
        rlVisibleLayer= (ViewGroup) findViewById ( R.id.visible_content );
        llContent = (LinearLayout) findViewById(R.id.content);
        llFooter  = (LinearLayout) findViewById(R.id.footer);

        llCoupon = (LinearLayout) findViewById(R.id.coupon);

        llForgotPwd   = (LinearLayout) findViewById(R.id.forgot_password);
        editCoupon    = (EditText) findViewById(R.id.edit_coupon);
        editForgotPwd = (EditText) findViewById(R.id.edit_forgot_email);

        // The splash worker is created here, so splash methods must not run before initViews.
        mSplashWorker = new ImageUrlDownloadWorker(this);
        mSplashWorker.addBitmapCache(CacheManager.getInstance().getAdvBitmapCache());

        // signup form buttons:
        imbutFbLogin = (ImageButton) findViewById(R.id.butFbLogin);
        imbutFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButFbLogin();
            }
        });

        // Coupon buttons:
        ImageButton imbutScanCoupon = (ImageButton) findViewById(R.id.btn_scan_coupon);
        imbutScanCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButScanCoupon();
            }
        });
        butSubmitCoupon = (ProgressButton) findViewById(R.id.btn_submit_coupon);
        // The text selector is built from the button's current label from the layout.
        butSubmitCoupon.setTextSelector(new ProgressButton.SimpleTextSelector (butSubmitCoupon.getText()));
        butSubmitCoupon.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onButSubmitCoupon();
            }
        } );
        Button butNoCoupon = (Button) findViewById(R.id.btn_no_coupon);
        butNoCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButNoCoupon();
            }
        });
        // This link only shows a fixed placeholder toast through displayServerError.
        TextView textCoupon = (TextView) findViewById(R.id.text_whats_coupon);
        textCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayServerError("Not implemented yet");
            }
        });

        // Forgot Password buttons:
        butSubmitForgotEmail = (ProgressButton) findViewById(R.id.btn_submit_forgot);
        butSubmitForgotEmail.setTextSelector(new ProgressButton.SimpleTextSelector (butSubmitForgotEmail.getText()));
        butSubmitForgotEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButSubmitForgotEmail();
            }
        });
        Button butCancelForgotPwd = (Button) findViewById(R.id.btn_cancel_forgot);
        butCancelForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButCancelForgotEmail();
            }
        });
    } // initViews


    /**
     * Single exit to the next screen. If the app theme is not initialised, it starts the async
     * theme load and returns without setting traversing; the theme broadcasts later call back
     * here. First-login users go to IntermediateInventoryCheckActivity, everyone else to
     * MainActivity.
     */
    private void traverseToMain(boolean refreshTheme)
    {
        if (!traversing)
        {
            // Validate app theme
            if (!AppThemeManager.getInstance().isInit())
            {
                startCheckAppTheme();
                return;
            }
            else
            {
                Intent intent;
                // The first-login flag from persistent storage decides which activity is opened.
                boolean isFirstLogin = PersistentConfiguration.getInstance().getFirstLogin();
                if (isFirstLogin)
                {
                    intent =  new Intent(this, IntermediateInventoryCheckActivity.class);
                }
                else
                {
                    intent =  new Intent(this, MainActivity.class);
                }
                // The extra is added only when it is false, so the receiving activity sees the key
                // only in the no-refresh case.
                if (!refreshTheme)
                {
                    intent.putExtra(MainActivity.KEY_REFRESH_THEME, false);
                }
                startActivity(intent);
                finish();
            }
        }
        // Runs even when traversing was already true, so the flag stays set once any call has
        // navigated.
        traversing = true;
    }


    private void startCheckAppTheme()
    {
        AppThemeManager.getInstance().loadAppThemeAsync();
    }

    /**
     * The address is trimmed before the syntax check. A failing check shows a toast and sends
     * nothing; a valid address is submitted and the answer returns through the receiver.
     */
    private void onButSubmitForgotEmail()
    {
        String mail = editForgotPwd.getText().toString();
        if ( mail != null )
        {
            mail = mail.trim();
        }
        if (Utils.isEmailValid(mail) == false)
        {
            Toast.makeText(this, getString(R.string.wrong_email_syntax), Toast.LENGTH_SHORT).show();
            return;
        }

        mSignupManager.submitEmailOnForgottenPassword(mail);
    } // onButSubmitForgotEmail


    private void onButCancelForgotEmail()
    {
        displaySignupForm();
    } // onButCancelForgotEmail


    /**
     * An empty code is ignored without feedback. A non-empty code is sent as typed, without
     * trimming.
     */
    private void onButSubmitCoupon()
    {
        String couponCode = editCoupon.getText().toString();
        if ( couponCode != null && !TextUtils.isEmpty(couponCode) )
        {
            CouponManager.getInstance().submitCouponContents(couponCode);
        }
    } // onButSubmitCoupon


    /**
     * Continues to main without a theme refresh. The Coupon.Read handler also calls this after any
     * coupon answer.
     */
    private void onButNoCoupon()
    {
        traverseToMain(false);
    } // onButNoCoupon

    
    /**
     * The scan starts only if camera permission is already held; this method does not request it
     * and only shows a toast otherwise.
     */
    private void onButScanCoupon()
    {
        if (ContextCompat.checkSelfPermission(SignupActivity.this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
        {
            // The explicit class set on the next line decides which activity opens; the action
            // string and the SCAN_MODE extra limit scanning to QR codes. Request code 0 is matched
            // in onActivityResult.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setClass(this, BarcodeScannerActivity.class);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            this.startActivityForResult(intent, 0);
        }
        else
        {
            ToastManager.getInstance().displayShortToastMessage(R.string.missing_permission_camera);
        }

    } // onButScanCoupon


    /**
     * Handles only request code 0 from onButScanCoupon. A successful scan fills the coupon field,
     * and a cancelled scan clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                // The scanned text is placed in the field but not submitted; the user still has to
                // press the submit button.
                String couponCode = intent.getStringExtra("SCAN_RESULT");
                editCoupon.setText(couponCode);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                editCoupon.setText("");
            }
        }
    } // onActivityResult


    private void onButFbLogin()
    {
        // TODO: Not implemented yet!
    } // onButFbLogin


    /**
     * Carries the offending view and a message that is ready to display. processForm catches it
     * and shows msg as a toast.
     */
    private class FieldValidatorException extends Exception
    {
        View   field;
        String msg;


        public FieldValidatorException(View field, String msg)
        {
            this.field = field;
            this.msg   = msg;
        } // FieldValidatorException
    } // class FieldValidatorException


    /**
     * A ConsumerDevice.Create success always leads to main without a theme refresh, whatever the
     * response contains.
     */
    private void processFormSubmitResponse(Map<?, ?> response)
    {
        traverseToMain(false);
    } // processFormSubmitResponse


    /**
     * Rebuilds the form for one set. It returns false for a missing action or for auto_login,
     * auto_signup and facebook, so the caller can try another set. For example, fields [hidden
     * TOKEN_FORGOT_PWD, email, password] produce: title, email, a row holding password and the
     * submit button, then the forgot-password link, followed by the footer.
     */
    private boolean processPCPSet(final PCPSet set, final ArrayList<PCPSet> sets)
    {
        String action = set.getAction();
        if ( action == null || TextUtils.isEmpty(action) )
        {
            return false;
        }

        // The action checks come before the layouts are cleared, so a rejected set leaves the form
        // that was shown before untouched.
        if ( action.equals("auto_login") )
        {
            return false;
        }
        else if ( action.equals("auto_signup") )
        {
            return false;
        }
        else if ( action.equals("facebook") )
        {
            return false;
        }

        // clean the current layout:
        llContent.removeAllViews();
        llFooter.removeAllViews();

        // create input fields:
        final  ArrayList<?>           fields   = set.getSignupFields();
        // views holds the display order. viewMap holds the submittable fields by name, so two
        // fields with the same name both show, but only the later one is validated and sent.
        final  ArrayList<View>     views    = new ArrayList<View>();
        final  HashMap<String, View>  viewMap  = new HashMap<String, View>();
        final int padding = getResources().getDimensionPixelSize(R.dimen.padding_signup_field);
        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        boolean hasPwdLink = false;

        // Each entry is cast to a map of field properties; the type key decides whether the field
        // becomes a view.
        for ( Object fieldDef : fields )
        {
            @SuppressWarnings("unchecked")
            Map<String, ?> fieldMap = (Map<String, ?>) fieldDef;

            // extract field data:
            String typeString = (String) fieldMap.get("type");
            if ( typeString == null || TextUtils.isEmpty(typeString) )
            {
                continue;
            }

            // For input fields, default_value becomes the hint. For hidden fields it is a marker.
            String defValue = (String) fieldMap.get("default_value");
            if ( typeString.equals("hidden") )
            {
                // add the "Forgot password" button
                hasPwdLink |= "TOKEN_FORGOT_PWD".equals(defValue);
                // Hidden fields produce no view. The |= keeps hasPwdLink true once any hidden
                // field carries the forgot-password token.
                continue;
            }

            String name    = (String) fieldMap.get("name");
            // Length limits are read as Long and are passed on to createEditText; the same keys
            // are read again during validation.
            Long   minLen  = (Long) fieldMap.get("min_length");
            Long   maxLen  = (Long) fieldMap.get("max_length");
            String minVal  = (String) fieldMap.get("min_value");
            String maxVal  = (String) fieldMap.get("max_value");

            // create view:
            View field = null;

            // Unknown types get no view, so they are neither shown nor submitted.
            if ( typeString.equals("string") )
            {
                field = createEditText(name, defValue, minLen, maxLen, false, InputType.TYPE_CLASS_TEXT, padding);
            }
            else if ( typeString.equals("email") )
            {
                field = createEditText(name, defValue, minLen, maxLen, false, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, padding);
            }
            else if ( typeString.equals("number") )
            {
                field = createEditText(name, defValue, minLen, maxLen, false, InputType.TYPE_CLASS_NUMBER, padding);
            }
            else if ( typeString.equals("password") )
            {
                field = createEditText(name, defValue, minLen, maxLen, true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, padding);
            }
            // The field definition is stored as the view's tag, and validateFieldContents and
            // processForm read it back from there.
            if ( field != null )
            {
                viewMap.put(name, field);
                field.setTag(fieldMap);
                views.add(field);
            }
        } // for


        // Create Title Text:
        TextView descText = createTextView(set.getDescription(), padding, false);
        // The description title is always created, even when the set renders no input fields.
        descText.setTextAppearance(this, android.R.style.TextAppearance_Large);
        descText.setTextColor(getResources().getColor(R.color.signup_desc_color));
        // Inserted at index 0, so the title comes first in views.
        views.add(0, descText);

        // Create Submit button:
        View lastField = views.remove(views.size() - 1);
        // The last view is taken out of views and re-added after wrapping. Because the title is
        // always in views, the list is never empty here. If no field was rendered, the title
        // itself is last; it is a plain TextView, so it is not wrapped and the button goes below
        // it.
        lastField = splitView(lastField);

        // Submit button built in code, labelled with the set's action text and styled with the
        // green login background.
        final ProgressButton btn = new ProgressButton(this);
        btn.setTextSelector(new ProgressButton.SimpleTextSelector(set.getActionText()));
        final int butPadding = getResources().getDimensionPixelSize(R.dimen.form_submit_btn_padding);
        btn.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        btn.setTextColor(getResources().getColor(R.color.login_form_button_text_color));
        btn.setPadding(0, butPadding, 0, butPadding);
        GuiUtil.setBackground ( btn, getResources().getDrawable(R.drawable.btn_logingreen));
        // The click captures this render's set and viewMap, so it always submits the form it was
        // built with.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processForm(set, viewMap);
            }
        });

        // Kept so that progress broadcasts can put this button into and out of its loading state.
        mSetActionButton = btn;

        // When the last field was wrapped, the button joins its row with weight 1.0 and a left
        // margin of butPadding; the field also has weight 1.0, so the two split the width equally.
        if ( lastField instanceof LinearLayout )
        {
            layoutParams.setMargins(butPadding, 0, 0, 0);
            btn.setLayoutParams(layoutParams);

            ((LinearLayout) lastField).addView ( btn );
            views.add  ( lastField );
        }
        else
        {
            views.add(lastField);
            views.add(btn);
        }

        if (hasPwdLink)
        {
            // add the "Forgot password" button
            TextView linkText = createTextView(getResources().getString(R.string.forgot_password), padding, padding, false);
            // The forgot-password link is placed after the submit row and opens the static
            // forgot-password panel.
            linkText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            linkText.setTextColor(getResources().getColor(R.color.forgotpass_link_color));
            linkText.setGravity(Gravity.CENTER);
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayForgotPwdForm();
                }
            });
            views.add(linkText);
        }

        // add to layout:
        for ( View v : views )
        {
            llContent.addView(v);
        }

        // Create footer:
        llFooter.setOrientation(LinearLayout.HORIZONTAL);
        // The footer is rebuilt for every set: a description, then a link whose click switches to
        // the set named by getLinkSetId.
        llFooter.setGravity(Gravity.LEFT);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, 0, padding, 0);

        // The description has no padding; the shared layoutParams give both footer texts their
        // left and right margins.
        TextView linkDesc = createTextView(set.getLinkDesc(), 0, false);
        linkDesc.setLayoutParams(layoutParams);
        linkDesc.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        linkDesc.setTextColor(getResources().getColor(R.color.footer_text_color));
        llFooter.addView(linkDesc);

        TextView linkText = createTextView(set.getLinkText(), 0, false);
        linkText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the target id is not in sets, or the target set is rejected, switchToPCPSet
                // returns false and the current form stays.
                switchToPCPSet(sets, set.getLinkSetId());
            }
        });
        linkText.setLayoutParams(layoutParams);
        linkText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        linkText.setTextColor(getResources().getColor(R.color.footer_link_color));
        llFooter.addView(linkText);

        return true;
    } // processPCPSet


    /**
     * Returns true or throws. A limit that is null or 0 is not checked. Example: minLen 3 with
     * input " ab " trimmed to "ab" gives length 2, which throws the min-length message formatted
     * with the name and 3. Passwords are not trimmed, so the same input has length 4 and passes.
     */
    private boolean checkLengthConstraints(String name, TextView value, Long minLen, Long maxLen, boolean trim) throws FieldValidatorException
    {
        String s = value.getText().toString();
        if ( trim && s != null )
        {
            s = s.trim();
        }

        // Both bounds are inclusive: a length equal to minLen or maxLen passes.
        if ( minLen != null && minLen.intValue() > 0 && (s == null || s.length() < minLen.intValue()) )
        {
            throw new FieldValidatorException(value, String.format(getString(R.string.validateStringFieldMinLength), name, minLen.intValue()));
        }
        if ( maxLen != null && maxLen.intValue() > 0 && (s == null || s.length() > maxLen.intValue()) )
        {
            throw new FieldValidatorException(value, String.format(getString(R.string.validateStringFieldMaxLength), name, maxLen.intValue()));
        } // if

        return true;
    } // checkLengthConstraints


    /**
     * Returns false when the view has no definition tag or no type, which makes processForm skip
     * the field. It returns true when the field is valid and throws FieldValidatorException
     * otherwise. Unknown types pass without any checks.
     */
    private boolean validateFieldContents(View field) throws FieldValidatorException
    {
        @SuppressWarnings("unchecked")
        Map<String, ?> fieldDef = (Map<String, ?>) field.getTag();
        // Views without a definition tag are not validated.
        if ( fieldDef == null )
        {
            return false;
        }

        // extract field data:
        String type = (String) fieldDef.get("type");
        if ( type == null || TextUtils.isEmpty(type) )
        {
            return false;
        }
        String name    = (String) fieldDef.get("name");
        Long   minLen  = (Long) fieldDef.get("min_length");
        Long   maxLen  = (Long) fieldDef.get("max_length");
        String minVal  = (String) fieldDef.get("min_value");
        String maxVal  = (String) fieldDef.get("max_value");

        // Strings and emails are length-checked after trimming; passwords are checked as typed.
        if ( type.equals("string") )
        {
            if ( field instanceof TextView )
            {
                checkLengthConstraints(name, (TextView) field, minLen, maxLen, true);
            }
        }
        else if ( type.equals("email") )
        {
            if ( field instanceof TextView )
            {
                TextView tv = (TextView) field;
                checkLengthConstraints(name, tv, minLen, maxLen, true);
                // The email syntax check uses the untrimmed text, while the length check before it
                // used the trimmed text.
                String s = tv.getText().toString();
                if ( !Utils.isEmailValid(s) )
                {
                    throw new FieldValidatorException(field, String.format(getString(R.string.validateStringFieldEmail), name));
                }
            } // if
        }
        else if ( type.equals("number") )
        {
            // Integer.MIN_VALUE marks an empty input, and the bounds default to the full int
            // range.
            int numValue = Integer.MIN_VALUE;
            int minNumVal = Integer.MIN_VALUE;
            int maxNumVal = Integer.MAX_VALUE;

            if ( field instanceof TextView )
            {
                String s = ((TextView) field).getText().toString();
                try
                {
                    // Empty bounds stay at their defaults, so a field without min_value or
                    // max_value is limited only by the int range.
                    if ( s != null && s.length() > 0 )
                    {
                        numValue = Integer.parseInt(s);
                    }
                    if ( minVal != null && minVal.length() > 0 )
                    {
                        minNumVal = Integer.parseInt(minVal);
                    }
                    if ( maxVal != null && maxVal.length() > 0 )
                    {
                        maxNumVal = Integer.parseInt(maxVal);
                    }
                }
                catch (NumberFormatException ex)
                {
                    // A value or bound that does not parse as an int aborts validation, and the
                    // exception text is shown to the user.
                    throw new FieldValidatorException(field, ex.toString());
                }

                // Both bounds are exclusive. With min "1" and max "10", input 1 fails the min
                // check, 10 fails the max check and 5 passes. Empty input gets the numeric-field
                // message.
                if ( numValue == Integer.MIN_VALUE )
                {
                    throw new FieldValidatorException(field, String.format(getString(R.string.validateStringFieldNumeric), name));
                }
                else if ( numValue <= minNumVal )
                {
                    throw new FieldValidatorException(field, String.format(getString(R.string.validateStringFieldMinValue), name, minNumVal));
                }
                else if ( numValue >= maxNumVal )
                {
                    throw new FieldValidatorException(field, String.format(getString(R.string.validateStringFieldMaxValue), name, maxNumVal));
                }
            }
        }
        else if ( type.equals("password") )
        {
            if ( field instanceof TextView )
            {
                checkLengthConstraints(name, (TextView) field, minLen, maxLen, false);
            }
        }
        return true;
    } // validateFieldContents


    /**
     * Validates every named field and writes its text into the map returned by
     * set.getResultFields(), then calls postForm(set). The first field that fails aborts the whole
     * submission with a toast, and postForm is not reached. viewMap is a HashMap, so when several
     * fields fail, which message appears is not fixed.
     */
    private void processForm(PCPSet set, Map<String, View> viewMap)
    {
        // results is filled in place. Keys come from the field names, and values overwrite any
        // entry with the same key.
        Map<String, String> results = set.getResultFields();
        String key;
        View value;
        try
        {
            for ( Map.Entry<String, View> entry : viewMap.entrySet() )
            {
                key   = entry.getKey();
                value = entry.getValue();

                String contents = null;
                // Fields without a usable definition are left out of the submission instead of
                // failing it.
                if (validateFieldContents(value) == false)
                {
                    continue;
                }

                if ( value instanceof TextView )
                {
                    contents = ((TextView) value).getText().toString();

                    @SuppressWarnings("unchecked")
                    Map<String, ?> fieldDef = (Map<String, ?>) value.getTag();
                    if ( fieldDef == null )
                    {
                        continue;
                    }

                    // extract field data:
                    String type = (String) fieldDef.get("type");
                    if ( type == null || TextUtils.isEmpty(type) )
                    {
                        continue;
                    }
                    // Strings and emails are sent trimmed. Passwords and numbers are sent exactly
                    // as typed.
                    if ( type.equals("string") || type.equals("email") )
                    {
                        if ( contents != null )
                        {
                            contents = contents.trim();
                        }
                    }
                } // if

                if ( contents != null )
                {
                    results.put(key, contents);
                }
            } // for

            // Reached only when no field threw; the answer arrives as a ConsumerDevice broadcast.
            mSignupManager.postForm(set);
        }
        catch (FieldValidatorException ex)
        {
            // The validation message goes to the log as well as to the toast.
            ex.printStackTrace();
            Logger.log(TAG, "processForm", ex);
            displayServerError(ex.msg);
        }
    } // processForm


    /**
     * Linear search that returns the first set whose id equals setId, or null when no set matches.
     */
    private PCPSet getPCPSetById(ArrayList<PCPSet> sets, String setId)
    {
        for ( PCPSet set : sets )
        {
            if ( set.getSetId().equals(setId) )
            {
                return set;
            }
        }
        return null;
    } // getPCPSetById


    /**
     * Returns true only when the set exists and processPCPSet rendered it; mActiveSetId changes
     * only in that case.
     */
    private boolean switchToPCPSet(ArrayList<PCPSet> sets, String setId)
    {
        PCPSet set = getPCPSetById(sets, setId);
        if ( set == null )
        {
            return false;
        }
        if ( processPCPSet(set, sets) )
        {
            mActiveSetId = setId;
            return true;
        }
        else
        {
            return false;
        }
    } // switchToPCPSet


    /**
     * Shows only the forgot-password panel. onBackPressed and the cancel button return to the form
     * from here.
     */
    private void displayForgotPwdForm()
    {
        llContent.setVisibility(View.GONE);
        llFooter.setVisibility(View.GONE);
        llCoupon.setVisibility(View.GONE);
        llForgotPwd.setVisibility(View.VISIBLE);
    } // displayForgotPwdForm


    /**
     * Shows only the coupon panel and also hides the Facebook login button.
     */
    private void displayCouponForm()
    {
        imbutFbLogin.setVisibility(View.GONE);
        llContent.setVisibility(View.GONE);
        llFooter.setVisibility(View.GONE);
        llForgotPwd.setVisibility(View.GONE);
        llCoupon.setVisibility(View.VISIBLE);
    } // displayCouponForm


    /**
     * Restores the dynamic form and footer, hiding the forgot-password and coupon panels. It does
     * not rebuild the form.
     */
    private void displaySignupForm()
    {
        llCoupon.setVisibility(View.GONE);
        llForgotPwd.setVisibility(View.GONE);
        llContent.setVisibility(View.VISIBLE);
        llFooter.setVisibility(View.VISIBLE);
    } // displaySignupForm


    /**
     * Handles the PartnerInfo.ReadAll answer. DATA must be an ArrayList, otherwise the answer is
     * only logged. The sets are parsed and the first one processPCPSet accepts is shown. If none
     * is accepted, the content panel keeps whatever it held before.
     */
    private void displaySignupForm(Map<?, ?> response)
    {
        displaySignupForm();

        Object o = response.get(CommunicationManager.DATA);
        // The panels are made visible before the type check, so a malformed answer still leaves
        // the form panel showing.
        if ( !(o instanceof ArrayList) )
        {
            // unexpected data type:
            Logger.log(TAG, "displaySignupForm: CommunicationManager.DATA is not an ArrayList!!!");
            return;
        }

        ArrayList         data = (ArrayList) o;

        // The Facebook button is hidden whenever a form list is received.
        imbutFbLogin.setVisibility(View.GONE);

        // parse the set data:
        mSets = PCPSet.generateSet(data);

        // find the first valid set to display:
        for ( PCPSet set : mSets )
        {
            // Sets are tried in server order, and the loop stops at the first one that renders.
            if ( processPCPSet(set, mSets) )
            {
                mActiveSetId = set.getSetId();
                break;
            }
        } // for
    } // displaySignupForm


    /**
     * Static nested class holding only a weak reference, so the registration does not keep the
     * activity reachable. Each branch dispatches one action family to the activity's methods.
     */
    private static final class SignupReceiver extends BroadcastReceiver
    {
        /**
         * Dereferenced again in every branch; the check at the top of onReceive is the only null
         * check.
         */
        private final WeakReference<SignupActivity> mReference;


        public SignupReceiver(SignupActivity activity)
        {
            mReference = new WeakReference<SignupActivity>(activity);
        } // constructor


        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Drops the broadcast when the activity has already been collected.
            if ( mReference.get() == null )
            {
                return;
            }

            // Actions are compared with the .second part of each manager's message pair.
            String action = intent.getAction();
            Logger.log(TAG, "onReceive: action=" + action);

            // --- responses ---
            if (   action.equals(SignupManager.SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE.second )
                   ||
                   action.equals(SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE.second )
                   ||
                   action.equals(SignupManager.SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE.second )
                   ||
                   action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second ))
            {
                // analyze response:
                Bundle extras = intent.getExtras();
                // Success answers are routed by callback type. ConsumerDevice.Create goes on to
                // main, and PartnerInfo.ReadAll builds the form.
                if ( extras == null )
                {
                    return;
                } // if

                String            callbackType = extras.getString(CommunicationManager.EXTRA_CALLBACK_TYPE);
                @SuppressWarnings("unchecked")
                Map<String, ?> response     = (Map<String, ?>) extras.get(CommunicationManager.EXTRA_RESPONSE);

                // The callback type is read from the extras and expected to be present; each known
                // type has its own handler.
                if ( callbackType.equals("ConsumerDevice.Create") )
                {
                    mReference.get().processFormSubmitResponse(response);
                }
                else if ( callbackType.equals("PartnerInfo.ReadAll") )
                {
                    mReference.get().displaySignupForm(response);
                }
                else if ( callbackType.equals("ForgotPassword.Create") ||
                        callbackType.equals("Coupon.Read") )
                {
                    // For forgot-password and coupon answers, the server message inside DATA is
                    // shown and the progress state is cleared.
                    @SuppressWarnings("unchecked")
                    Map<String, ?> data = (Map<String, ?>) response.get(CommunicationManager.DATA);
                    String          msg  = (String) data.get(CommunicationManager.MESSAGE);

                    mReference.get().hideProgressIndicator();
                    mReference.get().displayServerError(msg);
                    // A coupon answer always ends on the main screen, whatever the message said.
                    if ( callbackType.equals("Coupon.Read") )
                    {
                        // return to main even in case of an error:
                        mReference.get().onButNoCoupon();
                    }
                }
            }
            // --- error responses ---
            else if (action.equals(SignupManager.SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE_ERROR.second) ||
                    action.equals(SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR.second) ||
                    action.equals(SignupManager.SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR.second) ||
                    action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_READ_RESPONSE_ERROR.second))
            {
                // For every error action, the progress state is cleared before the response is
                // examined.
                mReference.get().hideProgressIndicator();

                // analyze response:
                Bundle extras = intent.getExtras();

                String            callbackType = extras.getString(CommunicationManager.EXTRA_CALLBACK_TYPE);
                @SuppressWarnings("unchecked")
                Map<String, ?> response     = (Map<String, ?>) extras.get(CommunicationManager.EXTRA_RESPONSE);

                // Device and forgot-password errors show the server's message text. PartnerInfo
                // and coupon errors go through handleErrorCode with the numeric CODE.
                if ( action.equals(SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR.second) )
                {
                    String msg = (String) response.get(CommunicationManager.MESSAGE);
                    mReference.get().displayServerError(msg);
                }
                else if ( action.equals(SignupManager.SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR.second) )
                {
                    String msg = (String) response.get(CommunicationManager.MESSAGE);
                    mReference.get().displayServerError(msg);
                }
                else
                {
                    // The error code is read as a Long and passed to handleErrorCode, which takes
                    // a long.
                    Long errorCode = (Long) response.get(CommunicationManager.CODE);
                    mReference.get().handleErrorCode(errorCode, callbackType);
                }
            }
            // --- Display splash screen ---
            else if ( action.equals(SignupManager.SignupMessages.MESSAGE_DISPLAY_SPLASH_SCREEN.second) )
            {
                // Splash requests from the managers use the plain splash, which does nothing while
                // any splash is already showing.
                mReference.get().showSplashScreen();
            }
            else if ( action.equals(SignupManager.SignupMessages.MESSAGE_HIDE_SPLASH_SCREEN.second) )
            {
                mReference.get().hideSplashScreen(0);
            }
            // --- show progress indicator on current action button ---
            else if ( action.equals(SignupManager.SignupMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second) ||
                    action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second) ||
                    action.equals(AppThemeManager.AppThemeMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second) )
            {
                mReference.get().showProgressIndicator();
            }
            // --- hide progress indicator on current action button ---
            else if ( action.equals(SignupManager.SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second) ||
                    action.equals(AppThemeManager.AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second) )
            {
                // While the app theme is still loading, hide messages are ignored, so the button
                // keeps its loading state until the theme is initialised.
                if ( AppThemeManager.getInstance().isInit() )
                {
                    mReference.get().hideProgressIndicator();
                }
            }
            else if ( action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG.second) )
            {
                mReference.get().hideProgressIndicator();
            }
            // --- connection error while retrieving the form ---
            else if ( action.equals(SignupManager.SignupMessages.MESSAGE_PARTNER_INFO_CONNECTION_ERROR.second) )
            {
                // A connection failure while fetching the form offers retry, which fetches again,
                // or exit, which dismisses the splash and finishes the activity.
                mReference.get()
                        .displayRetryDialog(
                                mReference.get().getResources()
                                        .getString(R.string.no_connection_for_first_time),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        SignupManager.getInstance().retrieveForm();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        if ( mReference.get().mSplashDialog != null )
                                        {
                                            mReference.get().mSplashDialog.dismiss();
                                            mReference.get().mSplashDialog = null;
                                        }
                                        mReference.get().finish();
                                    }
                                });
            }
            else if ( action.equals(SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR.second) ||
                    action.equals(SignupManager.SignupMessages.MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR.second) ||
                    action.equals(CouponManager.CouponMessages.MESSAGE_COUPON_READ_CONNECTION_ERROR.second) )
            {
                // Connection failures for device, forgot-password and coupon requests show a
                // generic server-connection toast.
                mReference.get().hideProgressIndicator();
                mReference.get().displayServerError(mReference.get().getResources().getString(R.string.server_connection_failed));
            }
            else if ( action.equals(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_CONNECTION_ERROR.second) )
            {
                // nothing to do
            }
            else if ( action.equals(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR.second) ||
                    action.equals(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR.second) )
            {
                // Theme failures are retried through traverseToMain, which restarts the theme load
                // while the theme is not initialised. Example with a retry limit of 2: the first
                // and second errors retry silently, and the third makes the counter 3, which is
                // greater than 2, so the dialog appears. The counter is never reset, so every
                // later error shows the dialog again.
                mReference.get().appThemeErrorCounter++;
                // Retry in the dialog goes through traverseToMain once more, and exit dismisses
                // the splash and finishes the activity.
                if ( mReference.get().appThemeErrorCounter > Configuration.getAppThemeRetryLimit() )
                {
                    mReference.get()
                            .displayRetryDialog(mReference.get().getResources()
                                            .getString(R.string.err_themeing_app),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mReference.get().traverseToMain(false);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mReference.get().mSplashDialog != null )
                                            {
                                                mReference.get().mSplashDialog.dismiss();
                                                mReference.get().mSplashDialog = null;
                                            }
                                            mReference.get().finish();
                                        }
                                    });
                }
                else
                {
                    mReference.get().traverseToMain(false);
                }
            }
            else if ( action.equals(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second) )
            {
                // After a theme refresh, traverseToMain continues to the next activity once isInit
                // reports true.
                mReference.get().traverseToMain(false);
            }
            else if ( action.equals(SignoutManager.SignoutMessages.MESSAGE_SIGNOUT_CALLBACK.second) )
            {
                // After signout, a fresh sign-up screen is started with the skip flag, so it does
                // not repeat the app-update check; this instance then finishes.
                Intent i = new Intent(mReference.get(), SignupActivity.class);
                i.putExtra( KEY_SKIP_APPUPDATE, true );
                mReference.get().startActivity(i);
                mReference.get().finish();
            }
        } // onReceive
    } // class SignupReceiver

    /**
     * Wraps an EditText in a horizontal row with weight 1.0, so processPCPSet can place the submit
     * button beside it. Any other view is returned unchanged.
     */
    private View splitView(View v)
    {
        // An EditText is always a TextView, so the first test alone decides the branch.
        if ( (v instanceof EditText) && (v instanceof TextView) )
        {
            // For EditText (TextView + background), wrap into LinearLayout:
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            LinearLayout              ll           = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);

            v.setLayoutParams(layoutParams);
            ll.addView(v);

            return ll;
        }

        return v;
    } // splitView


    /**
     * Convenience overload with no top margin.
     */
    private TextView createTextView(String text, int padding, boolean hasBackground)
    {
        return createTextView(text, padding, 0, hasBackground);
    }


    /**
     * padding is used as the bottom margin and as the left, right and bottom inner padding;
     * topPadding is used only as the top margin.
     */
    private TextView createTextView(String text, int padding, int topPadding, boolean hasBackground)
    {
        TextView     result = new TextView(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, topPadding, 0, padding);

        result.setGravity(Gravity.LEFT);
        result.setLayoutParams(layoutParams);
        result.setText(text);
        result.setPadding(padding, 0, padding, padding);

        if ( hasBackground )
        {
            GuiUtil.setBackground(result, getResources().getDrawable(R.drawable.rounded_edit_text));
        }

        return result;
    } // createTextView


    /**
     * Builds one form input. Email fields are inflated from a layout, while the others are
     * constructed here with the requested input type. default_value becomes the hint, not the
     * text, so a field the user leaves untouched submits an empty string.
     */
    private EditText createEditText(String name, String hint, Long minLen, Long maxLen, final boolean password, int inputType, int padding)
    {
        EditText     result       = null;
            // Email fields come from a layout, and their input type is left to that layout.
            if ( inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS )
            {
            // email field
                result = (EditText) mLayoutInflater.inflate(R.layout.v3_email_edit_text, null);
            }
            else
            {
            result            = new EditText(this);
            // The password flag overrides inputType with TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD, the same value processPCPSet passes.
            if (password == true)
            {
                result.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else
            {
                result.setInputType(inputType);
            }
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, padding);
            result.setGravity(Gravity.LEFT);
            result.setLayoutParams(layoutParams);
            // The hint is set to default_value, which may be null.
            result.setHint(hint);

            // A positive max length becomes an input filter, so typing stops at the limit, and the
            // max-length check in validation measures the same text.
            if (( maxLen != null) && (maxLen > 0) )
            {
                result.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen.intValue())});
            }

            result.setPadding(padding, padding, padding, padding);
            GuiUtil.setBackground(result, getResources().getDrawable(R.drawable.rounded_edit_text));
            final EditText editText = result;

            // Focus drives the keyboard. Gaining focus cancels a pending hide and posts a show;
            // losing focus schedules a hide after HIDE_DELAY_MS. When focus moves from field A to
            // field B, A's hide is cancelled by B's gain, so the keyboard stays up.
            result.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                    {
                        SignupActivity.this.cancelImeDelayed();
                        SignupActivity.this.setImeVisibility(editText, true);
                    }
                    else
                    {
                        SignupActivity.this.hideImeDelayed(editText);
                    }
                }
            });
        return result;
    } // createEditText


    /**
     * Showing is posted to mHandler so it runs after the focus change completes. Hiding removes a
     * pending show first, so a show and a hide queued close together end with the keyboard hidden.
     */
    private void setImeVisibility(EditText editText, boolean visible)
    {
        if ( visible )
        {
            mHandler.post ( mShowImeRunnable = new ShowImeRunnable(editText) );
        }
        else
        {
            if (mShowImeRunnable != null)
            {
                mHandler.removeCallbacks(mShowImeRunnable);
            }
            InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                // Hides the keyboard using the token of the window that holds this field.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    } // setImeVisibility


    /**
     * Replaces the stored reference with the new runnable, so cancelImeDelayed removes only the
     * most recently scheduled hide.
     */
    private void hideImeDelayed(EditText editText)
    {
        mHandler.postDelayed ( mHideImeRunnable = new HideImeRunnable(editText), HIDE_DELAY_MS );
    } // hideImeDelayed


    /**
     * Called on focus gain, so a hide scheduled by the field that just lost focus does not run.
     */
    private void cancelImeDelayed()
    {
        if (mHideImeRunnable != null)
        {
            mHandler.removeCallbacks(mHideImeRunnable);
        }
    }


    /**
     * Inner class, so it reaches getSystemService through the enclosing activity; the field to
     * show the keyboard for is fixed when the runnable is created.
     */
    private class ShowImeRunnable implements Runnable
    {
        private EditText editText;

        public ShowImeRunnable(EditText editText)
        {
            this.editText = editText;
        }

        @Override
        public void run()
        {
            // The input method service may be missing, so a null manager shows nothing.
            InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.showSoftInput(editText, 0);
            }
        }
    } // class ShowImeRunnable


    private class HideImeRunnable implements Runnable
    {
        private EditText editText;

        public HideImeRunnable(EditText editText)
        {
            this.editText = editText;
        }

        @Override
        public void run()
        {
            // Delegates to setImeVisibility, which also removes any pending show before hiding the
            // keyboard.
            setImeVisibility(editText, false);
        }
    } // class HideImeRunnable
}
