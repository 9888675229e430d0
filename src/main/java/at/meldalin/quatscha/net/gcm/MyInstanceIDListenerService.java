package at.meldalin.quatscha.net.gcm;

import android.content.Intent;

import q2.b_2;

public class MyInstanceIDListenerService extends b_2
{

    @Override
    public void c()
    {
        // The work is delegated to RegistrationIntentService, which fetches and stores the
        // registration id.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
