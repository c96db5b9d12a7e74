/*
 * Runs a music screen that shows one playlist in a RecyclerView and drives playback through a
 * bound AudioService, with a bar of play, pause, previous, next, shuffle and repeat controls. The
 * list is built directly from resource arrays or, when it is expandable, loaded and expanded by
 * Audio547119_PlaylistManager, whose local broadcasts hand the result back through its static
 * current playlist. Playback state reaches the screen through AudioService broadcasts and the
 * service connection, and a background CacheSyncTask reconciles each track's AudioCacheService
 * entry with the list and the player. Both services are bound and all receivers registered in
 * onStart and released in onStop, so the callbacks run only while the activity is started. Context
 * menu actions set a track as ringtone, notification or alarm sound after write-settings and
 * storage permission steps, share it, download it or show its metadata in a dialog.
 */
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
 * Implements the adapter's row click and context-menu callbacks, so a tapped row goes to playTrack
 * and a long press builds its menu here; the View click listener serves the player bar buttons.
 */
public class Audio547119 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * When set, onServiceConnected and refreshAdapter start track 0 once both the service and the
	 * list exist, then clear it; onCreate clears it on every creation.
	 */
	private boolean autoPlayPending;
	/**
	 * Refresh action item, captured in onCreateOptionsMenu only for a refreshable list; it stays
	 * null until the menu exists, which showRefreshItem and hideRefreshItem check before touching
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * instance when both describe the same list, so later changes to it also reach the service.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// 1: Ringtone, 2: Notification Sound, 3: Alarm Sound
	private int pendingRequestCode = -1;

	// Track index of the pending request:
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean pausedForRetain;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheBinding cacheServiceHandle;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs: syncCache cancels the previous task before starting another, and
	 * onStop cancels and drops it.
	 */
	private Audio547119.CacheSyncTask loadTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private View trackInfoView;
	/**
	 * Item whose metadata the info dialog is waiting for. It is saved under GettingTrackInfo, so a
	 * recreated screen prepares the spinner dialog again for the same item.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; it is cancelled when the spinner is cancelled or the activity is
	 * destroyed, and cleared when a result or failure arrives.
	 */
	MetadataTask pendingTrackInfoTask;
	/**
	 * True for an expandable list; onCreateOptionsMenu then keeps the refresh item, otherwise it
	 * removes it. Saved across recreation as NeedRefreshAction.
	 */
	private boolean needRefresh;
	/**
	 * Last text shown as the track title, kept even when the view is missing and saved as
	 * StatusText. Several checks compare it with the no_track string to decide whether to
	 * overwrite or blank the title.
	 */
	private String statusText;

	// For toasts, since multiple toasts can be queued up and we want them to be immediately updated:
	private Toast toast = null;

	/**
	 * Tint for play, pause, previous, next and the time and title texts; applyToolbarColor
	 * replaces this starting value from the toolbar theme or the swatch color.
	 */
	private int normalColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off states; applyToolbarColor derives it
	 * from the toolbar theme color and normalColor.
	 */
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound is set by onServiceConnected; serviceBindPending marks a bindService call still
	 * waiting for its callback, so onStart and playTrack do not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
	 * fresh start and reset to -1 once used, so one launch plays it at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Switches for the context menu entries and the toolbar share button. onContextItemSelected
	 * checks them again before acting, so a disabled entry does nothing even if its menu item
	 * arrives.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	// Stream URL that is not queried for metadata again:
	volatile String lastFailedUrl;
	/**
	 * True when Playlist.isExpandable says the resource arrays need expansion; then onStop saves
	 * the list and onRestart reloads or re-expands it. Saved as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshPending;

	/**
	 * Visibility the blink runnable applies on its next run; it flips after each run.
	 */
	private boolean blinkVisible = false;

	private AudioService audioService;
	/**
	 * Created with the activity, so it posts to the main thread; dialog changes from metadata
	 * callbacks and from onPrepareDialog go through it.
	 */
	private final Handler handler = new Handler();

	// Content info dialog fields
	boolean showingTrackInfo;
	/**
	 * Values shown in the track info dialog. onPrepareDialog hides the heading, rule and text of
	 * each section whose value is null or empty, and onSaveInstanceState keeps them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, read from the live view when state is saved so a recreated
	 * dialog scrolls back to it.
	 */
	int trackInfoScrollY;

	/**
	 * Index handed to ColorResolver.getAppName for the share fallback text; looked up once in
	 * onCreate while it is still -1.
	 */
	int defaultNameIndex = -1;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. The binder is a ServiceBinder whose reference holds the service
	 * instance; if that reference is empty, audioService stays null and the playlist steps below
	 * are skipped.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			updateControls();

			// The blink is started from the service's current state, because a Paused broadcast
			// sent before this screen registered would not reach the receiver.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				// If we're paused, makes sure time blink is going:
				if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinkHelper != null)) {
					blinkHelper.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {

				// If we have a current playlist, either "adopt" the audio service's current
				// playlist if it matches, or tell the audio service to play the current playlist:
				Playlist update = audioService.getPlaylist();
				// Three cases: the service holds the same list, which is adopted so both share one
				// instance; it holds no list or an empty one, which then receives this screen's
				// list; or it holds a different non-empty list, which is left alone.
				if ((update != null) && (update.size() != 0)) {
					if (playlist.isSamePlaylist(update)) {
						playlist = update;
						audioService.savedPosition = 0;
						audioService.setRestoring(false);

						// We have a new list; update the adapter:
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(update);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.savedPosition = 0;
					audioService.setRestoring(false);
				}

				// An explicit AutoPlayTrack index wins over the plain autoplay flag, and both are
				// cleared once used so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the saved preferences, which both modes are read
			// from wherever they are shown.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Connection to AudioCacheService. On connect it sets the cache file name to audio_cache.dat,
	 * calls mergeAndDelete with this screen's own cache file name, and then runs a sync so the
	 * rows show cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.reference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio547119_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheServiceHandle = null;
		}
	};

	// Toggles the visibility of the current time while paused:
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// The first run hides the time because blinkVisible starts false; each run then flips
			// the flag, so repeated runs make the text blink. resetTimeBlink stops the timer and
			// forces the text visible again.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current time to the service's position, then reposts itself on the
	 * seek bar one second later only while the service is playing, so polling ends by itself on
	 * pause or stop. updateControls starts it.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			// A position of -1 is shown as 0:00 in the time text.
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setTimeCurrent("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Reconciles each list item with AudioCacheService on a background thread and returns true
	 * when any entry changed, which makes onPostExecute redraw the rows. The activity field must
	 * be set before execute, as syncCache does, and the loop stops early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio547119 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;

			// Returns false at once while the list or the cache service is missing; syncCache runs
			// again when each of them arrives.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean persistentCaching = CacheSettings.isPersistentCaching();
				boolean startDownloading = CacheSettings.isAutoDownloading();

				// With the player bound, the loop also reconciles play states; without it, only
				// the keep flag and the downloaded state are checked.
				if (activity.audioService != null) {
					// currentItem is the service's current item only when the service plays this
					// same list; otherwise AudioItem.empty() is used, so no row counts as current.
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.sameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A kept entry stays kept only while persistent caching is on and
								// its cache file is named and exists; otherwise keep is cleared.
								// For example, turning persistent caching off clears keep on every
								// kept entry of the list at the next sync.
								if (cacheItem.keep) {
									boolean found = persistentCaching && (activity.audioCacheService != null)
											&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

									// Clear the "keep" flag if the cache file is gone:
									if (!found) {
										activity.audioCacheService.setKeep(uri, false);
										result = true;
									}
								} else {
									// If we cache it persistently, set the keep flag. Otherwise, set
									// the status back to NONE:
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean found = persistentCaching && (activity.audioCacheService != null)
												&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
												&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
										if (found) {
											activity.audioCacheService.setKeep(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto downloading on, a queued remote item that is not a
								// live stream starts downloading. A PLAYING or STREAMING entry
								// that is not the service's current track of this list is set to
								// STOPPED, so only one row shows as playing.
								if (startDownloading && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
										&& (!isPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track's entry becomes STREAMING or PLAYING while playing
							// and PAUSED while paused; other player states leave it as it is. This
							// step runs whether or not the uri had a cache entry before.
							if (isPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player the same keep and downloaded checks run, but play states
					// are not touched.
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.keep) {
									boolean found = persistentCaching && (activity.audioCacheService != null)
											&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

									// Clear the "keep" flag if the cache file is gone:
									if (!found) {
										activity.audioCacheService.setKeep(uri, false);
										result = true;
									}
								} else {
									// If we cache it persistently, set the keep flag. Otherwise, set
									// the status back to NONE:
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean found = persistentCaching && (activity.audioCacheService != null)
												&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
												&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
										if (found) {
											activity.audioCacheService.setKeep(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean syncResult = (Boolean) result;
			// A cancelled task leaves the rows as they are, since a newer sync has replaced it or
			// the activity is stopping.
			if (!isCancelled()) {
				if (syncResult && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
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
		// cancel(true) lets a running loop stop at its next isCancelled check instead of finishing
		// over the whole list.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new CacheSyncTask();
		loadTask.activity = this;
		loadTask.execute();
	}

	// Receives broadcasts from AudioService:
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// If we're not playing, we don't need to respond to broadcasts:
				return;
			}
			// The STATE extra holds a PlaybackState constant name, which valueOf turns back into
			// the enum for the switch below.
			if ("com.miritix.dipdoundoun.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.miritix.dipdoundoun.extra.STATE");
				intent.getIntExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the now-playing text and the pause button at once, stops the
				// blink and resets bar and time to 0:00 before any position arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;

				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;

				// Paused keeps the last position on screen and starts the time blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;

				// seekBar is null after onStop, so it is looked up again before being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					updatePlayPauseButtons(false);
					resetTimeBlink();

					// Clear the track title:
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// The adapter needs to know about state changes:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miritix.dipdoundoun.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes in SEEK_POSITION, 0 when missing, and moves the bar and the
				// time text together.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.miritix.dipdoundoun.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.miritix.dipdoundoun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows no_track. While the player is stopped any other
				// text is blanked, unless the title already reads no_track.
				String nowPlaying = intent.getStringExtra("com.miritix.dipdoundoun.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.miritix.dipdoundoun.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.miritix.dipdoundoun.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast replaces the title with its message; without a message the
				// title stays as it is.
				String errorMessage = intent.getStringExtra("com.miritix.dipdoundoun.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results, RINGTONE_SET and ERROR.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.dipdoundoun.SetRingtoneService.RINGTONE_SET".equals(action)) {} else if ("com.miritix.dipdoundoun.SetRingtoneService.ERROR"
					.equals(action)) {}
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded lists replace this screen's
	 * list, keep the saved shuffle and repeat modes and are passed to the service; a failed load
	 * starts an expansion, and a failed expansion hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is swapped: true when the service has no list or holds
				// the same list as the old one, so the service then takes the new list too.
				boolean wasPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// The saved modes overwrite the loaded list's values, so the user's last choice
				// survives a reload.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist listInfo = Audio547119_PlaylistManager.getCurrentPlaylist();
				if (listInfo != null) {
					playlist = listInfo;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// We have a new list; update the adapter:
					refreshAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded list is written back through savePlaylist after its modes were
					// replaced.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.savedPosition = 0;
					}

					updateControls();

					if ((audioService != null) && isPlayingThisPlaylist()) {
						// If we're paused, makes sure time blink is going:
						if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								&& (blinkHelper != null)) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The list could not be loaded, so expand it:
				expandPlaylist();
			} else if ("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case but without saving; the refresh progress is hidden
				// whether or not the manager returned a list.
				boolean wasPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist listInfo = Audio547119_PlaylistManager.getCurrentPlaylist();
				if (listInfo != null) {
					playlist = listInfo;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// We have a new list; update the adapter:
					refreshAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.savedPosition = 0;
					}
				}

				hideRefreshItem();
			} else if ("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {} else if ("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// STATUS holds a LoadStatus name. Only a failed expansion changes the screen, by
				// hiding the refresh progress; load and save errors change nothing here.
				String status = intent.getStringExtra("com.miritix.dipdoundoun.PlaylistManager.extra.STATUS");
				if (status != null) {
					LoadStatus loadStatus = LoadStatus.valueOf(status);
					switch (loadStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track:
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and a list exist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();
				// matchesContent is checked against the field playlist, which both callers have
				// just set to newPlaylist. When the content differs but the list is the same one,
				// the service's current track is carried over; a different list returns early
				// without touching the service.
				if (!currentPlaylist.matchesContent(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index no longer points at the same item in the new list,
					// the item is looked up again, first with indexOf, then by uri. Example: the
					// service plays item X at index 2 and the expanded list has X at 5, so
					// currentTrack becomes 5; if X is gone, -1 is not a valid index and the new
					// list keeps its own index.
					int currentTrack = currentPlaylist.getCurrentIndex();
					if ((currentTrack == -1)
							|| !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentTrack = newPlaylist.indexOf(currentAudioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's playback state, which savePlaylistState later
				// stores under playerState.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no list, or holds this same list or matching content;
			// the service then plays from the new instance.
			audioService.setPlaylist(newPlaylist);
			audioService.savedPosition = 0;
		}
	}

	/**
	 * @param position Index of track to play (zero-based).
	 */
	private void playTrack(int position) {
		// The list's current index is set first, so the list the service receives already points
		// at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The adapter's item decides whether the index is usable: with no adapter, or no item at
		// that index, nothing plays, although the list's index has already been set.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}

		// Nothing starts while the service reference is null.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.savedPosition = 0;
			audioService.setRestoring(false);
			// The play action comes from the service itself, with the index in TRACK_INDEX;
			// starting the service keeps it running beyond this screen's binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.miritix.dipdoundoun.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear cached track title ref:
			trackTitleView = null;

			// If service-binding isn't complete yet, wait for that:
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * The view lookup is cached and retried while the view is missing, so calls made before the
	 * controls exist change nothing; setTimeTotal works the same way.
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Builds the string audio_event from the lowercased word Audio.
	 */
	private static String getEventName() {
		return (("Audio").toLowerCase() + "_event");
	}

	/**
	 * Turns a RingtoneManager type into the display name used in the error toasts of
	 * setRingtoneOfType.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted. Callers translate alarm request
			// code 3 into TYPE_ALARM before calling.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Checks, in order: external storage mounted, a list present, a valid index with an item, not
	 * a live stream, and for a ringtone a phone device; each failure shows a long toast naming the
	 * problem. Only then is SetRingtoneService started with the item, the list's asset folder and
	 * the type.
	 */
	private void setRingtoneOfType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// The ringtone is refused on devices without telephony.
					if (!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.miritix.dipdoundoun.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.miritix.dipdoundoun.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.miritix.dipdoundoun.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * statusText is stored even when the view is missing, so the title can be restored after
	 * recreation or reapplied later.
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
	 * The group id carries the action and the item id the row position, which
	 * onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info. Track info is offered only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only on devices with telephony. setRingtoneOfType
				// refuses the ringtone elsewhere as well.
				if (ringtoneMenuEnabled && isCellularPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Builds a list descriptor with this screen's path, source, saved modes and id, stores it as
	 * the manager's current playlist and asks the manager to expand it from the four resource
	 * arrays and save the result. The answer comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {

		// Launch service to expand the playlist:
		Intent intent = new Intent("com.miritix.dipdoundoun.Audio547119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547119_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio547119/playlist_984987_861315_547119";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		// The id is the class name, the same as for the resource-built list in onCreate.
		builder.id = getClass().getName();
		Playlist playlistInfo = builder.build();

		Audio547119_PlaylistManager.setCurrentPlaylist(playlistInfo);
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547119_track_files);
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547119_track_titles);
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547119_track_descriptions);
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547119_track_types);

		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME", "Audio547119_playlist.json");
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the refresh progress now, or once the menu exists.
		showRefreshItem();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// If we're playing this list, show pause button. Otherwise show play button.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE from getPrefs with SEQUENTIAL as default. valueOf never returns null, so
	 * the fallbacks to the list, the service and SEQUENTIAL apply only when getPrefs gives null; a
	 * stored name that is no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode
					.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Same as getSavedShuffleMode for REPEAT_MODE, with OFF as the default and final fallback.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Builds the controls, restores the saved dialog, title and refresh state, and starts the
	 * list: an expandable list is requested from the manager, any other list is built at once from
	 * resources. Services and receivers come later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title:
		setToolbarTitle(R.string.Audio547119_activity_title);

		// Inflate the music controls:
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is replaced by music_controls; NO_ID lets the inflated root keep the id from
		// its own layout instead of being given a new one.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Shuffle/Repeat Indicators:
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// R.id.recycler must exist in the layout: recyclerView is used without a null check here
		// and in several other methods.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameIndex == -1) {
			defaultNameIndex = ColorResolver.getDefaultNameIndex(this);
		}

		boolean gettingTrackInfo;
		// A restored state brings back the values saved in onSaveInstanceState; a saved pending
		// item also counts as fetching track info, which affects the list load below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreating the screen does not play the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the playlist:
		if (!Audio547119_PlaylistManager.isLoading(this)) {
			// The list is built here only when the manager is not already loading it; during a
			// load its broadcast delivers the list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio547119_track_types,
					R.array.Audio547119_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is
				// shown or being fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? (24 * 60 * 60 * 1000L) : 0L);
			} else {
				// A list that needs no expansion is built synchronously from the four arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio547119/playlist_984987_861315_547119";
				builder = builder.fromResources(this, R.array.Audio547119_track_files, R.array.Audio547119_track_titles,
						R.array.Audio547119_track_descriptions, R.array.Audio547119_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// During a running load only a fresh start recomputes the refresh flags; a restored
			// start keeps the saved ones.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Audio547119_track_types,
						R.array.Audio547119_track_files);
				playlistExpandable = needRefresh;
			}

			if (Audio547119_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Make the hardware volume controls affect the music stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Asks the manager to load the list from Audio547119_playlist.json, passing maxCacheAge as
	 * MAX_AGE_MILLISECS; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheAge) {
		Intent intent = new Intent("com.miritix.dipdoundoun.Audio547119.PlaylistManager.action.LOAD", null, this, Audio547119_PlaylistManager.class);
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME", "Audio547119_playlist.json");
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise refreshPending records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		refreshPending = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapses the action view if there is one and always drops a pending request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * The first call creates the adapter with this activity as click and context-menu listener;
	 * later calls hand the existing adapter the new list. Each call also reruns the cache sync and
	 * restores the row saved by savePlaylistState.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547119);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();

		// Restore list scroll position:
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(scrollPosition);
			}
		}

		// Autoplay needs a bound service. It plays when the service is stopped, or paused on
		// another list, so a service already playing keeps playing; autoPlayTrack is cleared
		// either way.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (!autoPlayPending) {
						return;
					}
					boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row and, with a list, its player state and current index in
	 * the activity's own preferences file, apart from the mode file of getPrefs. commit writes
	 * synchronously before returning.
	 */
	private void savePlaylistState() {
		if (this.layoutManager == null) {
			return;
		}
		// NO_POSITION means no row is fully visible, and 0 is stored instead.
		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);

				// Save track and player state too:
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The keys must match those read in onCreate. The scroll offset is read from the dialog only
	 * while it is shown; otherwise no offset is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		if (pendingTrackInfoItem != null) {
			outBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outBundle.putString("LastBad7Html", lastFailedUrl);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);

		outBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
		outBundle.putBoolean("NeedRefreshAction", needRefresh);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outBundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds both services and registers the four local receivers. Each receiver field is null
	 * after onStop, so every start registers each receiver once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service:
		if (!serviceBound && !serviceBindPending) {
			// The pending flag stops a second bind while the first callback is outstanding; onStop
			// releases the binding in either state.
			serviceBindPending = true;
			Intent serviceIntent = new Intent("com.miritix.dipdoundoun.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a flag, matched by the unbindService
		// call in onStop.
		bindService(new Intent("com.miritix.dipdoundoun.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register to receive broadcasts:
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.broadcast.STATE_CHANGED");
			filter.addAction("com.miritix.dipdoundoun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.miritix.dipdoundoun.broadcast.POSITION_CHANGED");
			filter.addAction("com.miritix.dipdoundoun.broadcast.TRACK_CHANGED");
			filter.addAction("com.miritix.dipdoundoun.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.miritix.dipdoundoun.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.miritix.dipdoundoun.Audio547119.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Controls are refreshed from whatever service reference is held now; onServiceConnected
		// refreshes them again once the binding completes.
		updateControls();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving, stops the
	 * sync, unbinds both services and unregisters every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio547119_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// A bind still waiting for its callback, or disconnected, is released too; serviceBindPending
		// is reset with serviceBound, so the next onStart binds again.
		if (serviceBound || serviceBindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clear cached refs:
		trackTitleView = null;
		// Cached views are dropped so later calls look them up again.
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch and drops the pending item and the service reference.
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The list to save is handed over through setCurrentPlaylist, not in the intent; the intent
	 * names only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.dipdoundoun.Audio547119.PlaylistManager.action.SAVE", null, this, Audio547119_PlaylistManager.class);
		intent.putExtra("com.miritix.dipdoundoun.PlaylistManager.extra.FILENAME", "Audio547119_playlist.json");
		Audio547119_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Resyncs the player bar with the service. When the service holds this list the bar is
	 * enabled, sized to the track's duration and polled while playing; otherwise everything resets
	 * to 0:00, the title to no_track and the rows redraw.
	 */
	void updateControls() {
		// Looked up on every call, because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when no title view is cached, no
				// title was set, or it reads no_track, so an error message shown earlier stays.
				if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String text;
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setTimeCurrent(text);
				int duration = audioService.getDuration();
				setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A fresh listener is set on each call. A user drag seeks the service only while it
			// still holds this list, and the time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setTimeCurrent("0:00");
		setTimeTotal("0:00");
		setTrackTitle(getString(R.string.no_track));
		resetTimeBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until the current time view has been looked up, since the blink only touches
	 * that view.
	 */
	private void resetTimeBlink() {
		if ((blinkHelper != null) && (timeCurrentView != null)) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Routes player bar buttons. Previous and next go to the service when it plays this list;
	 * otherwise only the list's own current index moves and the rows redraw, without starting
	 * playback.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this list to the service and plays its current index, or index 0 without
			// a list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.savedPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int track = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.miritix.dipdoundoun.extra.TRACK_INDEX", track);
				intent.putExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, each step with a toast naming the new mode.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action; id -1 goes to the superclass.
	 * Handled groups return true even when their checks fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Ringtone, notification and alarm share one path: without write-settings permission the
		// user is asked first, otherwise the storage step runs. The group number doubles as the
		// pending request code 1, 2 or 3.
		case 1:

			// Set as ringtone:
			if (!ringtoneMenuEnabled) {
				return true;
			}

			// Changing the ringtone needs permission to modify system settings:
			if (canWriteSettings()) {
				checkStoragePermissionAndSet(1, position);
			} else {
				requestWriteSettingsPermission(1, position);
			}
			break;

		case 2:
			// Set as notification sound:
			if (!notificationMenuEnabled) {
				return true;
			}
			if (canWriteSettings()) {
				checkStoragePermissionAndSet(2, position);
			} else {
				requestWriteSettingsPermission(2, position);
			}
			break;

		case 3:
			// Set as alarm sound:
			if (!alarmMenuEnabled) {
				return true;
			}
			if (canWriteSettings()) {
				checkStoragePermissionAndSet(3, position);
			} else {
				requestWriteSettingsPermission(3, position);
			}
			break;

		// Share builds the text from the row's track, or from the app name when that text is
		// empty; a missing list or item shows a toast instead.
		case 4: {
			// Share:
			if (!shareMenuEnabled) {
				return true;
			}
			Intent sendIntent = null;

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String message = buildTrackDescription(audioItem);
					if (message.length() == 0) {
						message = getString(R.string.listening_to,
								ColorResolver.getAppName(this, defaultNameIndex));
					}
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (sendIntent != null) {
				startActivity(sendIntent);
				return true;
			}
			break;
		}

		// Track info stores the item and opens the spinner dialog 3, whose onPrepareDialog starts
		// the fetch.
		case 6: {
			// Track info:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}

		// Download then play: the cache service gets a PendingIntent to the service's PLAY action
		// for this position and list, carrying a second PendingIntent that reloads the saved list
		// file. Each PendingIntent gets its own request code from NotificationIds, so they stay
		// distinct.
		case 11: {
			// Download the track, then play it:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Saved first: the player loads this list from its file to play the track.
					savePlaylist();
					int requestId = NotificationIds.nextId();
					Playlist currentPlaylist = playlist;
					String name = audioItem.title;
					Intent intentAutoCachePlay = new Intent("com.miritix.dipdoundoun.audio.action.PLAY", null, this, AudioService.class);
					intentAutoCachePlay.putExtra("com.miritix.dipdoundoun.extra.TRACK_INDEX", position);
					intentAutoCachePlay.putExtra("com.miritix.dipdoundoun.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intentAutoCachePlay.putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intentAutoCachePlay.putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_MANAGER_PREFIX", Audio547119_PlaylistManager.getActionPrefix());
					if ((name != null) && !name.isEmpty()) {
						intentAutoCachePlay.putExtra("com.miritix.dipdoundoun.extra.TITLE", name);
					}

					Intent intentAutoCacheLoad = Audio547119_PlaylistManager.createLoadIntent(this,
							"Audio547119_playlist.json");
					intentAutoCachePlay.putExtra("com.miritix.dipdoundoun.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), intentAutoCacheLoad, 0));
					PendingIntent callbackIntent = PendingIntent.getService(this, requestId, intentAutoCachePlay, 0);
					if (callbackIntent != null) {
						// The bound cache service is called directly; when unbound, the same
						// request goes out as a DOWNLOAD intent with AUTOPLAY set and the callback
						// attached.
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri, false, true, callbackIntent);
						} else {
							Intent intentCache = new Intent("com.miritix.dipdoundoun.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intentCache.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", audioItem.uri);
							intentCache.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", true);
							intentCache.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY_INTENT", callbackIntent);
							startService(intentCache);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// Reached only if getService returns null; the toast reports it and the item
					// still counts as handled.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
					return true;
				}
			}
			break;
		}

		// Download only for remote items that are not live streams, either directly or through a
		// DOWNLOAD intent with AUTOPLAY false.
		case 12: {
			// Download the track:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
						return true;
					}
					Intent intentCache = new Intent("com.miritix.dipdoundoun.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intentCache.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", audioItem.uri);
					intentCache.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", false);
					startService(intentCache);
					return true;
				}
			}
			break;
		}

		// Cancelling needs the bound cache service; otherwise nothing happens.
		case 13: {
			// Stop downloading the track:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		}

		// Both groups play the row's track.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause, stop and restart act on playback only when the service holds this list and the
		// row is its current index.
		case 16:
			// Pause:
			if ((audioService != null) && (playlist != null)) {
				boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isAudioServicePlaylist && playlist.isCurrentIndex(position);
				if (isCurrentTrack) {
					audioService.savedPosition = 0;
					audioService.setRestoring(false);
					Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intentPause);
					return true;
				}
			}
			break;

		case 17:
			// Stop:
			if ((audioService != null) && (playlist != null)) {
				boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isAudioServicePlaylist && playlist.isCurrentIndex(position);
				if (isCurrentTrack) {
					audioService.savedPosition = 0;
					audioService.setRestoring(false);
					Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentStop);
					return true;
				}
			}
			break;

		// Restart seeks the current track to 0 and resets its cache progress; any other row only
		// has its progress reset, which needs the cache service. The rows redraw so the change
		// shows.
		case 18: {
			// Restart from the beginning:
			boolean repaint = false;
			if ((audioService != null) && (playlist != null)) {
				boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isAudioServicePlaylist && playlist.isCurrentIndex(position);
				if (isCurrentTrack) {
					audioService.savedPosition = 0;
					audioService.setRestoring(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(position), 0);
					}
					repaint = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemKey(position), 0);
					repaint = true;
				}
				if (repaint) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}

		// Delete goes to the bound cache service, or through a DELETE intent when it is unbound.
		case 19: {
			// Delete the cached file:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
						return true;
					}
					Intent intentDelete = new Intent("com.miritix.dipdoundoun.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intentDelete.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", audioItem.uri);
					startService(intentDelete);
					return true;
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Share text: the title, then in parentheses whichever of artist, album and year are present,
	 * comma-separated, then the uri if shareable, all wrapped in listening_to. Example: title
	 * Song, artist A, no album, year 1999 gives Song (A, 1999). Without a title only the uri is
	 * used.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (!hasArtist && !hasAlbum && !hasYear) {
				} else {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						text = title + " ";
					} else {
						text = title;
					}
					text += audioItem.uri;
				} else {
					text = title;
				}
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				text = audioItem.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	// Since Android 6.0 the app needs permission to modify system settings:
	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request and the track, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from the stored values; Cancel, back or an outside tap clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:

					// Clear pending request state:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					// Needs API level 23 or higher ...
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.miritix.dipdoundoun"));

					startActivityForResult(intent, 50);
					break;

				default:
					// Clear pending request state:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// Clear pending request state:
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okClickListener, cancelClickListener);
	}

	/**
	 * With storage permission already granted the sound is set at once and the pending values
	 * cleared. Otherwise the system prompt runs with the same request code, after a rationale
	 * dialog when Android asks for one, and onRequestPermissionsResult finishes the job.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int playlistTrackIndex) {
		pendingRequestCode = requestCode;
		// onRequestPermissionsResult and onActivityResult read it back as the position to set.
		pendingTrackIndex = playlistTrackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds this request's code, stored before
							// the rationale dialog was shown.
							ActivityCompat.requestPermissions(Audio547119.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						default:
							// Clear pending request state:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear pending request state:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okClickListener, cancelClickListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission granted.
			switch (requestCode) {
			case 1:
				setRingtoneOfType(playlistTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOfType(playlistTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// Request code 3 means alarm, but getRingtoneTypeName and setRingtoneOfType take
				// TYPE_ALARM (4). Passing 3 through unchanged would throw IllegalArgumentException.
				setRingtoneOfType(playlistTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which value; the cancel
	 * listener handles back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelClickListener) {

		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelClickListener).create().show();
	}

	/**
	 * Code 50 returns from the write-settings screen. The grant is read from canWriteSettings
	 * rather than from resultCode; if granted and a request is stored, the storage step continues
	 * with it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Clear pending request state:
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests; a denial or an
	 * empty result sets nothing. The pending values are cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// The same mapping applies here: alarm request code 3 becomes TYPE_ALARM.
				// pendingTrackIndex holds the track position that was stored before the system
				// permission prompt.
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Applies the mode to the service and the shown list, redraws the indicator, stores
	 * REPEAT_MODE and shows the notice as a toast when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((notice != null) && (notice.length() > 0)) {
			showToast(notice);
		}
	}

	/**
	 * OFF ends with the repeat icon tinted with accentColor; ALL_TRACKS and ONE_TRACK end with
	 * normalColor, ONE_TRACK on the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat == null) {
			return;
		}
		int tintColor = normalColor;
		switch (mode) {
		case OFF:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			tintColor = accentColor;
			break;

		case ALL_TRACKS:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
			break;

		case ONE_TRACK:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			break;

		default:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Null or empty messages are ignored; the single reused toast shows the newest text.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The shown list is reshuffled on SHUFFLE. SEQUENTIAL puts it back in its order from before
	 * shuffling. The rows show the new order at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			} else {
				playlist.restoreOrder();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		// The service's own list gets the same mode and order change, so its next track follows
		// the new mode.
		if (audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				currentPlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {

					// Shuffle the service's list unless it already shares the shown list's order:
					boolean needsShuffle = (playlist == null) || !currentPlaylist.hasSameOrder(playlist);
					if (needsShuffle) {
						currentPlaylist.shuffle();
					}
				} else {
					currentPlaylist.restoreOrder();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((notice != null) && (notice.length() > 0)) {
			showToast(notice);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon tinted with accentColor; SHUFFLE keeps the current icon and
	 * tints it with normalColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle == null) {
			return;
		}
		int tintColor = normalColor;
		switch (mode) {
		case SEQUENTIAL:
			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			tintColor = accentColor;
			break;

		case SHUFFLE:
			break;

		default:
			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffle and repeat modes live in the shared file com.miritix.dipdoundoun.AudioActivity,
	 * while scroll and track state use the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.miritix.dipdoundoun.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Items handled here return true; all others fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			// Share prefers the service's track: its now-playing text plus its shareable uri.
			// Otherwise the list's current item is described, and failing both, the app name is
			// used.
			String message = null;

			// If an audio file is playing, use that file as the message:
			if ((audioService != null) && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackName);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUri()) {
					if ((message != null) && (message.length() > 0)) {
						message += " ";
					} else {
						message = "";
					}
					message += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

				// Otherwise, if we've got a current track, use that track:
				message = buildTrackDescription(playlist.getCurrentItem());
			}

			if ((message == null) || (message.length() == 0)) {
				message = getString(R.string.listening_to,
						ColorResolver.getAppName(this, defaultNameIndex));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			handled = true;
			break;

		// The scroll row is stored first, because expansion replaces the list and refreshAdapter
		// restores that row.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat choices need a list; without one they fall through to the superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * The share item stays on the bar when enabled and is removed otherwise. The refresh item is
	 * kept only for a refreshable list, and a refresh request made before the menu existed is
	 * replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share item on the action bar, or remove it:
		if (shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat value
	 * other than ALL_TRACKS or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem childItem = subMenu.findItem(shuffleItemId);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}
				MenuItem childItem = subMenu.findItem(repeatModeId);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves scroll and track state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		pausedForRetain = false;
	}

	/**
	 * pausedForRetain becomes true here and false in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Dialog 2 shows track info in a newly inflated layout kept in trackInfoView; dialog 3 is the
	 * wait spinner. Cancelling the spinner cancels the fetch and removes the dialog, so the next
	 * request builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// Track info dialog:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			// Progress dialog while track info is read:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTrackInfoTask != null) {
						pendingTrackInfoTask.cancel(true);
						pendingTrackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			return super.onCreateDialog(id);

		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the title and shows each
	 * section only when its value is not empty; for dialog 3 it starts the metadata fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String text = "";
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View headerLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				headerLineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				headerLineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				headerLineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the text's height is
						// known.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
		// Live streams use UrlMetadataTask, assets AssetMetadataTask on an opened file descriptor,
		// other items ItemMetadataTask. Every path ends either in showTrackInfo or in removing the
		// spinner.
		case 3: {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				boolean isStream = item.type.isLiveStream();

				if (isStream) {
					// A null uri, or the uri stored in lastFailedUrl, skips the fetch and shows
					// empty info.
					if (isNotLastFailedUrl(item.uri)) {
						pendingTrackInfoItem = item;
						UrlMetadataTask task = new UrlMetadataTask(new MetadataListener() {

							@Override
							public void taskCancelled() {
								pendingTrackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}

							// A stream uri with bad data is remembered so reopening its info skips
							// the fetch; a good result clears it.
							@Override
							public void badData(String uri) {
								lastFailedUrl = uri;
								showTrackInfo(item, TrackInfo.empty());
							}

							@Override
							public void postResult(TrackInfo info) {
								lastFailedUrl = null;
								showTrackInfo(item, info);
							}
						});
						pendingTrackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					MetadataListener listener = new MetadataListener() {

						@Override
						public void taskCancelled() {
							pendingTrackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}

						@Override
						public void badData(String uri) {
							showTrackInfo(item, TrackInfo.empty());
						}

						@Override
						public void postResult(TrackInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTrackInfoTask = task;
						try {
							String asset = item.uri;
							String assetDirectory = playlist != null ? playlist.assetFolder : null;
							// Asset folder "audio" with uri "a.mp3" opens "audio/a.mp3". A null or
							// empty folder, or a list still loading, opens the uri as is.
							if ((assetDirectory != null) && !"".equals(assetDirectory)) {
								asset = assetDirectory + "/" + asset;
							}
							AssetFileDescriptor file = getAssets().openFd(asset);
							task.execute(new AssetFileDescriptor[]{file});
						} catch (IOException e) {
							// An asset that cannot be opened shows the dialog with empty info,
							// posted so it runs after this prepare call returns.
							e.printStackTrace();
							pendingTrackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										removeDialog(2);
										setTrackInfo(item, TrackInfo.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						ItemMetadataTask task = new ItemMetadataTask(listener);
						pendingTrackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item the spinner is removed, posted so it runs after this
				// prepare call returns.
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

		default:
			break;
		}
	}

	/**
	 * False for null, so a null uri never starts a fetch.
	 */
	private boolean isNotLastFailedUrl(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	/**
	 * Clears the pending fetch and posts the dialog change to the main thread. Removing dialog 2
	 * first makes onCreateDialog inflate a new view, which onPrepareDialog then fills with the
	 * values set here, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					removeDialog(2);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Only a real result, anything but the TrackInfo.empty() instance, fills the stream section:
	 * online or offline, listeners, peak, maximum and bitrate, one per line. A song title from it
	 * goes below the item title after a blank line. Artist, album and year are always cleared; the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo info) {
		String shoutcast;
		if ((info != null) && (info != TrackInfo.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False while either the service or the list is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isMatch = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			isMatch = playlist.isSamePlaylist(currentPlaylist);
		}
		return isMatch;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * An expandable list is refreshed on restart: expanded again when the manager reports
	 * EXPANDED, reloaded with a one-day max age when SAVED; other states change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();

			LoadStatus status = Audio547119_PlaylistManager.getStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Supplies audio_main, which holds the views that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Loads the ad again into the same layout as onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * A device counts as a phone unless its phone type is PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as a phone.
	 */
	private boolean isCellularPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With -1, normalColor becomes the contrast color of the toolbar theme's color, or keeps its
	 * value when no theme resolves. accentColor is derived from that theme color and normalColor,
	 * or equals normalColor without a theme. Buttons and texts get normalColor; the shuffle and
	 * repeat indicators get accentColor.
	 */
	private void applyToolbarColor(int toolbarBackgroundSwatchColor) {

		// -1 means the color is taken from the toolbar theme:
		if (toolbarBackgroundSwatchColor == -1) {
			int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarBackgroundSwatchColor = ThemeAttributes.getContrastColor(ThemeAttributes.getStyleColor(this, toolbarTheme));
				this.normalColor = toolbarBackgroundSwatchColor;
			}
		} else {
			this.normalColor = toolbarBackgroundSwatchColor;
		}
		accentColor = normalColor;
		int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int themeColor = ThemeAttributes.getStyleColor(this, toolbarTheme);
			accentColor = ThemeAttributes.getSecondaryColor(themeColor, normalColor);
		}
		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * A scrollColor of -1 leaves the controls' background unchanged; the swatch color is passed
	 * on, where -1 again means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int scrollColor, int toolbarBackgroundSwatchColor) {
		if (scrollColor != -1) {
			toolbarColor = scrollColor;
			LinearLayout masterLayout = findViewById(R.id.music_controls);
			if (masterLayout != null) {
				masterLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(toolbarBackgroundSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio547119_activity_title);
	}
}
