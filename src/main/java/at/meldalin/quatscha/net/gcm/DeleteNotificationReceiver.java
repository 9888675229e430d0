/*
 * Reads a server id from the "S" extra (default -1) and a type from the "T" extra; for type "PM"
 * it has the app's chat connection delete the notification data kept for that id, and it does
 * nothing for any other type.
 */
package at.meldalin.quatscha.net.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.meldalin.quatscha.QuatschaApp;

public class DeleteNotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int serverId = intent.getIntExtra("S", -1);
        String type = intent.getStringExtra("T");

        switch (type) {
            case "PM":
                QuatschaApp.getChatConnection().deleteNotifData(serverId);
                break;
            default:
                break;
        }

    }
}
