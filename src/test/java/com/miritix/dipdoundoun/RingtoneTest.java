/*
 * Drives SetRingtoneService end to end through the screens' row menus. Each test starts Host,
 * opens an Audio547119 or Audio547120 screen, picks a "Set as" entry and pumps the host so queued
 * work runs. listen() records the service's local broadcasts by their action suffix. saved()
 * follows the written Settings.System value to its MediaStore audio row, checks the folder, and
 * returns the bytes for comparison with the source file. The cases are an asset, a remote file
 * reached through the write-settings and storage dialogs, a cached download with the server down,
 * refusals that end in toasts, and a failed fetch that broadcasts ERROR.
 */
package com.miritix.dipdoundoun;

import static com.miritix.dipdoundoun.TrackInfoTest.pick;
import static com.miritix.dipdoundoun.TrackInfoTest.rowMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.miritix.dipdoundoun.stubs.LoopbackServer;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's action and extra names. listen() strips it, so recorded
     * actions read RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.miritix.dipdoundoun.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /** Records the service's broadcasts, as the screens' receivers get them. */
    private void listen() {
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A filter's categories need only cover the intent's, so this matches broadcasts with no
        // category as well as those tagged DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, e.g. the prefix followed by ERROR is recorded as ERROR.
                heard.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    /** The sound a setting names: a MediaStore audio entry in that shared folder; returns its bytes. */
    private byte[] saved(String setting, String folder) throws Exception {
        // Uri.parse throws on a null string, so a setting that was never written fails the test
        // here.
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        // The URI must lie under the external audio collection, i.e. EXTERNAL_CONTENT_URI followed
        // by a slash. The message shows the actual URI.
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH must begin with the expected folder, such as Notifications, Ringtones
            // or Alarms.
            assertTrue(row.getString(0).startsWith(folder));
        }
        // The bytes are read back through the content resolver, so they are what the MediaStore
        // entry holds.
        return bytes(app.getContentResolver().openInputStream(uri));
    }

    private byte[] bytes(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /** The system's write-settings grant for this app. */
    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for a refused grant. It is set for this app's uid and package on the
        // shadow AppOpsManager.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String message(Dialog d) {
        // Reads the text of the alert dialog's standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void notificationSoundFromAnAsset() throws Exception {
        Host host = Host.start();
        listen();
        // Mounted storage and the storage permission let the service write. The refusal test
        // leaves storage unmounted to get its toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = Host.launch(Audio547120.class, null).get();
        host.pump();
        pick(a, 0, "Set as notification sound");
        host.pump();
        // Exactly one broadcast arrived, RINGTONE_SET, and no ERROR.
        assertEquals(List.of("RINGTONE_SET"), heard);
        // The saved sound matches row 0's asset byte for byte and sits in the Notifications
        // folder.
        assertArrayEquals(bytes(app.getAssets().open("Audio547120/playlist_984987_861315_547120/tone_e.wav")),
                saved(Settings.System.NOTIFICATION_SOUND, "Notifications"));
        // Only the notification setting was written; the ringtone stays unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void ringtoneFromARemoteFileAfterTheSettingsAndStorageDialogs() throws Exception {
        Host host = Host.start();
        listen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is refused and the storage rationale is due, so the pick leads through
        // both dialogs in turn.
        canWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity a = Host.launch(Audio547119.class, null).get();
        host.pump();
        pick(a, 2, "Set as ringtone");
        Dialog d = ShadowDialog.getLatestDialog();
        // The first dialog asks for the write-settings grant. Its positive button must open the
        // system settings screen for this package with request code 50.
        assertEquals(a.getString(R.string.write_settings_permission_request), message(d));
        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.miritix.dipdoundoun", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The grant is set before the result is delivered, so the screen moves on to the storage
        // dialog.
        canWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.file_save_permission_request), message(d));
        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The storage request uses request code 1. The permission is granted, then the result is
        // handed to the activity directly.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals(List.of("RINGTONE_SET"), heard);
        // Row 2 is the remote file served from stubs/loopback/sunrise.wav. The saved copy matches
        // it and lies in Ringtones.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/loopback/sunrise.wav")),
                saved(Settings.System.RINGTONE, "Ringtones"));
    }

    @Test
    public void alarmFromTheDownloadedFileWhileTheHostIsDown() throws Exception {
        Host host = Host.start();
        listen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = Host.launch(Audio547120.class, null).get();
        host.pump();
        pick(a, 2, "Download");
        // Allows up to 10000 ms for the download to appear in the audio_cache.dat cache under its
        // URL.
        assertTrue(host.pumpUntil(
                () -> AudioCacheService.getCache("audio_cache.dat").isCached("http://127.0.0.1:8547/files/dusk.wav"), 10000));
        // With the server stopped, the alarm can be set only from the cached copy. The finally
        // block restarts the server even if the pick fails.
        LoopbackServer.stop();
        try {
            pick(a, 2, "Set as alarm sound");
            host.pump();
        } finally {
            LoopbackServer.start();
        }
        assertEquals(List.of("RINGTONE_SET"), heard);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/loopback/dusk.wav")),
                saved(Settings.System.ALARM_ALERT, "Alarms"));
    }

    @Test
    public void refusalsEndInTheirToasts() throws Exception {
        Host host = Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = Host.launch(Audio547120.class, null).get();
        host.pump();
        // Storage is not mounted yet, so this pick ends in the storage toast.
        pick(a, 0, "Set as alarm sound");
        assertEquals("No external storage: cannot set alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, which is refused as a sound.
        pick(a, 3, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone radio, the menu drops the ringtone entry but keeps the alarm entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenu(a, 0).contains("Set as ringtone"));
        assertTrue(rowMenu(a, 0).contains("Set as alarm sound"));
        // None of them reached the service.
        assertEquals(0, host.pump());
    }

    @Test
    public void serviceBroadcastsErrorWhenTheFileCannotBeFetched() throws Exception {
        Host host = Host.start();
        listen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server has no such file, and the loopback handler answers 404 for it.
        AudioItem missing = new AudioItem("http://127.0.0.1:8547/files/missing.wav", "Missing", "", AudioItem.Type.REMOTE);
        // Starts the service directly with its extras, bypassing the screens.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", missing)
                .putExtra(SERVICE + "AUDIO_FOLDER", "").putExtra(SERVICE + "RINGTONE_TYPE", 4));
        host.pump();
        // The failure arrives as a single ERROR broadcast, and the alarm setting stays unset.
        assertEquals(List.of("ERROR"), heard);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
