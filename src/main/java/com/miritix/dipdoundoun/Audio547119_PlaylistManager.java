/*
 * A background service that loads, expands and saves one shared playlist, handling each intent in
 * turn on its worker thread. Every step records a status both in a volatile field and in private
 * shared preferences, so the static getters (isLoading, isSaving, isExpanding) can report progress
 * to other components. The current playlist lives in a static field: a load stores it, an expand
 * reads and replaces it, and a save writes it out. A cancel intent is handled in onStartCommand on
 * the main thread, where it raises a flag and stops the loader or expander while onHandleIntent
 * may still be busy. Results go out as local broadcasts carrying the filename, playlist id or
 * status name as extras.
 */
package com.miritix.dipdoundoun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.dipdoundoun.Playlist.PlaylistBuilder;
import com.miritix.dipdoundoun.Playlist.PlaylistLoader;
import com.miritix.dipdoundoun.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in a background thread and
 * reports the results through local broadcasts. The current status is kept
 * in shared preferences so that it can be checked from other components.
 */
public class Audio547119_PlaylistManager extends IntentService
{
    private final static String ACTION_LOAD = Audio547119_PlaylistManager.getActionPrefix()
        + "action.LOAD";
    private final static String ACTION_EXPAND = Audio547119_PlaylistManager.getActionPrefix()
        + "action.EXPAND";
    private final static String ACTION_SAVE = Audio547119_PlaylistManager.getActionPrefix()
        + "action.SAVE";

    /**
     * Cancel anything currently being done.
     */
    protected final static String ACTION_CANCEL = Audio547119_PlaylistManager.getActionPrefix()
        + "action.CANCEL";

