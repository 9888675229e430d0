// Stand-in for com.google.android.gms.iid.InstanceIDListenerService (play-services-iid, not on Maven
// Central): the service base told when the push token must be refreshed. Nothing calls it on this
// build.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
