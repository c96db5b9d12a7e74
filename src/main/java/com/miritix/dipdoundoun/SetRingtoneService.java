/*
 * onHandleIntent reads the item, folder and type extras and hands them to save. save picks the
 * source stream with open and copies it into shared storage. From Android 10 it inserts the
 * MediaStore row first and writes through the resolver; before that it writes a file and inserts
 * the row afterwards. The resulting uri becomes the default sound, and any exception on the way
 * turns the local broadcast into ERROR instead of RINGTONE_SET. IntentService runs this on a
 * worker thread, which is why the network read in open is allowed.
 */
package com.miritix.dipdoundoun;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (an asset of
 * the playlist's folder, its downloaded file, or the remote file) into the shared Ringtones,
 * Notifications or Alarms folder as a MediaStore audio entry, sets it with RingtoneManager and
 * broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys and by the two broadcast actions, so senders and receivers must use
     * the same prefix.
     */
    private static final String PREFIX = "com.miritix.dipdoundoun.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // The default 0 matches none of RingtoneManager's ringtone, notification or alarm types,
        // so a missing type ends in directoryOf throwing and an ERROR broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        // Stays ERROR unless setActualDefaultRingtoneUri returns normally.
        String result = PREFIX + "ERROR";
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the item's audio into the shared folder of the type; returns its MediaStore uri. */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Called first, so an invalid type fails before any stream is opened or any MediaStore row
        // is created.
        String directory = directoryOf(type);
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        InputStream in = open(item, folder);
        try {
            Uri uri = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // Since Android 10 MediaStore makes the file in shared storage and hands it out.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Here the row exists before the copy, and the resolver supplies the stream into
                // the file it created.
                uri = insert(values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
                directoryFile.mkdirs();
                File file = new File(directoryFile, name);
                // Before Android 10 the DATA column points the later insert at this file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed before the pre-Android-10 insert, so MediaStore registers a complete
                // file.
                out.close();
            }
            // uri is set only on the Android 10 branch; otherwise the row is inserted now, after
            // the copy.
            return (uri != null) ? uri : insert(values);
        } finally {
            // The source is closed even when the write or the insert throws.
            in.close();
        }
    }

    /** The asset (path as the screens build it), the downloaded file, or else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "podcasts" and uri "a.mp3" open the asset "podcasts/a.mp3"; a
            // null or empty folder opens the uri alone.
            String asset = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(asset);
        }
        // The screens keep their cache map under this name.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Assets come first, then a downloaded copy, and only otherwise the network.
        if ((cache != null) && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getCachePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static String directoryOf(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException, so onHandleIntent broadcasts ERROR.
        if (uri == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return uri;
    }
}
