/*
 * Hosts the app's main screen and routes its fragments' callbacks. A menu click goes through
 * selectNavigationItem to screenFor, which picks a fragment that showScreen puts in the content
 * frame, either clearing the back stack or stacking on it; each showScreen also hides the full
 * player panel. Inventory clicks open a contents screen, open a message in RichPushActivity, or
 * fetch an item's tracks through QueryManager and hand them to PlaybackManager's queue. Queue data
 * drives both ViewPagers, whose adapters are rebuilt only when the queue's ids change, and a swipe
 * on either pager plays that queue position. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy handles coupon results, signout and exit.
 */
package com.elveto.Jukebox_MnB_Prod.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.CompactPlayerPageAdapter;
import com.elveto.Jukebox_MnB_Prod.adapters.PlayerPageAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.AddContentFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.AlbumContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.ArtistContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.BonusFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.CompactPlayerFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.GenreContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.GeoSearchInputFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.GeoSearchResultsFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenAlbumsFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenAlbumsListFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenArtistsListFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenBibleFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenGenresListFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenGettingStarted;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenInboxListFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenPlaylistsListFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenSavedListFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.HomeScreenTracksListFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.LeftMainMenuFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.NavListViewFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.PlayerFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.PlaylistContentsListViewFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnGeoSearchControllable;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnGeoSearchListener;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.Jukebox_MnB_Prod.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.ShareManager;
import com.elveto.playanywhere_backend_v3.managers.SignoutManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.base.BaseViewFragment;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.PlayingFragmentsHolder;

import java.util.ArrayList;
import java.util.Map;

/**
 * The main screen: the drawer with the nav menu, the screen of the selected nav item (contents
 * screens stack on it for back), the compact player bar and the full player panel opened from it.
 * It hosts the navigation, inventory, player and store search callbacks of its fragments.
 */
