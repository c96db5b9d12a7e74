/*
 * Declares a single method, so a lambda can implement it.
 */
package com.miritix.dipdoundoun;

/**
 * Hears a track's tags (used by Audio5471xxTrackMetadataListener); null when there are none.
 */
interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