    private final static String EXTRA_FILENAME = "com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.miritix.dipdoundoun.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each resource-id extra names a string-array resource read by the expand action; an absent
     * extra gives 0.
     */
    private final static String EXTRA_FILES_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether or not to save the playlist after expanding it.
     */
    protected final static String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.dipdoundoun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.miritix.dipdoundoun.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.miritix.dipdoundoun.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Set in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcast message sent when a playlist has been loaded.
     * {@value #EXTRA_FILENAME} is the name of the file and
     * {@value #EXTRA_PLAYLIST_ID} is the ID of the playlist. When no playlist
     * is loaded, {@value #ACTION_BROADCAST_PLAYLIST_NOT_LOADED} or
     * {@value #ACTION_BROADCAST_ERROR} is sent instead.
     */
    protected final static String ACTION_BROADCAST_PLAYLIST_LOADED = Audio547119_PlaylistManager.getActionPrefix()
        + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast message sent when a playlist has been expanded. Use
     * {@value #EXTRA_PLAYLIST_ID} to get the ID of the playlist.
     */
    protected final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = Audio547119_PlaylistManager.getActionPrefix()
        + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast message sent from one of the other playlist actions to indicate
     * something is wrong. Use {@value #EXTRA_STATUS} for getting the status of
     * the playlist. Use broadcastError to send this message.
     */
    protected final static String ACTION_BROADCAST_ERROR = Audio547119_PlaylistManager.getActionPrefix()
        + "broadcast.ERROR";

    /**
     * Broadcast message sent when no playlist could be loaded. Use
     * {@value #EXTRA_STATUS} and {@value #EXTRA_FILENAME} for getting the
     * status of the operation and the filename.
     */
    protected final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = Audio547119_PlaylistManager.getActionPrefix()
        + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Message broadcast saying the playlist has been saved successfully.
     * {@value #EXTRA_FILENAME} is the name of the file.
     */
    protected final static String ACTION_BROADCAST_PLAYLIST_SAVED = Audio547119_PlaylistManager.getActionPrefix()
        + "broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these objects on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistBuilder expander = null;
    /**
     * Mirrored into shared preferences by setStatus; the field is what broadcasts put in
     * EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Raised by a cancel intent in onStartCommand and checked by the load and expand actions.
     */
    private volatile boolean cancelled;

    public Audio547119_PlaylistManager()
    {
        super(Audio547119_PlaylistManager.class.getSimpleName());
    }

    /**
     * A maximum age of 0 turns off the staleness check, which loadPlaylist applies only to
     * positive values; without this extra the load action would use a one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent getPlaylistIntent = new Intent(ACTION_LOAD, null, context,
                Audio547119_PlaylistManager.class);
        getPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        getPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return getPlaylistIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. Cancel leaves the status as it was; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
        final long maxAgeInMillisecs)
    {
        Playlist rc = null;
        
        // A fresh loader each call, stored in the field, so that a cancel from onStartCommand
        // reaches this load.
        this.loader = new PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The time is taken before loading, so time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                    rc = null;
                    if (this.loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
                }
                else
                {
                	// A negative age, meaning a timestamp in the future, counts as stale as well.
                	// With a one-day maximum (86,400,000 ms) and a file saved 25 hours earlier,
                	// age is 90,000,000, so the status becomes STALE.
                	long age = now - this.loader.timestamp;
                	if ((maxAgeInMillisecs > 0) &&
                		((age < 0) || (age > maxAgeInMillisecs)))
                	{
                		setStatus(LoadStatus.STALE);
                		rc = null;
                	}
                	else
                	{
                        rc = this.loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(rc);
                	}
                }
            }
            catch (final FileNotFoundException e)
            {
                rc = null;
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                rc = null;
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return rc;
    }

    /**
     * Get the status of the playlist being loaded.
     * 
     * @param context Context used to read the status.
     * @return Status of the service regarding loading or refreshing a playlist.
     */
    static LoadStatus getStatus(final ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        LoadStatus rc = LoadStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those written by setStatus.
        final SharedPreferences prefs = context.getSharedPreferences("com.miritix.dipdoundoun.Audio547119.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // valueOf throws for any string that is not a LoadStatus name; setStatus only ever
            // stores name() values.
            rc = LoadStatus.valueOf(prefs.getString("STATUS",
                LoadStatus.UNKNOWN.name()));
        }
        return rc;
    }

    /**
     * Part of an Intent to indicate which service is being accessed.
     * 
     * @return Prefix of the actions and broadcasts of this service.
     */
    static public String getActionPrefix()
    {
        // Also the prefix of the broadcast actions, so receivers can filter on it.
        return "com.miritix.dipdoundoun.Audio547119.PlaylistManager.";
    }

    /**
     * Get the current playlist.
     * 
     * @return Current playlist or null if none loaded yet.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio547119_PlaylistManager.currentPlaylist;
    }

    /**
     * Replaces the playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(final Playlist p)
    {
        Audio547119_PlaylistManager.currentPlaylist = p;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return Audio547119_PlaylistManager.getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Used to determine whether or not Expanding or Load is in action.
     * 
     * @param context Context used to get status of service.
     * @return Whether Expand or Load is occurring.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final LoadStatus status = Audio547119_PlaylistManager.getStatus(context);

        // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
        // during an expand.
        return (status == LoadStatus.LOADING)
            || (status == LoadStatus.EXPANDING);
    }

    /**
     * Is in the process of saving or expanding a playlist?
     * 
     * @param context Used to get status of service.
     * @return Whether or not saving or expanding a playlist is in progress.
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final LoadStatus status = Audio547119_PlaylistManager.getStatus(context);

        return (status == LoadStatus.SAVING)
            || (status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is cancelled on destroy, but not while saving, because savePlaylist
        // reuses the loader field for the save.
        if ((this.status != LoadStatus.SAVING) && (this.loader != null) &&
            (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = LoaderState.CANCELLED;
        }

        if ((this.expander != null) &&
            (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Each action sets its status first, so getStatus reflects the work while it runs.
            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent, since
                // createLoadIntent always puts 0.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // One day

                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist p = this.loadPlaylist(filename,
                        maxAgeInMillisecs);

                    // Cancellation is checked after loadPlaylist returns and wins over its result,
                    // so even a loaded playlist ends in CANCELLED_LOADING and an error broadcast.
                    if (this.cancelled ||
                        ((this.loader != null) && this.loader.isCancelled()) ||
                        ((this.expander != null) && this.expander
                            .isCancelled()))
                    {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (p != null)
                    {
                        if (p != null)
                        {
                            final Intent loadBroadcast = new Intent();

                            loadBroadcast
                                .setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            Audio547119_PlaylistManager.currentPlaylist = p;
                            loadBroadcast.putExtra(EXTRA_FILENAME, filename);

                            loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            this.broadcastManager.sendBroadcast(loadBroadcast);
                        }
                    }
                    else
                    {
                        final Intent loadBroadcast = new Intent();

                        loadBroadcast
                            .setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        loadBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                        loadBroadcast.putExtra(EXTRA_FILENAME, filename);

                        this.broadcastManager.sendBroadcast(loadBroadcast);
                    }
                }
                else
                {
                    // Reached for a null or empty filename.
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(LoadStatus.EXPANDING);

                // Expanding needs a current playlist; without one the action ends in
                // ERROR_EXPANDING with no id in the broadcast.
                final Playlist p = Audio547119_PlaylistManager.currentPlaylist;

                if (p != null)
                {
	                final String playlistId = p.id;
	                // All four resource ids must be passed, because getStringArray throws
	                // Resources.NotFoundException for an id of 0.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
	                    0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
	                    0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
	                    0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
	                    0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                boolean saveAfterExpanding = false;
	
	                // A null filename passes this test, so saving can be requested with no name;
	                // savePlaylist then sets ERROR_SAVING.
	                if (!"".equals(filename))
	                {
	                    saveAfterExpanding = intent.getBooleanExtra(
	                        EXTRA_SAVE_AFTER_EXPANDING, false);
	                }

	                Playlist expanded;
	
	                if (this.cancelled)
	                {
	                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, p.id);
	                    expanded = null;
	                }
	                else if (p != null)
	                {
	                    final Resources r = this.getResources();
	                    if (r != null)
	                    {
	                        // The builder starts from the current playlist's id and title, and its
	                        // track fields and asset path are copied from that playlist before
	                        // addTracks is given the four arrays.
	                        this.expander = new PlaylistBuilder(p.id, p.title);
	                        if (this.expander != null)
	                        {
	                            String filesA[] = r.getStringArray(filesResId);
	                            String titlesA[] = r.getStringArray(titlesResId);
	                            String descriptionsA[] = r
	                                .getStringArray(descriptionsResId);
	                            String trackTypesA[] = r
	                                .getStringArray(trackTypesResId);

	                            final PlaylistBuilder builder = this.expander;
	                            builder.tracks = p.tracks;
	                            builder.trackFiles = p.trackFiles;
	                            builder.trackTitles = p.trackTitles;
	                            builder.trackTypes = p.trackTypes;
	                            builder.path = p.assetFolder;
	                            expanded = builder
	                                .addTracks(filesA, 
	                                    titlesA, descriptionsA, trackTypesA).build();
	                        }
	                        else
	                        {
	                            expanded = null;
	                        }
	                    }
	                    else
	                    {
	                        expanded = null;
	                    }
	                }
	                else
	                {
	                    expanded = null;
	                }
	
	                // A cancel during the build wins over the result, so nothing is stored or
	                // broadcast as expanded.
	                if ((this.expander != null) &&
	                    this.expander.isCancelled())
	                {
	                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, playlistId);
	                }
	                else if (expanded != null)
	                {
	                    this.setStatus(LoadStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expanded);
	
	                    if (expanded != null)
	                    {
	                        Intent expandBroadcast = new Intent();
	
	                        expandBroadcast
	                            .setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	                        expandBroadcast
	                            .addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the current one before the broadcast
	                        // goes out.
	                        Audio547119_PlaylistManager.currentPlaylist = expanded;
	                        expandBroadcast.putExtra(EXTRA_PLAYLIST_ID,
	                            expanded.id);
	                        this.broadcastManager.sendBroadcast(expandBroadcast);
	                    }
	
	                    // The save runs after the expanded broadcast, so the status moves on from
	                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    {
	                        this.savePlaylist(expanded, filename);
	                    }
	                }
	                else
	                {
	                    this.setStatus(LoadStatus.ERROR_EXPANDING);
	                    this.broadcastError(null, playlistId);
	                }
                }
                else
                {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // gives ERROR_SAVING.
                this.savePlaylist(Audio547119_PlaylistManager.currentPlaylist,
                    filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do cancelling in onStartCommand.
            }
        }
    }

    private void savePlaylist(final Playlist p, final String filename)
    {
        if ((p != null) && (filename != null) && !"".equals(filename))
        {
            this.setStatus(LoadStatus.SAVING);
            // The loader is built around the playlist to save it; with status SAVING, onDestroy
            // will not cancel it.
            this.loader = new PlaylistLoader(p);
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    this.setStatus(LoadStatus.SAVED);
                    final Intent saveBroadcast = new Intent();

                    saveBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(saveBroadcast);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    this.setStatus(LoadStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
        else
        {
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes the preference synchronously, so a getStatus right after sees the new value;
     * it blocks only the calling thread.
     */
    private void setStatus(final LoadStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = this
            .getSharedPreferences("com.miritix.dipdoundoun.Audio547119.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null)
            {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the status before sending the error.
        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
        final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can act
        // while onHandleIntent is still busy with an earlier intent.
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // stopSelf with no start id stops the service at once, which leads to onDestroy.
            this.stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