public class MainActivity extends AppCompatActivity implements LeftMainMenuFragment.MainMenuCreatedListener,
        OnInventoryItemViewClickListener, PlayingFragmentsHolder, OnGeoSearchListener,
        com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener
{
    /**
     * Read in onCreate with a default of true, so only an intent that puts false skips reloading
     * the app theme.
     */
    public static final String KEY_REFRESH_THEME = "MainActivitykey_refresh_theme";
    /**
     * Intent action that opens the full player panel; it is checked at creation, on each new
     * intent, and again after a landing item opens.
     */
    public static final String ACTION_NOTIFICATION_SHOW = "ActionNotificationShow";

    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private View playerPanel;
    private ViewPager compactPager;
    private ViewPager playerPager;
    private LeftMainMenuFragment menu;
    private PlayerFragment playerFragment;
    private ImageWorker imageWorker;
    /**
     * Comma-joined primary ids of the queue the pager adapters were last built for. It starts
     * empty, so the first non-empty queue always builds them; a queue of ids 7 and 9 gives "7,9,".
     */
    private String pagerQueueIds = "";
    /**
     * Nav id of the screen last opened from the menu, compared in selectNavigationItem to skip
     * reopening it; empty until the first selection.
     */
    private String activeNavId = "";
    /**
     * Fragment that built the open context menu, kept so onContextItemSelected can hand it the
     * chosen item; null when no fragment's view held the pressed view.
     */
    private Fragment contextMenuFragment;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Matched with startsWith rather than equals, so any action that begins with the
            // coupon response action is treated as a coupon result and returns before the finish
            // below.
            if (intent.getAction().startsWith(CouponManager.CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second))
            {
                // The coupon's outcome: the server's message, in its data on success.
                Map<?, ?> response = (Map<?, ?>) intent.getSerializableExtra(CommunicationManager.EXTRA_RESPONSE);
                Object data = response.get(CommunicationManager.DATA);
                // When data is a map the message is looked up inside it, otherwise in the
                // top-level response. Example: a response whose data is a map holding message M
                // shows M; a response whose data is plain text and whose own message is E shows E.
                Object message = (data instanceof Map ? (Map<?, ?>) data : response).get(CommunicationManager.MESSAGE);
                ToastManager.getInstance().displayToastMessage(String.valueOf(message));
                return;
            }
            // Every other action reaching this point ends the activity at the finish below;
            // signout first opens the signup screen with KEY_SKIP_APPUPDATE set to true.
            if (SignoutManager.SignoutMessages.MESSAGE_SIGNOUT_CALLBACK.second.equals(intent.getAction()))
                startActivity(new Intent(MainActivity.this, SignupActivity.class)
                        .putExtra(SignupActivity.KEY_SKIP_APPUPDATE, true));
            finish();
        }
    };

    /**
     * Shared by both search entry points; each outcome clears the progress indicator that the
     * search started on the current screen.
     */
    private final GeoSearchManager.Callback geoSearchCallback = new GeoSearchManager.Callback()
    {
        @Override
        public void onResults(ArrayList<GeoSearchManager.GeoSearchResultEntry> entries)
        {
            setGeoSearchProgress(false);
            // Results are stacked on the back stack, so back returns to the search input screen.
            showScreen(GeoSearchResultsFragment.newInstance(entries), true);
        }

        @Override
        public void onError(String message)
        {
            setGeoSearchProgress(false);
            ToastManager.getInstance().displayToastMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        playerPanel = findViewById(R.id.player_panel);
        compactPager = (ViewPager) findViewById(R.id.compact_pager);
        playerPager = (ViewPager) findViewById(R.id.player_pager);
        // Subclassed only to tell the menu fragment when the drawer has closed.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.app_drawer_open, R.string.app_drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                menu.onClosed();
            }
        };
        drawer.addDrawerListener(drawerToggle);
        // The home button becomes the drawer toggle; onOptionsItemSelected passes menu items to
        // drawerToggle first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One image worker backed by the album-art cache serves every pager adapter built in
        // updatePagers.
        imageWorker = new ImageWorker(this);
        imageWorker.addBitmapCache(CacheManager.getInstance().getAlbumArtCache());
        // One listener serves both pagers, so a swipe on either one changes the queue position
        // that plays.
        ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Swiping a page plays that queue position; pages set from the queue are already current.
                if (position != PlaybackManager.getInstance().getCurrentIndex())
                    PlaybackManager.getInstance().playAt(position);
            }
        };
        compactPager.addOnPageChangeListener(pageListener);
        playerPager.addOnPageChangeListener(pageListener);

        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the menu, compact player and full player fragments are created; after a
        // recreation the fragment manager has already restored them, so they are only looked up
        // again to rebind the fields.
        if (savedInstanceState == null)
        {
            menu = new LeftMainMenuFragment();
            playerFragment = new PlayerFragment();
            fm.beginTransaction().replace(R.id.menu_frame, menu).replace(R.id.compact_player, new CompactPlayerFragment())
                    .replace(R.id.player_frame, playerFragment).commit();
        }
        else
        {
            menu = (LeftMainMenuFragment) fm.findFragmentById(R.id.menu_frame);
            playerFragment = (PlayerFragment) fm.findFragmentById(R.id.player_frame);
        }

        // Registered here and unregistered in onDestroy, so it stays live for the whole life of
        // the activity, including while it is stopped.
        IntentFilter filter = new IntentFilter(GlobalApplicationData.EXIT_MESSAGE);
        filter.addAction(SignoutManager.SignoutMessages.MESSAGE_SIGNOUT_CALLBACK.second);
        filter.addAction(CouponManager.CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second);
        filter.addAction(CouponManager.CouponMessages.MESSAGE_COUPON_READ_RESPONSE_ERROR.second);
        registerReceiver(receiver, filter);

        if (getIntent().getBooleanExtra(KEY_REFRESH_THEME, true))
            AppThemeManager.getInstance().loadAppThemeAsync();
        // Handles a launch that came straight from the playback notification.
        onNotificationIntent(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Synced after the restored drawer state has been applied, so the toggle icon matches an
        // open or closed drawer.
        drawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes this the intent that later selectNavigationItem calls read again through
        // getIntent.
        setIntent(intent);
        onNotificationIntent(intent);
    }

    /**
     * Opens the player panel only for the notification action; any other action leaves the panel
     * as it is.
     */
    private void onNotificationIntent(Intent intent)
    {
        if (ACTION_NOTIFICATION_SHOW.equals(intent.getAction()))
            showPlayer(true);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes, in order, the drawer, then the full player panel, then a stacked contents
        // screen; at the top level it hands over to GlobalApplicationData.suggestExitApp instead
        // of the default back action.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawers();
        else if (playerPanel.getVisibility() == View.VISIBLE)
            showPlayer(false);
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            super.onBackPressed();
        else
            GlobalApplicationData.suggestExitApp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        CouponManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context menus of the screens are registered on this activity: the fragment whose view holds
     * the pressed view builds the menu and handles its items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Reset first, so an item chosen from a menu that no fragment built is ignored.
        contextMenuFragment = null;
        // The first BaseViewFragment whose view is the pressed view or one of its ancestors builds
        // the menu; other fragments get no call.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof BaseViewFragment && contains(fragment.getView(), v))
            {
                contextMenuFragment = fragment;
                fragment.onCreateContextMenu(contextMenu, v, menuInfo);
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (contextMenuFragment != null)
            contextMenuFragment.onContextItemSelected(item);
        // Always reports the item as handled, whether or not a fragment was found.
        return true;
    }

    /**
     * Walks up from v through its parents until one is root; it stops at the first parent that is
     * not a View and returns false. A null v never enters the loop and gives false.
     */
    private static boolean contains(View root, View v)
    {
        for (View view = v; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
        {
            if (view == root)
                return true;
        }
        return false;
    }

    /**
     * Replaces the content frame. With addToBackStack false every stacked screen is popped first,
     * so the new one becomes the top level; with true it is pushed so back returns to the previous
     * screen. It does nothing once state is saved, since a commit then throws
     * IllegalStateException.
     */
    private void showScreen(Fragment screen, boolean addToBackStack)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved())
            return;
        if (!addToBackStack)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, screen);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
        // Opening any screen hides the full player panel so the new screen is visible.
        showPlayer(false);
    }

    /**
     * The player fragment's onClosed runs only on a real change from visible to hidden, not when
     * hiding a panel that is already gone.
     */
    private void showPlayer(boolean show)
    {
        if (!show && playerPanel.getVisibility() == View.VISIBLE)
            playerFragment.onClosed();
        playerPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---------------------------------------------------------------------------- navigation

    @Override
    public boolean onMainMenuCreatedListener()
    {
        // The first item is selected only while no screen is shown yet.
        return getSupportFragmentManager().findFragmentById(R.id.content_frame) == null;
    }

    /**
     * Reads the bean from the menu list's adapter and ignores rows that are not StateItemBean or a
     * missing list. During initialization the drawer stays open and the selection counts as not
     * clicked, so a pending notification still opens the player.
     */
    @Override
    public void onLeftMenuItemClicked(int position, boolean fromInit)
    {
        ListView list = menu.getListView();
        Object bean = list != null ? list.getAdapter().getItem(position) : null;
        if (bean instanceof StateItemBean)
            selectNavigationItem((StateItemBean) bean, false, fromInit, !fromInit);
    }

    @Override
    public String getActiveStateItemBeanNavId()
    {
        return activeNavId;
    }

    @Override
    public void selectNavigationItem(StateItemBean bean, boolean addToBackStack, boolean keepDrawerOpen, boolean fromClicking)
    {
        // Falls back to the numeric id as text when the bean has no nav item id; an id of 28 gives
        // "28".
        String navId = bean.getNavItemId() != null ? bean.getNavItemId() : String.valueOf(bean.getID());
        // The item shown already at the top level is not opened again.
        if (!navId.equals(activeNavId) || getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            // When screens are stacked the same item still reopens; with addToBackStack false it
            // becomes a new top-level screen.
            activeNavId = navId;
            setTitle(bean.getTitle());
            showScreen(screenFor(bean), addToBackStack);
            // The landing item opened at start keeps the player that a notification's tap asked for.
            if (!fromClicking)
                onNotificationIntent(getIntent());
            // Refreshes the menu's highlighted row from the new activeNavId; skipped while the
            // list fragment is missing or not added.
            NavListViewFragment navList = menu.getNavListViewFragment();
            if (navList != null && navList.isAdded())
                navList.updateActiveItemSelection();
        }
        // The drawer closes for every selection unless the caller keeps it open, even when nothing
        // new was opened.
        if (!keepDrawerOpen)
            drawer.closeDrawers();
    }

    /**
     * The screen of a nav item by its type id. Type 15 is the bonus page when it groups children,
     * else add content; an albums item whose extra data is "list" shows the list instead of the grid.
     */
    private Fragment screenFor(StateItemBean bean)
    {
        // Action id 3 takes precedence over the type id, whatever that type is.
        if (bean.getActionId() == 3)
            return HomeScreenBibleFragment.newInstance(bean);
        // Type ids without a case below get the bonus page.
        switch ((int) bean.getID())
        {
            case 16:
                return HomeScreenGettingStarted.newInstance(bean);
            case 26:
                return GeoSearchInputFragment.newInstance(bean);
            case 27:
                return withBean(new HomeScreenPlaylistsListFragment(), bean);
            case 28:
                AppThemeManager.NavItem navItem = bean.getNavItem();
                boolean list = navItem != null && "list".equals(navItem.extraData);
                return withBean(list ? new HomeScreenAlbumsListFragment() : new HomeScreenAlbumsFragment(), bean);
            case 29:
                return withBean(new HomeScreenTracksListFragment(), bean);
            case 30:
                return withBean(new HomeScreenArtistsListFragment(), bean);
            case 31:
                return withBean(new HomeScreenSavedListFragment(), bean);
            case 32:
                return withBean(new HomeScreenGenresListFragment(), bean);
            case 10:
                return withBean(new HomeScreenInboxListFragment(), bean);
            case 15:
                if (bean.getChildren() == null || bean.getChildren().isEmpty())
                    return withBean(new AddContentFragment(), bean);
            default:
                return new BonusFragment();
        }
    }

    /**
     * The bean travels as a parcelable argument, so the fragment can read it back after a
     * recreation too.
     */
    private static Fragment withBean(Fragment fragment, StateItemBean bean)
    {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BaseViewFragment.KEY_STATE_ITEM_BEAN, bean);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void activateLandingNavItem()
    {
        // Opens the first menu row as during initialization: the drawer stays open and a pending
        // notification still shows the player.
        onLeftMenuItemClicked(0, true);
    }

    @Override
    public void onWebViewLinkClicked(StateItemBean bean, boolean fromClicking)
    {
        // Web links open their item as a top-level screen and close the drawer.
        selectNavigationItem(bean, false, false, fromClicking);
    }

    @Override
    public void setTitle(String title)
    {
        super.setTitle(title);
    }

    @Override
    public String getCurrentActiveQuery()
    {
        return null;
    }

    // ---------------------------------------------------------------------------- inventory items

    private static Object itemAt(int index, InventoryItemsContainer container, Itemable item)
    {
        // When a container is given it supplies the item at index; the item argument is used only
        // without one.
        return container != null ? container.getArrayListItem(index) : item;
    }

    /**
     * Groups (album, artist, genre, playlist) open their contents screen, stacked and titled with
     * the item's name. Messages are marked read and shown in RichPushActivity. Tracks follow the
     * configured default click action.
     */
    @Override
    public void onInventoryItemClickedToEnter(int position, InventoryItemsContainer container, Itemable item, View view)
    {
        Object entered = itemAt(position, container, item);
        Fragment screen = null;
        if (entered instanceof AlbumDisplay)
            screen = AlbumContentsListViewFragment.newInstance((AlbumDisplay) entered, null);
        else if (entered instanceof ArtistDisplay)
            screen = ArtistContentsListViewFragment.newInstance((ArtistDisplay) entered);
        else if (entered instanceof GenreDisplay)
            screen = GenreContentsListViewFragment.newInstance((GenreDisplay) entered);
        else if (entered instanceof PlaylistDisplay)
            screen = PlaylistContentsListViewFragment.newInstance((PlaylistDisplay) entered);
        else if (entered instanceof Message)
        {
            InboxManager.getInstance().onMessageRead((Message) entered);
            startActivity(new Intent(this, RichPushActivity.class).putExtras(((Message) entered).toBundle())
                    .putExtra(RichPushActivity.HOME_AS_BACK_KEY, true));
        }
        else if (entered instanceof TrackDisplay)
        {
            // Action 0 opens the track's context menu on the clicked view; without a view it plays
            // with action 0 instead. Any other value is passed to play as the queue action.
            int action = PersistentConfiguration.getInstance().getDefaultClickAction();
            if (action == 0 && view != null)
                openContextMenu(view);
            else
                play((TrackDisplay) entered, action);
        }
        if (screen != null)
        {
            setTitle(((Itemable) entered).getName());
            showScreen(screen, true);
        }
    }

    @Override
    public void onInventoryItemClickedToPlay(int index, InventoryItemsContainer container, int action, Itemable item)
    {
        Object played = itemAt(index, container, item);
        // Objects that are not Itemable, including a null from the container, are ignored.
        if (played instanceof Itemable)
            play((Itemable) played, action);
    }

    /** Queues the item's tracks by a click action (PlaybackManager.PLAY_NOW and the others). */
    private void play(final Itemable item, final int action)
    {
        // fetchItems builds the item's track list and postItems queues it with the click action; a
        // null or empty result queues nothing.
        QueryManager.getInstance().startFetchingUtility(new QueryManager.InventoryFetchingCallable()
        {
            @Override
            public ArrayList<Itemable> fetchItems()
            {
                return QueryManager.getInstance().getListOfTracksDisplay(item);
            }

            @Override
            public void postItems(ArrayList<Itemable> tracks)
            {
                if (tracks != null && !tracks.isEmpty())
                    PlaybackManager.getInstance().addToQueue(tracks, action);
            }
        });
    }

    @Override
    public void onInventoryItemRequestToShare(Itemable item)
    {
        ShareManager.getInstance().share(this, item);
    }

    @Override
    public void onInventoryItemRequestToSave(Itemable item)
    {
        CacheManager.getInstance().save(item);
    }

    @Override
    public void onInventoryItemRequestToRelease(Itemable item)
    {
        CacheManager.getInstance().release(item);
    }

    /** A track is released when queued or on the device, else saved unless local; a group by its saved flag. */
    @Override
    public void onInventoryItemRequestToSaveOrRelease(int index, InventoryItemsContainer container, Itemable item)
    {
        Object o = itemAt(index, container, item);
        // Example: a track in the queue but not yet playable offline is released; an unsaved
        // playlist is saved; a local track that is neither queued nor offline is left alone.
        // Objects that are not Itemable are never saved.
        boolean release = o instanceof TrackDisplay ? ((TrackDisplay) o).isInQueue() || ((TrackDisplay) o).isPlayableOffline()
                : o instanceof AlbumDisplay ? ((AlbumDisplay) o).isSaved()
                : o instanceof ArtistDisplay ? ((ArtistDisplay) o).isSaved()
                : o instanceof GenreDisplay ? ((GenreDisplay) o).isSaved()
                : o instanceof PlaylistDisplay && ((PlaylistDisplay) o).isSaved();
        if (release)
            onInventoryItemRequestToRelease((Itemable) o);
        else if (o instanceof Itemable && !(o instanceof TrackDisplay && ((TrackDisplay) o).isLocal()))
            onInventoryItemRequestToSave((Itemable) o);
    }

    @Override
    public void onInventoryItemRequestToAddToPlaylist(int index, InventoryItemsContainer container, Itemable item)
    {
        Object o = itemAt(index, container, item);
        if (o instanceof Itemable)
            onInventoryItemRequestToAddToPlaylist((Itemable) o);
    }

    @Override
    public void onInventoryItemRequestToAddToPlaylist(Itemable item)
    {
        // A single item goes through the list overload as a one-element list.
        onInventoryItemRequestToAddToPlaylist(Utils.<Itemable>toArrayList(item));
    }

    /** Asks for the playlist that gets the items (tracks, or groups of tracks): an existing one, or a new one named next. */
    @Override
    public void onInventoryItemRequestToAddToPlaylist(final ArrayList<Itemable> items)
    {
        // Nothing to add, so no dialog opens.
        if (items == null || items.isEmpty())
            return;
        // Row 0 is the new-playlist entry, so playlist i sits at row i + 1 and a click on row
        // which maps back to which - 1. Example: with playlists A and B the rows are [new, A, B],
        // and a click on row 2 adds to B.
        final ArrayList<Itemable> playlists = playlists();
        String[] names = new String[playlists.size() + 1];
        names[0] = getString(R.string.app_new_playlist);
        for (int i = 0; i < playlists.size(); i++)
            names[i + 1] = playlists.get(i).getName();
        new AlertDialog.Builder(this).setTitle(R.string.butAddToPlaylist).setItems(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                    askPlaylistName(items);
                else
                    PlaylistManager.getInstance().addToPlaylist((PlaylistDisplay) playlists.get(which - 1), items);
            }
        }).show();
    }

    @Override
    public void onInventoryItemRequestCreatePlaylist()
    {
        // Asks for the name of a new playlist with no items; askPlaylistName passes the null items
        // on to createPlaylist.
        askPlaylistName(null);
    }

    private static ArrayList<Itemable> playlists()
    {
        // Never returns null: a null query result becomes an empty list, so callers can size
        // arrays and loop without checks.
        ArrayList<Itemable> playlists = QueryManager.getInstance().getListOfPlaylistDisplay();
        return playlists != null ? playlists : new ArrayList<Itemable>();
    }

    /** Names a new playlist for the items (null for an empty one); empty and taken names are refused. */
    private void askPlaylistName(final ArrayList<Itemable> items)
    {
        View root = LayoutInflater.from(this).inflate(R.layout.alert_dialog_add_playlist, null);
        final EditText editText = (EditText) root.findViewById(R.id.new_playlist_name);
        editText.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.app_new_playlist).setView(root)
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The trimmed name is compared case-insensitively with the playlists
                        // fetched at click time; " Rock " clashes with an existing "rock". The
                        // duplicate check runs before the empty check.
                        String name = editText.getText().toString().trim();
                        for (Itemable playlist : playlists())
                        {
                            if (playlist.getName().equalsIgnoreCase(name))
                            {
                                ToastManager.getInstance().displayShortToastMessage(R.string.duplicate_playlist);
                                return;
                            }
                        }
                        if (name.isEmpty())
                            ToastManager.getInstance().displayShortToastMessage(R.string.rename_playlist_with_empty_name);
                        else
                            PlaylistManager.getInstance().createPlaylist(name, items);
                    }
                });
        // Shown through Utils so the keyboard opens for the name field.
        Utils.showAlertWithKeyboardForEditText(this, builder, editText);
    }

    @Override
    public void onAddAlbumClick()
    {
        // Stacked, so back returns to the screen that asked to add content.
        showScreen(new AddContentFragment(), true);
    }

    @Override
    public void onScanAlbumClick()
    {
        // The camera permission must already be granted; this method does not request it and only
        // shows a toast otherwise.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            CouponManager.getInstance().scanCoupon(this, BarcodeScannerActivity.class);
        else
            ToastManager.getInstance().displayShortToastMessage(R.string.missing_permission_camera);
    }

    // ---------------------------------------------------------------------------- players

    @Override
    public void onPlayerWantsSlidingDrawerOpened()
    {
        showPlayer(true);
    }

    @Override
    public void onPlayQueueEmpty()
    {
        // Hides the compact player bar; updatePagers shows it again once the queue has tracks.
        compactPager.setVisibility(View.GONE);
    }

    /**
     * The pages follow the queue. Posted, since the players call this while their fragments are
     * being resumed, and the pagers commit their pages at once.
     */
    @Override
    public void onPlayerDataAvailable()
    {
        // Posting on compactPager runs updatePagers on the main thread after the current work
        // finishes.
        compactPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                updatePagers();
            }
        });
    }

    private void updatePagers()
    {
        // Rebuilds both adapters only when the queue's id list changed, so a change of position
        // alone just moves the pagers. An empty queue or a destroyed fragment manager returns
        // early and leaves the pagers unchanged.
        PlaybackManager playback = PlaybackManager.getInstance();
        ArrayList<Itemable> queue = playback.getQueueList();
        if (queue == null || queue.isEmpty() || getSupportFragmentManager().isDestroyed())
            return;
        StringBuilder ids = new StringBuilder();
        // A queue with ids 4, 4, 7 gives "4,4,7,"; reordering the queue changes the string and
        // rebuilds the adapters.
        for (Itemable track : queue)
            ids.append(track.getPrimaryId()).append(',');
        if (!ids.toString().equals(pagerQueueIds))
        {
            pagerQueueIds = ids.toString();
            compactPager.setAdapter(new CompactPlayerPageAdapter(getSupportFragmentManager(), queue, imageWorker, compactPager));
            playerPager.setAdapter(new PlayerPageAdapter(getSupportFragmentManager(), queue, imageWorker, playerPager));
        }
        compactPager.setVisibility(View.VISIBLE);
        // A negative index leaves both pagers where they are. Setting the current item fires the
        // shared page listener, which plays only when the position differs from the playback
        // index, so this does not restart the track.
        int index = playback.getCurrentIndex();
        if (index >= 0)
        {
            compactPager.setCurrentItem(index);
            playerPager.setCurrentItem(index);
        }
    }

    // ---------------------------------------------------------------------------- store search

    @Override
    public void onGeoSearchByZipcode(String zipcode)
    {
        // Progress shows on the current screen before the search starts; the shared callback hides
        // it on results or on error.
        setGeoSearchProgress(true);
        GeoSearchManager.getInstance().searchByZipcode(zipcode, geoSearchCallback);
    }

    @Override
    public void onGeoSearchByLocation()
    {
        setGeoSearchProgress(true);
        GeoSearchManager.getInstance().searchByLocation(geoSearchCallback);
    }

    private void setGeoSearchProgress(boolean searching)
    {
        // Only a screen implementing OnGeoSearchControllable shows progress; if another screen is
        // showing, nothing happens.
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(screen instanceof OnGeoSearchControllable))
            return;
        if (searching)
            ((OnGeoSearchControllable) screen).displayProgressIndicator();
        else
            ((OnGeoSearchControllable) screen).hideProgressIndicator();
    }

    /** Opens the chosen store's address in a maps app. */
    @Override
    public void onGeoSearchDone(GeoSearchManager.GeoSearchResultEntry entry)
    {
        // Empty parts are skipped and the rest joined with a comma and space; parts A, empty and C
        // give "A, C".
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{entry.address1, entry.address2, entry.city, entry.state, entry.country})
        {
            if (!TextUtils.isEmpty(part))
                address.append(address.length() > 0 ? ", " : "").append(part);
        }
        try
        {
            // A geo URI with 0,0 and a q query asks a maps app to search for the encoded address
            // text; a toast is shown when no app handles it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address.toString()))));
        }
        catch (ActivityNotFoundException e)
        {
            ToastManager.getInstance().displayShortToastMessage(R.string.app_no_maps);
        }
    }
}
