/*
 * Wraps a Google Mobile Ads interstitial for one ad unit id and plugs it into
 * InterstitialHelperBase through the load, show, loaded-check and release overrides.
 * loadInterstitial builds a request with test devices and an optional non-personalized flag, then
 * starts a fresh InterstitialAd whose listener drops it on close or load failure. showAd asks
 * AudioService to pause playback before showing. The close callback resumes any paused item, so it
 * relies on the inherited audio fields that showAd set. Whether the network is enabled is read
 * from AdNetworkSettings on every call.
 */
package com.ixlerel.dev2092.app92505;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {

	/**
	 * Ad unit given to every new InterstitialAd and compared in isPoolInterstitial.
	 */
	String adUnitId;
	/**
	 * Null before the first load and again after a close or load failure; each load replaces it.
	 */
	InterstitialAd interstitialAd;

	public AdMobInterstitial(String id) {
		adUnitId = id;
	}

	/**
	 * Adds every id in the list to the builder and returns that same builder; a null builder is
	 * returned unchanged, and the list must be non-null whenever the builder is.
	 */
	private static AdRequest.Builder addTestDevices(final AdRequest.Builder builder,
	                                                final List<String> devicesList) {

		if (null == builder || devicesList.isEmpty()) {
			return builder;
		}

		for (int i = 0; i < devicesList.size(); i++) {
			builder.addTestDevice(devicesList.get(i));
		}

		return builder;
	}

	// Result is not used by the callbacks that check it
	private boolean isPoolInterstitial() {
		return "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
	}

	@Override
	protected int getAdType() {
		return AdTypes.ADMOB;
	}

	@Override
	public String getNetworkName() {
		return "admob";
	}

	@Override
	protected boolean loadInterstitial(Activity anActivity) {

		// Returns true without requesting when there is no activity, the network is disabled, or a
		// request is still loading, so these cases count as handled rather than failed.
		if (null == anActivity || !isEnabled() || (null != interstitialAd && interstitialAd.isLoading())) {
			return true;
		}

		final AdRequest.Builder builder = new AdRequest.Builder();

		// Add test device hashes
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541",
				"390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
				"622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
				"40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
				"C59B8D0CED3705D8942A7832FB2A3C28"));

		// Add additional test devices
		List<String> devicesList = new ArrayList<>();
		if (!"".isEmpty()) {
			devicesList = Arrays.asList("".split("\\s*,\\s*"));
		}
		addTestDevices(builder, devicesList);

		// Request For Non Personalized Ads
		if (!ConsentHelper.isPersonalizedAdsAllowed()) {
			Bundle bundleNonPersonalized = new Bundle();
			// The "npa" extra set to "1" on the AdMob adapter requests non-personalized ads when
			// consent does not allow personalized ones.
			bundleNonPersonalized.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, bundleNonPersonalized);
		}

		AdRequest adRequest = builder.build();

		interstitialAd = new InterstitialAd(anActivity.getApplicationContext());

		interstitialAd.setAdUnitId(adUnitId);

		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				// Cleared first so isLoaded reports false and the next loadInterstitial creates a
				// new ad.
				interstitialAd = null;
				Context context = currentActivity;
				// Audio is only touched when showAd found a running audio service; a paused item
				// is sent back to AudioService to resume, otherwise only the pause request flag is
				// reset.
				if (context != null && audioServiceExists) {
					unregisterPauseReceiver();
					if (pausedAudioItem != null) {
						// Resume the audio that was paused for the ad
						Intent intent = new Intent("com.ixlerel.dev2092.app92505.audio.action.PLAY_IF_PAUSED",
								null, context, AudioService.class);
						intent.putExtra("com.ixlerel.dev2092.app92505.extra.AUDIO_ITEM", pausedAudioItem);
						context.startService(intent);
						pausedAudioItem = null;
					} else {
						audioPauseRequested = false;
					}
				}
				currentActivity = null;
				onInterstitialClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				isPoolInterstitial();

				// Dropping the failed ad lets a later loadInterstitial retry with a new instance.
				interstitialAd = null;
				onInterstitialFailed();
			}

			@Override
			public void onAdLoaded() {
				isPoolInterstitial();
			}

			@Override
			public void onAdOpened() {
				isPoolInterstitial();
			}
		});

		interstitialAd.loadAd(adRequest);

		return true;

	}

	@Override
	protected boolean isEnabled() {
		return AdNetworkSettings.getInstance().isEnabled("admob");
	}

	@Override
	protected boolean showAd(Activity anActivity) {

		if (!isEnabled()) {
			return false;
		}

		// Only a fully loaded ad is shown; otherwise false is returned and no receiver or service
		// call is made.
		if (null != interstitialAd && interstitialAd.isLoaded()) {

			broadcastManager = LocalBroadcastManager.getInstance(anActivity);
			currentActivity = anActivity;

			// The receiver and request flag are set before the service is started, so a PAUSED
			// broadcast sent in response has somewhere to go.
			registerPauseReceiver();

			audioPauseRequested = true;

			Intent serviceIntent = new Intent(
					"com.ixlerel.dev2092.app92505.audio.action.PAUSE_IF_PLAYING",
					null,
					anActivity,
					AudioService.class);
			// startService returns null when no matching service exists; the receiver and flags
			// are then rolled back, but the ad is still shown.
			audioServiceExists = anActivity.startService(serviceIntent) != null;

			if (!audioServiceExists) {
				Log.e("InterstitialHelperBase",
				      "No audio service, so no point listening for PAUSED broadcast!");
				currentActivity = null;
				audioPauseRequested = false;
				unregisterPauseReceiver();
			}

			interstitialAd.show();

			return true;
		}

		return false;
	}

	@Override
	protected boolean isLoaded() {
		return null != interstitialAd && interstitialAd.isLoaded();
	}

	@Override
	protected void release() {
		// Only drops the reference, so isLoaded becomes false until the next load.
		if (null != interstitialAd) {
			interstitialAd = null;
		}
	}

}
