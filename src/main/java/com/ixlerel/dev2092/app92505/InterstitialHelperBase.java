package com.ixlerel.dev2092.app92505;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * An interstitial ad of one network. While the ad is open, the audio that was playing is paused: the pause receiver
 * keeps the item the audio service reports as paused, so that the subclass can resume it when the ad closes.
 */
public abstract class InterstitialHelperBase {

    protected Activity currentActivity;
    protected boolean audioServiceExists;
    protected AudioItem pausedAudioItem;
    protected boolean audioPauseRequested;
    protected LocalBroadcastManager broadcastManager;

    // The activity the ad is loaded for (AdHelper.attach)
    private WeakReference<Activity> adActivity = new WeakReference<>(null);

    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (audioPauseRequested
                    && "Paused".equals(intent.getStringExtra("com.ixlerel.dev2092.app92505.extra.STATE"))) {
                pausedAudioItem = intent.getParcelableExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_ITEM");
                audioPauseRequested = false;
            }
        }
    };

    protected abstract int getAdType();

    public abstract String getNetworkName();

    protected abstract boolean loadInterstitial(Activity anActivity);

    protected abstract boolean isEnabled();

    protected abstract boolean showAd(Activity anActivity);

    protected abstract boolean isLoaded();

    protected abstract void release();

    /** Loads an ad for the activity, unless one is loaded already; later ads are shown for this activity. */
    public void load(final Activity activity) {
        adActivity = new WeakReference<>(activity);
        if (!isLoaded()) {
            loadInterstitial(activity);
        }
    }

    /** Shows the loaded ad for the activity it was loaded for; false when there is none to show. */
    public boolean show() {
        final Activity activity = adActivity.get();
        return activity != null && isLoaded() && showAd(activity);
    }

    protected void registerPauseReceiver() {
        final IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app92505.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pauseReceiver, filter);
    }

    protected void unregisterPauseReceiver() {
        broadcastManager.unregisterReceiver(pauseReceiver);
    }

    /** The ad was closed: load the next one for the same activity. */
    protected void onInterstitialClosed() {
        final Activity activity = adActivity.get();
        if (activity != null) {
            loadInterstitial(activity);
        }
    }

    protected void onInterstitialFailed() {
        Log.w("InterstitialHelperBase", getNetworkName() + " interstitial failed to load");
    }
}
