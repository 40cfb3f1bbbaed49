// Stand-in for Google Mobile Ads (not served here): it does no network work.
package com.google.android.gms.ads;

/** A banner's size in dp (the stand-in's AdView takes its height). */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
