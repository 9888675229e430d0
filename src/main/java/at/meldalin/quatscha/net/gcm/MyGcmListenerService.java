/*
 * Receives GCM downstream messages and hands the data bundle of each one from a non-topic sender
 * to GcmNotifier with the application context; a null sender counts as non-topic.
 */
package at.meldalin.quatscha.net.gcm;

import android.os.Bundle;

import garralor.GcmNotifier;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // topic broadcasts are ignored
        if (from == null || !from.startsWith("/topics/")) {
            GcmNotifier.handleGcmMessage(getApplicationContext(), data);
        }
    }

}
