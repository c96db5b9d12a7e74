/*
 * Control flows in through onStartCommand actions and the static onPlaylistLoaded hook, and out
 * through local broadcasts built by newBroadcast. play either resumes the loaded track or calls
 * startTrack. startTrack releases the old player, saving its position into the audio_cache.dat
 * map, prepares a new MediaPlayer asynchronously and lets onPrepared seek and start it. Every
 * state change goes through setState, which mirrors it into the playlist and runs the
 * once-a-second position broadcast only while playing. The static instance lets the worker-thread
 * hooks reach the service on the main thread.
 */
package com.miritix.dipdoundoun;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's asset folder,
 * downloaded tracks from their cache file, remote files and live streams from their URL. The
 * screens bind it, hand it their playlist, start it with the play, pause, stop, previous and next
 * actions and follow its local broadcasts (state, position, now-playing text, track, error).
 * Positions and durations are in seconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.miritix.dipdoundoun.audio.action.";
    private static final String BROADCAST = "com.miritix.dipdoundoun.broadcast.";
    private static final String EXTRA = "com.miritix.dipdoundoun.extra.";

    /** The running service, for the playlist managers' static hooks; null while none runs. */
    private static AudioService instance;

    /**
     * Where the last stopped track starts again, in seconds, if it is played again while the
     * restoring flag is set. STOP sets both; every hand-over from a screen clears them, so only
     * play requests from elsewhere (a finished download's) resume there.
     */
    public int savedPosition;
    private boolean restoring;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    /** Milliseconds to seek to once the track being prepared is ready. */
    private int startPosition;
    /**
     * Taken from PLAY requests and echoed in every STATE_CHANGED broadcast; it keeps its previous
     * value when a request omits it.
     */
    private int playerType;
    /** Id of the playlist a PLAY request waits for after sending its load intent, else null. */
    private String pendingPlaylistId;
    /**
     * Track index to play once the pending playlist arrives; -1 means its first track.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself every 1000 ms. setState removes it on every change and reposts it only
     * for Playing, so the updates stop when playback pauses, stops or fails.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
            broadcaster.sendBroadcast(intent);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a hook that runs after destruction finds no service and does nothing.
        instance = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which equals none of the action strings, so the call
        // only clears the pending request.
        String action = intent != null ? intent.getAction() : null;
        // Any newer request replaces one still waiting for its playlist.
        pendingPlaylistId = null;
        if (getPlayAction().equals(action)) {
            onPlayRequest(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only from Playing; while Preparing, Paused or Stopped it is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            if (state != PlaybackState.Stopped) {
                // getCurrentPosition is -1 while Preparing, and max turns that into 0. Example:
                // stopping at 83.4 s saves 83, and with restoring set the same item later restarts
                // at 83000 ms.
                savedPosition = Math.max(getCurrentPosition(), 0);
                restoring = true;
                releasePlayer();
                setState(PlaybackState.Stopped);
            }
        } else if (getPreviousAction().equals(action)) {
            // previous and next return false when the playlist does not move, and then the current
            // track is left as it is.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after killing the service the system does not recreate it just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * A request naming another playlist than the one held sends that playlist's load intent and
     * waits for onPlaylistLoaded to hand the list over.
     */
    private void onPlayRequest(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A null playlist id plays from the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent will never load the playlist, so the wait is
                    // abandoned.
                    pendingPlaylistId = null;
                }
            }
            // Returns even without a load intent, so a request for a playlist that cannot be
            // loaded is dropped instead of playing from the held list.
            return;
        }
        play(index);
    }

    /**
     * Plays track index of the playlist (the first one for -1); the track already loaded goes on
     * from where it is.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Any negative index becomes 0, not only -1.
        if (index < 0) {
            index = 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Only a Playing or Paused player holding the same track is kept; a Preparing or Stopped
        // player, or a different track, goes through startTrack and restarts.
        if ((state == PlaybackState.Playing || state == PlaybackState.Paused)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Makes index the current track and prepares a new player for it; onPrepared starts it, where
     * the track was left (its cache entry's position) unless a restored STOP position applies.
     */
    private void startTrack(int index) {
        // releasePlayer runs before the index and currentItem change, so the outgoing track's
        // position is stored under its own uri.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String key = playlist.getItemKey(index);
        int stored = cache != null ? cache.getItem(key).progress : 0;
        // Example: STOP at 83 s sets savedPosition to 83 and sets restoring, so replaying the same
        // item gives a startPosition of 83000 ms. Any other item, or restoring off, uses the
        // stored progress, which is already in milliseconds.
        startPosition = restoring && AudioItem.areSame(item, currentItem) ? savedPosition * 1000 : stored;
        // restoring is used once: it is cleared here whether or not it applied.
        restoring = false;
        currentItem = item;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set, so receivers see it even when
        // setDataSource then fails and fail reports Stopped.
        setState(PlaybackState.Preparing);
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(text);
        broadcaster.sendBroadcast(newBroadcast("TRACK_CHANGED"));

        // A downloaded track plays from its file in the cache both screens make current.
        String cachedFile = cache != null && cache.isCached(key) && new File(cache.getCachePath(key)).exists()
                ? cache.getCachePath(key) : null;
        streaming = cachedFile == null && !item.isAsset();
        try {
            if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is in milliseconds; 0 starts from the beginning without a seek.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes decide the next track; none left stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Both branches release the player while the state is still Playing, so progress is
        // stored; at the end the position equals the duration, which stores 0, and the track next
        // starts from the beginning.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops and reports the current track as unplayable; the screens show the message in their
     * title line.
     */
    private void fail() {
        // getNowPlayingText supplies the title, else the uri, as the message's argument.
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Where the track was left goes into its cache entry, in milliseconds: 0 once it was played to
     * its end; a live stream keeps none.
     */
    private void releasePlayer() {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Progress is saved only from Playing or Paused, where a player exists. Example: left at
        // 95000 of 180000 ms stores 95000, while 180000 of 180000 stores 0.
        if (cache != null && (isPlaying() || isPaused()) && !currentItem.type.isLiveStream()) {
            int position = player.getCurrentPosition();
            cache.setProgress(currentItem.uri, position < player.getDuration() ? position : 0);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the playlist too (its rows show it), runs the position broadcasts
     * while playing, and broadcasts the change.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Removed first, so at most one update run is ever queued.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, 1000);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a playlist; a PLAY
     * request waiting for that playlist then plays its track from it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper moves the hand-over off the manager's thread, onto the thread
        // that uses the service's fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id equals the pending one is taken; any other load, or one
                // arriving after a newer request cleared pendingPlaylistId, is ignored.
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager when it has expanded a playlist; handled as a load.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network rather than an asset or cache file. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // Integer division rounds down, so 83999 ms is reported as 83 s.
        return isPlaying() || isPaused() ? player.getCurrentPosition() / 1000 : -1;
    }

    public int getDuration() {
        int duration = isPlaying() || isPaused() ? player.getDuration() : -1;
        // A duration of 0 or less, such as the -1 MediaPlayer gives when none is known, is
        // reported as -1.
        return duration > 0 ? duration / 1000 : -1;
    }

    public void seekTo(int seconds) {
        if (isPlaying() || isPaused()) {
            // Seconds are turned into milliseconds; the call is ignored while Preparing or
            // Stopped.
            player.seekTo(seconds * 1000);
        }
    }

    /** The current track's title, else its URI; empty before any track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults SEQUENTIAL and OFF are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
