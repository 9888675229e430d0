// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK, play-services-ads):
// a full-screen ad that never loads, so its listener's onAdLoaded never fires and show() is never
// reached.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // no ad network: nothing loads
    }

    public void show() {
        // nothing was loaded, so there is nothing to show
    }
}
