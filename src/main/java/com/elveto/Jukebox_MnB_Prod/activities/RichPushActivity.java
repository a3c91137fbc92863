/*
 * Shows one rich push Message in a fragment chosen by the message's link type. onCreate finishes
 * at once when the intent has no extras or its "param.is.used" flag is true. Otherwise it reads
 * the home-as-back flag and the Message from the extras, and titles the action bar with the
 * message name. On first creation it clears the fragment back stack and installs the HTML, image,
 * PDF, video or audio fragment. The Up button either acts as Back or starts MainActivity in a new
 * task and finishes, depending on the flag.
 */
package com.elveto.Jukebox_MnB_Prod.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.message.AudioMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.HTMLMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.ImageMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.PDFMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.VideoMessageFragment;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActionButtonListener;

public class RichPushActivity extends AppCompatActivity implements OnActionButtonListener {
    public static final String TAG = "RichPushActivity";

    public static final String HOME_AS_BACK_KEY = "home_as_back";

    /**
     * onCreate overwrites this with the extra, defaulting to false there. An intent without the
     * key therefore makes Up open MainActivity.
     */
    private boolean homeAsBack = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is used only because it supplies the content_frame container that the
        // message fragment replaces.
        setContentView(R.layout.v3_activity_geosearch);
        Bundle args = getIntent().getExtras();
        // Ends the activity before anything reads the Message when there is nothing to show.
        if(null == args || getIntent().getBooleanExtra("param.is.used", false)) {
            finish();
            return;
        }
        homeAsBack = args.getBoolean(HOME_AS_BACK_KEY, false);
        Message message = Message.getBundleObject(args);

        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(message.getName());
        }

        // Runs only on a fresh start. After recreation the fragment manager restores the earlier
        // fragment itself, and adding another would stack a duplicate.
        if (null == savedInstanceState) {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0) {
                // A null name with the inclusive flag pops every back stack entry, so only the new
                // message fragment remains.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // A link type other than these five strings adds no fragment, and the frame stays
            // empty.
            if("ext_html".equals(message.getLinkType())) {
                fm.beginTransaction().replace(R.id.content_frame, HTMLMessageFragment.newInstance(message)).commit();
            } else if("ext_image".equals(message.getLinkType())) {
                fm.beginTransaction().replace(R.id.content_frame, ImageMessageFragment.newInstance(message)).commit();
            } else if("ext_pdf".equals(message.getLinkType())) {
                fm.beginTransaction().replace(R.id.content_frame, PDFMessageFragment.newInstance(message)).commit();
            } else if("ext_video".equals(message.getLinkType())) {
                fm.beginTransaction().replace(R.id.content_frame, VideoMessageFragment.newInstance(message)).commit();
            } else if("ext_audio".equals(message.getLinkType())) {
                fm.beginTransaction().replace(R.id.content_frame, AudioMessageFragment.newInstance(message)).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if(null != intent && null != intent.getExtras()) {
            // Logs only when the intent still carries extras.
            Logger.log(TAG, "processIntent: command = " + null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After either branch, control still falls through to the superclass handler, whose result
        // is returned.
        if(item.getItemId() == android.R.id.home){
            if(homeAsBack) {
                onBackPressed();
            } else {
                final Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean shouldActivityFinish() {
        // Unconditionally tells OnActionButtonListener callers that this activity should finish.
        return true;
    }
}
