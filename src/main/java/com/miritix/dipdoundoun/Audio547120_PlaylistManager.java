/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. onStartCommand runs on the main thread and sees CANCEL before
 * it is queued, so it can flag the loader and expander while onHandleIntent is still busy.
 * onHandleIntent then handles LOAD, EXPAND and SAVE one at a time. The playlist last loaded or
 * expanded is held in a static field that EXPAND and SAVE read, so a successful LOAD or a
 * setCurrentPlaylist call must come first. Each status change is also written to shared
 * preferences, so other components can poll it through the static read helpers.
 */
package com.miritix.dipdoundoun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio547120_PlaylistManager extends IntentService {
    /**
     * Request actions matched in onStartCommand and onHandleIntent; because they are private,
     * outside code reaches this service only through intents built inside this class.
     */
    private static final String ACTION_LOAD =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.action.CANCEL";

    /**
     * When absent, the resource-id extras default to 0, the max age to one day and the save flag
     * to false.
     */
    public static final String EXTRA_FILENAME = "com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.dipdoundoun.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.dipdoundoun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outgoing broadcast actions; each starts with the string returned by getActionPrefix, so a
     * receiver can match all of them on that prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.miritix.dipdoundoun.Audio547120.PlaylistManager.broadcast.ERROR";

    /**
     * STATUS carries the LoadStatus name current at the moment the broadcast is sent.
     */
    public static final String EXTRA_STATUS = "com.miritix.dipdoundoun.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preferences file that stores the latest status under the key "STATUS" for
     * readStatus.
     */
    private static final String PREFS_NAME = "com.miritix.dipdoundoun.Audio547120.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance between requests; it changes only in
     * the broadcast methods and in setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Nothing in this class clears the flag, so it stays true for the rest of this instance; a new
     * instance starts with it false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio547120_PlaylistManager() {
        super("Audio547120_PlaylistManager");
    }

    /**
     * CANCEL is acted on here rather than in the queue so it can reach work already running: the
     * loader is marked cancelled, the expander is asked to cancel and the service is asked to
     * stop. The intent is still passed to super, so it is also queued and reaches onHandleIntent
     * as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        if(intent!=null){
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled=true;
                if(loader!=null)
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander!=null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness test in
     * loadPlaylist, so a saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context contextParam,String filenameParam)
    {
        Intent intent=new Intent(
                ACTION_LOAD,
                null,
                contextParam,
                Audio547120_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,filenameParam);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast method can use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left alone; in every
        // other status a running or pending loader or expander is cancelled before the service
        // goes away.
        if(status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()) )
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; the 0 set by createLoadIntent means no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename) ) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns and wins over any result. It
                    // also counts an expander still held from an earlier EXPAND in the same
                    // instance.
                    if (cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() )) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Besides broadcasting, this stores the playlist as currentPlaylist for
                        // later EXPAND and SAVE requests.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // loadPlaylist has already set the status (STALE, NOT_FOUND or
                        // ERROR_LOADING), and the broadcast carries it so receivers can tell these
                        // cases apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist newPlaylist = null;
                // A local snapshot, so a setCurrentPlaylist call from another thread cannot swap
                // the playlist partway through the expansion.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, such as the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty filename. A null filename passes
                    // this test but is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename) &&
                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if (existingPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {

                            // The builder reuses the existing id and title, so the expanded
                            // playlist takes the place of the current one under the same id.
                            expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);

							if (expander != null) {
                                // New tracks come from packaged string-array resources, not from a
                                // file.
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                // Copy audio directories
                                expander.audioDirectory = existingPlaylist.audioDirectory;
                                // The directory, artist and asset-folder fields are copied so that
                                // the rebuilt playlist resolves its audio in the same places as
                                // the existing one.
                                expander.downloadDirectory = existingPlaylist.downloadDirectory;
                                expander.cacheDirectory = existingPlaylist.cacheDirectory;
								expander.artist = existingPlaylist.artist;
                                // The builder's path field takes the existing playlist's
                                // assetFolder.
                                expander.path = existingPlaylist.assetFolder;

                                newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel during the build wins even if build returned a playlist, so a
                    // partial result is never broadcast or stored.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told first; then broadcastPlaylistExpanded stores
                        // newPlaylist as currentPlaylist and announces its id.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(playlistId, newPlaylist);

                        if (saveAfterExpanding) {
                            // Saving overwrites the status with SAVING and then SAVED or
                            // ERROR_SAVING, so after a successful expand-and-save, readStatus
                            // reports SAVED rather than EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error broadcast carries only the status.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist existingPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(existingPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file. On cancel the status is left
     * as the caller set it (LOADING); a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent loading is not counted in
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed() ) {
                    if (loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
                    return playlist;
                } else {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age
                    // is 172,800,000, which exceeds maxAge, so the result is STALE. A negative
                    // age, meaning a timestamp in the future, is also STALE. A maxAge of 0 or less
                    // skips the test.
                    if ( maxAgeMillisecs > 0L && ( age < 0L  || age > maxAgeMillisecs) ) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    } else {
                        // The playlist is built only after the freshness test passes, and
                        // AudioService is told about it only in this case.
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Register the current playlist with the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, apart from other I/O errors, so
                // the not-loaded broadcast can report it.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field serves broadcasts from this instance, and the preference serves readStatus in
     * other components. commit writes synchronously, which blocks only the worker thread.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Replacing loader with one that wraps the playlist is what makes onDestroy skip cancelling it
     * while status is SAVING. A null playlist, or a null or empty filename, gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                ! "".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Together with broadcastPlaylistExpanded, this is where currentPlaylist changes as a side
     * effect of a successful result.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);

        }
    }

    /**
     * currentPlaylist is left unchanged, so an earlier playlist stays available to EXPAND and
     * SAVE.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(String existingPlaylistId, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The stored playlist is replaced before the broadcast goes out, so a receiver that
            // calls getCurrentPlaylist sees the expanded version.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either being
     * absent; the status is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared prefix of every action string here, useful for matching all of this service's
     * broadcasts.
     */
    public static String getActionPrefix() {
        return "com.miritix.dipdoundoun.Audio547120.PlaylistManager.";
    }

    /**
     * The stored name is turned back into a constant with valueOf, so it must match a current
     * LoadStatus constant. With no file or no key the result is UNKNOWN.
     */
    static LoadStatus readStatus(ContextWrapper context) {

        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the stored status, not the instance field, so they work from any
     * component, including when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status ==LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status ==LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status ==LoadStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD request.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
