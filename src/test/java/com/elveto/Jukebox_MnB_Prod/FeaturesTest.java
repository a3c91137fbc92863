/*
 * Drives the main screen under Robolectric against the content server that AppTestBase starts,
 * with one group of tests for each feature: the playback notification, the store locator, coupons,
 * the help and web pages, the inbox, sharing and exit. Each test first signs in and syncs, through
 * startMain or signInAndSync. It then clicks real views and checks what Robolectric's shadows
 * recorded: started activities and services, notifications, toasts, dialogs and broadcasts. The
 * screen helpers look up the current fragment again on each call, because drawer navigation
 * replaces it. The qualifier gives every test a screen 2000dp tall.
 */
package com.elveto.Jukebox_MnB_Prod;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.activities.BarcodeScannerActivity;
import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.Jukebox_MnB_Prod.activities.RichPushActivity;
import com.elveto.Jukebox_MnB_Prod.fragments.BonusFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.GeoSearchResultsFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenBibleFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.AudioMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.HTMLMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.ImageMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.PDFMessageFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.message.VideoMessageFragment;
import com.elveto.Jukebox_MnB_Prod.ui.BrowserPopupDialog;
import com.elveto.Jukebox_MnB_Prod.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackService;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.idle;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.nav;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.row;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.see;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback notification, store locator, add content, help pages, inbox, sharing and exit; and the rules under them. */
@Config(qualifiers = "h2000dp")
public class FeaturesTest extends AppTestBase
{
    /**
     * The activity under test, assigned by each test; screen, screenView, list, settleDrawer and
     * sharedIntent all read it, so they work only after it is set.
     */
    private MainActivity main;

    /**
     * The Robolectric application; its shadow records the services, activities and broadcasts that
     * are started from the application context rather than from an activity.
     */
    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the drawer's slide end: nothing draws here, so its scroller is run as a frame would. */
    private void settleDrawer()
    {
        // Runs a second of delayed main-thread work, then steps the drawer's scroller once by
        // hand. The waitUntil with an always-true condition skips its loop and idles the main
        // looper exactly once, so that any work the scroll posted also runs.
        advance(1000);
        main.findViewById(R.id.drawer_layout).computeScroll();
        waitUntil("the drawer", () -> true);
    }

    private Fragment screen()
    {
        // Resolved on every call and never cached, since each nav call swaps in a new fragment and
        // an old reference would point at a detached view.
        return MainScreenTest.screen(main);
    }

    private View screenView()
    {
        return screen().getView();
    }

    private ListView list()
    {
        // The home list inside the current screen; the inbox tests rely on it, and the cast
        // assumes the screen has that view.
        return (ListView) screenView().findViewById(R.id.home_list_view);
    }

    private static void setOnline(boolean online)
    {
        // Online makes a connected Wi-Fi NetworkInfo the active network; offline sets the active
        // network to null, so the app sees no connection at all.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? wifi : null);
    }

