package com.ixlerel.dev2092.app92505;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's consent to personalised ads: a preference, false (no consent given) until set. */
public final class ConsentHelper {

    private static boolean personalizedAdsAllowed;

    private ConsentHelper() {
    }

    public static void read(final Context context) {
        personalizedAdsAllowed = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("personalized_ads_allowed", false);
    }

    public static boolean isPersonalizedAdsAllowed() {
        return personalizedAdsAllowed;
    }
}
