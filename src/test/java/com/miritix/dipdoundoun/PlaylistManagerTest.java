/*
 * Checks the broadcasts that the morning screen's playlist manager sends, along with the screens'
 * lists and saved files, as the screens load, expand, save, refresh and cancel. A local receiver
 * registered in setUp records each broadcast in seen as its short action name plus any status, so
 * each test asserts the exact sequence after launching and pumping. Some tests call the manager's
 * onStartCommand or onHandleIntent directly to control when CANCEL arrives relative to the work it
 * cancels.
 */
package com.miritix.dipdoundoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.miritix.dipdoundoun.stubs.LoopbackServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Both screens' playlists through the playlist managers: load, expand over HTTP, save, refresh,
 * errors and CANCEL, as the screens drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the morning manager's action strings; broadcasts append "broadcast." and a short
     * name, and requests append "action." and theirs.
     */
    private static final String PM = "com.miritix.dipdoundoun.Audio547119.PlaylistManager.";
    private static final String STATUS = "com.miritix.dipdoundoun.PlaylistManager.extra.STATUS";
    private static final String FILE = "Audio547119_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, as "ACTION" or "ACTION STATUS". */
    private final List<String> seen = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded, and the tests compare them in the order they
        // arrive.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(STATUS);
                // Drops the prefix plus the 10 characters of "broadcast.", so a broadcast ending
                // in broadcast.ERROR with status ERROR_EXPANDING is recorded as "ERROR
                // ERROR_EXPANDING".
                seen.add(intent.getAction().substring(PM.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @After
    public void restartServer() {
        // Restarts the loopback server, which some tests stop or replace on its port.
        LoopbackServer.start();
    }

    private static List<String> titles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Reads items from the adapter itself, so every title counts whether or not its row is
        // laid out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstOpenExpandsTheFeedAndSavesThenReopeningLoadsTheSavedList() throws Exception {
        ActivityController<Audio547119> first = Host.launch(Audio547119.class, null);
        Activity screen = first.get();
        host.pump();

        // There is no saved file yet: the load reports NOT_FOUND, an expansion follows, and the
        // expanded list is saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(List.of("Morning Bell", "Soft Chime", "Sunrise", "Loopback Radio",
                "Episode 1: First Light", "Episode 2: Second Wind"), titles(screen));
        // The refresh action view is collapsed again once the expanded list has arrived.
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertTrue(app.getFileStreamPath(FILE).isFile());
        // The expanded list keeps the asset folder its asset tracks are played from.
        assertEquals("Audio547119/playlist_984987_861315_547119", Audio547119_PlaylistManager.getCurrentPlaylist().assetFolder);

        first.pause().stop().destroy();
        host.pump();
        seen.clear();
        Activity again = Host.launch(Audio547119.class, null).get();
        host.pump();

        // The second open finds the saved file, so LOADED comes first and no expansion follows.
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertFalse(seen.contains("PLAYLIST_EXPANDED"));
        assertEquals(titles(screen), titles(again));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheExpandedListArrives() throws Exception {
        Activity screen = Host.launch(Audio547119.class, null).get();
        host.pump();
        seen.clear();

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The spinner is the refresh item's action view, expanded as soon as the action runs and
        // before the pump lets the manager answer.
        assertTrue(refreshItem(screen).isActionViewExpanded());
        host.pump();

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(6, titles(screen).size());
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpandingAndStopsTheSpinner() throws Exception {
        LoopbackServer.stop();
        Activity screen = Host.launch(Audio547119.class, null).get();
        host.pump();

        // With the server stopped the fetch fails: ERROR_EXPANDING follows NOT_FOUND and nothing
        // is saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), seen);
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelDuringALoadEndsItAsCancelledLoading() throws Exception {
        Host.launch(Audio547119.class, null).get();
        Audio547119_PlaylistManager manager = host.service(Audio547119_PlaylistManager.class);
        // Delivered at once on the main thread, as Android does, while the LOAD waits in the queue.
        manager.onStartCommand(new Intent(Audio547119_PlaylistManager.ACTION_CANCEL, null, app,
                Audio547119_PlaylistManager.class), 0, 1);
        // The cancelled LOAD never reports its own result; the only broadcast is
        // CANCELLED_LOADING.
        host.pump();

        assertEquals(List.of("ERROR CANCELLED_LOADING"), seen);
    }

    @Test
    public void cancelDuringAnExpansionStopsTheFetch() throws Exception {
        LoopbackServer.stop();
        // Takes the loopback server's address and port with a socket that accepts connections but
        // never answers on its own; the 10 s accept timeout bounds the wait if no fetch connects.
        try (ServerSocket silent = new ServerSocket(8547, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout(10000);
            Host.launch(Audio547119.class, null).get();
            Audio547119_PlaylistManager manager = host.service(Audio547119_PlaylistManager.class);
            // The LOAD is handled on the test thread; with no saved file it reports NOT_FOUND,
            // after which the screen starts an EXPAND.
            manager.onHandleIntent(started("action.LOAD"));
            // Lets 50 ms of background work and broadcasts run before the test takes the EXPAND
            // that the screen started.
            host.await(() -> false, 50);
            Intent expand = started("action.EXPAND");

            // EXPAND runs on its own thread because its fetch blocks until the silent server
            // answers.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            Socket feedRequest = silent.accept(); // the fetch is waiting for the feed
            manager.onStartCommand(new Intent(Audio547119_PlaylistManager.ACTION_CANCEL, null, app,
                    Audio547119_PlaylistManager.class), 0, 2);
            try (OutputStream out = feedRequest.getOutputStream()) {
                // Answered after the cancel (or cut off by it): the feed must not be used either way.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel><item><title>Late</title>"
                        + "<enclosure url=\"http://127.0.0.1:8547/files/ep1.wav\"/></item></channel></rss>").getBytes("UTF-8"));
            } catch (IOException cutOff) {
                // the cancel already closed the connection
            }
            // Waits up to 5 s for the expansion thread to return, then up to 1 s for the second
            // broadcast to be recorded.
            worker.join(5000);
            assertFalse(worker.isAlive());
            host.await(() -> seen.size() == 2, 1000);
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), seen);
    }

    /** The next intent the screen started for its playlist manager with this action. */
    private Intent started(String action) {
        Intent intent;
        // Skips started services with other actions; the screen must already have started one with
        // this action.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!(PM + action).equals(intent.getAction()));
        return intent;
    }

    @Test
    public void aStaleOrUnreadableSavedFileIsExpandedAgain() throws Exception {
        Playlist old = new Playlist.PlaylistBuilder(Audio547119.class.getName(), "Old").build();
        new Playlist.PlaylistLoader(old).save(app, FILE);
        String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
        // Two days in milliseconds: 2 × 86,400,000 = 172,800,000 before now.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Rewrites only the digits of the saved timestamp and leaves the rest of the JSON as
        // written.
        write(json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo));

        ActivityController<Audio547119> screen = Host.launch(Audio547119.class, null);
        host.pump();
        // The saved list is two days old, so the load reports STALE and the screen expands it
        // again.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(6, titles(screen.get()).size());
        screen.pause().stop().destroy();
        host.pump();

        write("{ not a playlist");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Confirms through PlaylistLoader that the file really fails to read before relaunching.
        loader.load(app, FILE);
        assertTrue(loader.isFailed());
        seen.clear();
        Host.launch(Audio547119.class, null).get();
        host.pump();
        // A failed read ends as ERROR_LOADING, and the screen expands the list again.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);

        // The other manager, with no screen to move it on, does not stay loading either.
        try (FileOutputStream out = app.openFileOutput("Audio547120_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        // Sends LOAD with the file name straight to the evening manager, since no evening screen
        // is open.
        app.startService(new Intent("com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.LOAD", null, app,
                Audio547120_PlaylistManager.class).putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME", "Audio547120_playlist.json"));
        host.pump();
        // After the failed read, its loading-or-expanding state is cleared.
        assertFalse(Audio547120_PlaylistManager.isLoadingOrExpanding(app));
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void theOtherScreenBuildsItsListStraightFromItsArrays() throws Exception {
        Activity screen = Host.launch(Audio547120.class, null).get();
        host.pump();

        // The evening list comes from its arrays in their order, and nothing is written to a file.
        assertEquals(List.of("Evening Tone", "Night Tone", "Dusk", "Loopback Radio"), titles(screen));
        assertFalse(app.getFileStreamPath("Audio547120_playlist.json").exists());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The launch laid the list out, so position 0 has a view, and that first row's marker is
        // shown as current.
        android.view.View firstRow = list.getLayoutManager().findViewByPosition(0);
        assertEquals("A tone in E", ((android.widget.TextView) firstRow.findViewById(R.id.row_description)).getText().toString());
        assertEquals(android.view.View.VISIBLE, firstRow.findViewById(R.id.row_marker).getVisibility());
    }
}
