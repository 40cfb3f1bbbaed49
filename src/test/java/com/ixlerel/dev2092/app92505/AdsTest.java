/*
 * Robolectric tests of the banner and the interstitial around the audio screens. Each test drives
 * screens through their lifecycle on a fresh TestHost. It then checks the playback state of
 * host.audioService together with the static AdHelper.interstitial, which some tests read or
 * replace directly.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Stands for a device where the audio service cannot be started. */
    public static class NoServiceActivity extends Activity {
        /**
         * startService returns null, as the platform does when no service matches, so code that
         * starts the audio service from here gets no component back.
         */
        @Override
        public ComponentName startService(final Intent service) {
            return null;
        }
    }

    /**
     * Opens the first audio screen, taps play and fails at once unless the service reports
     * Playing, so later steps start from a playing track.
     */
    private ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> openAndPlay() {
        final ActivityController<Audioplayer_1578415109_048adf41f8_f9d26ca59f> controller =
                host.open(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class);
        controller.get().findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        return controller;
    }

    private void comeBack(final ActivityController<?> controller) {
        // Leaves and returns through the full lifecycle, pause and stop then restart, start and
        // resume, which is the return on which these tests expect an interstitial.
        controller.pause().stop().restart().start().resume();
        host.settle();
    }

    private void setPreference(final String key, final boolean value) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void openingAScreenShowsTheBannerInItsAdLayout() {
        final Activity screen = host.open(Audioplayer_1578415263_6233a70266_3dbe8c01df.class).get();
        final LinearLayout layout = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
        // The banner is expected to be 50 density-independent pixels tall: 50 pixels at density
        // 1.0, 100 at density 2.0.
        assertEquals((int) (50 * screen.getResources().getDisplayMetrics().density), layout.getChildAt(0).getHeight());
    }

    @Test
    public void withAdMobSwitchedOffTheScreensAdLayoutStaysEmpty() {
        setPreference("admob_enabled", false);
        final Activity screen = host.open(Audioplayer_1578415109_048adf41f8_f9d26ca59f.class).get();
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void comingBackWhileATrackPlaysShowsTheAdAndPausesTheTrackUntilItCloses() {
        final ActivityController<?> controller = openAndPlay();
        comeBack(controller);
        // Returning shows the interstitial and pauses the track; after 1000 ms of idling the test
        // expects the ad closed and playback Playing again.
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        host.idleFor(1000);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
    }

    @Test
    public void comingBackWithNothingPlayingResumesNothingWhenTheNextAdCloses() {
        final ActivityController<?> controller = openAndPlay();
        comeBack(controller);
        host.idleFor(1000);
        // The user pauses after the first ad has closed, so nothing is playing when the second
        // return shows the next ad.
        controller.get().findViewById(R.id.pause).performClick();
        host.settle();
        comeBack(controller);
        // isLoaded is false because the loaded ad has been shown; when it closes, playback must
        // stay Paused rather than resume.
        assertFalse(AdHelper.interstitial.isLoaded());
        host.idleFor(1000);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
    }

    @Test
    public void withAdMobSwitchedOffNoInterstitialLoads() {
        setPreference("admob_enabled", false);
        final ActivityController<?> controller = openAndPlay();
        assertNull(((AdMobInterstitial) AdHelper.interstitial).interstitialAd);
        comeBack(controller);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
    }

    @Test
    public void theAdRequestAsksForNonPersonalisedAdsOnlyWithoutConsent() {
        host.open(Audioplayer_1578415263_6233a70266_3dbe8c01df.class);
        // Without consent the request's AdMob network extras carry npa set to "1".
        assertEquals("1", ((AdMobInterstitial) AdHelper.interstitial).interstitialAd.getAdRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        setPreference("personalized_ads_allowed", true);
        // The static field is cleared first, so the check below reads the request built after
        // consent was given, which carries no extras bundle for the adapter.
        AdHelper.interstitial = null;
        host.open(Audioplayer_1578415263_6233a70266_3dbe8c01df.class);
        assertNull(((AdMobInterstitial) AdHelper.interstitial).interstitialAd.getAdRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void glideTakesTheAppsDecodeFormat() throws Exception {
        final Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(host.app)));
    }

    @Test
    public void anAdThatFailedToLoadShowsNothingAndLeavesTheTrackPlaying() {
        // An interstitial built from an empty string is expected never to load, so the return
        // neither shows an ad nor pauses the track.
        AdHelper.interstitial = new AdMobInterstitial("");
        final ActivityController<?> controller = openAndPlay();
        comeBack(controller);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
    }

    @Test
    public void withoutAnAudioServiceTheAdShowsAndNothingIsKeptToResume() {
        // A bare NoServiceActivity hosts the ad, with a detached LinearLayout as its banner
        // layout.
        final Activity activity = Robolectric.buildActivity(NoServiceActivity.class).setup().get();
        AdHelper.attach(activity, new LinearLayout(activity));
        host.settle();
        // refresh is expected to show the loaded interstitial, after which isLoaded reports false.
        AdHelper.refresh();
        host.settle();
        assertFalse(AdHelper.interstitial.isLoaded());
        // Sends a local STATE_CHANGED broadcast with a Paused state and an empty item; with no
        // audio service started, the test expects pausedAudioItem to stay null.
        final Intent paused = new Intent("com.ixlerel.dev2092.app92505.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev2092.app92505.extra.STATE", "Paused")
                .putExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_ITEM", AudioItem.empty());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(paused);
        host.settle();
        assertNull(AdHelper.interstitial.pausedAudioItem);
        host.idleFor(1000);
        // After 1000 ms of idling the shown ad has closed and isLoaded reports true again.
        assertTrue(AdHelper.interstitial.isLoaded());
    }
}
