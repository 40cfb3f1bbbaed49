/*
 * Records one audio cache entry as downloaded. It loads the cache map from the named file, sets
 * the key's path, flag and DOWNLOADED status, saves the map back, and reports SAVED, ERROR or
 * CANCELLED through local broadcasts that carry the request's extras. onHandleIntent does the work
 * on the service's worker thread, while onStartCommand and onDestroy run on the main thread and
 * reach the running load or save only through the volatile cacheTask token. On Android O and
 * later, each non-null start puts the service in the foreground with a silent notification on the
 * channel created in onCreate, and that state is dropped after each handled intent, on cancel or
 * on destroy.
 */
package com.ixlerel.dev2092.app92505;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * The same id is used to create the channel in onCreate and to build the notification in
     * onStartCommand, so the notification is posted on that channel.
     */
    private static String cacheChannelId = "audio_cache";
    /**
     * Every startForeground call uses this one id, so a later start replaces the existing
     * notification rather than adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the token of the load or save in progress, and is null between steps. It is written on
     * the worker thread and read on the main thread, so it is volatile.
     */
    private volatile CancelToken cacheTask;
    /**
     * Set before startForeground so that the end of onHandleIntent and onDestroy only call
     * stopForeground after the service went to the foreground.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(cacheChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and has no badge, lights or vibration,
            // which keeps the save notification silent.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // The volatile field is read once into a local, because the worker thread may set it to
        // null between the check and the cancel call.
        CancelToken task = cacheTask;
        if (task != null) {
            task.cancel();
            cacheTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as a start arrives, while onHandleIntent handles queued
     * intents one at a time. A CANCEL can therefore reach a load or save that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every non-null start, CANCEL included, puts the service in the foreground before its
            // action is looked at.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), cacheChannelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // CANCEL cancels the current token, if there is one, then leaves the foreground and
            // stops the service.
            if (action != null && action.equals("com.ixlerel.dev2092.app92505.AudioCacheUpdater.action.CANCEL")) {
                CancelToken task = cacheTask;
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so CANCEL intents are also
        // delivered there, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each exit path jump past the remaining steps straight to the foreground
        // cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // File name, key and path must all be non-null and non-empty. If any one is missing or
            // empty, for example a fileName of "", control falls through to the single
            // broadcastError after the nested checks.
            if ("com.ixlerel.dev2092.app92505.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_CACHE_FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final String key = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // Each step gets a fresh token, published before the call, so a cancel
                            // affects only the step in progress.
                            final CancelToken loadTask = new SimpleCancelToken();
                            cacheTask = loadTask;
                            try {
                                cacheMap.load(this, fileName, loadTask);
                                // A cancelled load ends without saving, so a partly loaded map is
                                // never written back.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handling;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException e) {
                                // no stored map yet: go on with an empty one
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                break handling;
                            }
                            // These three updates go into the map in memory, which is either the
                            // loaded map or an empty one when no file existed yet.
                            cacheMap.setItemPath(key, path);
                            cacheMap.setItemFlag(key, true);
                            cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (fileName != null && fileName.length() > 0) {
                                final CancelToken saveTask = new SimpleCancelToken();
                                cacheTask = saveTask;
                                try {
                                    cacheMap.save(this, fileName, saveTask);
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    cacheTask = null;
                                    // The SAVED broadcast copies all extras of the request, so a
                                    // receiver can tell which key and path it is about.
                                    Intent i = new Intent();
                                    i.setAction("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.SAVED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        i.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(i);
                                    break handling;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when a required extra is missing or empty, or when the save threw an
                // IOException.
                broadcastError(intent);
            } else if ("com.ixlerel.dev2092.app92505.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is done in onStartCommand
            }
        }

        // Leaves the foreground after every handled intent, whether it succeeded, failed or was
        // cancelled.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Sends an ERROR broadcast with the request's extras copied in. LocalBroadcastManager delivers
     * it only to receivers registered in this process.
     */
    private void broadcastError(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Works like broadcastError but uses the CANCELLED action.
     */
    private void broadcastCancelled(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev2092.app92505.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(i);
    }
}
