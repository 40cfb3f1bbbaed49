/*
 * Handles each load request on the service's worker thread: it reads the named index into a fresh
 * AudioCacheMap, hands it to AudioCacheService only when the load was not cancelled, and
 * broadcasts the outcome. The current CancelToken is shared with onDestroy, which cancels a load
 * still running when the service is torn down.
 */
package com.ixlerel.dev2092.app92505;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache index file (extra FILENAME) for {@link AudioCacheService}: the loaded map is handed over
 * through {@link AudioCacheService#putCacheMap}, and the outcome broadcast as LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, with the extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent sets and clears it on the worker thread while onDestroy
     * reads it on the main thread.
     */
    private volatile CancelToken cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        final CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.FILENAME");
        final AudioCacheMap cacheMap = new AudioCacheMap();
        final CancelToken token = new SimpleCancelToken();
        cancelToken = token;
        try {
            cacheMap.load(this, filename, token);
            // load returns quietly on cancel and leaves the fresh map empty, so this check keeps
            // an empty map from being handed to AudioCacheService.
            if (token.isCancelled()) {
                broadcast("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                broadcast("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.ixlerel.dev2092.app92505.AudioCacheLoader.broadcast.ERROR", intent);
        } finally {
            cancelToken = null;
        }
    }

    private void broadcast(final String action, final Intent intent) {
        final Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so receivers can tell which FILENAME the outcome
        // belongs to.
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }
}
