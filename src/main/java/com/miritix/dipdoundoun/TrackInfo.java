/*
 * Holds immutable stream statistics or file tags for the info dialog, with one shared empty
 * instance standing for nothing known.
 */
package com.miritix.dipdoundoun;

/**
 * What the track info dialog shows beyond a track's own title and description: a live stream's
 * server stats (status, listeners, bitrate, song title) or a file's title and bitrate tags.
 */
public class TrackInfo {
    /**
     * All counts and the bitrate are 0 and the title is "", so it can be shown directly without
     * null checks.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    /**
     * These fields are package-private and read directly by code in the same package; only the
     * title has a getter.
     */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    TrackInfo(String songTitle, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        // A null title is stored as "", which is what lets getSongTitle promise never to return
        // null.
        this.songTitle = (songTitle != null) ? songTitle : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one "nothing known" instance; the screens compare against it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song title, "" when unknown; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
