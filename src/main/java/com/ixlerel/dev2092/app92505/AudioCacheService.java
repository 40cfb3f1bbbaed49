/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file at a time and
 * coordinates the separate services that download files, load and save cache files, and update
 * other cache files, talking to all of them through app-local broadcasts. Requests arrive as start
 * intents or as AudioCacheInterface calls; a download goes out to FileDownloader, and its
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts update item states, the
 * progress notification and a foreground counter. Every item status change is re-broadcast and
 * stamps lastChangeTime, which is compared with lastSaveTime to decide whether a save is needed.
 * The loadingFile and savingFile fields stop a repeated load or save of the same name while one is
 * in flight, and a static map shares cache maps by file name.
 */
package com.ixlerel.dev2092.app92505;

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
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service; its state lives in instance fields except the static cacheMaps, so
 * maps survive switching between cache files within the process.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Capacity handed to every AudioCacheMap this class creates, whether at field init, in
     * onCreate or in switchToFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Stays null until the first putCacheMap, which creates it as a ConcurrentHashMap, so every
     * reader checks for null. The saver intent carries only a file name, so startSaver publishes
     * the map here under that name before starting the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is held in audioCacheMap; empty means no file has been
     * chosen yet, which setCurrentFile treats as the first selection and merges into.
     */
    private String currentFile = "";
    /**
     * Cleared when a load of the same name starts or completes; if non-empty when a save finishes,
     * cancels or fails, that name is loaded next.
     */
    private String pendingFile = "";
    /**
     * Name the last AudioCacheLoader was started for; loadCache refuses a second start for the
     * same name, and the loader receiver resets it to "" once LOADED, CANCELLED, ERROR or
     * FILE_NOT_FOUND for that name arrives.
     */
    @Nullable
    private String loadingFile;
    /**
     * Name the running AudioCacheSaver was started for; startSaver skips a second save of that
     * name until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    @Nullable
    private String savingFile;

    /**
     * Wall-clock milliseconds of the last SAVED broadcast for savingFile; compared with
     * lastChangeTime in isChanged.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last item status change or completed load or merge; for
     * example a change at 5000 after a save at 4000 makes isChanged true.
     */
    private long lastChangeTime;

    /**
     * URIs whose download this instance started or saw reported as DOWNLOADING; reset to null
     * rather than left empty once the last one is removed, so isPending checks for null first.
     */
    @Nullable
    private Set<String> pendingDownloads;

    /**
     * Each receiver is created and registered in onCreate only while its field is null and
     * unregistered and nulled in onDestroy, so registration happens at most once per lifetime.
     */
    @Nullable
    private AudioCacheLoaderReceiver loaderReceiver;
    @Nullable
    private FileDownloaderReceiver downloaderReceiver;
    @Nullable
    private AudioCacheSaverReceiver saverReceiver;
    @Nullable
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that statusForwarder calls after broadcasting each status change.
     */
    @Nullable
    private StatusListener outerStatusListener;

    /**
     * Taken from the system in onCreate; PROGRESS updates post through it under the same id used
     * for the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each PROGRESS update only changes the
     * text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of startForegroundWith calls not yet matched by a finished, cancelled or failed
     * download; when it drops to zero or below it is clamped to 0, the current cache is saved if
     * changed and the foreground notification is removed.
     */
    private int foregroundCount;

    /**
     * A null or empty file name is ignored; a null map removes the entry for that name, so callers
     * can drop a cached map by passing null.
     */
    public static void putCacheMap(@Nullable String filename, @Nullable AudioCacheMap audioCacheMap) {
        final boolean isKeyEmpty = filename == null || filename.length() <= 0;
        if (isKeyEmpty) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (audioCacheMap != null) {
            cacheMaps.put(filename, audioCacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before any map has been stored, so a caller cannot tell
     * these cases from a name that was never stored.
     */
    @Nullable
    public static AudioCacheMap getCacheMap(@Nullable String filename) {
        final boolean isKeyEmpty = filename == null || filename.length() <= 0;
        if (isKeyEmpty) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Writes the flag "notfound_" plus the file name into the private preferences file
     * "AudioCacheService"; mergeCache reads the same key and skips any name flagged here. apply
     * writes asynchronously.
     */
    private static void setNotFound(@NonNull Context context, @Nullable String filename) {
        final boolean isKeyEmpty = filename == null || filename.length() <= 0;
        if (isKeyEmpty) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the given name. savingFile is set before
     * the start so a second request for the same name returns early until the saver reports back;
     * empty names and null maps are ignored.
     */
    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap audioCacheMap) {
        final boolean isKeyEmpty = filename == null || filename.length() <= 0;
        if (isKeyEmpty || audioCacheMap == null || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, audioCacheMap);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always writes the map currently held, whatever name is given.
     */
    private void saveCache(@Nullable String filename) {
        startSaver(filename, audioCacheMap);
    }

    /**
     * When no map is stored for the name, a fresh empty map is created, stored and filled by
     * starting a loader; the LOADED handler later calls back here with mergeLoaded true. Otherwise
     * the stored map is reused with this service's listeners attached. With mergeLoaded true and a
     * different map held, the held map's items are merged into the stored one first, so items
     * gathered before the switch, for example two downloads made before any file was chosen, end
     * up in the new map.
     */
    private void switchToFile(String filename, boolean mergeLoaded) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            audioCacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            audioCacheMap.statusListener = statusForwarder;
            putCacheMap(filename, audioCacheMap);
            // load from disk
            loadCache(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusForwarder;
            if (mergeLoaded && audioCacheMap != null && cacheMap != audioCacheMap) {
                cacheMap.mergeFrom(audioCacheMap);
            }
            audioCacheMap = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * Starts a save of the current file only when a status change happened after the last
     * successful save.
     */
    private void saveCurrentCache() {
        if (isChanged()) {
            startSaver(currentFile, audioCacheMap);
        }
    }

    /**
     * Tells listeners that a requested download was skipped because the cached file already exists
     * at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a new instance reports unchanged until its first status change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; the
     * notification is ongoing, silent after the first alert and shows no time.
     */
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
     * Each call adds one to foregroundCount, and the matching decrement happens in the downloader
     * or updater receivers; using the same id as PROGRESS updates lets those updates replace this
     * notification.
     */
    private void startForegroundWith(@NonNull Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet ignores duplicates, so startDownload and the later DOWNLOADING broadcast adding the
     * same URI leave one entry.
     */
    private void addPending(@Nullable String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Assigned in onCreate; every broadcast sent and every receiver registered here goes through
     * it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called by AudioCacheMap when it removes an item's file; success becomes a DELETED broadcast,
     * failure an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Exists before any file is chosen so downloads can be tracked at once; onDestroy sets it to
     * null, which is why every accessor checks it.
     */
    @Nullable
    private AudioCacheMap audioCacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Stamping lastChangeTime here is what makes saveCurrentCache write after any status change;
     * the broadcast goes out before the outer listener is called.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (outerStatusListener != null) {
                outerStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * broadcastManager must be assigned before the receivers below are registered with it. The
     * null checks keep a repeated call from registering a receiver twice.
     */
    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a notification needs an existing channel, so the builder's
        // "audio_cache" id is created here with low importance, hidden on the lock screen and with
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or EMPTY map is replaced with a fresh one so the status listener below can be
        // attached.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        audioCacheMap.statusListener = statusForwarder;

        // One receiver handles every FileDownloader outcome.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // savingFile is reset together with registration so no stale name blocks a new save.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        // loadingFile is reset together with registration so no stale name blocks a new load.
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        // Receives results of AudioCacheUpdater, which records downloads belonging to a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no callback arrives during teardown. saveCurrentCache
     * must run while audioCacheMap is still set, because startSaver ignores a null map. Listeners
     * are then detached so a map kept in the static cacheMaps no longer calls into this service.
     */
    @CallSuper
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;

        super.onDestroy();
    }

    @CallSuper
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @CallSuper
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A new LocalBinder wrapping this service is returned for each bind.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.ixlerel.dev2092.app92505.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev2092.app92505.AudioCache.action.SAVE_CACHE")) {
            // With no name in the intent the current file is used; if both are empty, startSaver
            // receives an empty name and does nothing.
            String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
            final boolean isFileEmpty = filename == null || filename.length() <= 0;
            if (isFileEmpty && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so without it the save runs even when nothing
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev2092.app92505.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file as for SAVE_CACHE; an empty result is ignored by
            // loadCache.
            String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
            final boolean isFileEmpty = filename == null || filename.length() <= 0;
            if (isFileEmpty && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.ixlerel.dev2092.app92505.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false; the pending intent may be absent.
            String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", false);
            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayPendingIntent);
        } else if (action.equals("com.ixlerel.dev2092.app92505.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
            deleteCache(fromUri);
        } else if (action.equals("com.ixlerel.dev2092.app92505.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for the name; its result arrives at AudioCacheLoaderReceiver, which
     * matches it against loadingFile. loadingFile is set before the start so a second request
     * during the load is ignored.
     */
    final void loadCache(@Nullable String filename) {
        final boolean isFileEmpty = filename == null || filename.length() <= 0;
        // only one load of the same file at a time
        if (isFileEmpty || filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A pending request for the same name is satisfied by this load.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Announces that a cache file has been loaded or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its source URI and the cached path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a load or save of the named file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no detail is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the cached file for a URI was removed from storage.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, for example "DOWNLOADING", so receivers must
     * parse it back.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME echoes the current file at the time
     * startDownload ran, so isCurrentCache is true only while that file is still current; a
     * broadcast for another cache is still applied to the held map when that map contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFile);

            // DOWNLOADING sits in its own if, so the chain below is still evaluated for it, but
            // none of its actions match.
            if ("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                // Marks the item as downloading, tracks it as pending even if this instance did
                // not start it, and re-broadcasts with the target path.
                if (!isKeyEmpty && (isCurrentCache || audioCacheMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH");
                    audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }

            }

            // An empty URI ends handling at once, including the forwarding to another cache below.
            if ("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                if (isKeyEmpty) {
                    return;
                }
                if (isCurrentCache || audioCacheMap.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH");
                    // The flag marks the file as present before the status changes, so listeners
                    // reacting to DOWNLOADED already see the item as cached.
                    audioCacheMap.setItemFlag(fromUri, true);
                    audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The pending intent travels in the downloader's extras; if its sender has
                    // cancelled it, the exception is ignored and no playback starts.
                    boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY_INTENT");
                        if (autoPlayPendingIntent != null) {
                            try {
                                autoPlayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Must be computed before the URI is removed from pendingDownloads, since
                    // isPending would be false afterwards.
                    boolean isForegrounded = isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);

                    // Only downloads this instance counted as foreground decrement the counter;
                    // the last one saves the current cache if changed and removes the notification
                    // with stopForeground(true).
                    if (isForegrounded) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // Runs even when the block above also updated the held map; the updater needs both
                // a non-empty target path and cache file name, otherwise handling stops here.
                if (!isCurrentCache) {
                    // the download belongs to another cache file, let the updater record it there
                    String toPath = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH");
                    final boolean isEmptyTo = toPath == null || toPath.length() <= 0;
                    final boolean isEmptyFile = cacheFilename == null || cacheFilename.length() <= 0;
                    if (isEmptyTo || isEmptyFile) {
                        return;
                    }
                    // All original extras are copied, so AUTOPLAY and its pending intent reach
                    // AudioCacheUpdater, whose SAVED broadcast returns to
                    // AudioCacheUpdaterReceiver.
                    Intent updateIntent = new Intent("com.ixlerel.dev2092.app92505.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    updateIntent.putExtras(intent.getExtras());
                    updateIntent.putExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updateIntent.putExtra("com.ixlerel.dev2092.app92505.extra.KEY", fromUri);
                    updateIntent.putExtra("com.ixlerel.dev2092.app92505.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }

            } else if ("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                if (isKeyEmpty || !(isCurrentCache || audioCacheMap.containsItem(fromUri))) {
                    return;
                }
                // Both counts default to 0 when the extras are missing.
                long progress = intent.getLongExtra("com.ixlerel.dev2092.app92505.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.ixlerel.dev2092.app92505.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH");
                // The text shows the last path segment, trying '/' and then '\\'; for example
                // "/data/cache/a.mp3" becomes "a.mp3", and a path with no separator is shown
                // whole.
                String file = "";
                if (toPath != null) {
                    file = toPath;
                    int lastSlash = file.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = file.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        file = file.substring(lastSlash + 1);
                    }
                }
                // The byte counts are cast to int for the progress bar; for example total 5000 and
                // progress 1200 show the bar about a quarter full.
                Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                if (isKeyEmpty || !(isCurrentCache || audioCacheMap.containsItem(fromUri))) {
                    return;
                }
                audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                boolean isForegrounded = isCurrentCache || isPending(fromUri);
                if (isForegrounded) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

            } else if ("com.ixlerel.dev2092.app92505.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                if (isKeyEmpty || !(isCurrentCache || audioCacheMap.containsItem(fromUri))) {
                    return;
                }
                audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.ERROR_MESSAGE");
                final boolean isMessageEmpty = errorMessage == null || errorMessage.length() <= 0;
                if (!isMessageEmpty) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.ixlerel.dev2092.app92505.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.ixlerel.dev2092.app92505.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                // Same pending and foreground bookkeeping as for a cancelled download.
                boolean isForegrounded = isCurrentCache || isPending(fromUri);
                if (isForegrounded) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tells listeners the download of fromUri has begun toward toPath.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI, so it can be called before any download started.
     */
    final boolean isPending(@Nullable String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles AudioCacheLoader results in two modes: a plain load of the current file, or, when
     * MERGE_AND_DELETE is set, a load started by mergeCache whose contents are folded into the
     * current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
                final boolean isFileEmpty = filename == null || filename.length() <= 0;
                if (isFileEmpty) {
                    return;
                }
                // Absent MERGE_AND_DELETE means a plain load.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // a cache file loaded for merging, merge it into the current one and delete it
                    if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
                        return;
                    }
                    // The loaded file's map becomes the held map after the current items are
                    // merged into it, and it is stored under currentFile, so the result holds
                    // items from both files under the current name.
                    AudioCacheMap cacheMap = getCacheMap(filename);
                    if (cacheMap != null) {
                        cacheMap.deleteListener = deleteListener;
                        cacheMap.statusListener = statusForwarder;
                        if (cacheMap != audioCacheMap && audioCacheMap != null) {
                            cacheMap.mergeFrom(audioCacheMap);
                        }
                        audioCacheMap = cacheMap;
                        putCacheMap(currentFile, audioCacheMap);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; the file is deleted asynchronously, and only a failure is
                        // reported, as an ERROR naming the path.
                        File file = getFileStreamPath(filename);
                        final String toPath = file.getAbsolutePath();
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (!success) {
                                        broadcastError(toPath, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        }

                        // don't attempt to reload the same file again
                        setNotFound(AudioCacheService.this, filename);
                        // The merged file's own entry is dropped so a later lookup under that name
                        // finds nothing in memory.
                        if (filename.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                        // Stamping the change time makes the next saveCurrentCache write the
                        // merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    // Passing true merges anything collected while the load ran into the loaded
                    // map.
                    switchToFile(filename, true);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only the result for savingFile counts. All three outcomes free savingFile and start a
     * pending load if one is waiting; only SAVED updates lastSaveTime, which makes isChanged false
     * until the next status change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records a download in a cache file other than
     * the current one; the URI arrives under KEY and the path under PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On SAVED, autoplay is honoured and DOWNLOADED is broadcast in both branches; only a
            // pending URI also releases its foreground count and may save and leave the
            // foreground.
            if ("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.KEY");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                if (isKeyEmpty) {
                    return;
                }
                String toPath = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY_INTENT");
                    if (autoPlayPendingIntent != null) {
                        try {
                            autoPlayPendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.KEY");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                if (isKeyEmpty) {
                    return;
                }
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.KEY");
                final boolean isKeyEmpty = fromUri == null || fromUri.length() <= 0;
                if (isKeyEmpty) {
                    return;
                }
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Announces a completed save of the named cache file.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast carrying a message and the URI or path it concerns.
     */
    final void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app92505.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists and overwrite is
     * false (status READY plus ALREADY_IN_CACHE), or when a download was started; it returns false
     * for a missing map, an empty URI or when CachePrefs forbids downloads. A cached entry whose
     * file was removed from storage falls through to a new download.
     */
    @Override
    public final boolean startDownload(@Nullable String fromUri, boolean overwrite, boolean autoPlay, @Nullable PendingIntent autoPlayPendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && audioCacheMap.hasCachedFile(fromUri)) {
                String toPath = audioCacheMap.getCachedPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (CachePrefs.isDownloadAllowed()) {
                // Entering the foreground before starting the downloader keeps the service
                // foreground for the whole download; the counter rises once per started download.
                startForegroundWith(getNotificationBuilder().setContentText("").build());
                audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created if absent; the item records the temp path while
                // the downloader is given the final cached path as its target.
                new File(audioCacheMap.getDirectory()).mkdirs();
                String toPath = audioCacheMap.getTempPath(fromUri);
                audioCacheMap.setItemPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.TO_PATH", audioCacheMap.getCachedPath(fromUri));
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY", autoPlay);
                // The current file name lets the receiver tell later whether the result still
                // belongs to the held map.
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayPendingIntent != null) {
                    intent.putExtra("com.ixlerel.dev2092.app92505.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                }
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.OVERWRITE", overwrite);
                // text/html responses are listed as unacceptable, so the downloader can reject a
                // page returned in place of audio.
                ArrayList<String> unacceptableMime = new ArrayList<>();
                unacceptableMime.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev2092.app92505.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
                startService(intent);
                // Added after the service start; a second request for the same URI then returns
                // true at the top without starting again.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(@Nullable String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request; the status change and
     * foreground bookkeeping follow when FileDownloader answers with CANCELLED.
     */
    @Override
    public final void cancelDownload(@Nullable String fromUri) {
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = audioCacheMap.getItemStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev2092.app92505.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, no URI, downloads are forbidden by CachePrefs or no
     * cached file is recorded; otherwise true, even though an existing file is deleted
     * asynchronously and may fail later. A recorded file already gone is cleared at once without a
     * DELETED broadcast.
     */
    @Override
    public final boolean deleteCache(@Nullable String fromUri) {
        if (audioCacheMap == null || fromUri == null || fromUri.length() <= 0 || !CachePrefs.isDownloadAllowed() || !audioCacheMap.hasCachedFile(fromUri)) {
            return false;
        }
        String path = audioCacheMap.getCachedPath(fromUri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // On success the item keeps its entry but loses the downloaded flag and
                        // goes back to READY.
                        if (success) {
                            audioCacheMap.setItemFlag(fromUri, false);
                            audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                audioCacheMap.setItemFlag(fromUri, false);
                audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Each query below delegates to the held map and returns "", false or CacheItem.empty() once
     * onDestroy has cleared it.
     */
    @Nullable
    @Override
    public final String getCacheDirectory() {
        if (audioCacheMap != null) {
            return audioCacheMap.getDirectory();
        }
        return "";
    }

    @Nullable
    @Override
    public final CacheItem getCacheItem(@Nullable String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(@Nullable String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.containsItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean hasCachedFile(@Nullable String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.hasCachedFile(fromUri);
        }
        return false;
    }

    @Nullable
    @Override
    public final String getCachedPath(@Nullable String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getCachedPath(fromUri);
        }
        return "";
    }

    @Nullable
    @Override
    public final String getFileName(@Nullable String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * An empty name or the current name changes nothing. The first name chosen adopts the items
     * collected so far by merging. Otherwise the current map is stored in memory and saved before
     * switching without a merge; for example going from "a" to "b" stores and saves "a", then
     * takes "b" from memory or creates it empty and loads it. With no map held, the switch happens
     * directly.
     */
    @Override
    public final void setCurrentFile(String filename) {
        final boolean isNameEmpty = filename.length() <= 0;
        if (isNameEmpty) {
            return;
        }
        if (audioCacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchToFile(filename, true);
                return;
            }
            // save to memory
            putCacheMap(currentFile, audioCacheMap);
            // save to disk
            saveCache(currentFile);
        }
        // swap from memory or disk
        switchToFile(filename, false);
    }

    /**
     * Sets flags and state of an item in one call on the held map.
     */
    @SuppressWarnings("unused")
    public final void setItemStatus(@Nullable String fromUri, int flags, @Nullable CacheItem.CacheState cacheState) {
        if (audioCacheMap != null) {
            audioCacheMap.setItem(fromUri, flags, cacheState);
        }
    }

    /**
     * These setters are no-ops once the held map has been cleared.
     */
    public final void setItemStatus(@Nullable String fromUri, @Nullable CacheItem.CacheState cacheState) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemStatus(fromUri, cacheState);
        }
    }

    public final void setItemFlag(@Nullable String fromUri, boolean isDownloaded) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemFlag(fromUri, isDownloaded);
        }
    }

    public final void setItemProgress(@Nullable String fromUri, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemProgress(fromUri, progress);
        }
    }

    /**
     * Files flagged as not found and the current file are skipped. Otherwise a loader is started
     * with MERGE_AND_DELETE, so its LOADED result is merged into the current cache and the file is
     * deleted, after which it is flagged so it is not merged again.
     */
    @Override
    public final void mergeCache(String filename) {

        final boolean isFileEmpty = filename.length() <= 0;

        if (isFileEmpty) {
            return;
        }

        boolean notfound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            notfound = prefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
        }
        if (notfound || filename.equals(currentFile)) {
            // already merged or not found before
            return;
        }

        // load from disk, merge into the current cache, then delete the file
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev2092.app92505.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
}
