/*
 * IntentService that loads a saved cache map on its worker thread. onHandleIntent checks that the
 * file exists, parses it through read and registers the result with AudioCacheService.putCache
 * under the same file name. A missing file selects one broadcast suffix; a read failure, a JSON
 * failure or an unknown state name (IllegalArgumentException from valueOf) selects another. The
 * broadcast echoes FILENAME and MERGE_AND_DELETE, so the receiver can tell which load finished and
 * whether a merge was asked for.
 */
package com.miritix.dipdoundoun;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Service that reads the cache map file FILENAME from the app's files, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads a map file written by AudioCacheSaver.write. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The whole file is read into one buffer sized from File.length; if the file is shorter
        // when read, readFully throws EOFException, an IOException, and the load ends as ERROR.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // The map is built with a null delete listener, so file deletions made through it go
        // unreported until a listener is set.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key is a url, and every entry needs all four fields; a missing one makes
            // getString, getBoolean or getInt throw JSONException, which fails the whole load.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            item.fileName = entry.getString("fileName");
            item.keep = entry.getBoolean("keep");
            // valueOf throws IllegalArgumentException for a name that is no CacheState, which
            // onHandleIntent also catches.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            // No downloader runs after a restart: a download cut off by it is loaded as stopped.
            if (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.CANCELLED;
            }
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
        String result = "LOADED";
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // putCache is reached only after read has parsed the whole file, so a failed parse
                // registers nothing.
                AudioCacheService.putCache(filename, read(this, filename));
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.miritix.dipdoundoun.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename)
                .putExtra("com.miritix.dipdoundoun.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.miritix.dipdoundoun.extra.MERGE_AND_DELETE", false)));
    }
}
