/*
 * Saves one cache index per request on the worker thread while running as a foreground service
 * with a low-importance notification. Each start command puts the service in the foreground before
 * the request is queued, and onDestroy cancels a save still in progress through the shared
 * CancelToken and removes the notification. The map is not loaded here: AudioCacheService must
 * already hold it under the same file name, for example after AudioCacheLoader has put it there.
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

import java.io.IOException;

/**
 * Saves the audio cache map that {@link AudioCacheService} put under a file name (extra FILENAME) to that index file,
 * in the foreground, and broadcasts the outcome as SAVED, CANCELLED or ERROR, with the extras of the request.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * One channel id serves both the channel created in onCreate and each notification built in
     * onStartCommand.
     */
    private static final String cacheChannelId = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    private volatile CancelToken cancelToken;
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationChannel channel = new NotificationChannel(cacheChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: hidden on the lock screen, with no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Notification notification = new NotificationCompat.Builder(getApplicationContext(), cacheChannelId)
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        // This runs for every start command, before super queues the intent for onHandleIntent, so
        // the notification is up before the save begins.
        startForeground(R.id.audio_cache_save_notification, notification);
        // Remembered so that onDestroy only stops a foreground state that was actually started.
        isForeground = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        final CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Without a map under this name there is nothing to save, so ERROR is broadcast and no
        // file is written.
        if (cacheMap == null) {
            broadcast("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.ERROR", intent);
            return;
        }
        final CancelToken token = new SimpleCancelToken();
        cancelToken = token;
        try {
            cacheMap.save(this, filename, token);
            // save also returns without throwing when cancelled, so only the token tells a
            // cancelled save from a finished one.
            if (token.isCancelled()) {
                broadcast("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.CANCELLED", intent);
            } else {
                broadcast("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.SAVED", intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.ixlerel.dev2092.app92505.AudioCacheSaver.broadcast.ERROR", intent);
        } finally {
            cancelToken = null;
        }
    }

    private void broadcast(final String action, final Intent intent) {
        final Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the outcome to its FILENAME.
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }
}
