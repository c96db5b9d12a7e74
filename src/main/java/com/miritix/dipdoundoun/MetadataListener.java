package com.miritix.dipdoundoun;

/**
 * Hears how a MetadataTask ended, on the main thread.
 */
public interface MetadataListener {
    /** The task was cancelled. */
    void taskCancelled();

    /** The source could not be read or gave no usable data; uri is the address read (null for an asset). */
    void badData(String uri);

    /** The info that was read. */
    void postResult(TrackInfo result);
}
