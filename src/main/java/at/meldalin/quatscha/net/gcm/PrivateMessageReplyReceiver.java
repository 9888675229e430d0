package at.meldalin.quatscha.net.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.billing.Logger;
import app.billing.ServerActions;
import app.model.UserInfo;
import app.request.ChatRoomRequest;

import at.meldalin.quatscha.QuatschaApp;

import network.ResponseEvent;
import network.ResultCallback;

/**
 * Sends the text from a notification's inline reply as a chat room message to the partner.
 */
public class PrivateMessageReplyReceiver extends BroadcastReceiver implements ResultCallback
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        int serverId = intent.getIntExtra("S", -1);
        final int roomId = intent.getIntExtra("RID", -1);
        Logger.logInfo("PRIVATEMESSAGEREPLY CALLED " + serverId + " " + roomId + " " + remoteInput + " " + intent.getAction());
        UserInfo ui = null;

        try {
            ui = ServerActions.findServerByAppId(serverId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Without a matching server entry or a room id (-1 when the extra is absent), there is
        // nowhere to send the reply, so it is dropped.
        if (ui == null || roomId == -1) {
            return;
        }

        CharSequence text = remoteInput.getCharSequence("a.c.vr");
        Logger.logInfo("PRIVATEMESSAGEREPLY CALLED " + text);

        if (text == null) {
            return;
        }

        // Sent through the app's connection, which restores the session (Init, Login) first when
        // it has none: the server takes a line only from a signed-in connection.
        QuatschaApp.getConnectionManager().sendRequest(new ChatRoomRequest(text.toString(), roomId, this, 0));
    }

    @Override
    public void onResult(ResponseEvent response)
    {
        response.isFailed();
    }
}
