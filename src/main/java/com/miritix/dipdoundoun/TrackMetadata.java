/*
 * Plain holder of three mutable string tags, with no checks or behaviour.
 */
package com.miritix.dipdoundoun;

/**
 * A track's artist, album and year tags (read by Audio5471xxTrackMetadataListener).
 */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
