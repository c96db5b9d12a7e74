/*
 * IntentService that persists one registered cache map. onHandleIntent enters the foreground with
 * a minimal notification on the audio_cache channel and looks up the map with
 * AudioCacheService.getCache. It writes the map through write and leaves the foreground before
 * broadcasting the result suffix with FILENAME. AudioCacheUpdater also calls write directly, and
 * the JSON layout it produces is what AudioCacheLoader.read parses.
 */
package com.miritix.dipdoundoun;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Foreground-started service that writes the cache map registered under FILENAME (see
 * AudioCacheService.putCache) as JSON to that file in the app's files, then broadcasts SAVED,
 * CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The map file: {url: {"fileName", "keep", "state", "progress"}}. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating a ConcurrentHashMap does not throw if the map changes meanwhile; an entry
        // changed during the loop may or may not be written with its new value.
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by enum name, so renaming a CacheState constant makes older
            // files fail to load with IllegalArgumentException.
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("keep", item.keep)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        // MODE_PRIVATE truncates and rewrites the whole file, and try-with-resources closes the
        // stream even when the write throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                write(this, filename, map);
            }
            catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // stopForeground(true) also removes the notification, and it runs on every path before the
        // broadcast.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.miritix.dipdoundoun.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename));
    }
}
