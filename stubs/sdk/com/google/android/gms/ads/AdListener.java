// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, play-services-ads): the
// callback class. The stand-in ads never load, so onAdLoaded is never called by them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
