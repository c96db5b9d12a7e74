/*
 * Reads one remote URL's title and bitrate off the main thread. Any runtime failure becomes null,
 * which MetadataTask reports as badData.
 */
package com.miritix.dipdoundoun;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote audio file's tags (title, bitrate) from its URL with MediaMetadataRetriever.
 */
public class ItemMetadataTask extends MetadataTask<String> {

    public ItemMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Stored before reading, so badData can name the URL even when setDataSource throws.
        uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not reachable, not audio, or a bad tag.
            return null;
        } finally {
            // Releasing in finally frees the retriever on success and failure alike.
            release(retriever);
        }
    }
}
