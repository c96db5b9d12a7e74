package com.miritix.dipdoundoun;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter reports row taps and long presses straight back to
 * this activity.
 */
public class Audio547120 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean debugFlag = true;

    /**
     * One static checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last muted swatch colour painted behind the playback controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; several checks
     * compare it with the no_track label, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; it stays null until the first bind
     * completes, so code reading it checks for null first or goes through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * The receivers exist only between onStart and onStop; a null field means not registered,
     * which lets onStart register each one once and onStop unregister only what is there.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache service connects; actions that need it either skip or start the service
     * with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs: syncCache cancels the previous task before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    /**
     * Contents of track-info dialog 2. showTrackInfo fills them, onPrepareDialog copies them into
     * the views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched while progress dialog 3 shows, and the task
     * fetching it; both return to null when the result is posted, on cancel, on an asset open
     * failure, or in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask pendingTask;
    /**
     * Stream URL whose last metadata request reported bad data; onPrepareDialog then skips the
     * request for that URL. It is written from the metadata listener callbacks, and volatile makes
     * each write visible to any thread that reads it next.
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource arrays describe a list the manager must expand. Such a list arrives
     * through LOAD and EXPAND broadcasts instead of being built in onCreate, and onStop and
     * onRestart save or reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu; null before the menu is built or when refreshNeeded
     * made onCreateOptionsMenu remove it.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to animate the refresh entry made before it existed; onCreateOptionsMenu
     * starts the animation once the entry is there.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to show; onPrepareDialog fills that dialog only when it is set,
     * and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It is replaced by the manager's list on load or expand and,
     * in onServiceConnected, by the service's own list when both are the same playlist, so the two
     * then share one object.
     */
    private Playlist playlist;
    private CacheBinding cacheConnection;
    /**
     * Views cached on first lookup by the small setters; onStop clears seekBar and trackTitleView,
     * playTrack clears trackTitleView, and refreshPlaybackUi looks up seekBar again on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through ColorResolver; it selects the app name put into share
     * text when nothing else is available.
     */
    int defaultNameIndex = -1;
    /**
     * A ringtone request in progress: type 1 ringtone, 2 notification, 3 alarm, with the track
     * index; -1 in both means none pending. They carry the request across the system settings
     * screen and the permission dialogs.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast for mode messages.
     */
    private Toast toast = null;
    /**
     * primaryColor paints the play, pause, prev and next buttons and the time and title texts;
     * tintColor paints the shuffle and repeat indicators. applyThemeColors replaces both.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested marks a bindService call
     * whose callback may still be pending, so onStart and playTrack do not bind twice. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for menu entries: a disabled entry is neither added to the menu nor acted
     * on when its group arrives, and shareActionEnabled decides whether the options menu keeps its
     * share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable applies next to the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built on the main thread, so runnables posted from metadata
     * callbacks do their dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none requested.
     */
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binding callbacks for AudioService. On connect it takes the service from the binder's
     * reference, refreshes the controls, restarts the blink for a paused service, reconciles the
     * two playlists, runs a requested autoplay and redraws the mode icons, in that order. If the
     * reference yields null, only the control refresh and icon update run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).reference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused service that plays this list gets the blinking time display at once,
                // matching what AudioServiceReceiver does on a Paused broadcast.
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Check whether the service contains a different playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as no list, so the service is given this one. When
                // the service holds a different, non-empty playlist, neither list changes here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same playlist the service's object wins, keeping its current index
                    // and order, and the adapter is pointed at that object so both sides share it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Each handover in this class pairs the list with savedPosition = 0 and
                        // setRestoring(false), as playTrack and the pause and stop menu cases do.
                        audioService.savedPosition = 0;
                        audioService.setRestoring(false);

                        // Update the adapter to be using the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so set it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setRestoring(false);
                }

                // Now if a track number was specified for auto-play, do so now.
                if (autoPlayTrack >= 0) {
                    // A track from the launching intent is played once and then cleared, so a
                    // later reconnect does not start it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Otherwise autoplay the first track if still pending.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the modes held by the service.
            updateShuffleIcon(getShuffleModePreference());
            updateRepeatIcon(getRepeatModePreference());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // After the shared cache file is made current, mergeAndDelete is given the
            // activity-specific cache file name, and a cache sync runs now that the service
            // exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).reference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio547120_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick of BlinkTimer flips the current-time text between visible and invisible. It is
     * started while the player is paused and stopped by stopTimeBlink, which also leaves the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself every 1000
     * ms while the service plays. Once playback stops it no longer reschedules, and
     * refreshPlaybackUi starts it again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seconds = audioService.getCurrentPosition();
                if (seconds != -1) {
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                } else {
                    seekBar.setProgress(seconds);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * First step on devices that block writes to system settings: records the request and asks the
     * user to open this app's settings page. Only OK leaves the pending values set, and
     * onActivityResult with code 50 then checks canWriteSettings again and continues with
     * requestSetAsPermission. Cancel, back or any other button clears both values.
     */
    private void requestWriteSettingsPermission(final int type, int trackNumber) {
        pendingRequestType = type;
        pendingTrackIndex = trackNumber;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.miritix.dipdoundoun"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step of the ringtone flow. With storage write permission already granted it sets the
     * sound at once; otherwise it requests the permission with the type (1, 2 or 3) as request
     * code, which onRequestPermissionsResult maps back to a ringtone type. When a rationale is
     * due, a dialog explains first and only its OK sends the request.
     */
    private void requestSetAsPermission(final int type, int trackNumber) {
        pendingRequestType = type;
        pendingTrackIndex = trackNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio547120.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the pending type picks the RingtoneManager type (for example 2
            // gives TYPE_NOTIFICATION), and the pending values are cleared right after, since no
            // permission callback will come.
            switch (pendingRequestType) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Below API level 23 the check skips Settings.System.canWrite and returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isCellularPhone() {
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE does. The result hides the ringtone menu entry and refuses ringtone
        // requests on devices without telephony.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text from the title plus a bracketed, comma-joined list of the non-empty album,
     * artist and year, followed by the URI when the item allows sharing it; an item without a
     * title uses its URI alone. Example: title Song, no album, artist Band, year 1999 gives Song
     * (Band, 1999). The result always passes through the listening_to format string, even for a
     * null item or empty text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String nowListening = "";
        if (audioItem != null) {
            String title = audioItem.title;

            // Do not include any metadata if we don't have a title.
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowListening = title;

                if (audioItem.hasShareableUri()) {
                    if (nowListening.length() > 0) {
                        nowListening += " ";
                    }
                    nowListening += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowListening = audioItem.uri;
            }
        }

        nowListening = getString(R.string.listening_to, nowListening);

        return nowListening;
    }

    /**
     * Marks the track current in the local list, looks the item up through the adapter and returns
     * when there is none, then hands the list to the service and starts its play action with the
     * index. With no bound connection it binds and leaves the control refresh to
     * onServiceConnected; with one it refreshes now. With no service reference nothing is sent,
     * though the current index has already moved.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setRestoring(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.miritix.dipdoundoun.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If we're not already connected to the service, we'll
            // wait for the callback to refresh the playback UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) return;

        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as item id and the action as group id: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected switches on the group. An
     * invalid position gets no entries, track info needs a non-null item, and ringtone needs a
     * phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position from the item id and the action from the group id; besides the
     * groups added above it handles cache groups 11 to 19. Cases that break fall through to return
     * true, so a disabled or failed action still counts as handled; only an id of -1 or an unknown
     * group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackNumber = item.getItemId();
        final int group = item.getGroupId();
        if (trackNumber != -1) {
            Intent serviceIntent;
            switch (group) {
                case 1:		// Ringtone
                    if (!ringtoneMenuEnabled) {
                        break;
                    }

                    // Ringtone-type actions need the system-settings grant first and storage
                    // permission second; the type number 1, 2 or 3 follows the request through
                    // both steps.
                    if (canWriteSettings()) {
                        requestSetAsPermission(1, trackNumber);
                    } else {
                        requestWriteSettingsPermission(1, trackNumber);
                    }
                    return true;
                case 2:		// Notification
                    if (!notificationMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        requestSetAsPermission(2, trackNumber);
                    } else {
                        requestWriteSettingsPermission(2, trackNumber);
                    }
                    return true;
                case 3:		// Alarm
                    if (!alarmMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        requestSetAsPermission(3, trackNumber);
                    } else {
                        requestWriteSettingsPermission(3, trackNumber);
                    }
                    return true;
                case 4:		// Share
                    if (!shareMenuEnabled) {
                        break;
                    }
                    // send stays null when the list or the item is missing, so only the error
                    // toast shows.
                    Intent send = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            // Falls back to the app's name when the item yields no text.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorResolver.getAppName(this, defaultNameIndex));
                            }
                            send = new Intent("android.intent.action.SEND");
                            send.setType("text/plain");
                            send.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (send != null) {
                        startActivity(send);
                    }
                    return true;
                // The following cases control the audio cache job.
                case 11:	// Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        // Only remote items that are not live streams can be downloaded; other
                        // rows ignore this action.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Start downloading and play the track once the download is complete.
                            // Saved first: the player loads this list from its file to play it.
                            savePlaylist();
                            // Each PendingIntent gets its own request code from NotificationIds,
                            // so a new download's intent does not match, and so replace, one made
                            // earlier for another track.
                            int intentId = NotificationIds.nextId();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Create the intent to play the track after the download is complete.
                            Intent autoplayIntent = new Intent("com.miritix.dipdoundoun.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // Player type 0 is the value onClick and onStart also send.
                            autoplayIntent.putExtra("com.miritix.dipdoundoun.extra.TRACK_INDEX", trackNumber);
                            autoplayIntent.putExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            autoplayIntent.putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio547120_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.miritix.dipdoundoun.extra.TITLE", title);
                            }

                            // Intent that reloads the saved playlist.
                            Intent loadIntent = Audio547120_PlaylistManager.createLoadIntent(this,
                                    "Audio547120_playlist.json");
                            // The reload intent rides along as a PendingIntent extra, so the
                            // autoplay request carries a way to reload the file that savePlaylist
                            // wrote just before.
                            autoplayIntent.putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                            PendingIntent pendingAutoplay = PendingIntent.getService(this, intentId, autoplayIntent, 0);

                            if (pendingAutoplay != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the service is started with the same request spelled
                                // out in the FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, true, pendingAutoplay);
                                } else {
                                    // Without a bound cache service, start it with a download request.
                                    Intent startServiceIntent = new Intent("com.miritix.dipdoundoun.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startServiceIntent.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", audioItem.uri);
                                    startServiceIntent.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", true);
                                    startServiceIntent.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY_INTENT", pendingAutoplay);
                                    startService(startServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:	// Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Same split as above without autoplay: a direct call when bound,
                            // otherwise a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Without a bound cache service, start it with a download request.
                                Intent startServiceIntent = new Intent("com.miritix.dipdoundoun.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", audioItem.uri);
                                startServiceIntent.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", false);
                                startService(startServiceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackNumber);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:	// Pause playing
                    // Pause and stop act only when the service plays this very list and the chosen
                    // row is its current track; otherwise the case breaks and the menu still
                    // reports handled.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber)) {
                        audioService.savedPosition = 0;
                        audioService.setRestoring(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                case 17:	// Stop playing
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber)) {
                        audioService.savedPosition = 0;
                        audioService.setRestoring(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                case 18:	// Reset position
                    // When the row is the track playing in the service, playback seeks to 0 and
                    // the cache's stored progress for the item key is zeroed; for any other row
                    // only the stored progress is zeroed, which needs the cache service. The rows
                    // then redraw to show the reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackNumber)) {
                            audioService.savedPosition = 0;
                            audioService.setRestoring(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(trackNumber), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(trackNumber), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:	// Delete cache file
                    // Deletion goes to the bound cache service or, without one, starts it with a
                    // DELETE intent for the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                // Without a bound cache service, start it with a delete request.
                                Intent startServiceIntent = new Intent("com.miritix.dipdoundoun.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", audioItem.uri);
                                startService(startServiceIntent);
                            }
                        }
                    }
                    break;
                case 6:		// Track info
                    // Storing the item and showing progress dialog 3 is enough: onPrepareDialog
                    // for id 3 starts the metadata fetch for pendingTrackInfoItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Shows share as an action with its icon or removes it, and keeps the refresh entry only when
     * refreshNeeded; an animation requested before the menu existed starts here. The result comes
     * from AndromoActivity's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dispatches on the view id of the control buttons that onCreate registered.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();
        Intent intent = null;

        if (id == R.id.play) {
            // Play hands this list to the service and starts its current index, or 0 without a
            // list; with no service the tap does nothing. Unlike playTrack it leaves setRestoring
            // untouched.
            if (audioService != null) {
                // Make this playlist the service's queue.
                audioService.setPlaylist(playlist);
                audioService.savedPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio547120.this, audioService.getClass());
                startIntent.putExtra(
                        "com.miritix.dipdoundoun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Audio547120.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audio547120.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Let the service go to the previous track if it plays this playlist,
            // otherwise just change the selection in the list.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, Audio547120.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Without the service playing this list, prev and next only move the selection
                    // and redraw the rows; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Let the service go to the next track if it plays this playlist,
            // otherwise just change the selection in the list.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audio547120.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored preference, not
            // the list's field.
            Playlist.ShuffleMode mode = getShuffleModePreference();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,  getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode currentMode = getRepeatModePreference();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age in
     * milliseconds: onCreate passes one day (86,400,000 ms) or 0, and onRestart one day.
     * PlaylistManagerReceiver handles the answer, expanding from scratch on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent serviceIntent = new Intent("com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.LOAD", null,
                this, Audio547120_PlaylistManager.class);
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME", "Audio547120_playlist.json");
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with tintColor; SHUFFLE keeps the
     * current drawable and switches to primaryColor, so the active mode stands out.
     */
    private void updateShuffleIcon(
            Playlist.ShuffleMode shuffleMode) {

        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and, separately, to the service's list, then updates the
     * icon, stores PLAYLIST_MODE and shows the toast when one is given. The two lists can be one
     * object after onServiceConnected; the hasSameOrder check skips shuffling a service list whose
     * order already matches the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Always set the mode on the local playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // If the mode is shuffle, forcibly shuffle the playlist; else restore its order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            } else {
                this.playlist.restoreOrder();
            }
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // Shuffle the service playlist unless it already has the local order.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            } else if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                svcPlaylist.restoreOrder();
            }
        }

        // Update the shuffle toggle icon.
        updateShuffleIcon(mode);

        // Save the setting.
        SharedPreferences prefs = getAppPreferences();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, so the new mode is stored as soon as
                // this method ends.
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain one, both in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);

        if (icon != null) {
            int color;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat needs no reordering: the mode goes to the service and the local list, then the icon,
     * the REPEAT_MODE preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat toggle icon.
        updateRepeatIcon(mode);

        // Save the setting.
        SharedPreferences prefs = getAppPreferences();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * The Toast is made on first use and reused for every later message, so each message replaces
     * the text of that one toast.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Items handled here return true at once. Shuffle items set the mode yet still report
     * unhandled, and repeat items report unhandled when there is no list, so super gets those and
     * its answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        int id = item.getItemId();

        // Share text order: the service's now-playing text, unless it is the no-track text, plus
        // the URI for web links; otherwise the playlist's current item; otherwise the app's name.
        if (id == R.id.share) {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                message = buildListeningText(audioItem);
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorResolver.getAppName(this, defaultNameIndex));
            }
            Intent send = new Intent("android.intent.action.SEND");
            send.setType("text/plain");
            send.putExtra("android.intent.extra.TEXT", message);
            startActivity(send);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position and player state, then expands the list again from
            // the resource arrays, which restarts the refresh animation.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                itemHandled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                itemHandled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                itemHandled = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio547120.this, audioService.getClass());
                startService(intent);
            }
        } else {
            itemHandled = false;
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    // Save the current list position and player state.
    private void savePlaybackState() {
        // Nothing is saved before layoutManager exists.
        if (layoutManager != null) {
            // The first fully visible row is saved as listIndex, 0 when none is fully visible, and
            // refreshPlaylistView scrolls back to it. These values go to the activity's own
            // preferences, not the shared mode file.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat preferences each time the
     * menu is prepared; repeat starts from the off entry, so OFF needs no case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem curItem = submenu.findItem(shuffleItemId);

                // Check the entry matching the current mode.
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem curItem = submenu.findItem(repeatModeId);

                // Check the entry matching the current mode.
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads REPEAT_MODE from the mode file with OFF as default. Enum.valueOf throws for a stored
     * name that matches no constant and never returns null, so the list, service and OFF fallbacks
     * below run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatModePreference() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default, under the same valueOf rule.
     */
    private Playlist.ShuffleMode getShuffleModePreference() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Managed dialog 2 is the track-info sheet built around audio_track_info, filled in
     * onPrepareDialog; dialog 3 is the indeterminate progress shown while metadata loads. Closing
     * dialog 2 clears showingTrackInfo. Cancelling dialog 3 with a task pending cancels the task
     * and removes the dialog, so the next showDialog(3) creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including when a managed dialog is shown again after recreation.
     * For 2 it copies the saved fields into the view; for 3 it starts the metadata fetch, so each
     * showing of dialog 3 starts one request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView = null;
        View heading = null;
        View line = null;

        switch (id) {
            case 2:
                // Fill in the data, pulling from saved variables.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider line and text only for a
                    // non-empty value and is set to GONE otherwise, so empty sections take no
                    // space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view is laid out;
                                // trackInfoScrollY restores the offset saved in
                                // onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                           @Override
                                           public void run() {
                                               scrollView.scrollTo(0, trackInfoScrollY);
                                           }
                                       }
                                );
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    // If it's a stream, try getting the info from the server.
                    if (audioItem.type.isLiveStream()) {
                        // A URL equal to lastFailedUrl, or a null URL, skips the network request
                        // and shows empty info at once.
                        if (isNotLastFailedUrl(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataListener listener = new MetadataListener() {
                                @Override
                                public void taskCancelled() {
                                    pendingTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }

                                @Override
                                public void badData(String uri) {
                                    // Remembering the URL lets the next request for the same
                                    // stream skip the server; a good result clears it.
                                    lastFailedUrl = uri;
                                    showTrackInfo(audioItem, TrackInfo.empty());
                                }

                                @Override
                                public void postResult(TrackInfo result) {
                                    lastFailedUrl = null;
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            // The task is kept in pendingTask so that cancelling dialog 3 or
                            // onDestroy can cancel it.
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(audioItem.uri);
                        } else {
                            // The last request for this URL failed, so skip the call.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void taskCancelled() {
                                pendingTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }

                            @Override
                            public void badData(String uri) {
                                showTrackInfo(audioItem, TrackInfo.empty());
                            }

                            @Override
                            public void postResult(TrackInfo result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;

                            // Build the asset file name from the playlist folder.
                            try {
                                // The asset path is folder + "/" + uri, or the bare uri when the
                                // playlist has no folder or is still loading. Example: folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing or compressed asset; the
                                // catch clears the pending state and posts empty info so the
                                // progress dialog still closes.
                                AssetFileDescriptor afd = getAssets().openFd(filename);

                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            ItemMetadataTask itemTask = new ItemMetadataTask(listener);
                            pendingTask = itemTask;
                            itemTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed on a later pass of the
                    // main loop rather than inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or one equal to lastFailedUrl; a null lastFailedUrl lets every non-null
     * URL through.
     */
    private boolean isNotLastFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Clears the pending fetch at once, then on the main thread swaps the progress dialog for a
     * newly built track-info dialog. A real result puts the server's song title below the item
     * title, separated by a blank line, followed by status and listener lines; empty info leaves
     * the item title and description alone. Artist, album and year are set empty, so those
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message;

                    // Removing dialog 2 as well makes the following showDialog(2) inflate a new
                    // view through onCreateDialog, which onPrepareDialog then fills from the
                    // fields set below.
                    removeDialog(3);
                    removeDialog(2);

                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + trackInfo.getSongTitle() : audioItem.title;
                        message = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        message += newline + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        message += newline + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        message += newline + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        message += newline + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        message = "";
                    }

                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.miritix.dipdoundoun.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.dipdoundoun.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's broadcasts: LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, NOT_LOADED starts an expansion, and EXPANDED or an
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is false when there is no service or the service plays another
                // playlist, so the service is touched below only when it exists and holds no
                // playlist or this one.
                boolean wasPlaying = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = false;
                }

                // Make sure that the repeat and shuffle modes are set
                // appropriately first.
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

                // The new list comes from the manager's static current playlist, not from the
                // intent; a null list leaves everything below untouched.
                Playlist newPlaylist = Audio547120_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the same audio service playlist if possible.
                    setCurrentPlaylistAndRefresh(playlist);

                    // refreshPlaylistView also starts a cache sync and serves any pending autoplay
                    // request.
                    refreshPlaylistView();

                    // Update the shuffle and repeat toggle icons.
                    updateShuffleIcon(getShuffleModePreference());
                    updateRepeatIcon(getRepeatModePreference());

                    // A freshly loaded list is written back through the manager with the modes
                    // applied above.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    // Refresh the UI for playback and related metadata.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = false;
                }

                // Make sure that the repeat and shuffle modes are set
                // appropriately first.
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

                Playlist newPlaylist = Audio547120_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the same audio service playlist if possible.
                    setCurrentPlaylistAndRefresh(playlist);

                    refreshPlaylistView();

                    // Update the shuffle and repeat toggle icons.
                    updateShuffleIcon(getShuffleModePreference());
                    updateRepeatIcon(getRepeatModePreference());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }

                // The animation stops after every EXPANDED broadcast, even when the manager had no
                // list to hand over.
                stopRefreshAnimation();
            } else if ("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // There's nothing to do in this case.
            } else if ("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a LoadStatus name; only ERROR_EXPANDING needs handling here, to
                // stop the animation, and valueOf throws for a name that matches no constant.
                String statusString = intent.getStringExtra("com.miritix.dipdoundoun.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping its current track where possible.
    private void setCurrentPlaylistAndRefresh(Playlist playlist) {
        // With no service list the list is handed over directly. If the service's list differs in
        // content and is another playlist, it returns without touching the service. Otherwise the
        // list takes the service's player state, and when contents differ its current index is
        // recovered first. Example: the service index is 3, row 3 here holds another item, and the
        // playing item is found at row 5 here, so the index becomes 5.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matchesContent(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Recovery order: the service's index if this list's item there is playing;
                    // otherwise the playing item looked up by equality, then by URI; -1 when
                    // nothing is playing. An index outside the playlist leaves the current index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
        }
    }

    /**
     * Updates the controls from AudioService broadcasts only while the service plays this list, so
     * playback of another list leaves this screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the call if we're not playing the main list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.miritix.dipdoundoun.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws when STATE is missing or matches no PlaybackState name.
                String state = intent.getStringExtra("com.miritix.dipdoundoun.extra.STATE");
                intent.getIntExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early, stops the blink and resets the time
                    // to 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear the title unless it shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration, position and title through refreshPlaybackUi,
                    // which also restarts the position polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.dipdoundoun.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in the seek bar's own unit and defaults to 0 when absent.
                    int seconds = intent.getIntExtra("com.miritix.dipdoundoun.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.miritix.dipdoundoun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.miritix.dipdoundoun.extra.NOW_PLAYING_TEXT");

                // No text means no track; any other text is dropped while the service is stopped,
                // unless the title currently shows the no-track label or no title was set.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title empty while stopped.
                    trackText = "";
                }

                setTrackTitle(trackText);
            } else if ("com.miritix.dipdoundoun.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.miritix.dipdoundoun.broadcast.ERROR".equals(action)) {
                // If we have a message to show, show it.
                String errorMessage = intent.getStringExtra("com.miritix.dipdoundoun.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives AudioCache.broadcast.LOADED: the cache is in, so it is checked against the list.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Runs the CacheSyncTask again (it does nothing until both the cache service and the list are
     * there): when the cache service is bound, when its cache has loaded and when a list arrives.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields through this reference from its background thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Derives primaryColor and tintColor and paints the control views. -1 means no colour given:
     * primaryColor becomes the contrast colour of the toolbar theme's colour, or keeps its value
     * when the theme attribute resolves to 0. tintColor equals primaryColor unless the toolbar
     * theme supplies a secondary colour. onCreate passes -1 and onToolbarSwatchReady the vibrant
     * swatch.
     */
    private void applyThemeColors(int listAccentColor) {
        if (listAccentColor == -1) {
            int colorThemeResourceId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorThemeResourceId != 0) {
                listAccentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getStyleColor(this, colorThemeResourceId));
                primaryColor = listAccentColor;
            }
        } else {
            primaryColor = listAccentColor;
        }

        // The shuffle and repeat indicators use the primary color unless the
        // toolbar theme provides another one.
        tintColor = primaryColor;
        int colorThemeResourceId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorThemeResourceId != 0) {
            tintColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getStyleColor(this, colorThemeResourceId), primaryColor);
        }

        // Set the color of the play and pause buttons.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color of the currently playing file name.
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        // Set the text color of the current playing time.
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        // Set the color of the Prev and Next buttons.
        ImageView previousView = findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the shuffle indicator.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the repeat indicator.
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the total time text view.
        TextView timeTextView = findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Pairs with onStop: binds the audio service unless a bind is done or pending, binds the cache
     * service, registers the four local receivers once each through the broadcastManager set in
     * onCreate, then refreshes the controls for what is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Find out what kind of audio content to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound or binding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then supplies audioService.
            Intent serviceIntent = new Intent("com.miritix.dipdoundoun.audio.action.START", null, Audio547120.this, AudioService.class);
            serviceIntent.putExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.miritix.dipdoundoun.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register to receive messages from the AudioService.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                "com.miritix.dipdoundoun.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.miritix.dipdoundoun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.miritix.dipdoundoun.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.miritix.dipdoundoun.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.miritix.dipdoundoun.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.miritix.dipdoundoun.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.miritix.dipdoundoun.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.miritix.dipdoundoun.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and forgets cached views, so nothing
     * from this activity reacts while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio547120_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding, also of a bind still waiting for its callback or disconnected, resets both
        // flags so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache service without a guard, so it is unbound here without one.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The views are looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Clear the animation.
        stopRefreshAnimation();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE request
     * starts, so the request has a playlist to save.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.SAVE", null,
                this, Audio547120_PlaylistManager.class);
        // The file name matches the one LOAD and EXPAND use, so the next load reads what this
        // saves.
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME", "Audio547120_playlist.json");
        Audio547120_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * True when the service exists and holds the same playlist as this screen; prev and next
     * routing, the receiver, the seek listener and the play and pause buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the service's cache
     * path for it.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Pause shows only when playing is asked and the service plays this list; every other case
     * shows play. Each button is looked up on first need.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * statusText keeps the title even when no view is found yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the time visible whatever
     * phase the blink was in.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On return from stopped, an expandable list is refreshed according to the manager's saved
     * status: EXPANDED expands again and SAVED reloads with a one-day max age; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            LoadStatus status = Audio547120_PlaylistManager.readStatus(this);

            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a list built without the resource arrays, carrying path, source,
        // modes and id, then sends EXPAND with the four arrays that describe the tracks and asks
        // for a save afterwards. The refresh animation starts here and stops on PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status.
        Intent serviceIntent = new Intent("com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio547120_PlaylistManager.class);

        // path and id hold the same values as the builder in onCreate; keep both places in
        // step.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio547120/playlist_984987_861315_547120";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePreference();
        builder.repeatMode = getRepeatModePreference();
        // Using the class name as id gives both builders the same id for this playlist.
        builder.id = this.getClass().getName();

        Audio547120_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547120_track_files);
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547120_track_titles);
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547120_track_descriptions);
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547120_track_types);
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME", "Audio547120_playlist.json");
        serviceIntent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the current list to the adapter, creating it on first use, then syncs cache states,
     * scrolls to the saved row and handles autoplay. A requested track plays only when the service
     * is stopped, or paused on another list, so running playback is not interrupted; the request
     * is consumed either way.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // Create the adapter, or give the existing one the current playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, Audio547120.this, Audio547120.this,
                    playlist, R.layout.audio_list_row_audio547120));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        // Scroll to the last saved list position.
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the row savePlaybackState stored, 0 when none was stored.
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Now clear the pending flag.
            autoPlayPending = false;
        }
    }

    /**
     * Every pause stores the scroll position and player state for refreshPlaylistView to restore.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Saves what onCreate reads back: the pending metadata item, lastFailedUrl, the track-info
     * fields, the refresh flags, the expandable flag and the title text. The dialog's scroll
     * offset is taken from its live view only while it shows; otherwise it is not written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position uses getPreferences, a
     * file of this activity's own.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.miritix.dipdoundoun.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547120_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, then gets a playlist: expandable lists
     * are loaded by the manager unless it is already loading or expanding, others are built at
     * once from the resource arrays. broadcastManager is set first because onStart registers the
     * receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547120_activity_title);

        // Inflate the playback controls from their stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            View controlsView;

            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);

            // The controls must be inflated before the button lookups below, since the buttons
            // live in the stub's layout.
            controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need not
        // relayout the RecyclerView itself.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultNameIndex == -1) {
            defaultNameIndex = ColorResolver.getDefaultNameIndex(this);
        }

        // Whether track info is showing or being fetched.
        boolean loadDeferred;

        if (savedInstanceState != null) {
            // loadDeferred starts as the saved showingTrackInfo and turns true as well when a
            // metadata fetch was pending.
            loadDeferred = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadDeferred;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item lets progress dialog 3, when shown again, start its fetch
            // once more.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                loadDeferred = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadDeferred = false;
        }

        // An autoplay request may come in with the intent.
        Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, not on recreation.
        if (intent != null && savedInstanceState == null) {
            // -1 when no autoplay track was asked for; consumed once, in refreshPlaylistView or
            // onServiceConnected, and not read again on recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Don't load if we're already in the middle of loading or expanding.
        if (!Audio547120_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547120_track_types, R.array.Audio547120_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the playlist or expand from scratch as appropriate.
                long maxAge = !showingTrackInfo && !loadDeferred ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable playlists come straight from the resource arrays, with the same
                // path, source and id as in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio547120/playlist_984987_861315_547120";
                builder = builder.fromResources(this,
                    R.array.Audio547120_track_files,
                    R.array.Audio547120_track_titles,
                    R.array.Audio547120_track_descriptions,
                    R.array.Audio547120_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModePreference();
                builder.repeatMode = getRepeatModePreference();
                builder.id = this.getClass().getName();

                this.playlist = builder.build();

                refreshPlaylistView();
            }

        } else {
            // While the manager is busy, a fresh start only works out the flags and the list
            // arrives with the manager's broadcast; during an expansion the refresh animation
            // starts now.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio547120_track_types, R.array.Audio547120_track_files);
            }

            if (Audio547120_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
            findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours come last, after the controls stub is inflated, so findViewById finds the
        // buttons and texts they paint.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
            findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by requestSetAsPermission. An empty results
     * array, as for an interrupted request, sets nothing. The pending values are cleared after
     * every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen; its result code is ignored and
     * canWriteSettings is checked again, continuing to the storage step only when a request is
     * still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:	// Write settings permission
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestSetAsPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index with an item, not a live
     * stream, and for the ringtone type a phone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the list's asset folder and the type.
     */
    private void setAsRingtone(int trackNumber, int type) {
        String stateString = Environment.getExternalStorageState();

        // External storage must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(stateString)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG)
                .show();
            return;
        }

        int stringId = 0;
        Playlist currentPlaylist = playlist;

        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(trackNumber)) {
                item = currentPlaylist.getItem(trackNumber);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // A ringtone is refused without telephony, while notification and alarm sounds
                    // are still allowed.
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.dipdoundoun.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.miritix.dipdoundoun.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.miritix.dipdoundoun.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
            } else {
                stringId = R.string.error_could_not_get_selected_item;
            }
        } else {
            stringId = R.string.error_no_playlist;
        }

        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to labels for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resourceId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * -1 stands for no muted colour and leaves the controls' background as it is; the vibrant
     * colour goes to applyThemeColors either way, which reads -1 as use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    /**
     * Brings the cache service's per-track entries in line with the files on disk, the network and
     * the player. It runs off the main thread, reading activity fields through the activity
     * reference, and returns whether anything changed so onPostExecute can redraw the list. Each
     * loop checks isCancelled, so a cancel from syncCache or onStop stops it between tracks.
     */
    final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {
        Audio547120 activity;

        @Override
        protected final Boolean doInBackground(String... paths) {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network and Wi-Fi state are read once per run and used for every track.
                final boolean hasNet = NetworkState.isAvailable();
                final boolean hasWiFi = NetworkState.isWifiConnected();

                if (activity.audioService != null) {
                    // With another list playing, isCurrentPlaylistPlaying is false, so no row here
                    // takes the playing-state branch below.
                    boolean isCurrentPlaylistPlaying = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int nSong = 0; nSong < trackCount && !isCancelled(); nSong++) {
                        AudioItem item = activity.playlist.getItem(nSong);

                        if (item != null) {
                            // Cache entries are keyed by the item's URI.
                            String cacheKey = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);

                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

                                // Make the keep flag and state match the cached file.
                                if (cacheItem.keep) {
                                    // A kept entry loses keep when the network is down or its file
                                    // is missing. Example: keep true and no network gives keep
                                    // false and a redraw.
                                    if (!(hasNet && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeep(cacheKey, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNet && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads start only on Wi-Fi and only for remote items
                                // that are not live streams.
                                if (hasWiFi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylistPlaying || !isCurrentItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item of this list is set to STOPPED.
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current item becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other player state it is left alone and
                            // the loop moves on.
                            if (isCurrentPlaylistPlaying && isCurrentItem) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(cacheKey, newState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded rules run, and continue skips
                    // the update flag whenever an entry needs no change.
                    int trackCount = activity.playlist.size();
                    for (int nSong = 0; nSong < trackCount && !isCancelled(); nSong++) {
                        AudioItem item = activity.playlist.getItem(nSong);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

                                if (cacheItem.keep) {
                                    if (hasNet && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasNet && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(Boolean updatesMade) {
            // A cancelled task does not redraw, so only the newest sync touches the list.
            if (!isCancelled()) {
                if (updatesMade &&
                        activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Expands the refresh entry's action view when it exists; otherwise records the request in
     * refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item exists.
            refreshAnimating = true;
        }
    }

    /**
     * Clears a pending request even when no menu entry exists yet.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the controls from the service on each call. Without a service, or when it plays
     * another list, it disables the seek bar, zeroes both times, shows play and the no-track
     * label, and redraws the rows. Otherwise it sets the seek range to the duration, shows the
     * now-playing title unless another title is already shown, sets position and total time,
     * starts polling while playing and attaches the seek listener.
     */
    void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !this.isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Refresh the list in case the playing track marker is stale.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seconds = audioService.getCurrentPosition();

                if (seconds != -1) {
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalSeconds = audioService.getDuration();
                if (totalSeconds != -1) {
                    setTotalTimeText(TimeFormatter.format(totalSeconds));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                    // Only user drags seek, and only while the service plays this list; the code's
                    // own setProgress calls pass fromTouch false and so do not feed back into
                    // seekTo.
                    if (fromTouch && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
