/*
 * Runs the load, modify and save cycle for one download in a single worker-thread call. It uses
 * AudioCacheLoader.read and AudioCacheSaver.write, so the file keeps the format those two share.
 * The chosen map is edited in place: when it is the registered one, the in-memory map sees the
 * change as well as the file.
 */
package com.miritix.dipdoundoun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Foreground-started service that records "KEY downloaded at PATH" in the cache file
 * AUDIO_CACHE_FILENAME (a file that is not AudioCacheService's current one): in its registered map,
 * else in the map read from the file, else in a new one, then saves that file. It broadcasts SAVED
 * (echoing the request's extras), CANCELLED (the downloaded file is gone) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.dipdoundoun.extra.KEY");
        File file = new File(intent.getStringExtra("com.miritix.dipdoundoun.extra.PATH"));
        String result = "SAVED";
        // Checking first means no entry is ever recorded for a downloaded file that is already
        // gone.
        if (!file.exists()) {
            result = "CANCELLED";
        }
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A map read here is not registered with putCache; it serves only this save.
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
                }
                // setPath may delete the file the url pointed at before; a map read from the file
                // has no delete listener, so that deletion goes unreported.
                map.setPath(key, file.getName());
                map.setKeep(key, true);
                // setState comes last, so a status listener on a registered map sees the entry
                // already kept and pointing at its new file.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