    private Intent sharedIntent(String what)
    {
        // Takes the next started activity off main's queue, so each share is checked once. It must
        // be a chooser wrapping an ACTION_SEND intent; `what` only labels the assertion message.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(what, Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    // ------------------------------------------------------------------ the playback notification

    @Test
    public void thePlaybackNotificationFollowsTheQueueAndItsButtonsAndOpensThePlayer() throws Exception
    {
        // Only the sign-in and sync are needed here; the main screen is built later from the
        // notification's own intent.
        signInAndSync();
        ArrayList<Itemable> tracks = new ArrayList<>();
        // Tracks 101 to 103 become the queue. Each is registered under both its remote URL and its
        // cache file path, so the shadow player can prepare whichever source playback chooses;
        // MediaInfo(200000, 0) means a 200000 ms duration and no preparation delay.
        for (long id = 101; id <= 103; id++)
        {
            TrackDisplay t = DatabaseManager.getInstance().getTrack(id);
            tracks.add(t);
            for (String source : new String[]{CommunicationManager.fileUrl(t.getUrl()), CacheManager.getTrackFile(id).getPath()})
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        // Robolectric records the service start that playback triggers without running the
        // service, so the test takes that intent and creates and starts the service itself, with
        // start id 1.
        PlaybackManager.getInstance().addToQueue(tracks, PlaybackManager.PLAY_NOW);
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both conditions are needed: playback can begin before the service has posted its
        // notification.
        waitUntil("playing", () -> PlaybackManager.getInstance().isPlaying() && !shadowOf(nm).getAllNotifications().isEmpty());
        View view = notificationView(nm, "Streetlamp");
        // At queue index 0 there is nothing to go back to, so the previous button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.button_prev).getVisibility());

        // Next moves playback to index 1, which brings the previous button back; the play button
        // then toggles playback to paused.
        pressNotificationButton(service, view, R.id.button_next);
        view = notificationView(nm, "Last Train Home");
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_prev).getVisibility());
        assertEquals(1, PlaybackManager.getInstance().getCurrentIndex());
        pressNotificationButton(service, view, R.id.button_play);
        assertFalse(PlaybackManager.getInstance().isPlaying());

        // The content intent of the only notification must open an activity, with MainActivity's
        // show-notification action.
        PendingIntent content = shadowOf(nm).getAllNotifications().get(0).contentIntent;
        assertTrue(shadowOf(content).isActivityIntent());
        Intent tap = shadowOf(content).getSavedIntent();
        assertEquals(MainActivity.ACTION_NOTIFICATION_SHOW, tap.getAction());
        // Both ways in are checked: a running main screen that receives the intent through
        // newIntent, and a fresh main screen launched with it. Each must end with the player panel
        // visible.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        main = running.get();
        waitUntil("the landing screen", () -> screen() != null);
        running.newIntent(tap);
        waitUntil("the player", () -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_panel).getVisibility());
        main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitUntil("the landing screen", () -> screen() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_panel).getVisibility());
    }

    private View notificationView(NotificationManager nm, String title)
    {
        // The notification's RemoteViews are inflated into real views by apply. The title is
        // polled because the notification is reposted after the queue changes, and get(0) assumes
        // there is a single notification.
        waitUntil("the notification of " + title, () -> {
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            return title.contentEquals(((TextView) n.contentView.apply(app(), null).findViewById(R.id.notification_title)).getText());
        });
        // Inflates again, so the caller gets views that match the notification now posted.
        return shadowOf(nm).getAllNotifications().get(0).contentView.apply(app(), null);
    }

    /** Taps the button and hands the service the request its PendingIntent sent. */
    private void pressNotificationButton(ServiceController<PlaybackService> service, View view, int button)
    {
        // The click fires the button's PendingIntent, which Robolectric records as a service start
        // on the application. The test hands that request to the same service controller with
        // start id 2, then idles once so that its effects land.
        view.findViewById(button).performClick();
        Intent request = shadowOf(app()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), request.getComponent().getClassName());
        service.withIntent(request).startCommand(0, 2);
        waitUntil("the request", () -> true);
    }

    // ------------------------------------------------------------------ the store locator

    @Test
    public void theStoreLocatorFindsStoresByZipOrLocationAndOpensTheChosenOneInMaps() throws Exception
    {
        main = startMain();
        nav(main, "Store locator");
        View input = screenView();
        ((TextView) input.findViewById(R.id.geosearch_zipcode)).setText("10001");
        input.findViewById(R.id.geosearch_submit).performClick();
        assertEquals(Arrays.asList("Lanterns Records Midtown", "0.6 mi"), results().subList(0, 2));
        ListView list = (ListView) screenView().findViewById(R.id.search_results_list_view);
        // The row view passed to performItemClick is built fresh from the adapter. The expected
        // map intent carries the store's address as a geo query, and it is compared after decoding
        // the URI.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=350 5th Ave, New York, NY, US", Uri.decode(maps.getDataString()));

        // The drawer's slide is ended before back is pressed. The exit test shows that back first
        // closes an open drawer, while here back must return from the results to the input screen.
        settleDrawer();
        main.onBackPressed();
        waitUntil("the input screen", () -> !(screen() instanceof GeoSearchResultsFragment));
        // GPS is enabled and given a last known position stamped with the current time, and the
        // locate button searches from it instead of from a zip code.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.6940);
        here.setLongitude(-73.9903);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        screenView().findViewById(R.id.geosearch_locate).performClick();
        assertEquals(Arrays.asList("Harbor Music Brooklyn", "0.8 mi"), results().subList(0, 2));
    }

    /** Waits for the results screen and returns its rows' names and distances in order. */
    private List<String> results()
    {
        // Rows are built one by one from the adapter, so the list holds name and distance for each
        // row in turn; subList(0, 2) is therefore the first row.
        waitUntil("the results", () -> screen() instanceof GeoSearchResultsFragment);
        ListView list = (ListView) screenView().findViewById(R.id.search_results_list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.churchName)).getText().toString());
            out.add(((TextView) row.findViewById(R.id.churchDistance)).getText().toString());
        }
        return out;
    }

    @Test
    public void zipCodesMustBeGivenWithFiveOrNineCharacters() throws Exception
    {
        main = startMain();
        nav(main, "Store locator");
        View input = screenView();
        TextView zip = (TextView) input.findViewById(R.id.geosearch_zipcode);
        // Refused inputs and the toast each one should raise: an empty field, and "10001-1234",
        // which has 10 characters counting the dash. The nine-digit "100011234" below is accepted.
        String[][] refused = {{"", "Please enter a zip code."}, {"10001-1234", "A zip code has 5 or 9 digits."}};
        for (String[] c : refused)
        {
            zip.setText(c[0]);
            input.findViewById(R.id.geosearch_submit).performClick();
            toast(c[1]);
        }
        // Half a second passes, and no refused code may have opened the results screen.
        advance(500);
        assertFalse(screen() instanceof GeoSearchResultsFragment);
        zip.setText("100011234");
        input.findViewById(R.id.geosearch_submit).performClick();
        assertEquals(Arrays.asList("Lanterns Records Midtown", "0.6 mi"), results().subList(0, 2));
    }

    // ------------------------------------------------------------------ adding content

    @Test
    public void aTypedOrScannedCouponAddsItsAlbumsAndHelpExplainsQrCodes() throws Exception
    {
        // Grants the start permissions, camera among them, before the scan button is used further
        // down.
        grantStartPermissions();
        main = startMain();
        nav(main, "Add content");
        View page = screenView();
        // The help dialog must show the QR help string, and its positive button dismisses it.
        page.findViewById(R.id.txt_help).performClick();
        waitUntil("the help", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(screenText(help.getWindow().getDecorView()).contains(main.getString(R.string.qr_code_help_text)));
        ((AlertDialog) help).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TextView code = (TextView) page.findViewById(R.id.coupon_code);
        code.setText("ROCK-2024");
        page.findViewById(R.id.btn_submit_coupon).performClick();
        // Other tests begin with two albums, so a count of 3 means the coupon added one. The
        // service must also be idle. A successful submit clears the code field.
        waitUntil("the coupon's album", () -> QueryManager.getInstance().getCountOfAlbumsDisplay() == 3
                && !SyncManager.getInstance().isServiceRunning());
        assertEquals("", code.getText().toString());

        // Encodes a coupon into a 240 by 240 QR matrix and draws set bits black and the rest
        // white. The PNG's path is put in the default preferences under
        // CaptureActivity.PREF_SCAN_IMAGE before the scanner is built.
        BitMatrix qr = new QRCodeWriter().encode("JAZZ-NIGHT", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++)
                image.setRGB(x, y, qr.get(x, y) ? 0 : 0xffffff);
        File png = new File(app().getCacheDir(), "coupon.png");
        ImageIO.write(image, "png", png);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(CaptureActivity.PREF_SCAN_IMAGE, png.getPath()).commit();
        page.findViewById(R.id.scan_button).performClick();
        // The scan is started for a result. The test creates the scanner activity with that intent
        // and passes its result code and data back to main, as the system would, and the count
        // rising from 3 to 5 shows the scanned coupon's albums.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).create().get();
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitUntil("the scanned coupon's albums", () -> QueryManager.getInstance().getCountOfAlbumsDisplay() == 5);
    }

    @Test
    public void couponsAreRefusedWhenEmptyOfflineOrUnknown() throws Exception
    {
        main = startMain();
        nav(main, "Add content");
        View page = screenView();
        TextView code = (TextView) page.findViewById(R.id.coupon_code);
        // No text is set, so the first submit is refused as empty.
        page.findViewById(R.id.btn_submit_coupon).performClick();
        toast("Please enter a code.");
        setOnline(false);
        code.setText("ROCK-2024");
        page.findViewById(R.id.btn_submit_coupon).performClick();
        toast("This needs an internet connection.");
        advance(500);
        // An offline submit must not even broadcast the action that shows the coupon progress
        // dialog; `second` is that action string.
        assertFalse(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> CouponManager.CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second.equals(i.getAction())));
        setOnline(true);
        code.setText("NO-SUCH-CODE");
        page.findViewById(R.id.btn_submit_coupon).performClick();
        toast("Unknown coupon code NO-SUCH-CODE");
        // None of the refused submits changed the library, which stays at two albums.
        assertEquals(2, QueryManager.getInstance().getCountOfAlbumsDisplay());
    }

    // ------------------------------------------------------------------ the help and web pages

    @Test
    public void gettingStartedBonusAndAWebPageOpenFromTheDrawer() throws Exception
    {
        // The server is restarted on a copy of its data with display_on_inventory set on the
        // theme's drawer item whose id is "16". This must happen before startMain, because the
        // theme is read during sign-in and sync.
        restartServer(data -> {
            for (Object nav : (JSONArray) ((JSONObject) data.get("theme")).get("normal_nav_bar"))
                if ("16".equals(((JSONObject) nav).get("nav_item_id")))
                    ((JSONObject) nav).put("display_on_inventory", true);
        });
        main = startMain();
        nav(main, "Getting started");
        assertEquals("Sign in, then open Albums, Songs, Artists or Genres from this menu. Tap + to add a coupon.",
                ((TextView) screenView().findViewById(R.id.txt_help)).getText().toString());
        assertEquals("Getting started", main.getTitle().toString());
        nav(main, "Bonus");
        assertTrue(screen() instanceof BonusFragment);
        assertTrue(screenText(screenView()).contains(main.getString(R.string.bonus_text)));
        nav(main, "Liner notes");
        assertTrue(screen() instanceof HomeScreenBibleFragment);
        WebView web = (WebView) screenView().findViewById(R.id.html_box);
        // The page screen loads the server file URL of the liner-notes page into its web view.
        assertEquals(CommunicationManager.fileUrl("files/page/liner-notes.html"), shadowOf(web).getLastLoadedUrl());

        // Two requests in a row for the same page must still leave a dialog showing once the
        // looper has run.
        BrowserPopupDialog.showWithUrl(main, CommunicationManager.fileUrl("files/page/liner-notes.html"));
        BrowserPopupDialog.showWithUrl(main, CommunicationManager.fileUrl("files/page/liner-notes.html"));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ------------------------------------------------------------------ the inbox

    @Test
    public void theInboxListsRemovesOnlineAndOpensEachKindOfMessage() throws Exception
    {
        main = startMain();
        nav(main, "Inbox");
        // The first page gives the adapter 3 entries, and the entry at index 2 carries the more
        // button; pressing it loads the second page, for 5.
        waitUntil("the first page", () -> list().getAdapter().getCount() == 3);
        list().getAdapter().getView(2, null, list()).findViewById(R.id.btn_more_items).performClick();
        waitUntil("the second page", () -> list().getAdapter().getCount() == 5);
        // A LinkedHashMap keeps the titles in order. Each title maps to the fragment class that
        // RichPushActivity must put in content_frame.
        Map<String, Class<?>> kinds = new java.util.LinkedHashMap<>();
        kinds.put("Welcome to your jukebox", HTMLMessageFragment.class);
        kinds.put("Tour poster", ImageMessageFragment.class);
        kinds.put("Tour dates", PDFMessageFragment.class);
        kinds.put("Live at the Harbor", VideoMessageFragment.class);
        kinds.put("Preview: One More Tune", AudioMessageFragment.class);
        for (Map.Entry<String, Class<?>> kind : kinds.entrySet())
        {
            tap(screenView(), kind.getKey());
            // Tapping a row starts RichPushActivity. The test builds it from that intent and
            // checks the action bar title and the fragment it shows.
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(RichPushActivity.class.getName(), open.getComponent().getClassName());
            RichPushActivity push = Robolectric.buildActivity(RichPushActivity.class, open).setup().get();
            assertEquals(kind.getKey(), push.getSupportActionBar().getTitle().toString());
            assertEquals(kind.getValue(), push.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }

        // Removal offline is refused with a toast and the list keeps its 5 entries; online, the
        // list drops to 4 and the server's first page no longer contains the message.
        setOnline(false);
        row(screenView(), "Tour dates").findViewById(R.id.remove_button).performClick();
        toast("This needs an internet connection.");
        assertEquals(5, list().getAdapter().getCount());
        setOnline(true);
        row(screenView(), "Tour dates").findViewById(R.id.remove_button).performClick();
        waitUntil("the removal", () -> list().getAdapter().getCount() == 4 && !serverInbox().contains("Tour dates"));
    }

    /** The server's first inbox page, which holds "Tour dates" until it is removed. */
    private static String serverInbox()
    {
        // Called from a BooleanSupplier, which cannot throw checked exceptions, so an IOException
        // is rethrown as an AssertionError.
        try
        {
            return CommunicationManager.call("Message.ReadAll", CommunicationManager.params("page", 1L)).toJSONString();
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ sharing

    @Test
    public void itemsAndTheAppAreSharedThroughTheChooser() throws Exception
    {
        main = startMain();
        // Track 104 seeds one playlist, so that the Playlists screen has a row to share.
        ArrayList<Itemable> tracks = new ArrayList<>();
        tracks.add(DatabaseManager.getInstance().getTrack(104));
        PlaylistManager.getInstance().createPlaylist("Road trip", tracks);
        waitUntil("the playlist", () -> QueryManager.getInstance().getNumberOfPlaylistDisplay() == 1);
        // Each pair is a drawer item and a row title on that screen. The row's share button must
        // open a chooser whose text contains the title.
        String[][] shares = {{"Album list", "Night Lights"}, {"Artists", "Mara Quinn"}, {"Genres", "Rock"},
                {"Songs", "River Song"}, {"Playlists", "Road trip"}};
        for (String[] share : shares)
        {
            nav(main, share[0]);
            see(MainScreenTest.content(main), share[1]);
            row(MainScreenTest.content(main), share[1]).findViewById(R.id.btn_share).performClick();
            assertTrue(share[1], sharedIntent(share[0]).getStringExtra(Intent.EXTRA_TEXT).contains(share[1]));
        }
        // The share page is opened from the main screen's share button, and its share-app button
        // is looked up until it exists.
        main.findViewById(R.id.sharing_button).performClick();
        waitUntil("the share page", () -> main.findViewById(R.id.btn_share_app) != null);
        main.findViewById(R.id.btn_share_app).performClick();
        assertTrue(sharedIntent("the app").getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.app_name)));
    }

    // ------------------------------------------------------------------ exit

    @Test
    public void backAtTheTopAsksToExitThenTheScreenClosesAndHomeOpens() throws Exception
    {
        main = startMain();
        // startMain leaves the drawer open, so the first back only closes it and no dialog may
        // appear; the second back asks to exit.
        main.onBackPressed();
        settleDrawer();
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        // Confirming finishes the activity, opens the home screen from the application context and
        // broadcasts the exit message.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the exit", () -> main.isFinishing());
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> GlobalApplicationData.EXIT_MESSAGE.equals(i.getAction())));
    }
}
