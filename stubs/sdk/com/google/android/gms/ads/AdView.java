// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, play-services-ads): a banner
// view that stays empty. loadAd requests nothing; there is no ad network on this build.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        // no ad network: the banner stays empty
    }

    public void destroy() {
        removeAllViews();
    }
}
