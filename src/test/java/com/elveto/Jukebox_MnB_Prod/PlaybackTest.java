/*
 * Plays tracks from the Songs list with Robolectric's shadowed MediaPlayer and checks that the
 * compact and full players stay in step. Before each test, three tracks are registered with the
 * shadow, and each created player is recorded so player() can inspect the newest one; playing()
 * then moves the clock until that player starts. The queue test starts PlaybackService by hand
 * from the intent the app sent, then drives skip, pause, resume, seek and back across both
 * players. The last test calls the private duration fix through reflection.
 */
package com.elveto.Jukebox_MnB_Prod;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.activities.MainActivity;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBasePlayerFragment;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackService;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.click;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.name;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.nav;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.pick;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.see;
import static com.elveto.Jukebox_MnB_Prod.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing from the lists with the full and the compact player; and the duration fix. */
@Config(qualifiers = "h2000dp")
public class PlaybackTest extends AppTestBase
{
    /**
     * Every MediaPlayer created during the test, in creation order; player() inspects the last
     * entry.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The stand-in's tracks as the shadowed MediaPlayer knows them, at their catalogue lengths, prepared in 0.2 s. */
    @Before
    public void registerTracks()
    {
        // Lengths in seconds for tracks 101 to 103, in that order. 214 s is the 3:34 shown for
        // Streetlamp.
        int[] seconds = {214, 187, 243};
        for (int i = 0; i < seconds.length; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CommunicationManager.fileUrl("files/track/" + (101 + i) + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(seconds[i] * 1000, 200));
        // Set before any player exists, so none is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private ShadowMediaPlayer player()
    {
        // Valid only once at least one player has been created.
        return shadowOf(players.get(players.size() - 1));
    }

    /** Lets the time pass until the player plays. */
    private void playing()
    {
        // Advances the clock by 100 up to 50 times, then fails if the player has still not
        // started.
        for (int i = 0; i < 50 && player().getState() != State.STARTED; i++)
            advance(100);
        assertEquals(State.STARTED, player().getState());
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Checks the click actions, then plays the queue in both players through skip, pause, resume,
     * seeking and going back.
     */
    @Test
    public void queuesByTheClickActionAndPlaysWithBothPlayers() throws Exception
    {
        MainActivity a = startMain();
        View compact = a.findViewById(R.id.compact_player), player = a.findViewById(R.id.player_panel);
        // Before anything plays, the compact player shows its invitation text and hides the
        // playing controls.
        assertTrue(MainScreenTest.textView(compact, "Pick a song to start playing.").isShown());
        assertFalse(compact.findViewById(R.id.compact_container_playing_controls).isShown());

        nav(a, "Songs");
        View c = MainScreenTest.content(a);
        see(c, "Streetlamp");
        // With click action 0, a tap opens the song's menu instead of queueing, so the queue must
        // still be empty after the playlist is made.
        PersistentConfiguration.getInstance().setDefaultClickAction(0);
        tap(c, "Neon Rain");
        pick("Add to playlist");
        pick("New playlist");
        name("Picked");
        waitUntil("the playlist", () -> MainScreenTest.playlists().size() == 1);
        assertEquals(Arrays.asList("Neon Rain"), MainScreenTest.tracksOf(MainScreenTest.playlists().get(0)));
        assertTrue(PlaybackManager.getInstance().getQueueList().isEmpty());
        PersistentConfiguration.getInstance().setDefaultClickAction(PlaybackManager.PLAY_NOW);
        String[] songs = {"Streetlamp", "Neon Rain", "Last Train Home"};
        // The first tap plays now and each later tap appends with PLAY_LAST, giving a queue of 1,
        // then 2, then 3 tracks in tap order. size is copied to a local variable so the lambda can
        // capture it.
        for (int i = 0; i < songs.length; i++)
        {
            tap(c, songs[i]);
            int size = i + 1;
            waitUntil("the queue", () -> PlaybackManager.getInstance().getQueueList().size() == size);
            PersistentConfiguration.getInstance().setDefaultClickAction(PlaybackManager.PLAY_LAST);
        }
        // Robolectric only records started services, so the test builds PlaybackService from the
        // app's intent and runs its start command itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 1);
        playing();
        assertEquals(DataSource.toDataSource(CommunicationManager.fileUrl("files/track/101.wav")), player().getDataSource());

        see(compact, "Streetlamp");
        see(compact, "Night Lights - The Lanterns");
        assertFalse(compact.findViewById(R.id.invitation).isShown());
        ViewPager pages = a.findViewById(R.id.compact_pager);
        // The compact pager has one page per queued track, 3 here.
        waitUntil("the compact pages", () -> pages.isShown() && pages.getAdapter() != null && pages.getAdapter().getCount() == 3);
        waitUntil("the page's art", () -> pages.findViewById(R.id.album_art) != null);
        pages.findViewById(R.id.album_art).performClick();
        assertTrue(player.isShown());
        assertEquals("Streetlamp", text(player, R.id.music_nowplaying_text_song_name));
        assertEquals("Next: Neon Rain - The Lanterns", text(player, R.id.music_nowplaying_text_next_track));
        assertEquals(3, ((ViewPager) a.findViewById(R.id.player_pager)).getAdapter().getCount());

        click(player, R.id.music_nowplaying_playing_controls_button_forwards);
        playing();
        assertEquals("Neon Rain", text(player, R.id.music_nowplaying_text_song_name));
        assertEquals("Next: Last Train Home - The Lanterns", text(player, R.id.music_nowplaying_text_next_track));
        // The full player's pager follows the queue to index 1, Neon Rain.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.player_pager)).getCurrentItem());
        View playPause = player.findViewById(R.id.music_nowplaying_playing_controls_button_playpause);
        // Pausing in the full player and resuming from the compact one shows that both control the
        // same player and that each icon follows its state.
        playPause.performClick();
        assertEquals(R.drawable.playbar_btn_play, MainScreenTest.drawable(playPause));
        assertEquals(State.PAUSED, player().getState());
        assertFalse(PlaybackManager.getInstance().isPlaying());
        playPause = compact.findViewById(R.id.compact_playing_controls_button_playpause);
        playPause.performClick();
        assertEquals(R.drawable.playbar_btn_stop, MainScreenTest.drawable(playPause));
        assertEquals(State.STARTED, player().getState());

        SeekBar seek = player.findViewById(R.id.music_nowplaying_playing_progress_progress_seekbar);
        SeekBar.OnSeekBarChangeListener slider = shadowOf(seek).getOnSeekBarChangeListener();
        slider.onStartTrackingTouch(seek);
        slider.onProgressChanged(seek, 500, true);
        slider.onStopTrackingTouch(seek);
        // Progress 500 gives 121500 ms, half of the 243000 ms registered for track 103, so the
        // bar's range is taken as 1000.
        waitUntil("the seek to the middle", () -> PlaybackManager.getInstance().getCurrentPlayingPosition() == 121500);
        // Changes marked as from the user, with no touch being tracked, seek at once, and only the
        // last one counts: 243000 × 0.7 = 170100.
        slider.onProgressChanged(seek, 600, true);
        slider.onProgressChanged(seek, 700, true);
        waitUntil("the seek by keys", () -> PlaybackManager.getInstance().getCurrentPlayingPosition() == 170100);

        // Backwards returns to Streetlamp and reloads 101.wav, and both players then show its 214
        // s as 3:34.
        click(compact, R.id.compact_playing_controls_button_backwards);
        playing();
        assertEquals("Streetlamp", text(player, R.id.music_nowplaying_text_song_name));
        assertEquals(DataSource.toDataSource(CommunicationManager.fileUrl("files/track/101.wav")), player().getDataSource());
        assertEquals("3:34", text(player, R.id.music_nowplaying_playing_progress_song_length));
        assertEquals("3:34", text(compact, R.id.music_nowplaying_playing_progress_song_length));
    }

    /**
     * Calls the private static fixDurationIfNeeded through reflection, using track 101, whose
     * catalogue length is 214000 ms.
     */
    @Test
    public void durationFixTrustsTheCatalogueWhenThePlayerIsMoreThanTenPercentOff() throws Exception
    {
        signInAndSync();
        Method fix = LayoutBasePlayerFragment.class.getDeclaredMethod("fixDurationIfNeeded", Itemable.class, long.class);
        fix.setAccessible(true);
        Itemable track = DatabaseManager.getInstance().getTrack(101);
        // 193000 is 21000 off, about 9.8 percent of 214000, so the player's value is kept.
        assertEquals(193000L, fix.invoke(null, track, 193000L));
        // 192000 is 22000 off, about 10.3 percent, so the catalogue's 214000 is returned instead.
        assertEquals(214000L, fix.invoke(null, track, 192000L));
        // A null item, or an album instead of a track, leaves the reported value unchanged.
        assertEquals(5000L, fix.invoke(null, null, 5000L));
        assertEquals(5000L, fix.invoke(null, QueryManager.getInstance().getListOfAlbumsDisplay().get(0), 5000L));
    }
}
