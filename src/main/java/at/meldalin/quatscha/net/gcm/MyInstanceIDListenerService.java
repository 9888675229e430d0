/*
 * When Play services reports a changed instance ID token, starts RegistrationIntentService so a
 * new token is fetched and saved.
 */
package at.meldalin.quatscha.net.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{

    @Override
    public void onTokenRefresh()
    {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
