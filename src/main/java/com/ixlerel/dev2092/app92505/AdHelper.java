package com.ixlerel.dev2092.app92505;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/** The screens' ads: the banner in the ad layout and the interstitial shown when the user comes back. */
public final class AdHelper {

    static InterstitialHelperBase interstitial;

    private AdHelper() {
    }

    /** Puts the banner into the layout (once) and gets the interstitial loaded for the activity. */
    public static void attach(final Activity activity, final LinearLayout layout) {
        AdNetworkSettings.getInstance().read(activity);
        ConsentHelper.read(activity);

        // The banner follows the AdMob setting, as the interstitial does
        if (layout != null && !hasBanner(layout) && AdNetworkSettings.getInstance().isEnabled("admob")) {
            final AdView banner = new AdView(activity);
            banner.setAdSize(AdSize.BANNER);
            banner.setAdUnitId(activity.getString(R.string.admob_banner_id));
            // Shown once it has loaded
            banner.setVisibility(View.GONE);
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    banner.setVisibility(View.VISIBLE);
                }
            });
            layout.addView(banner);
            final AdRequest.Builder builder = new AdRequest.Builder();
            if (!ConsentHelper.isPersonalizedAdsAllowed()) {
                final Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            banner.loadAd(builder.build());
        }

        if (interstitial == null) {
            interstitial = new AdMobInterstitial(activity.getString(R.string.admob_interstitial_id));
        }
        interstitial.load(activity);
    }

    /** Shows the interstitial when one is loaded. */
    public static void refresh() {
        if (interstitial != null) {
            interstitial.show();
        }
    }

    private static boolean hasBanner(final LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }
}
