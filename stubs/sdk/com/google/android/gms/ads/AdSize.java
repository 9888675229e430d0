// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, play-services-ads): only the
// banner size the app asks for, with its width and height. No ads are served on this build.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
