/*
 * Drives the offline cache end to end: each test gets a fresh Host, then acts either through a
 * screen's long-press row menu (entry, choose) or by starting AudioCacheService with command
 * intents. Downloads run on their own threads, so results are awaited with until, which keeps
 * delivering started intents while polling. Broadcasts picked by listen are recorded in heard.
 * State is checked through the service, through the static maps AudioCacheService keeps per cache
 * file name, and by reading the saved file back with AudioCacheLoader.
 */
package com.miritix.dipdoundoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.miritix.dipdoundoun.CacheItem.CacheState;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The offline cache: the row menu's cache entries on both screens, then the cache services' rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every extra key that the services read and put on their broadcasts.
     */
    private static final String X = "com.miritix.dipdoundoun.extra.";
    private static final String BASE = "http://127.0.0.1:8547";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast that matched listen, in arrival order; tests index into it, so heard.get(0)
     * is the first one recorded.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Host host;
    private AudioCacheService cache;

    /**
     * Runs before each test. A new Host gives fresh service objects, but the cache maps for both
     * file names that the screens load outlive it and must be emptied first.
     */
    @Before
    public void setUp() throws Exception {
        // the maps are static: forget those of earlier tests
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio547119_cache.dat", null);
        host = Host.start();
        cache = host.service(AudioCacheService.class);
    }

    /** Records the broadcasts of the given actions. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so adding the default category lets broadcasts carrying it be heard too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Host.start installs a fresh broadcast manager for each test, so receivers registered
        // here do not carry over into the next test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * Matches by action only; extras are checked separately by the tests.
     */
    private boolean heard(String action) {
        for (Intent intent : heard) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Pumps started intents until the condition holds (downloads run on their own threads). */
    private boolean until(BooleanSupplier condition) throws Exception {
        // Gives each wait up to 10 s.
        return host.pumpUntil(condition, 10000);
    }

    /** The row's context menu entry of the given group, as a long press builds it; null when absent. */
    private static MenuItem entry(Activity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        int exactly = View.MeasureSpec.EXACTLY;
        // Measures and lays out the list at a fixed size so every row has a view holder.
        // findViewHolderForAdapterPosition is null for a row that is not laid out, and the next
        // call would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(2000, exactly));
        list.layout(0, 0, 480, 2000); // every row laid out, as after the next frame
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Returns the first item of the group in the built menu. Null means the row does not offer
        // that entry, which several tests assert.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(Activity screen, int row, int group) throws Exception {
        MenuItem item = entry(screen, row, group);
        assertNotNull("row " + row + " offers group " + group, item);
        // Selects the item directly, then pumps so any service intents that the choice started are
        // delivered before the test goes on.
        screen.onContextItemSelected(item);
        host.pump();
    }

    /**
     * Reads the static map for the shared file name, not a field of the service instance, so it
     * shows whatever map was loaded or merged last.
     */
    private static AudioCacheMap current() {
        return AudioCacheService.getCache("audio_cache.dat");
    }

    @Test
    public void downloadFromTheRowMenuFillsTheCacheFolderAndTheSavedMap() throws Exception {
        Activity screen = Host.launch(Audio547119.class, null).get();
        host.pump();
        String url = BASE + "/files/sunrise.wav";
        // Before downloading, row 2 offers no entry of group 19.
        assertNull(entry(screen, 2, 19));
        assertNull(entry(screen, 3, 12)); // a live stream is not downloadable
        choose(screen, 2, 12);

        // Waits for both the in-memory record and the saved file, so the checks below can read the
        // file from disk.
        assertTrue(until(() -> cache.isCached(url) && app.getFileStreamPath("audio_cache.dat").exists()));
        File file = new File(cache.getCachePath(url));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertEquals(8044, file.length());
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
        // Reads the saved file afresh rather than using the service's map, so this checks the
        // persisted copy.
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertEquals(file.getName(), saved.getItem(url).fileName);
        assertTrue(saved.isCached(url));
        // the row now offers to delete the download instead
        assertNotNull(entry(screen, 2, 19));
        assertNull(entry(screen, 2, 12));
        // downloading it again is a cache hit: nothing starts, so no download notification stays up
        command("DOWNLOAD", "FROM_URI", url);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Starts AudioCacheService with a command, as an intent from outside the screens does. */
    private void command(String action, String extra, String value) throws Exception {
        // Builds an explicit intent for AudioCacheService. A null value sends no extra, as
        // SAVE_CACHE and LOAD_CACHE use to mean the current file.
        Intent intent = new Intent("com.miritix.dipdoundoun.AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(value == null ? intent : intent.putExtra(X + extra, value));
        host.pump();
    }

    @Test
    public void downloadAndPlayStartsPlaybackFromTheCachedFileWhenTheDownloadEnds() throws Exception {
        Activity morning = Host.launch(Audio547119.class, null).get();
        host.pump();
        choose(morning, 0, 14); // the player holds the other screen's list
        ActivityController<Audio547120> evening = Host.launch(Audio547120.class, null);
        host.pump();
        String url = BASE + "/files/dusk.wav";
        AudioService player = host.service(AudioService.class);
        // Selects on the second screen without pumping, then destroys it, so the download and the
        // playback that follows are carried out by the services alone.
        evening.get().onContextItemSelected(entry(evening.get(), 2, 11));
        evening.pause().stop().destroy(); // left before the download ends

        assertTrue(until(() -> player.isPlaying() && url.equals(player.getCurrentItem().uri)));
        assertFalse(player.isStreaming()); // played from the file, not from the server
        // The played file stays in the cache folder and counts as cached.
        assertTrue(new File(cache.getCachePath(url)).isFile());
        assertTrue(cache.isCached(url));
        // back on the screen, the playing row offers pause, stop and restart; its download can be deleted
        Activity screen = Host.launch(Audio547120.class, null).get();
        host.pump();
        assertNotNull(entry(screen, 2, 16));
        assertNotNull(entry(screen, 2, 17));
        assertNotNull(entry(screen, 2, 19));
    }

    @Test
    public void stopDownloadCancelsTheRunningDownloadAndDropsItsPartialFile() throws Exception {
        Activity screen = Host.launch(Audio547119.class, null).get();
        host.pump();
        String url = BASE + "/stream"; // never ends, so it is still running when stopped
        listen("com.miritix.dipdoundoun.FileDownloader.broadcast.CANCELLED", "com.miritix.dipdoundoun.FileDownloader.broadcast.PROGRESS");
        command("DOWNLOAD", "FROM_URI", url);
        // The downloader thread creates the partial file only after the state changes, so each is
        // awaited in turn.
        assertTrue(until(() -> cache.getItem(url).state == CacheState.DOWNLOADING));
        File partial = new File(cache.getCachePath(url));
        assertTrue(until(partial::isFile));
        // A running download offers no entry of group 19.
        assertNull(entry(screen, 3, 19));
        assertTrue(until(() -> heard("com.miritix.dipdoundoun.FileDownloader.broadcast.PROGRESS")));
        // Index 0 is a PROGRESS broadcast, because nothing has been cancelled yet. It names the
        // cache file and a positive byte count.
        assertEquals("audio_cache.dat", heard.get(0).getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertTrue(heard.get(0).getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
        choose(screen, 3, 13);

        // Cancellation ends on the downloader thread, so the state is awaited rather than read at
        // once.
        assertTrue(until(() -> cache.getItem(url).state == CacheState.CANCELLED));
        assertTrue(heard("com.miritix.dipdoundoun.FileDownloader.broadcast.CANCELLED"));
        assertFalse(partial.exists());
        assertFalse(cache.isCached(url));
        // Once cancelled, the row no longer offers that stop entry.
        assertNull(entry(screen, 3, 13));
    }

    @Test
    public void deleteDownloadRemovesTheFileAndTheRowOffersTheDownloadAgain() throws Exception {
        Activity screen = Host.launch(Audio547120.class, null).get();
        host.pump();
        String url = BASE + "/files/dusk.wav";
        listen("com.miritix.dipdoundoun.AudioCache.broadcast.DELETED");
        command("DOWNLOAD", "FROM_URI", url);
        // The download must be complete before the delete entry is chosen.
        assertTrue(until(() -> cache.isCached(url)));
        File file = new File(cache.getCachePath(url));
        choose(screen, 2, 19);

        assertTrue(until(() -> heard("com.miritix.dipdoundoun.AudioCache.broadcast.DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // The record is kept with the READY state, not removed, and the row offers group 12 again.
        assertEquals(CacheState.READY, cache.getItem(url).state);
        assertNotNull(entry(screen, 2, 12));
    }

    @Test
    public void aTrackLeftPartWayStartsThereAgainUntilPlayedToItsEndOrRestarted() throws Exception {
        AudioService player = host.service(AudioService.class);
        Activity screen = Host.launch(Audio547119.class, null).get();
        host.pump();
        String url = BASE + "/files/sunrise.wav"; // 1 s
        assertNull(entry(screen, 2, 18)); // nothing to restart yet
        choose(screen, 2, 14);
        // Advances the main looper's clock by 400 ms so the player's position passes 400 before
        // the stop.
        host.idleFor(400);
        choose(screen, 2, 17); // stopped part-way
        // The stop records the reached position on the cache item.
        assertTrue(cache.getItem(url).progress >= 400);
        assertNotNull(entry(screen, 2, 18));

        choose(screen, 2, 14); // goes on from there: over after 0.6 s, then the next row plays
        // At most 600 ms remain of the 1 s track, so 700 ms is enough to reach its end and the
        // next row.
        host.idleFor(700);
        assertEquals(BASE + "/stream", player.getCurrentItem().uri);
        // Playing to the end resets the stored position to 0, and the restart entry goes away.
        assertEquals(0, cache.getItem(url).progress);
        assertNull(entry(screen, 2, 18));

        Activity other = Host.launch(Audio547120.class, null).get();
        host.pump();
        String dusk = BASE + "/files/dusk.wav";
        choose(other, 2, 14);
        host.idleFor(400);
        choose(other, 0, 14); // left part-way for another row
        // Leaving the row for another one also keeps its position.
        assertTrue(cache.getItem(dusk).progress >= 400);
        // The restart entry resets the position to 0 at once, without playing.
        choose(other, 2, 18);
        assertEquals(0, cache.getItem(dusk).progress);
        assertNull(entry(other, 2, 18));
    }

    @Test
    public void anHtmlPageIsRefusedAndNothingIsSaved() throws Exception {
        String url = BASE + "/page.html";
        listen("com.miritix.dipdoundoun.FileDownloader.broadcast.ERROR");
        command("DOWNLOAD", "FROM_URI", url);

        // A refused download ends in the ERROR state and leaves no file behind.
        assertTrue(until(() -> cache.getItem(url).state == CacheState.ERROR));
        assertTrue(heard("com.miritix.dipdoundoun.FileDownloader.broadcast.ERROR"));
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void saveLoadAndDeleteCommandsWorkOnTheCurrentCacheFile() throws Exception {
        Host.launch(Audio547120.class, null);
        host.pump();
        String url = BASE + "/files/dusk.wav";
        listen("com.miritix.dipdoundoun.AudioCache.broadcast.SAVED", "com.miritix.dipdoundoun.AudioCache.broadcast.LOADED",
                "com.miritix.dipdoundoun.AudioCache.broadcast.DELETED");
        command("DOWNLOAD", "FROM_URI", url);
        // The first SAVED broadcast follows the finished download, so the saved file can be read
        // right after it.
        assertTrue(until(() -> heard("com.miritix.dipdoundoun.AudioCache.broadcast.SAVED")));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(url));

        File file = new File(cache.getCachePath(url));
        command("DELETE", "FROM_URI", url);
        // DELETED comes after the map is updated, so the save below sees the deletion
        assertTrue(until(() -> heard("com.miritix.dipdoundoun.AudioCache.broadcast.DELETED")));
        assertFalse(file.exists());
        // Clears the list so that the next wait cannot be satisfied by the earlier SAVED
        // broadcast.
        heard.clear();
        command("SAVE_CACHE", null, null); // no FILENAME: the current file
        assertTrue(until(() -> heard("com.miritix.dipdoundoun.AudioCache.broadcast.SAVED")));
        assertFalse(AudioCacheLoader.read(app, "audio_cache.dat").isCached(url));

        AudioCacheMap before = current();
        command("LOAD_CACHE", null, null);
        assertTrue(until(() -> heard("com.miritix.dipdoundoun.AudioCache.broadcast.LOADED")));
        // Compares identity: LOAD_CACHE installs a new map object read from disk rather than
        // updating the old one.
        assertTrue(current() != before);
        // The reloaded map holds the saved state after the deletion, READY, not DOWNLOADED.
        assertEquals(CacheState.READY, current().getState(url));
    }

    @Test
    public void missingCacheFilesAreReportedAndAMissingOldFileIsNotTriedAgain() throws Exception {
        Host.launch(Audio547119.class, null);
        listen("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        host.pump();

        // A first start with no files gives exactly two reports: the shared file, not to be
        // merged, and the screen's old file, flagged for merge and delete.
        assertEquals(2, heard.size());
        assertEquals("audio_cache.dat", heard.get(0).getStringExtra(X + "FILENAME"));
        assertFalse(heard.get(0).getBooleanExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("Audio547119_cache.dat", heard.get(1).getStringExtra(X + "FILENAME"));
        assertTrue(heard.get(1).getBooleanExtra(X + "MERGE_AND_DELETE", false));
        cache.mergeAndDelete("Audio547119_cache.dat");
        // Merging a missing old file starts no intent, so pump delivers nothing and no further
        // attempt follows.
        assertEquals(0, host.pump());
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String url = BASE + "/files/dusk.wav";
        try (FileWriter out = new FileWriter(app.getFileStreamPath("Audio547120_cache.dat"))) {
            // Writes a saved map in the JSON form the loader reads: address to fileName, keep,
            // state and progress.
            out.write("{\"" + url + "\": {\"fileName\": \"old.wav\", \"keep\": true, \"state\": \"DOWNLOADED\", \"progress\": 7}}");
        }
        // Creates the named file in the cache folder, so the merged record points at a file that
        // exists.
        File old = new File(AudioCacheMap.EMPTY.getDirectory(), "old.wav");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        Activity screen = Host.launch(Audio547120.class, null).get();

        // Deletion of the old file marks the end of the merge; fileName, progress and state carry
        // over into the shared map.
        assertTrue(until(() -> !app.getFileStreamPath("Audio547120_cache.dat").exists()));
        assertTrue(cache.isCached(url));
        assertEquals(old.getAbsolutePath(), cache.getCachePath(url));
        assertEquals(7, cache.getItem(url).progress);
        assertEquals(CacheState.DOWNLOADED, current().getState(url));
        // The static map for the old file's name is dropped after the merge.
        assertNull(AudioCacheService.getCache("Audio547120_cache.dat"));
        assertNotNull(entry(screen, 2, 19));
    }

    @Test
    public void aDownloadEndingAfterASwitchOfCacheFileIsRecordedInItsOwnFile() throws Exception {
        String url = BASE + "/files/sunrise.wav";
        listen("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.SAVED");
        // Calls the service directly, with no screen, to switch cache files around a download.
        cache.setCurrentFile("first.dat");
        cache.download(url);
        // Takes the path while first.dat is current; the finished download must land there.
        String path = cache.getCachePath(url);
        cache.setCurrentFile("second.dat"); // before the downloader has even started

        assertTrue(until(() -> heard("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.SAVED")));
        // The SAVED broadcast carries the download's path, which is the one taken before the
        // switch.
        assertEquals(path, heard.get(0).getStringExtra(X + "PATH"));
        AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
        assertTrue(first.isCached(url));
        assertEquals(new File(path).getName(), first.getItem(url).fileName);
        assertTrue(new File(path).isFile());
        // The now-current map for second.dat never gains the record.
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void downloadsStoppedOrFailingAfterASwitchOfCacheFileStillEndTheirCount() throws Exception {
        String stream = BASE + "/stream";
        String page = BASE + "/page.html";
        cache.setCurrentFile("earlier.dat");
        cache.download(stream);
        assertTrue(until(() -> cache.getItem(stream).state == CacheState.DOWNLOADING));
        // The stream is cancelled while running, and the HTML page will fail, so both end after
        // the switch without completing.
        cache.cancelDownload(stream);
        cache.download(page);
        cache.setCurrentFile("later.dat");

        // Neither address stays pending, and with no pending download left the service leaves the
        // foreground.
        assertTrue(until(() -> !cache.isPending(stream) && !cache.isPending(page)));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The later file's map records neither download.
        assertFalse(cache.hasItem(stream) || cache.hasItem(page));
    }

    private void writeCache(String json) throws Exception {
        try (FileWriter out = new FileWriter(app.getFileStreamPath("audio_cache.dat"))) {
            out.write(json);
        }
    }

    @Test
    public void atAColdStartTheScreensCheckTheLoadedCache() throws Exception {
        // Downloaded before, and the files deleted while the app was closed.
        writeCache("{\"" + BASE + "/files/sunrise.wav\": {\"fileName\": \"gone1.wav\", \"keep\": true, \"state\": \"DOWNLOADED\", \"progress\": 0},"
                + "\"" + BASE + "/files/dusk.wav\": {\"fileName\": \"gone2.wav\", \"keep\": true, \"state\": \"DOWNLOADED\", \"progress\": 0}}");
        Activity evening = Host.launch(Audio547120.class, null).get(); // its list is there before the cache
        // Waits until the loaded map has the record and its cached status is cleared. The row then
        // offers download (group 12), not delete (group 19).
        assertTrue(until(() -> current().hasItem(BASE + "/files/dusk.wav") && !cache.isCached(BASE + "/files/dusk.wav")));
        assertNull(entry(evening, 2, 19));
        assertNotNull(entry(evening, 2, 12));
        Activity morning = Host.launch(Audio547119.class, null).get(); // its list comes after the cache
        // The other screen sees the same check on its own file.
        assertTrue(until(() -> !cache.isCached(BASE + "/files/sunrise.wav")));
        assertNotNull(entry(morning, 2, 12));
    }

    @Test
    public void aDownloadCutOffByARestartLoadsAsStoppedAndCanBeDownloadedAgain() throws Exception {
        String url = BASE + "/files/sunrise.wav";
        // One record was downloading and one was queued when the app stopped.
        writeCache("{\"" + url + "\": {\"fileName\": \"part.wav\", \"keep\": false, \"state\": \"DOWNLOADING\", \"progress\": 0},"
                + "\"" + BASE + "/files/dusk.wav\": {\"fileName\": \"\", \"keep\": false, \"state\": \"QUEUED\", \"progress\": 0}}");
        Activity morning = Host.launch(Audio547119.class, null).get();
        assertTrue(until(() -> current().hasItem(url)));
        // The interrupted download loads as CANCELLED, so no stop entry is offered and the
        // download can be chosen again.
        assertEquals(CacheState.CANCELLED, cache.getItem(url).state);
        assertNull(entry(morning, 2, 13));
        choose(morning, 2, 12);
        assertTrue(until(() -> cache.isCached(url)));
        Activity evening = Host.launch(Audio547120.class, null).get();
        host.pump();
        // On the other screen, row 2 offers no stop entry for the queued record, but offers the
        // download.
        assertNull(entry(evening, 2, 13));
        assertNotNull(entry(evening, 2, 12));
    }
}
