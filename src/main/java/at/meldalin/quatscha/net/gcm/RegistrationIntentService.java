package at.meldalin.quatscha.net.gcm;

import android.app.IntentService;
import android.content.Intent;

import at.meldalin.quatscha.QuatschaApp;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;

import events.ReconnectEvent;

import q2.a_2;

import v3.c_2;

/**
 * Fetches a registration id and stores it, then posts a ReconnectEvent. The event is posted only
 * after the store call returns.
 */
public class RegistrationIntentService extends IntentService
{
    public RegistrationIntentService()
    {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try {
            a_2 instanceID = a_2.a(this);
            String regId = instanceID.c(AppConfig.gcmSenderIdDefault, "GCM", null);
            ActionCommands.storeRegistrationId(regId);
            c_2.d().k(new ReconnectEvent());
        }
        catch (Exception e) {
            Logger.logError("Failed to complete token refresh", e);
            QuatschaApp.trackEvent("checkPlayServices", "tokenerror", "", 0L);
        }

    }

}
