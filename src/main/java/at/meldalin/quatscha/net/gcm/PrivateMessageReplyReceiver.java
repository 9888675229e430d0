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

import at.meldalin.quatscha.net.NetworkListener;

import network.NetIOManager;
import network.ResponseEvent;
import network.ResultCallback;

/**
 * Sends the text from a notification's inline reply as a chat room message over a fresh
 * connection, then releases that connection.
 */
public class PrivateMessageReplyReceiver extends BroadcastReceiver implements ResultCallback
{
    private NetIOManager connection;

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

        // Kept in a field so both the state listener and onResult can reset it. Each reply
        // replaces it.
        connection = new NetIOManager(ui);

        final CharSequence finalText = text;

        connection.forwardResponse(new NetworkListener()
        {
            @Override
            public void onStateChanged(ConnectionState state)
            {
                // The request is sent only once the state is Connected. Any other state resets and
                // drops the connection.
                if (state == ConnectionState.Connected) {
                    Logger.logInfo("PRIVATEMESSAGEREPLY Connnnnnnnnnnnnnnnnected");
                    connection.sendRequest(new ChatRoomRequest(finalText.toString(), roomId, PrivateMessageReplyReceiver.this, 0));
                }
                else {
                    Logger.logInfo("NOOOOOOOOOOOOOOOOT Connnnnnnnnnnnnnnnnected");
                    connection.resetNetIO();
                    connection = null;
                }

            }
        });

    }

    @Override
    public void onResult(ResponseEvent response)
    {
        response.isFailed();
        // After its one request, the connection is closed whether the response succeeded or
        // failed.
        connection.resetNetIO();
        connection = null;
    }
}
