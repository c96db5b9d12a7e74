/*
 * Nests the callback contract of a track info fetch in a holder type that has no methods of its
 * own; each fetch ends in exactly one of the two callbacks.
 */
package com.miritix.dipdoundoun;

/**
 * Names the callbacks of a track info fetch (used by Audio5471xxTrackInfoListener).
 */
interface TrackInfoFetcher {

    /** Hears the fetched info, or the address and response code of a failed fetch. */
    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String url, int responseCode);
    }
}
