/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and drives the
 * background services that download audio and save, load or merge cache files, passing their local
 * broadcasts back out as its own broadcasts. A download starts in downloadAudio, which marks the
 * item QUEUED, gives it a path, starts FileDownloader, adds the URL to pendingUrls and raises
 * activeDownloads under a foreground notification. FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver update item states, drop the URL from pendingUrls and count the
 * download down. When the count reaches zero, they save the map if it changed and leave the
 * foreground. Switching files saves the outgoing map through AudioCacheSaver and selects or loads
 * the incoming one through AudioCacheLoader, with savingFile and loadingFile stopping duplicate
 * runs. The static cacheMaps registry holds maps by file name, and lastChangeTime against
 * lastSaveTime decides whether a save is needed.
 */
package com.miritix.dipdoundoun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miritix.dipdoundoun.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
   /**
    * Registry of maps by cache file name, static so it outlives a single service instance; stays
    * null until the first putCache and is a ConcurrentHashMap after that.
    */
   private static Map<String,AudioCacheMap> cacheMaps;

   /**
    * Name of the cache file the live cacheMap belongs to, empty until one is chosen. Downloads are
    * tagged with it so that receivers can tell whether a result concerns the current map.
    */
   private String currentFilename = "";
   /**
    * File an AudioCacheSaver run was started for; switchCache skips a second save of the same name
    * while it is set, and AudioCacheSaverReceiver ignores results for any other name, then resets
    * it to "" when the run ends.
    */
   private String savingFile;
   /**
    * File a plain AudioCacheLoader run was started for; loadCache skips repeat requests for it,
    * and the loader receiver clears it when that load ends. Merge loads never set it.
    */
   private String loadingFile;
   /**
    * File to load once the current save ends; cleared when loaded, including when loadCache is
    * called for it directly.
    */
   private String queuedFilename = "";
   /**
    * Wall-clock stamps compared by hasChangedSinceSave: a state change at 1300 after a save at
    * 1200 means unsaved, while a save at 1200 after a change at 1000 means nothing to save.
    */
   private long lastChangeTime;
   private long lastSaveTime;

   /**
    * URLs whose downloads count towards activeDownloads. Created lazily and set back to null
    * whenever it empties, so null means none; isPending allows for that.
    */
   private Set<String> pendingUrls;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * Turns delete results reported by a map into DELETED broadcasts, or an ERROR broadcast whose
    * message names the file that could not be removed.
    */
   private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
      @Override
      public void onDeleteResult(String url, String path, boolean success) {
          if (success) {
              broadcastDeleted(url, path);
          }
          else {
              broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
          }
      }
   };

   /**
    * Map in use; selectCache and the merge branch of the loader receiver replace it, and onDestroy
    * nulls it, which is why the public accessors check for null. onCreate attaches statusListener
    * to it.
    */
   AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

   /**
    * Every item state change stamps lastChangeTime, marking the map unsaved, then sends
    * STATUS_CHANGE with the state's enum name and the item key, and forwards the change to
    * listener when one is set.
    */
   private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
      @Override
      public void onStatusChanged(String key, CacheState status) {
         lastChangeTime = System.currentTimeMillis();

         final Intent mIntent = new Intent();
         mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.STATUS_CHANGE");
         mIntent.addCategory(Intent.CATEGORY_DEFAULT);
         mIntent.putExtra("com.miritix.dipdoundoun.extra.STATUS", status.name());
         mIntent.putExtra("com.miritix.dipdoundoun.extra.FILE", key);
         broadcaster.sendBroadcast(mIntent);

         if (listener != null) {
            listener.onStatusChanged(key, status);
         }
      }
   };



   /**
    * Ignores a null or empty name; a null map removes the entry, so putCache(name, null)
    * unregisters a file.
    */
   public static void putCache(String filename, AudioCacheMap map) {
      if (filename == null || filename.length() == 0) { return; }

      if (cacheMaps == null) {
         cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
         if (map != null) {
            cacheMaps.put(filename, map);
         }
         else {
            cacheMaps.remove(filename);
         }
      }
   }

   /**
    * Returns null for an empty name or before anything was ever registered.
    */
   public static AudioCacheMap getCache(String filename) {
      if (filename == null || filename.length() == 0 || cacheMaps == null) { return null; }
      return cacheMaps.get(filename);
   }



   /**
    * Called when the last download ends and in onDestroy, so the current file is rewritten only if
    * a state changed after the last completed save.
    */
   private void saveIfChanged() {
      if (hasChangedSinceSave()) {
         switchCache(currentFilename, cacheMap);
      }
   }

   /**
    * Marks a cache file in private preferences as "notfound_" plus its name, which makes
    * mergeAndDelete skip it from then on; apply() writes in the background.
    */
   private static void putNotFoundFlag(Context context, String filename) {
      if (filename == null || filename.length() == 0) { return; }

      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
         if (sharedPreferencesEditor != null) {
            sharedPreferencesEditor.putBoolean("notfound_" + filename, true);
            sharedPreferencesEditor.apply();
         }
      }
   }

   /**
    * The saver is handed only the file name, so the map is registered under that name first. A
    * request for a different name replaces savingFile, after which only that file's saver results
    * are accepted.
    */
   private void switchCache(final String filename, AudioCacheMap map) {
      if (filename == null || filename.length() == 0 || map == null) {
         return;
      }
      if (filename.equals(savingFile)) {
         return;
      }

      Intent saver = new Intent(this, AudioCacheSaver.class);
      putCache(filename, map);
      saver.putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename);
      savingFile = filename;
      // ContextCompat starts it as a foreground service on API 26 and later and as a plain service
      // before that.
      ContextCompat.startForegroundService(this, saver);
   }

   /**
    * When no map is registered under filename, a fresh empty map becomes current and a load
    * starts; the LOADED broadcast later calls this again and then takes the registered map.
    * Otherwise the registered map becomes current, with the outgoing map passed to its mergeFrom
    * when saveCurrent is set.
    */
   private void selectCache(String filename, boolean saveCurrent) {
      AudioCacheMap map = getCache(filename);
      if (map == null) {
         cacheMap = new AudioCacheMap(cacheListener);
         cacheMap.statusListener = statusListener;
         putCache(filename, cacheMap);
         loadCache(filename);
      }
      else {
         // Listeners are attached again because the registered map may not have them, and state
         // changes and deletes on it must reach this service.
         map.deleteListener = cacheListener;
         map.statusListener = statusListener;
         if (saveCurrent && cacheMap != null && map != cacheMap) {
            map.mergeFrom(cacheMap);
         }
         cacheMap = map;
      }
      currentFilename = filename;
   }

   private boolean hasChangedSinceSave() {
      return (lastChangeTime > lastSaveTime);
   }

   /**
    * Downloads started by downloadAudio and not yet ended; every decrement clamps at 0, and
    * reaching 0 ends the foreground state.
    */
   private int activeDownloads;
   /**
    * Built once and reused so progress updates edit the same notification; its "audio_cache"
    * channel is created in onCreate on API 26 and later.
    */
   private NotificationCompat.Builder notificationBuilder;

   private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
         .setContentTitle(getString(R.string.status_downloading))
         .setCategory(Notification.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setTicker("")
         .setOnlyAlertOnce(true)
         .setOngoing(true)
         .setShowWhen(false);
      }

      return notificationBuilder;
   }

   /**
    * Always saves the live cacheMap under the given name, whatever map is registered for that
    * name.
    */
   private void saveCache(String filename) {
      switchCache(filename, cacheMap);
   }



   /**
    * A set, so a URL added twice (by downloadAudio and by the DOWNLOADING broadcast) is held once.
    */
   private void addPendingUrl(String url) {
      if (pendingUrls == null) {
         pendingUrls = new ArraySet<>();
      }
      pendingUrls.add(url);
   }

   /**
    * Both setters do nothing when no map is live, as after onDestroy.
    */
   public final void setProgress(String filename, int progress) {
      if (cacheMap != null) {
         cacheMap.setProgress(filename, progress);
      }
   }

   public final void setStatus(String filename, CacheState status) {
      if (cacheMap != null) {
         cacheMap.setState(filename, status);
      }
   }

   /**
    * Carries an empty FILE and no message, so listeners cannot tie it to an item. All broadcast
    * helpers go through LocalBroadcastManager and reach only receivers in this process.
    */
   final void broadcastGenericError() {
      final Intent mIntent = new Intent();
      mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.ERROR");
      mIntent.addCategory(Intent.CATEGORY_DEFAULT);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.FILE", "");
      broadcaster.sendBroadcast(mIntent);
   }

   final void broadcastErrorMessage(String key, String message) {
      final Intent mIntent = new Intent();
      mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.ERROR");
      mIntent.addCategory(Intent.CATEGORY_DEFAULT);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.ERROR_MESSAGE", message);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.FILE", key);
      broadcaster.sendBroadcast(mIntent);
   }

   /**
    * Sent both for downloads into the current map and for downloads recorded in another cache file
    * through AudioCacheUpdater.
    */
   final void broadcastDownloaded(String url, String path) {
      final Intent mIntent = new Intent();
      mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.DOWNLOADED");
      mIntent.addCategory(Intent.CATEGORY_DEFAULT);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", url);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.TO_PATH", path);
      broadcaster.sendBroadcast(mIntent);
   }

   final void broadcastDeleted(String url, String path) {
      final Intent mIntent = new Intent();
      mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.DELETED");
      mIntent.addCategory(Intent.CATEGORY_DEFAULT);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", url);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.TO_PATH", path);
      broadcaster.sendBroadcast(mIntent);
   }

   final void broadcastLoaded(String filename) {
      final Intent mIntent = new Intent();
      mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.LOADED");
      mIntent.addCategory(Intent.CATEGORY_DEFAULT);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename);
      broadcaster.sendBroadcast(mIntent);
   }

   final void broadcastCancelled(String filename) {
      final Intent mIntent = new Intent();
      mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.CANCELLED");
      mIntent.addCategory(Intent.CATEGORY_DEFAULT);
      mIntent.putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename);
      broadcaster.sendBroadcast(mIntent);
   }



   /**
    * Ignores an empty name and a repeat request for the file already loading. Unlike saves, the
    * loader is started as a plain service.
    */
   final void loadCache(String filename) {
      if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
         return;
      }

      Intent loader = new Intent(this, AudioCacheLoader.class);
      loader.putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename);
      loadingFile = filename;
      this.startService(loader);
      if (filename.equals(queuedFilename)) { queuedFilename = ""; }
   }

   public final void setKeep(String key, boolean keep) {
      if (cacheMap != null) {
         cacheMap.setKeep(key, keep);
      }
   }

   /**
    * With no live map these lookups answer false, CacheItem.empty() and "" in place of a failure.
    */
   public final boolean hasItem(String key) {
      return cacheMap != null && cacheMap.hasItem(key);
   }

   public final CacheItem getItem(String key) {
    return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
   }

   public final String getCachePath(String key) {
      return cacheMap != null ? cacheMap.getCachePath(key) : "";
   }

   public final boolean isCached(String key) {
      return cacheMap != null && cacheMap.isCached(key);
   }

   /**
    * Plain download: no re-download of a cached file and no autoplay.
    */
   public final boolean download(String key) {
      return downloadAudio(key, false, false, null);
   }

   final boolean isPending(String key) {
      return pendingUrls != null && key != null && pendingUrls.contains(key);
   }

   /**
    * Returns true when the URL is already pending, is cached with its file on disk, or a download
    * was started. Returns false with no map, an empty URL or no network. A cached item whose file
    * is gone falls through and is downloaded again.
    */
   public final boolean downloadAudio(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

      if (isPending(from)) { return true; }

      // Built before the checks with empty text so that a new download does not show the previous
      // file's title.
      NotificationCompat.Builder builder = getNotificationBuilder();
      Notification notification = builder.setContentText("")
              .build();

      if (cacheMap != null && from != null && from.length() > 0) {

         if (  !overwrite && cacheMap.isCached(from)) {

            final String path = cacheMap.getCachePath(from);
            if (new File(path).exists()) {
               // A file already present needs no download: the state is set back to READY,
               // ALREADY_IN_CACHE is sent and no notification is shown.
               cacheMap.setState(from,  CacheState.READY);

               final Intent mIntent = new Intent();
               mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.ALREADY_IN_CACHE");
               mIntent.addCategory(Intent.CATEGORY_DEFAULT);
               mIntent.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", from);
               mIntent.putExtra("com.miritix.dipdoundoun.extra.TO_PATH", path);
               broadcaster.sendBroadcast(mIntent);

               return true;

            }
         }

         // Offline requests leave the item state untouched.
         if (!NetworkState.isAvailable()) { return false; }

         cacheMap.setState(from, CacheState.QUEUED);

         File cacheDir = new File(cacheMap.getDirectory());
         // The result is not checked; an existing directory is fine.
         cacheDir.mkdirs();

         // The path is stored before getCachePath is read below, so the downloader writes to the
         // newly generated file name.
         String cacheFilename = cacheMap.generateFileName(from);
         cacheMap.setPath(from, cacheFilename);

         Intent downloader = new Intent(this, FileDownloader.class);
         downloader.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", from);
         downloader.putExtra("com.miritix.dipdoundoun.extra.TO_PATH", cacheMap.getCachePath(from));
         downloader.putExtra("com.miritix.dipdoundoun.extra.ACCEPT_HEADER", "audio/*");
         downloader.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", autoplay);
         // Lets the receivers tell, after a later file switch, that this result belongs to another
         // cache file and must be forwarded to AudioCacheUpdater.
         downloader.putExtra("com.miritix.dipdoundoun.extra.AUDIO_CACHE_FILENAME", currentFilename);
         downloader.putExtra("com.miritix.dipdoundoun.extra.TIMESTAMP", System.currentTimeMillis());
         if (autoplayIntent != null) {
            downloader.putExtra("com.miritix.dipdoundoun.extra.AUTOPLAY_INTENT", autoplayIntent);
         }
         // The overwrite argument only bypasses the cached check above; the downloader is always
         // given false here.
         downloader.putExtra("com.miritix.dipdoundoun.extra.OVERWRITE", false);

         // An HTML reply, such as an error page served in place of audio, is to be rejected by the
         // downloader.
         ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
         unacceptableMimeTypes.add("text/html");
         downloader.putStringArrayListExtra("com.miritix.dipdoundoun.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

         // The counter goes up only for a download that really starts: the downloader and updater
         // receivers are what bring it back down.
         activeDownloads += 1;
         // Each new download posts the same notification id again, so only one notification exists
         // however many downloads run.
         startForeground(R.id.audio_download_notification, notification);
         this.startService(downloader);

         // Added only after the start, so the early isPending return above covers every later
         // request for the same URL.
         addPendingUrl(from);

         return true;
      }

      return false;
   }

   /**
    * isCurrentFile is true when the broadcast's cache file tag matches currentFilename. Most
    * actions also accept a URL that the live map holds, so a download started under an earlier
    * file still updates an item it shares with the current map.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      public FileDownloaderReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         String mAction = intent.getAction();
         String audioCacheFilename = intent.getStringExtra("com.miritix.dipdoundoun.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

         if ("com.miritix.dipdoundoun.FileDownloader.broadcast.DOWNLOADING".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !(isCurrentFile || cacheMap.hasItem(fromUri))) { return; }

            String path = intent.getStringExtra("com.miritix.dipdoundoun.extra.TO_PATH");
            cacheMap.setState(fromUri, CacheState.DOWNLOADING);

            // Re-adding a URL already in the set changes nothing, and the count is not raised
            // here.
            addPendingUrl(fromUri);

            final Intent mIntent = new Intent();
            mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.DOWNLOADING");
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", fromUri);
            mIntent.putExtra("com.miritix.dipdoundoun.extra.TO_PATH", path);
            broadcaster.sendBroadcast(mIntent);

            return;
         }

         if ("com.miritix.dipdoundoun.FileDownloader.broadcast.DOWNLOADED".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0) { return; }

            if (isCurrentFile || cacheMap.hasItem(fromUri)) {
               String path = intent.getStringExtra("com.miritix.dipdoundoun.extra.TO_PATH");
               // The keep flag is set for a finished download; deleteCache clears it again.
               cacheMap.setKeep(fromUri, true);
               cacheMap.setState(fromUri, CacheState.DOWNLOADED);

               // A cancelled PendingIntent is ignored, so autoplay simply does not happen.
               if (intent.getBooleanExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", false)) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.dipdoundoun.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try { autoplayIntent.send(); }
                     catch (PendingIntent.CanceledException e) {}
                  }
               }

               // Read before the URL leaves pendingUrls, because isPending would be false
               // afterwards.
               boolean reduceActiveCount = isCurrentFile || isPending(fromUri);

               if (pendingUrls != null) {
                  pendingUrls.remove(fromUri);
                  if (pendingUrls.isEmpty()) {
                     pendingUrls = null;
                  }
               }

               broadcastDownloaded(fromUri, path);
               // With two downloads running the count goes 2 to 1 and the notification stays; at
               // the second completion it reaches 0, the map is saved if changed and the
               // notification is removed.
               if (reduceActiveCount && (activeDownloads -= 1) <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }

            // the download belongs to another cache file: let the updater record it there
            if (!isCurrentFile) {
               // All extras of the downloader broadcast are copied, with KEY and PATH added for
               // the updater. A URL counted in the branch above has already left pendingUrls, so
               // the updater's SAVED result does not count it down a second time.
               final String path = intent.getStringExtra("com.miritix.dipdoundoun.extra.TO_PATH");
               if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                  Intent setDownloaded = new Intent("com.miritix.dipdoundoun.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                  if (intent != null) {
                     setDownloaded.putExtras(intent.getExtras());
                  }
                  setDownloaded.putExtra("com.miritix.dipdoundoun.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                  setDownloaded.putExtra("com.miritix.dipdoundoun.extra.KEY", fromUri);
                  setDownloaded.putExtra("com.miritix.dipdoundoun.extra.PATH", path);
                  ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
               }
            }

            return;
         }

         // Ignored for URLs unrelated to the current file, like DOWNLOADING; it updates only the
         // notification and not the item state.
         if ("com.miritix.dipdoundoun.FileDownloader.broadcast.PROGRESS".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !(isCurrentFile || cacheMap.hasItem(fromUri))) { return; }

            long progressBytes = intent.getLongExtra("com.miritix.dipdoundoun.extra.PROGRESS_BYTES", 0);

            long totalBytes = intent.getLongExtra("com.miritix.dipdoundoun.extra.TOTAL_BYTES", 0);

            String path = intent.getStringExtra("com.miritix.dipdoundoun.extra.TO_PATH");
            // Uses the last path segment as title, trying '/' before '\': "/cache/a1.mp3" gives
            // "a1.mp3", and a path with neither is shown whole.
            String title = "";
            if (path != null) {
               title = path;
               int k = title.lastIndexOf('/');
               if (k < 0) { k = title.lastIndexOf('\\'); }
               if (k >= 0) {
                  title = title.substring(k + 1);
               }
            }

            NotificationCompat.Builder builder = getNotificationBuilder();
            // Missing byte counts default to 0, and setProgress(0, 0, false) shows no bar.
            Notification notification = builder.setContentText(title)
                    .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();
            // Same id as startForeground, so the foreground notification is updated in place.
            notificationManager.notify(R.id.audio_download_notification, notification);

            return;
         }

         if ("com.miritix.dipdoundoun.FileDownloader.broadcast.CANCELLED".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.FROM_URI");
            // A pending download of an earlier cache file still ends here, so its count comes down.
            if (fromUri == null || fromUri.length() <= 0 || !(isCurrentFile || cacheMap.hasItem(fromUri) || isPending(fromUri))) { return; }
            // The state changes only when the item belongs to the live map, while the count can
            // still come down for a pending URL of another file.
            if (isCurrentFile || cacheMap.hasItem(fromUri)) { cacheMap.setState(fromUri, CacheState.CANCELLED); }

            if (isCurrentFile || isPending(fromUri)) {

               if (pendingUrls != null) {
                  pendingUrls.remove(fromUri);
                  if (pendingUrls.isEmpty()) {
                     pendingUrls = null;
                  }
               }

               // Like a completion, the last ended download saves if changed and leaves the
               // foreground.
               if ((activeDownloads -= 1) <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }

            return;
         }

         if ("com.miritix.dipdoundoun.FileDownloader.broadcast.ERROR".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.FROM_URI");
            // A pending download of an earlier cache file still ends here, so its count comes down.
            if (fromUri == null || fromUri.length() <= 0 || !(isCurrentFile || cacheMap.hasItem(fromUri) || isPending(fromUri))) { return; }
            if (isCurrentFile || cacheMap.hasItem(fromUri)) { cacheMap.setState(fromUri, CacheState.ERROR); }

            // Errors with a message name the URL; errors without one fall back to the generic
            // broadcast.
            String errorMessage = intent.getStringExtra("com.miritix.dipdoundoun.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
               final Intent mIntent = new Intent();
               mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.ERROR");
               mIntent.addCategory(Intent.CATEGORY_DEFAULT);
               mIntent.putExtra("com.miritix.dipdoundoun.extra.ERROR_MESSAGE", errorMessage);
               mIntent.putExtra("com.miritix.dipdoundoun.extra.FILE", fromUri);
               broadcaster.sendBroadcast(mIntent);
            }
            else {
               broadcastGenericError();
            }

            if (isCurrentFile || isPending(fromUri)) {

               if (pendingUrls != null) {
                  pendingUrls.remove(fromUri);
                  if (pendingUrls.isEmpty()) {
                     pendingUrls = null;
                  }
               }

               if ((activeDownloads -= 1) <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         }
      }
   }

   /**
    * Receives results of SET_DOWNLOADED requests sent to AudioCacheUpdater for downloads tagged
    * with another cache file. Here only pendingUrls and the count are touched, never the live
    * map's item states.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      public AudioCacheUpdaterReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String mAction = intent.getAction();

         if ("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.SAVED".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.KEY");
            if (fromUri == null || fromUri.length() <= 0) { return; }
            String path = intent.getStringExtra("com.miritix.dipdoundoun.extra.PATH");

            // Reads the same autoplay extras that the downloader broadcast carried.
            if (intent.getBooleanExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", false)) {
               PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.dipdoundoun.extra.AUTOPLAY_INTENT");
               if (autoplayIntent != null) {
                  try { autoplayIntent.send(); }
                  catch (PendingIntent.CanceledException e) {}
               }
            }

            // Only URLs still pending count down; isPending being true also means pendingUrls is
            // not null.
            boolean reduceActiveCount = isPending(fromUri);
            if (reduceActiveCount) {
               pendingUrls.remove(fromUri);
               if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
               }
            }

            broadcastDownloaded(fromUri, path);

            if (reduceActiveCount && (activeDownloads -= 1) <= 0) {
               activeDownloads = 0;
               saveIfChanged();
               stopForeground(true);
            }
            return;
         }

         // Cancelled and failed updates send nothing out; they only end the pending download and
         // its count.
         if ("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.CANCELLED".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.KEY");
            if (fromUri == null || fromUri.length() <= 0) { return; }
            if (!isPending(fromUri)) { return; }

            if (pendingUrls != null) {
               pendingUrls.remove(fromUri);
               if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
               }
            }

            if ((activeDownloads -= 1) <= 0) {
               activeDownloads = 0;
               saveIfChanged();
               stopForeground(true);
            }
            return;
         }

         if ("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.ERROR".equals(mAction)) {
            String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.KEY");
            if (fromUri == null || fromUri.length() <= 0) { return; }
            if (!isPending(fromUri)) { return; }

            if (pendingUrls != null) {
               pendingUrls.remove(fromUri);
               if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
               }
            }

            if ((activeDownloads -= 1) <= 0) {
               activeDownloads = 0;
               saveIfChanged();
               stopForeground(true);
            }
         }
      }
   }

   /**
    * All three outcomes clear savingFile and then load a queued file, if any. Only SAVED stamps
    * lastSaveTime, so after a cancel or error hasChangedSinceSave stays true and the next
    * saveIfChanged tries again.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      public AudioCacheSaverReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String mAction = intent.getAction();

         if ("com.miritix.dipdoundoun.AudioCacheSaver.broadcast.SAVED".equals(mAction)) {
            String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
            // Results for a save that a newer request has replaced are dropped.
            if ((filename == null) || !filename.equals(savingFile)) { return; }

            lastSaveTime = System.currentTimeMillis();

            final Intent mIntent = new Intent();
            mIntent.setAction("com.miritix.dipdoundoun.AudioCache.broadcast.SAVED");
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename);
            broadcaster.sendBroadcast(mIntent);

            savingFile = "";
            if (queuedFilename != null && queuedFilename.length() > 0) {
               loadCache(queuedFilename);
               queuedFilename = "";
            }
            return;
         }

         if ("com.miritix.dipdoundoun.AudioCacheSaver.broadcast.CANCELLED".equals(mAction)) {
            String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
            if ((filename == null) || !filename.equals(savingFile)) { return; }

            broadcastCancelled(filename);

            savingFile = "";
            if (queuedFilename != null && queuedFilename.length() > 0) {
               loadCache(queuedFilename);
               queuedFilename = "";
            }
            return;
         }

         if ("com.miritix.dipdoundoun.AudioCacheSaver.broadcast.ERROR".equals(mAction)) {
            String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
            if ((filename == null) || !filename.equals(savingFile)) { return; }

            broadcastGenericError();

            savingFile = "";
            if (queuedFilename != null && queuedFilename.length() > 0) {
               loadCache(queuedFilename);
               queuedFilename = "";
            }
            return;
         }
      }
   }

   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      public AudioCacheLoaderReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         String mAction = intent.getAction();

         // With MERGE_AND_DELETE, the map registered under the loaded name takes in the live map,
         // becomes current and is registered under currentFilename. The source file is then
         // deleted, flagged as not found and unregistered. Merging "b" while on "a" leaves one map
         // saved as "a" and no "b".
         if ("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.LOADED".equals(mAction)) {
            String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
            if (filename == null || filename.length() <= 0) { return; }
            if (intent.getBooleanExtra("com.miritix.dipdoundoun.extra.MERGE_AND_DELETE", false)) {
               // merge the loaded cache with the current one, then drop the loaded file
               boolean didMergeAndDelete = false;
               // Merging the current file into itself is refused.
               if (!(filename == null || filename.length() <= 0 || filename.equals(currentFilename))) {
                  AudioCacheMap map = getCache(filename);
                  // If nothing is registered under the loaded name, nothing changes and LOADED is
                  // not sent.
                  if (map != null) {
                     if (map != null) {
                        map.deleteListener = cacheListener;
                        map.statusListener = statusListener;
                        if (map != cacheMap && cacheMap != null) {
                           map.mergeFrom(cacheMap);
                        }
                        cacheMap = map;
                        putCache(currentFilename, cacheMap);
                     }

                     // The file lives in the app's private files directory; the delete runs in the
                     // background and its result is ignored.
                     File fsFile = getFileStreamPath(filename);
                     String path = fsFile.getAbsolutePath();
                     if (fsFile.exists()) {
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                           @Override
                           public void onDeleted(boolean success) {
                           }
                        }).execute(path);
                     }
                     putNotFoundFlag(AudioCacheService.this, filename);
                     if (!(filename == null || filename.length() <= 0 || cacheMaps == null)) {
                        cacheMaps.remove(filename);
                     }
                     didMergeAndDelete = true;
                  }
               }
               if (didMergeAndDelete) {
                  // Stamping a change makes the merged map count as unsaved, so the next
                  // saveIfChanged writes it under the current name.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
               }
            }
            else {
               // A plain load is applied only while its file is still current; a load for a file
               // switched away from is dropped.
               if (filename.equals(currentFilename)) {
                  selectCache(filename, true);
                  if (filename.equals(queuedFilename)) {
                     queuedFilename = "";
                  }

                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);

                  // Cleared last, so a later LOAD_CACHE for the same name is accepted again.
                  loadingFile = "";

               }
            }
            return;
         }

         if ("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.CANCELLED".equals(mAction)) {
            String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
            if (filename == null || !filename.equals(loadingFile)) { return; }
            broadcastCancelled(filename);
            loadingFile = "";
            return;
         }

         if ("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(mAction)) {
            String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
            // In merge mode, a missing file is flagged so that mergeAndDelete stops asking for it,
            // and nothing is broadcast.
            if (intent.getBooleanExtra("com.miritix.dipdoundoun.extra.MERGE_AND_DELETE", false)) {
               putNotFoundFlag(AudioCacheService.this, filename);
            }
            else {
               if (filename == null || !filename.equals(loadingFile)) { return; }
               broadcastGenericError();
               loadingFile = "";
            }
            return;
         }

         if ("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.ERROR".equals(mAction)) {
            String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
            // A failed merge load is dropped without a flag, so a later mergeAndDelete tries the
            // file again.
            if (intent.getBooleanExtra("com.miritix.dipdoundoun.extra.MERGE_AND_DELETE", false)) {
               return;
            }
            else {
               if (filename == null || !filename.equals(loadingFile)) {
                  return;
               }
               broadcastGenericError();
               loadingFile = "";
            }
         }
      }
   }



   /**
    * filename must not be null. Switching from "a" to "b" registers and saves the live map as "a",
    * then selects "b", merging the outgoing map into it when "a" was set. The same name returns
    * early only while a map is live.
    */
   public final void setCurrentFile(String filename) {
      if (filename.length() <= 0) { return; }

      if (cacheMap != null) {
         if (filename.equals(currentFilename)) { return; }

         if (currentFilename != null && currentFilename.length() > 0) {
            putCache(currentFilename, cacheMap);
            saveCache(currentFilename);
         }
      }

      selectCache(filename, currentFilename != null && currentFilename.length() > 0);
   }



   /**
    * Only QUEUED or DOWNLOADING items are cancelled; the item's state changes when
    * FileDownloader's CANCELLED broadcast arrives, not here.
    */
   public final void cancelDownload(String url) {
      if (cacheMap == null || url == null || url.length() <= 0) { return; }
      CacheState status = cacheMap.getState(url);
      if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
         Intent cancel = new Intent("com.miritix.dipdoundoun.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
         cancel.putExtra("com.miritix.dipdoundoun.extra.FROM_URI", url);
         cancel.putExtra("com.miritix.dipdoundoun.extra.TIMESTAMP", System.currentTimeMillis());
         cancel.putExtra("com.miritix.dipdoundoun.extra.AUDIO_CACHE_FILENAME", currentFilename);
         this.startService(cancel);
      }
   }

   /**
    * filename must not be null. Files flagged as not found and the current file are skipped. The
    * loader result is handled by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver, and
    * loadingFile is not set.
    */
   public final void mergeAndDelete(String filename) {
      if (filename.length() <= 0) { return; }
      if (!(filename == null || filename.length() <= 0)) {
         SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (sharedPreferences != null) {
            if (sharedPreferences.getBoolean("notfound_" + filename, false)) {
               return;
            }
         }
      }

      if (filename.equals(currentFilename)) { return; }

      Intent loader = new Intent(this, com.miritix.dipdoundoun.AudioCacheLoader.class);
      loader.putExtra("com.miritix.dipdoundoun.extra.FILENAME", filename);
      loader.putExtra("com.miritix.dipdoundoun.extra.MERGE_AND_DELETE", true);
      startService(loader);
   }

   /**
    * Returns false with no map, an empty key, no network or an uncached key, and true otherwise.
    * The actual delete runs in the background and reports through DELETED or ERROR. An empty path
    * returns true with no change.
    */
   public final boolean deleteCache(final String key) {
      if (cacheMap == null || key == null || key.length() <= 0 || !NetworkState.isAvailable() || !cacheMap.isCached(key)) { return false; }

      final String path = cacheMap.getCachePath(key);
      if (!(path == null || path.length() <= 0)) {

         if (new File(path).exists()) {

            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
               @Override
               public void onDeleted(boolean success) {
                  if (success) {
                     cacheMap.setKeep(key, false);
                     cacheMap.setState(key, CacheState.READY);
                     broadcastDeleted(key, path);
                  }
                  else {
                     broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                  }
               }
            }).execute(path);
         }
         else {
            // A file already gone only resets the keep flag and state, without a DELETED
            // broadcast.
            cacheMap.setKeep(key, false);
            cacheMap.setState(key, CacheState.READY);
         }
      }

      return true;
   }



   /**
    * Extra listener fed by statusListener; null-checked before each use.
    */
   private CacheBinding.StatusListener listener;



   private NotificationManager notificationManager;



   /**
    * Each bind gets a new ServiceBinder around this service, through which clients reach the
    * CacheBinding methods.
    */
   @Override
   public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

   /**
    * Set in onCreate; every broadcast helper depends on it.
    */
   LocalBroadcastManager broadcaster;

   /**
    * The low-importance channel, secret on the lock screen and without badge, lights or vibration,
    * must exist before startForeground on API 26 and later. Each receiver is registered once,
    * guarded by its null field, and the save and load markers start empty.
    */
   @Override
   public void onCreate() {
      super.onCreate();

      broadcaster = LocalBroadcastManager.getInstance(this);

      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         notificationManager.createNotificationChannel(channel);
      }

      // Replaces a missing map or the EMPTY one with a fresh map, then attaches statusListener,
      // which the field initializer does not.
      if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
         cacheMap = new AudioCacheMap(cacheListener);
      }

      cacheMap.statusListener = statusListener;

      if (downloaderReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.miritix.dipdoundoun.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.miritix.dipdoundoun.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.miritix.dipdoundoun.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.miritix.dipdoundoun.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null) {
            broadcaster.registerReceiver(downloaderReceiver, filter);
         }
      }

      if (saverReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.miritix.dipdoundoun.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.miritix.dipdoundoun.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            broadcaster.registerReceiver(saverReceiver, filter);
            savingFile = "";
         }
      }

      if (loaderReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.miritix.dipdoundoun.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
         }
      }

      if (updaterReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.miritix.dipdoundoun.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null) {
            broadcaster.registerReceiver(updaterReceiver, filter);
         }
      }

   }

   /**
    * Receivers are dropped first, so results of the final save are no longer received. savingFile
    * is cleared before saveIfChanged so that a save still in flight does not suppress it.
    */
   @Override
   public void onDestroy() {
      if (downloaderReceiver != null) {
         broadcaster.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         broadcaster.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFile = "";
      }
      if (loaderReceiver != null) {
         broadcaster.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFile = "";
      }
      if (updaterReceiver != null) {
         broadcaster.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      saveIfChanged();

      // The map may stay in cacheMaps, so its listeners are detached to stop it calling into the
      // destroyed service.
      if (cacheMap != null) {
         cacheMap.statusListener = null;
         cacheMap.deleteListener = null;
      }
      cacheMap = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * START_NOT_STICKY, so after being killed the system does not restart the service with a null
    * intent. DOWNLOAD and DELETE ignore the results of their calls; callers learn outcomes from
    * broadcasts.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String mAction = intent.getAction();

      if (mAction.equals("com.miritix.dipdoundoun.AudioCache.action.START")) {
      }
      else if (mAction.equals("com.miritix.dipdoundoun.AudioCache.action.SAVE_CACHE")) {
         String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
         // An empty FILENAME falls back to the current file; with both empty, switchCache returns
         // without saving.
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
            filename = currentFilename;
         }

         // With ONLY_IF_CHANGED set, a map unchanged since its last completed save is not written.
         boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.dipdoundoun.extra.ONLY_IF_CHANGED", false);
         if (!onlyIfChanged || hasChangedSinceSave()) {

            saveCache(filename);
         }
      }
      else if (mAction.equals("com.miritix.dipdoundoun.AudioCache.action.LOAD_CACHE")) {
         String filename = intent.getStringExtra("com.miritix.dipdoundoun.extra.FILENAME");
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
            filename = currentFilename;
         }

         loadCache(filename);
      }
      else if (mAction.equals("com.miritix.dipdoundoun.AudioCache.action.SET_ITEM")) {
      }
      else if (mAction.equals("com.miritix.dipdoundoun.AudioCache.action.DOWNLOAD")) {
         String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("com.miritix.dipdoundoun.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.miritix.dipdoundoun.extra.AUTOPLAY", false);
         PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.dipdoundoun.extra.AUTOPLAY_INTENT");

         downloadAudio(fromUri, overwrite, autoplay, autoplayIntent);
      }
      else if (mAction.equals("com.miritix.dipdoundoun.AudioCache.action.DELETE")) {
         String fromUri = intent.getStringExtra("com.miritix.dipdoundoun.extra.FROM_URI");
         deleteCache(fromUri);
      }

      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   @Override
   public boolean onUnbind(Intent arg0) {
      // Returning true asks the system to call onRebind when clients bind again.
      return true;
   }
}
