package at.meldalin.quatscha.net.gcm;

import android.os.Bundle;

import garralor.GcmNotifier;

import p2.a_2;

public class MyGcmListenerService extends a_2
{
    @Override
    public void d(String from, Bundle data)
    {
        // topic broadcasts are ignored
        if (from == null || !from.startsWith("/topics/")) {
            // A null sender still reaches the notifier; only senders under the topic prefix are
            // dropped.
            GcmNotifier.handleGcmMessage(getApplicationContext(), data);
        }
    }

}
