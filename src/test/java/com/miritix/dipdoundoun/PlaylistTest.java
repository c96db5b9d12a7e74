/*
 * Checks how Playlist moves between tracks and orders them, using the four-item list built from
 * the Audio547120 resource arrays. Manual next and previous wrap at both ends in any repeat mode.
 * shuffle() keeps the current item and the same set of track keys, and a wrap in SHUFFLE mode
 * reorders the list. The last test builds a list from two feed entries, served by the local
 * LoopbackServer, and checks how each entry becomes rows.
 */
package com.miritix.dipdoundoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.miritix.dipdoundoun.stubs.LoopbackServer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules: moving on with the repeat and shuffle modes, and feed entries. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist screen120List() {
        return new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio547120_track_files,
                R.array.Audio547120_track_titles, R.array.Audio547120_track_descriptions,
                R.array.Audio547120_track_types).build();
    }

    /**
     * Gathers every item's key into a set, which ignores order, so a list compares equal to itself
     * before and after a shuffle.
     */
    private static Set<String> uris(Playlist p) {
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getItemKey(i));
        }
        return uris;
    }

    @Test
    public void manualMovesWrapWhateverTheRepeatMode() {
        Playlist p = screen120List();
        assertEquals(0, p.getCurrentIndex());
        // From index 0, previous wraps to the last index, 3, and next from 3 wraps back to 0.
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // Even under ONE_TRACK, a MANUAL advance moves on to index 1 rather than staying on the
        // current track.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndWrappingInShuffleModeReshuffles() {
        Playlist p = screen120List();
        Set<String> all = uris(p);
        p.setCurrentIndex(2);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertEquals(all, uris(p));

        Playlist before = screen120List();
        // The list is copied so the snapshot keeps this order even if p's list is later reordered
        // in place.
        before.tracks = new ArrayList<>(p.tracks);
        p.setCurrentIndex(3);
        // Wrapping from 3 to 0 in the default shuffle mode leaves the order unchanged.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.hasSameOrder(before));

        // In SHUFFLE mode each wrap reshuffles (the same order again has a chance of 1 in 24).
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        boolean reordered = false;
        // Each END_OF_TRACK wrap under ALL_TRACKS repeats the old order with chance 1/24. After up
        // to 20 tries, a false failure has chance (1/24)^20.
        for (int round = 0; round < 20 && !reordered; round++) {
            before.tracks = new ArrayList<>(p.tracks);
            p.setCurrentIndex(3);
            assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
            assertEquals(0, p.getCurrentIndex());
            reordered = !p.hasSameOrder(before);
        }
        assertTrue(reordered);
        assertEquals(all, uris(p));
    }

    @Test
    public void aFeedEntryWithNoAddressStaysOneRowBesideAGoodFeed() {
        LoopbackServer.start();
        // The first entry has an empty address and the second names the loopback feed, which lists
        // two episodes. The descriptions array is empty.
        Playlist p = new Playlist.PlaylistBuilder("feeds", "Feeds").addTracks(
                new String[] {"", "http://127.0.0.1:8547/feed.xml"}, new String[] {"Empty", "Good"},
                new String[0], new String[] {"feed", "feed"}).build();
        // Three rows: the empty entry stays one row under its own title, and the good feed expands
        // into its two episodes.
        assertEquals(3, p.size());
        assertEquals("Empty", p.getItem(0).title);
        assertEquals("Episode 1: First Light", p.getItem(1).title);
    }
}
