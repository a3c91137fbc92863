/*
 * Exercises the main screen end to end through Robolectric: the drawer, the settings panel, the
 * inventory lists and their contents, playlist editing and saving tracks for offline use. It also
 * checks two rules directly: nav item visibility and cache purging. The static helpers find views
 * by the text they show and act on them as a user would, then let pending work settle before the
 * next check. PlaybackTest imports several of these helpers. step differs from waitUntil by
 * advancing one main-thread task at a time, so short-lived states can be caught.
 */
package com.elveto.Jukebox_MnB_Prod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.Jukebox_MnB_Prod.activities.SignupActivity;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenAlbumsFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.LeftMainMenuFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.NavListViewFragment;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.mobeta.android.dslv.DragSortListView;

import it.sephiroth.android.library.widget.HListView;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, settings, the inventory lists and contents, playlists, saving for offline; and their rules. */
@Config(qualifiers = "h2000dp")
public class MainScreenTest extends AppTestBase
{
    /**
     * The container each drawer destination is shown in; lists and contents are searched from this
     * view.
     */
    static View content(MainActivity a)
    {
        return a.findViewById(R.id.content_frame);
    }

    /**
     * The fragment now in that container, used to check which screen a drawer item opened.
     */
    static Fragment screen(MainActivity a)
    {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the view shows the text. */
    static void see(View root, String text)
    {
        // Matches the text followed by a newline, so it must end a line of screenText; a longer
        // title that only starts with the text does not satisfy the wait.
        waitUntil(text, () -> screenText(root).contains(text + "\n"));
    }

    /** The row of a list or grid that shows the text. */
    static View row(View root, String text)
    {
        // Climbs from the view showing the text to the ancestor whose parent is an AdapterView,
        // which is the list item itself. If the climb reaches the top first, the text is not
        // inside any list.
        for (View v = textView(root, text); v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() instanceof AdapterView)
                return v;
        throw new AssertionError("no row shows " + text);
    }

    /** Taps what shows the text as a user does: a list's row, else the nearest clickable view. */
    static void tap(View root, String text)
    {
        View v = textView(root, text);
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent())
            if (c.getParent() instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                // performItemClick takes the adapter position and id, so the click reaches the
                // list's item listener, the same path a touch on the row takes.
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        // Outside a list, climbs to the nearest clickable ancestor, which covers labels sitting
        // inside buttons or panels that handle the click.
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void click(View root, int id)
    {
        // Searches only under root, so the same id elsewhere on the screen is not hit.
        root.findViewById(id).performClick();
        idle();
    }

    /** Opens the drawer and taps its item. */
    static void nav(MainActivity a, String title)
    {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation and is idled first, so its rows are laid out before
        // tap looks for the title.
        idle();
        tap(a.findViewById(R.id.menu_frame), title);
    }

    static void idle()
    {
        // Passes a condition that already holds, so any pending work gets run only by what
        // waitUntil does around that check.
        waitUntil("the main thread", () -> true);
    }

    static Dialog dialog()
    {
        // Requires the newest dialog to be showing, so an older dialog that has been dismissed
        // does not count.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void button(int which)
    {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /** Picks an entry of a list dialog (a context menu or a choice) by its text. */
    static void pick(String text)
    {
        // The text must equal an entry's String.valueOf exactly. If labels repeat, the first match
        // is picked.
        int i = entries().indexOf(text);
        assertTrue("no entry " + text, i >= 0);
        // clickOnItem fires the dialog's item listener at that index, as a tap on the entry would.
        shadowOf((AlertDialog) dialog()).clickOnItem(i);
        idle();
    }

    /** The entries of a list dialog. */
    static List<String> entries()
    {
        // Reads the adapter rather than the rendered rows, so entries that were never laid out are
        // included too.
        ListAdapter items = ((AlertDialog) dialog()).getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            out.add(String.valueOf(items.getItem(i)));
        return out;
    }

    /** Types a name into the playlist name dialog and saves. */
    static void name(String name)
    {
        ((EditText) dialog().findViewById(R.id.new_playlist_name)).setText(name);
        // In these tests a rejected name shows up as a toast, which the caller checks.
        button(AlertDialog.BUTTON_POSITIVE);
    }

    static int drawable(View image)
    {
        // Gives the resource id the drawable was created from, so icons can be compared with
        // R.drawable ids. This works only for drawables that Robolectric built from a resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main thread's tasks one by one until the condition holds. */
    static void step(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Gives up after 20 seconds of wall time and fails with the name of what it was waiting
        // for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out stepping to " + what, System.currentTimeMillis() < end);
            // When the main looper has nothing queued, it sleeps 5 ms so background threads can
            // post work. Otherwise it runs exactly one task and checks again, so a state that a
            // later task would undo is still seen.
            if (ShadowLooper.shadowMainLooper().isIdle())
                Thread.sleep(5);
            else
                ShadowLooper.shadowMainLooper().runOneTask();
        }
    }

    static ArrayList<Itemable> playlists()
    {
        // Tests read index 0 as the playlist they just created or changed.
        return QueryManager.getInstance().getListOfPlaylistDisplay();
    }

    static List<String> names(List<Itemable> items)
    {
        List<String> out = new ArrayList<>();
        for (Itemable item : items)
            out.add(item.getName());
        return out;
    }

    static List<String> tracksOf(Itemable playlist)
    {
        // The cast holds only for items from playlists(). Names come back in playlist order, which
        // the reorder checks rely on.
        return names(QueryManager.getInstance().getListOfTracksDisplayByPlaylist((PlaylistDisplay) playlist));
    }

    /**
     * Checks the drawer's user name, row labels and counts, the inbox badge, the locked item and
     * the sync indicator. It also checks row selection, and that a link item starts a browser
     * intent without changing the screen.
     */
    @Test
    public void theDrawerShowsUserCountsAndLockedItemsAndOpensScreensAndLinks() throws Exception
    {
        MainActivity a = startMain();
        View menu = a.findViewById(R.id.menu_frame);
        assertEquals("Alice", ((TextView) a.findViewById(R.id.user_name)).getText().toString());
        // Each entry is a row label followed by its next line of screen text. For the five counted
        // rows that line is the count; for Saved songs and Playlists it is another text.
        for (String row : new String[]{"Albums\n2", "Songs\n5", "Artists\n2", "Genres\n2", "Inbox\n3", "Saved songs\nStore", "Playlists\nAlbums"})
            assertTrue(row, screenText(menu).contains(row));
        assertFalse(screenText(menu).contains("Getting started"));
        NavListViewFragment navList = ((LeftMainMenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_frame))
                .getNavListViewFragment();
        // The inbox is looked up by its nav item id "10". The test waits until both its new flag
        // and its extra are set.
        waitUntil("the inbox's new badge and more", () -> navList.getMappedBean("10").isNew() && navList.getMappedBean("10").hasExtra());
        assertEquals("Add content\n", screenText(a.findViewById(R.id.locked_items)));

        View syncing = a.findViewById(R.id.syncing_media);
        assertFalse(syncing.isShown());
        SyncManager.getInstance().syncIntent();
        // step is used because the indicator shows only while the sync runs; running tasks one at
        // a time catches it before a later task hides it again.
        step("the syncing indicator", syncing::isShown);
        waitUntil("the end of the sync", () -> !syncing.isShown());

        nav(a, "Albums");
        assertTrue(screen(a) instanceof HomeScreenAlbumsFragment);
        // The selected row gets the nav_row_selected background, while the other rows keep none;
        // the Album list row is checked as an example.
        assertEquals(R.drawable.nav_row_selected, shadowOf(row(menu, "Albums").getBackground()).getCreatedFromResId());
        assertNull(row(menu, "Album list").getBackground());
        // A link item opens the browser through ACTION_VIEW and leaves the Albums screen in place.
        nav(a, "Donate");
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/donate", link.getDataString());
        assertTrue(screen(a) instanceof HomeScreenAlbumsFragment);
    }

    /**
     * Walks the settings panel: the cache slider and its confirmation, the sync button states
     * (including a sync left hanging across a pause), the click action, the switches, and then
     * sign-out.
     */
    @Test
    public void settingsStoreTheirValuesSyncLowerTheCacheAndSignOut() throws Exception
    {
        MainActivity a = startMain();
        View menu = a.findViewById(R.id.menu_frame);
        click(menu, R.id.options_button);
        assertEquals("v.1.0", ((TextView) menu.findViewById(R.id.version)).getText().toString());

        SeekBar seek = menu.findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener slider = shadowOf(seek).getOnSeekBarChangeListener();
        // The slider shows 50 at start. setProgress alone only reaches onProgressChanged, so the
        // test calls onStopTrackingTouch by hand, and that is where the value is stored.
        assertEquals(50, seek.getProgress());
        seek.setProgress(80);
        slider.onStopTrackingTouch(seek);
        assertEquals(80, PersistentConfiguration.getInstance().getCacheLimit());
        CacheManager.getInstance().save(DatabaseManager.getInstance().getTrack(101));
        waitUntil("a saved track", () -> CacheManager.getTrackFile(101).exists());
        // Going from 80 down to 0 while a saved track exists asks for confirmation first.
        // Cancelling puts the slider back at 80.
        seek.setProgress(0);
        slider.onStopTrackingTouch(seek);
        assertEquals("Lowering the cache limit removes saved songs that no longer fit.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(80, seek.getProgress());
        seek.setProgress(0);
        slider.onStopTrackingTouch(seek);
        // Confirming starts the purge, which must both delete track 101's file and store the new
        // limit of 0.
        button(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the purge", () -> !CacheManager.getTrackFile(101).exists()
                && PersistentConfiguration.getInstance().getCacheLimit() == 0);

        TextView sync = menu.findViewById(R.id.buttonSync);
        sync.performClick();
        // While a sync runs, the button is disabled and reads Syncing…; step catches this brief
        // state before the end-of-sync work resets it.
        step("the sync", () -> !sync.isEnabled() && "Syncing…".contentEquals(sync.getText()));
        waitUntil("the end of the sync", () -> sync.isEnabled() && "Sync now".contentEquals(sync.getText()));
        // ServerSocket(0) binds a free port, but nothing ever accepts or answers on it. A sync
        // pointed there hangs until the socket closes at the end of this block.
        try (ServerSocket silent = new ServerSocket(0))
        {
            useServer(silent.getLocalPort());
            sync.performClick();
            step("the sync", () -> !sync.isEnabled());
            // The screen is paused and stopped while that sync is still running. The checks after
            // resume then show that the screen picks up the sync that finished while it was
            // stopped.
            mainController.pause().stop();
        }
        // Closing the socket lets the hung sync end. Only after the service stops is the real
        // server port restored and the screen resumed.
        waitUntil("the end of the sync", () -> !SyncManager.getInstance().isServiceRunning());
        useServer(server.getPort());
        mainController.start().resume();
        assertTrue(sync.isEnabled());
        assertEquals("Sync now", sync.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.syncing_media).getVisibility());

        ((Spinner) menu.findViewById(R.id.default_click_action_picker)).setSelection(3);
        // After selecting position 3, the stored click action must become PLAY_LAST. The value
        // arrives through the spinner's listener, which is why the test waits.
        waitUntil("the click action", () -> PersistentConfiguration.getInstance().getDefaultClickAction() == PlaybackManager.PLAY_LAST);
        click(menu, R.id.switch3GCache);
        click(menu, R.id.switchAutoDnld);
        assertTrue(PersistentConfiguration.getInstance().getCacheOn3GValue());
        assertTrue(PersistentConfiguration.getInstance().getAutoDownloadOnWifi());

        // Sign-out needs confirming. It then starts SignupActivity, finishes this activity and
        // clears the logged-in state.
        click(menu, R.id.buttonLogout);
        button(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the sign-up screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(SignupManager.getInstance().isLoggedIn());
    }

    /**
     * Checks each list's row text, the new badge, the album context menu, the playing marker, and
     * the colour change when there is no network.
     */
    @Test
    public void listsShowCountsBadgesStatesPlayingMarkerOfflineDimmingAndRowActions() throws Exception
    {
        MainActivity a = startMain();
        View c = content(a);
        nav(a, "Albums");
        see(c, "Night Lights");
        // An album row reads title, artist, then a song count and total length; Night Lights has 3
        // songs and 10 min.
        assertEquals("Night Lights\nThe Lanterns\n3 songs, 10 min\n", screenText(row(c, "Night Lights")));
        assertTrue(row(c, "Night Lights").findViewById(R.id.home_grid_view_image_new).isShown());
        nav(a, "Album list");
        see(c, "Paper Boats");
        assertEquals("Paper Boats\nMara Quinn\n2 songs, 7 min\n", screenText(row(c, "Paper Boats")));
        row(c, "Paper Boats").showContextMenu();
        assertEquals(Arrays.asList("Share", "Add to playlist"), entries());
        dialog().dismiss();

        // Queues track 102 with PLAY_NOW, so the Songs list has a playing track to mark.
        PlaybackManager.getInstance().addToQueue(new ArrayList<>(Arrays.asList(DatabaseManager.getInstance().getTrack(102))),
                PlaybackManager.PLAY_NOW);
        nav(a, "Songs");
        see(c, "Streetlamp");
        assertEquals("3:34\nStreetlamp\nNight Lights\nThe Lanterns\n", screenText(row(c, "Streetlamp")));
        assertTrue(row(c, "Last Train Home").findViewById(R.id.play_marker).isShown());
        assertFalse(row(c, "Streetlamp").findViewById(R.id.play_marker).isShown());
        // With a network, titles use title_color. The later check on the same row expects
        // offline_color once the network is cleared.
        assertEquals(a.getResources().getColor(R.color.title_color), textView(c, "Streetlamp").getCurrentTextColor());

        // Clearing the active network makes the app see no connection, so the lists opened from
        // here on are shown offline.
        shadowOf((android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        nav(a, "Artists");
        see(c, "The Lanterns");
        // Artist rows show album and song counts; genre rows show only a song count.
        assertEquals("The Lanterns\n1 albums, 3 songs\n", screenText(row(c, "The Lanterns")));
        nav(a, "Genres");
        see(c, "Folk");
        assertEquals("Folk\n2 Songs\n", screenText(row(c, "Folk")));
        nav(a, "Songs");
        see(c, "Streetlamp");
        assertEquals(a.getResources().getColor(R.color.offline_color), textView(c, "Streetlamp").getCurrentTextColor());
    }

    /**
     * Opens an album, an artist and a genre, and acts on their headers: queueing, sharing,
     * switching the artist's albums, and adding all tracks to a new playlist.
     */
    @Test
    public void albumArtistAndGenreContentsListTracksAndActOnTheirHeaders() throws Exception
    {
        // Before start, the first account in the server data also gets album id 3. This gives the
        // artist a second album, so its header counts 6 songs, 3 from each album.
        restartServer(d -> ((List<Object>) ((JSONObject) ((List<?>) d.get("accounts")).get(0)).get("album_ids")).add(3L));
        MainActivity a = startMain();
        View c = content(a);
        nav(a, "Albums");
        see(c, "Night Lights");
        tap(c, "Night Lights");
        see(c, "Neon Rain");
        // The header comes first, then each track as length and title, starting with Streetlamp at
        // 3:34.
        assertTrue(screenText(c).startsWith("Night Lights\nThe Lanterns\n3 Songs\n3:34\nStreetlamp\n"));
        assertTrue(c.findViewById(R.id.badge_new).isShown());
        // Tapping the header queues all 3 tracks and makes the first, Streetlamp, the current one.
        click(c, R.id.top_panel);
        waitUntil("the album queued", () -> PlaybackManager.getInstance().getQueueList().size() == 3);
        assertEquals("Streetlamp", PlaybackManager.getInstance().getCurrentTrack().getName());
        click(c, R.id.btn_share_album);
        // The share button starts a chooser, so the text sits in the wrapped intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to the album \"Night Lights\".", share.getStringExtra(Intent.EXTRA_TEXT));

        nav(a, "Artists");
        see(c, "The Lanterns");
        tap(c, "The Lanterns");
        see(c, "Heatwave");
        assertTrue(screenText(c).contains("Streetlamp"));
        assertEquals("6 songs", ((TextView) c.findViewById(R.id.info_panel_num)).getText().toString());
        // The gallery's first child holds the cells. Cell 0 brings back all of the artist's
        // tracks, so the search for Static Summer starts at 1.
        ViewGroup gallery = c.findViewById(R.id.gallery), cells = (ViewGroup) gallery.getChildAt(0);
        int cell = 1;
        while (!"Static Summer".equals(((Itemable) ((InventoryItemsContainer) ((HListView) gallery).getAdapter()).getArrayListItem(cell)).getName()))
            cell++;
        // Choosing an album narrows the list to its tracks and sets the header to its title and
        // count: 3 of the 6.
        cells.getChildAt(cell).performClick();
        waitUntil("the album's songs", () -> !screenText(c).contains("Streetlamp") && screenText(c).contains("Heatwave"));
        assertEquals("Static Summer", ((TextView) c.findViewById(R.id.info_panel_title)).getText().toString());
        assertEquals("3 songs", ((TextView) c.findViewById(R.id.info_panel_num)).getText().toString());
        cells.getChildAt(0).performClick();
        see(c, "Streetlamp");
        // Cell 0 has no context menu, so its long click is not handled and returns false.
        assertFalse(cells.getChildAt(0).performLongClick());
        cells.getChildAt(cell).performLongClick();
        pick("Share");
        share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to the album \"Static Summer\".", share.getStringExtra(Intent.EXTRA_TEXT));
        cells.getChildAt(cell).performLongClick();
        pick("Add to playlist");
        pick("New playlist");
        name("Summer");
        waitUntil("the album's playlist", () -> playlists().size() == 1);
        // The new playlist holds the album's tracks in album order.
        assertEquals(Arrays.asList("Heatwave", "Static", "August"), tracksOf(playlists().get(0)));
        ListAdapter covers = ((HListView) gallery).getAdapter();
        // Binds a cover for the album, reuses that view for cell 0, then binds it back to the
        // album; the album's image must not be left as the album_of_artist_background drawable.
        View cover = covers.getView(cell, null, cells);
        covers.getView(0, cover, cells);
        covers.getView(cell, cover, cells);
        assertNotEquals(R.drawable.album_of_artist_background, drawable(cover.findViewById(R.id.album)));

        nav(a, "Genres");
        see(c, "Folk");
        tap(c, "Folk");
        see(c, "River Song");
        assertTrue(screenText(c).startsWith("Folk\n2 Songs\n"));
        // The genre header's button adds its 2 songs to a new playlist. With two playlists, index
        // 0 is expected to be Folk mix.
        click(c, R.id.btn_add_genre_to_playlist);
        pick("New playlist");
        name("Folk mix");
        waitUntil("the playlist", () -> playlists().size() == 2);
        assertEquals(Arrays.asList("Paper Boats", "River Song"), tracksOf(playlists().get(0)));
    }

    /**
     * Takes one playlist through its whole life: creating it, adding an album and a song, renaming
     * it, cancelling and then applying a reorder, removing a song, and deleting it.
     */
    @Test
    public void playlistsAreCreatedFilledRenamedReorderedTrimmedAndDeleted() throws Exception
    {
        MainActivity a = startMain();
        View c = content(a);
        // The home screen offers New playlist directly, without going through the drawer.
        tap(c, "New playlist");
        name("Road trip");
        toast("Playlist Road trip created");
        see(c, "Road trip");
        nav(a, "Albums");
        see(c, "Night Lights");
        row(c, "Night Lights").showContextMenu();
        pick("Add to playlist");
        pick("Road trip");
        toast("3 songs added to Road trip");
        nav(a, "Songs");
        see(c, "River Song");
        // The row's own add button goes straight to the playlist choice, without a context menu.
        row(c, "River Song").findViewById(R.id.btn_add_to_playlist).performClick();
        pick("Road trip");
        waitUntil("the song added", () -> tracksOf(playlists().get(0)).size() == 4);

        nav(a, "Playlists");
        // The Playlists list shows 4: the album's 3 songs plus River Song.
        see(c, "4 Songs");
        tap(c, "Road trip");
        see(c, "River Song");
        click(c, R.id.btn_rename_playlist);
        name("Trip");
        toast("Playlist renamed to Trip");
        see(c, "Trip");
        click(c, R.id.btn_edit_playlist);
        DragSortListView edit = c.findViewById(R.id.edit_contents_list_view);
        waitUntil("the edit list", () -> c.findViewById(R.id.btn_apply_playlist).isShown());
        // Moves the first track down one place; cancelling must leave the stored order unchanged.
        edit.moveItem(0, 1);
        click(c, R.id.btn_cancel_edit_playlist);
        assertEquals(Arrays.asList("Streetlamp", "Last Train Home", "Neon Rain", "River Song"), tracksOf(playlists().get(0)));
        click(c, R.id.btn_edit_playlist);
        waitUntil("the edit list", () -> c.findViewById(R.id.btn_apply_playlist).isShown());
        // Moving index 3 to 0 brings River Song from last to first, and the others shift down by
        // one.
        edit.moveItem(3, 0);
        click(c, R.id.btn_apply_playlist);
        toast("Playlist Trip saved");
        assertEquals(Arrays.asList("River Song", "Streetlamp", "Last Train Home", "Neon Rain"), tracksOf(playlists().get(0)));
        View list = c.findViewById(R.id.contents_list_view);
        assertTrue(list.isShown());
        // The stored order is checked above; this waits for the shown list to follow it.
        waitUntil("the new order shown", () -> screenText(list).indexOf("River Song") < screenText(list).indexOf("Streetlamp"));
        row(list, "Streetlamp").showContextMenu();
        pick("Remove from playlist");
        toast("Song removed from the playlist.");
        assertEquals(Arrays.asList("River Song", "Last Train Home", "Neon Rain"), tracksOf(playlists().get(0)));

        nav(a, "Playlists");
        see(c, "3 Songs");
        row(c, "Trip").showContextMenu();
        pick("Delete");
        toast("Playlist Trip deleted");
        assertTrue(playlists().isEmpty());
    }

    /**
     * Checks that names clash regardless of case and surrounding spaces, that blank names are
     * refused, and that a playlist can be renamed to a case variant of its own name.
     */
    @Test
    public void playlistNamesMustBeNeitherTakenNorEmpty() throws Exception
    {
        MainActivity a = startMain();
        View c = content(a);
        PlaylistManager.getInstance().createPlaylist("Mix", null);
        PlaylistManager.getInstance().createPlaylist("Other", null);
        see(c, "Other");
        // Pairs of a name to try and the toast it must cause: "mix " clashes with Mix, and two
        // spaces count as empty.
        String[] names = {"mix ", "A playlist with this name already exists.", "  ", "The playlist name can't be empty."};
        for (int i = 0; i < names.length; i += 2)
        {
            tap(c, "New playlist");
            name(names[i]);
            toast(names[i + 1]);
        }
        assertEquals(2, playlists().size());
        row(c, "Other").showContextMenu();
        pick("Rename");
        // Renaming Other to MIX clashes with Mix, just as a new playlist with that name would.
        name("MIX");
        toast("A playlist with this name already exists.");
        row(c, "Other").showContextMenu();
        pick("Rename");
        name(" ");
        toast("The playlist name can't be empty.");
        row(c, "Mix").showContextMenu();
        pick("Rename");
        // Renaming Mix to MIX is accepted, because the only match is the playlist itself.
        name("MIX");
        toast("Playlist renamed to MIX");
        assertTrue(names(playlists()).containsAll(Arrays.asList("MIX", "Other")));
    }

    /**
     * Saves an album's two tracks and checks the files, icons, progress broadcasts, locked state
     * and drawer count, then taps again to release them.
     */
    @Test
    public void savingDownloadsTracksWithProgressAndSavedIconsAndReleasingDeletesThem() throws Exception
    {
        MainActivity a = startMain();
        View c = content(a);
        List<Integer> progress = new ArrayList<>();
        // Collects each progress broadcast's value, or -1 when the extra is missing. The check
        // below needs the first value under 100 and a 100 somewhere in the list.
        a.registerReceiver(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(android.content.Context context, Intent intent)
            {
                progress.add(intent.getIntExtra(com.elveto.playanywhere_backend_v3.util.Utils.EXTRA_PROGRESS, -1));
            }
        }, new android.content.IntentFilter(CacheManager.CacheMessages.MESSAGE_TRACK_DOWNLOAD_PROGRESS.second));
        nav(a, "Album list");
        see(c, "Paper Boats");
        // The album row's save button saves tracks 104 and 105, the two songs of Paper Boats.
        row(c, "Paper Boats").findViewById(R.id.btn_save).performClick();
        waitUntil("the files", () -> CacheManager.getTrackFile(104).exists() && CacheManager.getTrackFile(105).exists());
        waitUntil("the saved icon", () -> row(c, "Paper Boats").findViewById(R.id.track_status_icon).isShown());
        assertEquals(R.drawable.saved, drawable(row(c, "Paper Boats").findViewById(R.id.track_status_icon)));
        assertEquals(R.drawable.btn_play_save_chosen, drawable(row(c, "Paper Boats").findViewById(R.id.btn_save)));
        assertTrue(progress.contains(100) && progress.get(0) < 100);
        // A saved track is marked locked; the purge test later expects a locked track to survive.
        assertTrue(DatabaseManager.getInstance().getTrack(104).isLocked());
        waitUntil("the drawer's count", () -> screenText(a.findViewById(R.id.menu_frame)).contains("Saved songs\n2\n"));
        nav(a, "Saved songs");
        see(c, "River Song");
        assertTrue(row(c, "River Song").findViewById(R.id.track_status_icon).isShown());

        nav(a, "Album list");
        see(c, "Paper Boats");
        // A second tap on the same button releases the album: files deleted, icon hidden, button
        // grey, and the tracks no longer playable offline.
        row(c, "Paper Boats").findViewById(R.id.btn_save).performClick();
        waitUntil("the files deleted", () -> !CacheManager.getTrackFile(104).exists() && !CacheManager.getTrackFile(105).exists());
        waitUntil("the icon gone", () -> !row(c, "Paper Boats").findViewById(R.id.track_status_icon).isShown());
        assertEquals(R.drawable.btn_play_save_grey, drawable(row(c, "Paper Boats").findViewById(R.id.btn_save)));
        assertFalse(DatabaseManager.getInstance().getTrack(104).isPlayableOffline());
    }

    /**
     * Builds a nav item bean of the given type with its three display flags and children. The id
     * and default text come from the type, for example "28" and "T28" for type 28.
     */
    private static StateItemBean item(int type, boolean onInventory, boolean onNoInventory, boolean ifEmpty, AppThemeManager.NavItem... children)
    {
        AppThemeManager.NavItem n = new AppThemeManager.NavItem();
        n.navItemId = String.valueOf(type);
        n.typeId = type;
        n.text_default = "T" + type;
        n.displayOnInventory = onInventory;
        n.displayOnNoInventory = onNoInventory;
        n.displayIfEmpty = ifEmpty;
        n.children.addAll(Arrays.asList(children));
        return new StateItemBean().copyFromNavItem(n);
    }

    /**
     * Passes the first seven counts, in the order given in the test below, and returns the bean's
     * resulting state; any extra counts are ignored.
     */
    private static int state(StateItemBean bean, int... counts)
    {
        NavListViewFragment.updateVisibility(bean, counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], counts[6]);
        return bean.getState();
    }

    /**
     * Checks the state that updateVisibility gives for items shown with an inventory, without one,
     * or even when empty, and for a parent whose child shows only with an inventory.
     */
    @Test
    public void navItemsShowOrHideByTheInventoryCounts()
    {
        // counts: tracks, playlists, artists, albums, genres, saved, inbox
        int[] none = {0, 0, 0, 0, 0, 0, 0}, some = {5, 0, 2, 2, 2, 0, 3};
        // Type 28, shown only with an inventory, gets state 2 with the sample counts and 0 with
        // all zeros.
        assertEquals(2, state(item(28, true, false, false), some));
        assertEquals(0, state(item(28, true, false, false), none));
        assertEquals(0, state(item(27, true, false, false), some));
        // Setting displayIfEmpty changes type 27 from 0 to -1 under the same counts.
        assertEquals(-1, state(item(27, true, false, true), some));
        // Type 16, shown only without an inventory, gets -1 with all zeros and 0 once there is an
        // inventory.
        assertEquals(-1, state(item(16, false, true, false), none));
        assertEquals(0, state(item(16, false, true, false), some));
        // Type 26 gets -1 when only the playlist count is set.
        assertEquals(-1, state(item(26, true, true, false), new int[]{0, 1, 0, 0, 0, 0, 0}));
        AppThemeManager.NavItem inventoryOnly = item(35, true, false, false).getNavItem();
        // A type 15 parent with both flags set still changes with the counts when its child is the
        // inventory-only type 35: 0 with none, -1 with some.
        assertEquals(0, state(item(15, true, true, false, inventoryOnly), none));
        assertEquals(-1, state(item(15, true, true, false, inventoryOnly), some));
        StateItemBean albums = item(28, true, false, false);
        // updateVisibility also returns a string, which changes when the track and album counts
        // change, here from 5 to 8 and from 2 to 3.
        String before = NavListViewFragment.updateVisibility(albums, 5, 0, 2, 2, 2, 0, 3);
        assertFalse(before.equals(NavListViewFragment.updateVisibility(albums, 8, 0, 2, 3, 2, 0, 3)));
    }

    /**
     * Checks that a purge removes a playback copy larger than the limit and keeps a saved, locked
     * track.
     */
    @Test
    public void cachePurgeDropsPlaybackCopiesDownToTheLimitBeforeSavedSongs() throws Exception
    {
        signInAndSync();
        CacheManager cache = CacheManager.getInstance();
        cache.save(DatabaseManager.getInstance().getTrack(101));
        waitUntil("a saved track", () -> DatabaseManager.getInstance().getTrack(101).isLocked());
        // A playback copy (state 1) of 2% of the free space (sparse), more than a 1% limit.
        File copy = CacheManager.getTrackFile(102);
        try (RandomAccessFile f = new RandomAccessFile(copy, "rw"))
        {
            f.setLength(CacheManager.getTracksDir().getUsableSpace() / 50);
        }
        DatabaseManager.getInstance().setTrackState(102, 1, false);
        // Purges to a limit of 1. The copy alone is over it, yet saved track 101 must survive.
        cache.startPurgingCacheAsyncTask(1, null);
        // The limit being stored as 1 marks the end of the purge.
        waitUntil("the purge", () -> PersistentConfiguration.getInstance().getCacheLimit() == 1);
        assertFalse(copy.exists());
        assertFalse(DatabaseManager.getInstance().getTrack(102).isPlayableOffline());
        assertTrue(CacheManager.getTrackFile(101).exists() && DatabaseManager.getInstance().getTrack(101).isLocked());
    }
}
