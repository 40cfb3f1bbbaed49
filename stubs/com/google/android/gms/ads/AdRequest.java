// Stand-in for Google Mobile Ads (not served here): it does no network work.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(final Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    /** The extras added for an adapter (e.g. {@code npa} for non-personalised ads), or null. */
    public Bundle getNetworkExtrasBundle(final Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static final class Builder {

        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** No ad is fetched, so test devices change nothing. */
        public Builder addTestDevice(final String deviceId) {
            // The ID is dropped; the real SDK serves that device test ads.
            return this;
        }

        public Builder addNetworkExtrasBundle(final Class<?> adapterClass, final Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
