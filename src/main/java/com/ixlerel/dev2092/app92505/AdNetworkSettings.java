package com.ixlerel.dev2092.app92505;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/** Which ad networks are on: the app's setting (preference, default from its resources). */
public final class AdNetworkSettings {

    private static final AdNetworkSettings instance = new AdNetworkSettings();

    public final Map<String, Boolean> enabledNetworks = new HashMap<>();

    public static AdNetworkSettings getInstance() {
        return instance;
    }

    /** Reads the settings into enabledNetworks. */
    public void read(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        enabledNetworks.put("admob", prefs.getBoolean("admob_enabled",
                context.getResources().getBoolean(R.bool.admob_enabled)));
    }

    /** Whether a network's ads may show: no setting means enabled. */
    public boolean isEnabled(final String network) {
        final Boolean enabledValue = enabledNetworks.get(network);
        return null == enabledValue || enabledValue;
    }
}
