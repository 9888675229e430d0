// Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (Google Analytics v4,
// play-services-analytics): the install-campaign receiver. There is no analytics back end on this
// build, so it records nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
