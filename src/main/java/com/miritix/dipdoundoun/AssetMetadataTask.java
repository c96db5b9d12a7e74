/*
 * Background task that points a MediaMetadataRetriever at the asset's descriptor, offset and
 * length and returns the inherited readTags result, or null when the asset cannot be read. Only
 * params[0] is used, and the descriptor is consumed: it is closed on every path, so a caller must
 * not reuse it.
 */
package com.miritix.dipdoundoun;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's tags (title, bitrate) with MediaMetadataRetriever; closes the file.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can point into a larger
            // file shared with other assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not readable as audio, or a bad tag.
            return null;
        } finally {
            // The finally block runs after either return, so both the retriever and the descriptor
            // are released on success and failure alike.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
