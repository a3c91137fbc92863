package com.elveto.Jukebox_MnB_Prod;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.PCPSet;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import contentserver.ContentServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the content server's stand-in for each test and points the backend's setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected ContentServer server;

    @Before
    public void startServer() throws Exception
    {
        startServer(ContentServer.DEFAULT_DATA);
    }

    private void startServer(String dataFile) throws Exception
    {
        server = new ContentServer(0, dataFile);
        useServer(server.getPort());
    }

    /** Points the backend's server setting at the port of this machine. */
    protected static void useServer(int port)
    {
        PersistentConfiguration.getInstance().setServerUrl("http://localhost:" + port + "/");
    }

    /** Replaces the server by one on a copy of its data file, changed by edit. */
    protected void restartServer(Consumer<JSONObject> edit) throws Exception
    {
        JSONObject data = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(Paths.get(ContentServer.DEFAULT_DATA)),
                StandardCharsets.UTF_8));
        edit.accept(data);
        File file = File.createTempFile("content-server", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        startServer(file.getPath());
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    protected static void grantStartPermissions()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed main-thread work (splash timers, toasts' delays) run. */
    protected static void advance(long millis)
    {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits until the latest toast shows the text, then forgets it. */
    protected static void toast(String text)
    {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Waits for the next activity start (of any context) and takes it from the queue. */
    protected static Intent nextStarted(Activity activity)
    {
        Intent[] started = new Intent[1];
        waitUntil("the next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Signs in as the stand-in's first account through the backend, as the sign-in form does. */
    @SuppressWarnings("unchecked")
    protected void signIn() throws Exception
    {
        ArrayList<Object> data = (ArrayList<Object>) CommunicationManager.call("PartnerInfo.ReadAll", null).get("data");
        PCPSet signIn = null;
        for (PCPSet set : PCPSet.generateSet(data))
            if ("1".equals(set.getSetId()))
                signIn = set;
        signIn.getResultFields().put("email", "alice@example.com");
        signIn.getResultFields().put("password", "secret123");
        SignupManager.getInstance().postForm(signIn);
        waitUntil("sign-in", () -> SignupManager.getInstance().isLoggedIn());
    }

    /** Signs in as above and syncs. */
    protected void signInAndSync() throws Exception
    {
        signIn();
        AppThemeManager.getInstance().loadAppThemeAsync();
        waitUntil("the theme", () -> AppThemeManager.getInstance().isInit());
        SyncManager.getInstance().syncIntent();
        waitUntil("the sync", () -> !SyncManager.getInstance().isServiceRunning()
                && !PersistentConfiguration.getInstance().getFirstLogin());
    }

    protected ActivityController<MainActivity> mainController;

    /** Signs in, syncs and opens the main screen as the sign-up flow does for a returning user. */
    protected MainActivity startMain() throws Exception
    {
        signInAndSync();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return (MainActivity) openDrawer(mainController.get());
    }

    /** Opens the main screen's drawer and waits for its synced nav items. */
    protected static Activity openDrawer(Activity main)
    {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        waitUntil("the drawer's counts", () -> screenText(main.getWindow().getDecorView()).contains("Albums"));
        return main;
    }

    /** Every TextView under the view, in order: what the screen shows. */
    protected static List<TextView> textViews(View view)
    {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown())
            out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    protected static TextView textView(View root, String text)
    {
        for (TextView v : textViews(root))
            if (text.contentEquals(v.getText()))
                return v;
        fail("no view shows \"" + text + "\"");
        return null;
    }

    protected static String screenText(View root)
    {
        StringBuilder b = new StringBuilder();
        for (TextView v : textViews(root))
            b.append(v.getText()).append('\n');
        return b.toString();
    }
}
