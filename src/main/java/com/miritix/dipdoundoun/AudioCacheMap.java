/*
 * Keyed store of per-url cache entries backed by a ConcurrentHashMap, which allows reads and
 * writes from several threads. Lookups go through find, which never creates an entry and falls
 * back to NONE, an empty item or a path built from the argument. The setters go through obtain,
 * which creates an empty entry on first use. setState reports to statusListener, and setPath
 * deletes a replaced file in the background through AsyncFileDeleter and reports to
 * deleteListener.
 */
package com.miritix.dipdoundoun;

import com.miritix.dipdoundoun.CacheItem.CacheState;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: url -> CacheItem (state, keep flag, progress, file name in the
 * cache folder). It tells its status listener of every state change and its delete listener of
 * every replaced file it deletes.
 */
public class AudioCacheMap {
    /** Told whether a replaced cache file of a url was deleted. */
    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheBinding.StatusListener statusListener;
    public DeleteListener deleteListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        // A null key is answered with no entry, because ConcurrentHashMap.get throws on null.
        return key == null ? null : items.get(key);
    }

    /**
     * Precondition: key is non-null, since ConcurrentHashMap rejects null keys; every setter
     * relies on this.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** The other map's entries are newer: they replace this map's entries for the same url. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references to the other map's CacheItem objects, so later changes made
        // through either map show in both; listeners are not taken over and no status change is
        // reported.
        items.putAll(other.items);
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setState(String key, CacheState state) {
        obtain(key).state = state;
        // Only setState notifies; setProgress, setKeep and setPath change an entry silently.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public CacheState getState(String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheState.NONE;
    }

    public void setKeep(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Cached means kept with a file name; whether the file still exists is the caller's check. */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        // An entry that only holds progress, with keep false or an empty file name, does not count
        // as cached.
        return item != null && item.keep && item.fileName.length() > 0;
    }

    /** The absolute path of a url's file; an argument that is no url of this map is taken as a file name. */
    public String getCachePath(String key) {
        CacheItem item = find(key);
        String name = item != null ? item.fileName : key;
        // A null name, which comes from a null key without an entry, gives the empty string
        // instead of a path.
        return name == null ? "" : new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // Depends on DipdoundounApp.context being set; the folder is not created here.
        return new File(DipdoundounApp.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new name for each download: the url's hash, the time, and the url's extension. */
    public String generateFileName(String url) {
        // Example: for a url ending in /b.mp3, last is b.mp3 and dot is 1, so the name is the hex
        // url hash, a dash, the hex current millis and .mp3. With no dot in the last segment the
        // name has no extension. The time part keeps repeated downloads of one url apart.
        String last = url.substring(url.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return Integer.toHexString(url.hashCode()) + "-" + Long.toHexString(System.currentTimeMillis())
                + (dot >= 0 ? last.substring(dot) : "");
    }

    /** Points the url at a new file name; a different old file is deleted and reported. */
    public void setPath(final String key, String fileName) {
        CacheItem item = obtain(key);
        // old is resolved before fileName is replaced. The deletion is skipped when the name is
        // unchanged or no such regular file exists, so two setPath calls with one name delete
        // nothing.
        final File old = new File(getDirectory(), item.fileName);
        item.fileName = fileName;
        if (!old.getName().equals(fileName) && old.isFile()) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (deleteListener != null) {
                        // key and old are final captures, read by the callback after the deletion
                        // has finished.
                        deleteListener.onDeleteResult(key, old.getAbsolutePath(), success);
                    }
                }
            }).execute(old.getAbsolutePath());
        }
    }
}
