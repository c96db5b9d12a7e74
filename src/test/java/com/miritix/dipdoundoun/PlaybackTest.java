/*
 * Drives AudioService the way the two screens do, then checks its state, the player's position and
 * what the screens show. Each test gets a fresh Host from setUp and the AudioService it runs. The
 * helpers act on a screen and then pump, so the service's reply and any broadcasts have reached
 * the views before the next assertion. Steps that depend on time advance the clock with idleFor
 * instead of sleeping, so track ends and elapsed-time labels follow the milliseconds given.
 */
package com.miritix.dipdoundoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.miritix.dipdoundoun.stubs.LoopbackServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through AudioService as the screens drive it (rows, buttons, menu, seek bar, launch
 * extra, shuffle and repeat indicators), then the service's own rules: end of track per repeat
 * mode, errors, and a play request for a playlist it does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * The running AudioService from Host, used both to send requests and to read playback state.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        service = host.service(AudioService.class);
    }

    @After
    public void restartServer() {
        // Some tests stop the loopback server to force network errors; restarting it after every
        // test keeps the next test's streams and feeds reachable.
        LoopbackServer.start();
    }

    private Activity launch(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity a = Host.launch(screen, intent).get();
        // Pumps once after the launch so that the screen's start-up requests to its services are
        // handled before the test acts.
        host.pump();
        return a;
    }

    /** The list after a user scrolls to row and one layout pass. */
    private static RecyclerView layOut(Activity a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Measures at the list's current size, exactly, and lays it out; without this pass the
        // scroll has bound no rows and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    private void tapRow(Activity a, int row) throws Exception {
        layOut(a, row).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
    }

    /** The titles the rows show, from the top, as far as rows are laid out. */
    private static List<String> shownTitles(Activity a) {
        RecyclerView list = layOut(a, 0);
        List<String> titles = new ArrayList<>();
        // Walks positions 0, 1, 2 and so on, and stops at the first one without a bound holder, so
        // the result holds only the rows the layout produced, in order.
        for (RecyclerView.ViewHolder row; (row = list.findViewHolderForAdapterPosition(titles.size())) != null; ) {
            titles.add(((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        host.pump();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void play(int track) throws Exception {
        // The index is into the playlist the service holds; the tests call this after setPlaylist,
        // so it refers to the list just set.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.miritix.dipdoundoun.extra.TRACK_INDEX", track));
        host.pump();
    }

    @Test
    public void rowTapPlaysAssetPauseBlinksSeekDragPlayResumesStopClears() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the test can read raw positions and
        // count how many players were made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity a = launch(Audio547120.class, null);
        tapRow(a, 0);
        assertTrue(service.isPlaying());
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        assertEquals("Evening Tone", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // 300 ms of playback first, so the pause and the later seek to 0 act on a player that has
        // advanced.
        host.idleFor(300);
        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        host.idleFor(500);
        // While paused, the elapsed-time label is hidden 500 ms into the pause.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag to 0 would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        host.pump();
        assertEquals(0, players.get(0).getCurrentPositionRaw());

        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("resumed in the same player", 1, players.size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        host.idleFor(400);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        host.idleFor(300);
        // 400 ms after resuming, the first track still plays; 300 ms more and the service has
        // moved on to the next track by itself.
        assertEquals("tone_g.wav", service.getCurrentItem().uri);

        click(a, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void liveStreamTimeFollowsBroadcastsAndMenuStops() throws Exception {
        Activity a = launch(Audio547119.class, null);
        tapRow(a, 3);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Loopback Radio", text(a, R.id.track_title));
        // 2100 ms of stream time shows as 0:02, because the label counts whole elapsed seconds
        // from the service's broadcasts.
        host.idleFor(2100);
        assertEquals("0:02", text(a, R.id.time_current));

        // The menu's stop item, not the button, ends the stream and drops the current track.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextAndPreviousGoThroughServiceElseOnlyMoveSelection() throws Exception {
        Activity evening = launch(Audio547120.class, null);
        tapRow(evening, 0);
        click(evening, R.id.next);
        assertEquals("Night Tone", service.getNowPlayingText());
        assertEquals("Night Tone", text(evening, R.id.track_title));
        // With the rows Evening Tone, Night Tone, Dusk, Loopback Radio: next from 0 gives 1 (Night
        // Tone), the first prev gives 0, and the second prev wraps to 3 (Loopback Radio).
        click(evening, R.id.prev);
        click(evening, R.id.prev);
        assertEquals("Loopback Radio", text(evening, R.id.track_title));

        // The service plays the other screen's list: this screen's next only moves its selection.
        Activity morning = launch(Audio547119.class, null);
        // The service still holds the evening list, so this screen shows the no-track text instead
        // of the playing title.
        assertEquals(app.getString(R.string.no_track), text(morning, R.id.track_title));
        Playlist list = Audio547119_PlaylistManager.getCurrentPlaylist();
        int before = list.getCurrentIndex();
        click(morning, R.id.next);
        assertEquals(before + 1, list.getCurrentIndex());
        // The service keeps the stream URI, because the morning list's move did not reach it.
        assertEquals("http://127.0.0.1:8547/stream", service.getCurrentItem().uri);
    }

    @Test
    public void autoPlayTrackLaunchExtraPlaysThatTrack() throws Exception {
        // The launch extra names row 1 of the morning list, which the screen starts playing on its
        // own.
        Activity a = launch(Audio547119.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        assertEquals("Soft Chime", text(a, R.id.track_title));

        // Paused, then turned: the recreated screen does not start the launch's track again.
        for (Class<? extends Activity> screen : List.of(Audio547119.class, Audio547120.class)) {
            ActivityController<? extends Activity> c = Host.launch(screen, new Intent().putExtra("AutoPlayTrack", 1));
            host.pump();
            click(c.get(), R.id.pause);
            // The recreated activity sees the same AutoPlayTrack extra; only the paused state
            // shows that the track was not started again.
            c.recreate();
            host.pump();
            assertTrue(service.isPaused());
        }
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndSubmenusAreKept() throws Exception {
        Activity a = launch(Audio547120.class, null);
        // Each indicator tap toggles one mode in the service and confirms it with a toast.
        click(a, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(a, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The repeat submenu item overrides the mode that the indicator set.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        Activity again = launch(Audio547120.class, null);
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        // The menu checks come from the service's modes in onPrepareOptionsMenu, so a fresh screen
        // shows what the earlier screen chose.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() throws Exception {
        // A hand-built two-track asset list; the third array is empty and the fourth gives each
        // track's type.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("rules", "Rules");
        builder.path = "Audio547120/playlist_984987_861315_547120";
        Playlist list = builder.addTracks(new String[] {"tone_e.wav", "tone_g.wav"}, new String[] {"E", "G"},
                new String[0], new String[] {"asset", "asset"}).build();
        service.setPlaylist(list);

        // With OFF, from track 0: 700 ms later the list has reached G, and another 700 ms later
        // playback stops after the last track.
        list.repeatMode = Playlist.RepeatMode.OFF;
        play(0);
        host.idleFor(700);
        assertEquals("G", service.getNowPlayingText());
        host.idleFor(700);
        assertTrue(service.isStopped());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK, from the last track: at its end the same track starts again instead of
        // stopping.
        play(1);
        host.idleFor(700);
        assertTrue(service.isPlaying());
        assertEquals("G", service.getNowPlayingText()); // played again, where OFF stopped

        // Set through the service while G plays; at G's end, ALL_TRACKS wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.idleFor(700);
        assertEquals("E", service.getNowPlayingText());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void errorsStopAndShowInTheTitleLine() throws Exception {
        Activity a = launch(Audio547120.class, null);
        LoopbackServer.stop();
        // Row 2, Dusk, depends on the loopback server, so with the server stopped the play fails
        // within 50 ms.
        tapRow(a, 2);
        host.idleFor(50);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "Dusk"), text(a, R.id.track_title));

        // Reuses the id of the list the service holds; missing.wav is not among the assets, so the
        // play fails at once, without idling.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service.getPlaylist().id, "Missing");
        builder.path = "Audio547120/playlist_984987_861315_547120";
        Playlist missing = builder.addTracks(new String[] {"missing.wav"}, new String[] {"Gone"}, new String[0],
                new String[] {"asset"}).build();
        service.setPlaylist(missing);
        play(0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "Gone"), text(a, R.id.track_title));
    }

    /** A PLAY request for track of another playlist, with that list's load intent, as a finished download sends it. */
    private void playFrom(String playlistId, int track) throws Exception {
        Intent load = Audio547119_PlaylistManager.createLoadIntent(app, "Audio547119_playlist.json");
        // The load intent is wrapped in an immutable PendingIntent, so the service can fire it to
        // load a list it lacks before playing the index.
        app.startService(new Intent("com.miritix.dipdoundoun.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.miritix.dipdoundoun.extra.TRACK_INDEX", track)
                .putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.pump();
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        Activity morning = launch(Audio547119.class, null);
        // The morning list's id, read while the service holds that list after the morning launch.
        String morningId = service.getPlaylist().id;
        Activity evening = launch(Audio547120.class, null);
        tapRow(evening, 0);
        // Tapping an evening row moves the service over to the evening list.
        assertFalse(morningId.equals(service.getPlaylist().id));

        playFrom(morningId, 1);
        assertEquals(morningId, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Soft Chime", service.getNowPlayingText());
        // The morning screen is still alive and updates its title from the service once the list
        // switches back.
        assertEquals("Soft Chime", text(morning, R.id.track_title));
    }

    @Test
    public void playForAListThatIsThenExpandedPlaysFromTheExpandedList() throws Exception {
        tapRow(launch(Audio547120.class, null), 0);
        playFrom(Audio547119.class.getName(), 4); // no saved list yet: the request waits
        launch(Audio547119.class, null);          // which expands it
        // Index 4 exists only in the expanded list, which has six rows against the four from the
        // arrays, so this title shows that the waiting request used the expanded list.
        assertEquals("Episode 1: First Light", service.getNowPlayingText());
    }

    @Test
    public void reopeningAScreenKeepsTheTrackThePlayerMovedOnTo() throws Exception {
        ActivityController<Audio547119> first = Host.launch(Audio547119.class, null);
        host.pump();
        tapRow(first.get(), 0);
        first.pause().stop().destroy();
        host.pump(); // saved with row 0 current
        // 700 ms of playback takes the player from row 0 on to row 1, Soft Chime.
        host.idleFor(700);
        assertEquals("Soft Chime", service.getNowPlayingText());
        launch(Audio547119.class, null);
        // Reopening loads the saved list, yet the current index follows the player to 1 in both
        // the service and the manager.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(1, Audio547119_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshThatReordersTheListKeepsThePlayingTrackCurrent() throws Exception {
        launch(Audio547119.class, null); // expanded and saved
        // The list saved from an earlier feed held the episodes the other way round.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio547119_playlist.json");
        // Swaps rows 4 and 5, the two episodes, in the saved file only.
        Collections.swap(loader.getPlaylist(app).tracks, 4, 5);
        new Playlist.PlaylistLoader(loader.getPlaylist(app)).save(app, "Audio547119_playlist.json");
        Activity a = launch(Audio547119.class, null);
        // After the swap, row 5 holds Episode 1.
        tapRow(a, 5);
        assertEquals("Episode 1: First Light", service.getNowPlayingText());

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        host.pump();
        // The refresh restores feed order, which moves Episode 1 from index 5 to 4, and the
        // current index follows it; next then plays Episode 2 at index 5.
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        click(a, R.id.next);
        assertEquals("Episode 2: Second Wind", service.getNowPlayingText());
    }

    @Test
    public void shuffleOnShowsTheNewOrderAtOnceAndATapPlaysTheRowTapped() throws Exception {
        Activity morning = launch(Audio547119.class, null);
        click(morning, R.id.indicator_shuffle);
        List<String> shown = shownTitles(morning);
        Playlist list = Audio547119_PlaylistManager.getCurrentPlaylist();
        // Compares each laid-out row with the list's item at the same index, since the adapter
        // shows the shuffled order at once.
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(list.getItem(i).title, shown.get(i));
        }
        tapRow(morning, 0);
        assertEquals(shown.get(0), service.getNowPlayingText());

        Activity evening = launch(Audio547120.class, null);
        // The evening screen turns shuffle on through the menu instead of the indicator.
        shadowOf(evening).clickMenuItem(R.id.shuffle_mode_on);
        shown = shownTitles(evening);
        tapRow(evening, 1);
        assertEquals(shown.get(1), service.getNowPlayingText());
    }

    @Test
    public void shuffleOffBringsBackTheOriginalOrderInTheRowsAndForNext() throws Exception {
        List<String> original = List.of("Evening Tone", "Night Tone", "Dusk", "Loopback Radio");
        Activity evening = launch(Audio547120.class, null);
        click(evening, R.id.indicator_shuffle);
        tapRow(evening, 0);
        // The track that the shuffled row 0 held.
        String playing = service.getNowPlayingText();
        click(evening, R.id.indicator_shuffle);
        List<String> shown = shownTitles(evening);
        assertEquals(original.subList(0, shown.size()), shown);
        assertEquals(playing, service.getPlaylist().getCurrentItem().title);
        click(evening, R.id.next);
        // Next follows the original order from the playing title and wraps: if Dusk plays, next is
        // Loopback Radio; if Loopback Radio plays, (3+1) % 4 gives Evening Tone.
        assertEquals(original.get((original.indexOf(playing) + 1) % 4), service.getNowPlayingText());

        // Shuffled, saved on leaving, loaded again, then back in the order of the arrays and the feed.
        ActivityController<Audio547119> first = Host.launch(Audio547119.class, null);
        host.pump();
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        first.pause().stop().destroy();
        host.pump();
        Activity morning = launch(Audio547119.class, null);
        // Once the shuffled list is loaded back, shuffle off returns the arrays' four tracks
        // followed by the feed's two episodes.
        shadowOf(morning).clickMenuItem(R.id.shuffle_mode_off);
        shown = shownTitles(morning);
        assertEquals(List.of("Morning Bell", "Soft Chime", "Sunrise", "Loopback Radio", "Episode 1: First Light",
                "Episode 2: Second Wind").subList(0, shown.size()), shown);
    }
}
