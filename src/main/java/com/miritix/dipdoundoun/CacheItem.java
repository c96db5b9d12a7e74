/*
 * Holds one cache entry's fields, which callers read and write directly. A new item starts unkept,
 * with an empty file name, state NONE and progress 0.
 */
package com.miritix.dipdoundoun;

/**
 * One entry of the audio cache map: the cached file's name, whether it is kept, its download or
 * playback state and the stored playback position.
 */
public class CacheItem {
    /** Download and playback states of a cached item. */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean keep;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Each call returns a new instance, so a caller may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
