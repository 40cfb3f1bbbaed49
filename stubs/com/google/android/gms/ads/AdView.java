// Stand-in for Google Mobile Ads (not served here): it does no network work.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

/**
 * The banner: an empty view as high as its ad size; loadAd throws when the ad size or the ad unit id is not set,
 * as the SDK does, and otherwise reports loaded on the main looper.
 */
public final class AdView extends View {

    private AdListener listener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int height = adSize == null ? 0 : adSize.getHeight();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                (int) (height * getResources().getDisplayMetrics().density));
    }

    public void setAdSize(final AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final AdRequest adRequest) {
        if (adSize == null || TextUtils.isEmpty(adUnitId)) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded();
            }
        });
    }
}
