/*
 * Forms the base of the track info reads. A subclass reads in doInBackground, and this class
 * routes the outcome to the listener on the main thread. A non-null TrackInfo goes to postResult,
 * and null goes to badData with the uri the subclass stored. uri is volatile because the worker
 * thread writes it and the main thread reads it. A cancelled task reaches only taskCancelled,
 * because AsyncTask then calls onCancelled instead of onPostExecute.
 */
package com.miritix.dipdoundoun;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable background read of a track's info for the track info dialog. A subclass reads in
 * doInBackground and returns the TrackInfo, or null when the source gave nothing usable; its
 * listener then hears postResult or badData, or taskCancelled after cancel.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackInfo> {
    private final MetadataListener listener;

    /** The address being read, reported with badData; null for an asset. */
    protected volatile String uri;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (result != null) {
            listener.postResult(result);
        } else {
            listener.badData(uri);
        }
    }

    @Override
    protected void onCancelled(TrackInfo result) {
        listener.taskCancelled();
    }

    /** The title and bitrate tags of the retriever's source; TrackInfo.empty() when it has neither. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Only when both tags are missing is the result empty; a single missing tag passes on as a
        // null title or a 0 bitrate. A bitrate tag of 128000 gives 128. A non-numeric tag throws
        // NumberFormatException, which ItemMetadataTask turns into badData.
        if ((title == null) && (bitrate == null)) {
            return TrackInfo.empty();
        }
        // The tag is in bits per second; the dialog shows kbps.
        return new TrackInfo(title, 0, 0, 0, 0, 0, (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is only logged, so it never replaces the task's result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
