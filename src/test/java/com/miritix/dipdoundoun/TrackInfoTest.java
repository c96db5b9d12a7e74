/*
 * Tests the Track info dialog. Picking the row entry shows a ProgressDialog, which gives way to an
 * info dialog whose title, stats, description and artist views are read back. The static helpers
 * row, rowMenu and pick open a row's long-press menu and are shared with RingtoneTest and
 * ShareTest. The cases cover live-stream stats from the loopback server, tags from
 * MediaMetadataRetriever for assets and remote files, a failed stats fetch that is remembered,
 * screen recreation with a managed dialog, and cancelling the progress dialog.
 */
package com.miritix.dipdoundoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.miritix.dipdoundoun.stubs.LoopbackServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** A row of the screen's list, scrolled into view. */
    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Scrolling and then idling the main looper for 20 ms lets the RecyclerView lay out the
        // row. Without that, the view holder for an off-screen position can be null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row of the screen's list; returns the entries of the context menu it opens. */
    static List<String> rowMenu(Activity a, int position) {
        row(a, position).performLongClick();
        // The long press opens an AlertDialog whose list holds the menu entries. Each adapter item
        // is turned into its text for comparison.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(String.valueOf(items.getItemAtPosition(i)));
        }
        return entries;
    }

    /** Opens a row's context menu and picks the entry with that text. */
    static void pick(Activity a, int row, String entry) {
        // indexOf gives -1 for a missing entry, and the assertion then reports that entry's text.
        int index = rowMenu(a, row).indexOf(entry);
        assertTrue(entry, index >= 0);
        // Clicks the item at that index in the latest alert dialog, which is the menu just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // A view that is not VISIBLE reads as null, so tests can assert that a section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Waits for the progress dialog to give way to the info dialog; returns the info dialog. */
    private static Dialog info(Host host) throws Exception {
        // Allows up to 5000 ms for the latest dialog to stop being a ProgressDialog.
        assertTrue(host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void liveStreamShowsItsServerStatsAndKeepsThemOnRecreation() throws Exception {
        Host host = Host.start();
        // Someone else is tuned in: the server counts one listener.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:8547/stream").openConnection();
        // Reading one byte ensures the server has counted this listener, which it does before
        // sending headers, before the screen asks for stats.
        InputStream in = listener.getInputStream();
        in.read();
        ActivityController<Audio547120> screen = Host.launch(Audio547120.class, null);
        host.pump();
        pick(screen.get(), 3, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog d = info(host);
        listener.disconnect();
        // The dialog joins lines with the platform line separator, so the patterns use it rather
        // than a literal newline.
        String n = System.getProperty("line.separator");
        // The title is the station name, a blank line, then the current song: the .wav the stream
        // is sending.
        assertTrue(text(d, R.id.title_text), text(d, R.id.title_text).matches("Loopback Radio" + n + n + "\\w+\\.wav"));
        String stats = text(d, R.id.shoutcast_text);
        // Listeners is at least 1, for the connection above. Unique is 1, since all connections
        // come from 127.0.0.1. 32 and 128 are the server's MAX_LISTENERS and BITRATE.
        assertTrue(stats, stats.matches("Server is online" + n + "Listeners: [1-9]\\d* \\(1 unique\\)" + n
                + "Peak listeners: [1-9]\\d*" + n + "Maximum listeners: 32" + n + "Bitrate: 128 kbps"));
        assertEquals("Live stream", text(d, R.id.description_text));
        assertEquals(null, text(d, R.id.artist_text));

        String title = text(d, R.id.title_text);
        // Recreation runs the screen through destroy and create, and the title and stats must come
        // back unchanged.
        Activity again = screen.recreate().get();
        // The platform shows a managed dialog again after recreation; Robolectric leaves that to us.
        again.showDialog(2);
        d = ShadowDialog.getLatestDialog();
        assertEquals(title, text(d, R.id.title_text));
        assertEquals(stats, text(d, R.id.shoutcast_text));
    }

    @Test
    public void eachRequestShowsItsOwnTrackAndTags() throws Exception {
        Host host = Host.start();
        // Robolectric keys fake metadata by data source. This transform names an asset descriptor
        // "asset@" plus its offset, so metadata can be registered for it below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Activity a = Host.launch(Audio547119.class, null).get();
        host.pump();
        AssetFileDescriptor asset = a.getAssets().openFd("Audio547119/playlist_984987_861315_547119/tone_a.wav");
        // The asset's start offset identifies tone_a.wav, the file of row 0.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell in A");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8547/files/sunrise.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8547/files/dusk.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk Over Water");
        String n = System.getProperty("line.separator");
        // A live stream, an asset and a remote file in a row: each dialog shows its own track.
        pick(a, 3, "Track info");
        // The stream comes first, so an asset dialog that still showed the stream's stats would
        // fail below.
        assertTrue(text(info(host), R.id.shoutcast_text).startsWith("Server is online"));
        pick(a, 0, "Track info");
        Dialog d = info(host);
        // Resource title, a blank line, then the tag title.
        assertEquals("Morning Bell" + n + n + "Bell in A", text(d, R.id.title_text));
        assertTrue(text(d, R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
        assertEquals("A bell tone in A", text(d, R.id.description_text));
        pick(a, 2, "Track info");
        assertEquals("Sunrise" + n + n + "First Light", text(info(host), R.id.title_text));

        Activity b = Host.launch(Audio547120.class, null).get();
        host.pump();
        pick(b, 3, "Track info");
        assertTrue(text(info(host), R.id.shoutcast_text).startsWith("Server is online"));
        pick(b, 0, "Track info");
        d = info(host);
        // No tags are registered for Evening Tone, so the title has no tag line and the stats view
        // is hidden.
        assertEquals("Evening Tone", text(d, R.id.title_text));
        assertEquals(null, text(d, R.id.shoutcast_text));
        pick(b, 2, "Track info");
        assertEquals("Dusk" + n + n + "Dusk Over Water", text(info(host), R.id.title_text));
    }

    @Test
    public void failedStreamFetchIsRememberedAndNotRepeated() throws Exception {
        Host host = Host.start();
        ActivityController<Audio547119> screen = Host.launch(Audio547119.class, null);
        host.pump();
        // With the server stopped, the stats fetch fails and the dialog keeps only title and
        // description. The finally block restarts the server even if an assertion fails.
        LoopbackServer.stop();
        try {
            pick(screen.get(), 3, "Track info");
            Dialog d = info(host);
            assertEquals("Loopback Radio", text(d, R.id.title_text));
            assertEquals(null, text(d, R.id.shoutcast_text));
            assertEquals("Live stream", text(d, R.id.description_text));
        } finally {
            LoopbackServer.start();
        }
        // The server is back, but the remembered URL (kept across recreation) is not asked again.
        Activity again = screen.recreate().get();
        host.pump();
        pick(again, 3, "Track info");
        Dialog d = info(host);
        assertEquals("Loopback Radio", text(d, R.id.title_text));
        // Still no stats, though the server answers again.
        assertEquals(null, text(d, R.id.shoutcast_text));
    }

    @Test
    public void anAssetRequestOpenWhileTheScreenIsRecreatedBeforeItsListIsBackShowsTheTrack() throws Exception {
        Host host = Host.start();
        List<Runnable> queued = new ArrayList<>();
        // Background tasks are only queued and never run in this test, so the request stays open
        // while the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<Audio547119> screen = Host.launch(Audio547119.class, null);
        host.pump();
        pick(screen.get(), 0, "Track info");
        Activity again = screen.recreate().get(); // its list is loaded again
        // Shows managed dialog 3 by hand on the new activity. Although the queued tasks never ran,
        // it must show row 0's title and description.
        again.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Morning Bell", text(d, R.id.title_text));
        assertEquals("A bell tone in A", text(d, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        Host host = Host.start();
        List<Runnable> queued = new ArrayList<>();
        // Background tasks are held back, so the cancel happens before the fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Activity a = Host.launch(Audio547120.class, null).get();
        host.pump();
        pick(a, 3, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Running the held tasks after the cancel must not bring up an info dialog: the latest
        // dialog stays the cancelled progress one.
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        // A new request starts a new fetch.
        pick(a, 3, "Track info");
        // A fresh ProgressDialog shows that the cancelled request does not block a new one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog() != progress);
    }
}
