// Stand-in for Google Mobile Ads (not served here): it does no network work.
package com.google.android.gms.ads;

/** A banner's size in dp. The stand-in's AdView lays out only the height, so the width is not kept. */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int height;

    /**
     * Width is ignored; the real AdSize keeps it.
     */
    public AdSize(final int width, final int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
