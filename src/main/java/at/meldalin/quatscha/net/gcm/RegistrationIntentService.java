/*
 * Fetches a GCM registration token for the configured sender id on the IntentService worker
 * thread, saves it through ActionCommands and then posts a ReconnectEvent on the default EventBus.
 * The event is posted only after the save succeeds. On any exception the error is logged and a
 * tracking event is sent, and nothing is saved or posted.
 */
package at.meldalin.quatscha.net.gcm;

import android.app.IntentService;
import android.content.Intent;

import at.meldalin.quatscha.QuatschaApp;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;

import app.events.ReconnectEvent;

import com.google.android.gms.iid.InstanceID;

import de.greenrobot.event.EventBus;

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
            InstanceID instanceID = InstanceID.getInstance(this);
            String regId = instanceID.getToken(AppConfig.gcmSenderId, "GCM", null);
            ActionCommands.saveRegistrationId(regId);
            EventBus.getDefault().post(new ReconnectEvent());
        }
        catch (Exception e) {
            Logger.logError("Failed to complete token refresh", e);
            QuatschaApp.trackEvent("checkPlayServices", "tokenerror", "", 0L);
        }

    }

}
