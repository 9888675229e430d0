/*
 * Handles an alarm broadcast by checking the server over a separate connection, at most once 24
 * hours have passed since both stored times lalo and lapu. When it is time and the shared
 * connection manager is not running, it opens its own NetIOManager and sends a ClientInfoRequest
 * once connected. onResult stores the next allowed check time in nchn and may show a notification
 * chosen from cl.type and cl.flags. If the reply carries a new sender id, push registration is
 * redone and the connection stays open until onEvent sends one more request and unregisters.
 */
package at.meldalin.quatscha.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.events.ReconnectEvent;
import app.request.ClientInfoRequest;
import app.request.FileUploadRequest;
import garralor.GcmNotifier;
import network.NetIOManager;
import network.ResponseEvent;
import network.ResultCallback;

public class PullNewsAlarmReceiver extends BroadcastReceiver implements ResultCallback {

    /**
     * Shared by onReceive, the state callback, onResult and onEvent, and set to null once the
     * connection is reset.
     */
    private NetIOManager connection;
    public PullNewsAlarmReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

        Logger.logInfo("PULLNEWSALARMRECEIVER CALLED");

        if(AppConfig.serverConfig == null){
            return;
        }

        long now = System.currentTimeMillis();
        long lastLate = AppConfig.getPrefs().getLong("lalo",0);
        long lastPulled = AppConfig.getPrefs().getLong("lapu", 0);

        long interval =  now-(24*60*60*1000);
        long nextTime = AppConfig.getPrefs().getLong("nchn", now);



        // The check runs only when lalo and lapu are both more than 24 hours old and nchn is not
        // in the future. nchn defaults to now, so a missing value does not block it. Example: lapu
        // 25 hours ago and lalo 30 hours ago pass, but lapu 23 hours ago stops here.
        if (!(interval > lastLate && interval > lastPulled) || nextTime > now ){

            Logger.logInfo("not time to check");
            return;
        }
        Logger.logInfo("PULLNEWSALARMRECEIVER time to check");

        // A private connection is opened only while the shared connection manager reports that it
        // is not running.
        if (AppConfig.isIrFlagSet() && QuatschaApp.getConnectionManager().isReachable(true) && !QuatschaApp.getConnectionManager().isRunning()) {
            connection = new NetIOManager(AppConfig.serverConfig);

            // Any state other than Connected resets and drops this connection, so a failed connect
            // does not leave it open.
            connection.forwardResponse(new NetworkListener() {
                @Override
                public void onStateChanged(ConnectionState state) {
                    if(state == ConnectionState.Connected){
                        Logger.logInfo("PULLNEWSALARMRECEIVER Connnnnnnnnnnnnnnnected");
                        connection.sendRequest(new ClientInfoRequest(PullNewsAlarmReceiver.this, 0));
                    }else{
                        Logger.logInfo("NOOOOOOOOOOOOOOOOT Connnnnnnnnnnnnnnnected");
                        connection.resetNetIO();
                        connection = null;
                    }
                }
            });
        }
    }

    @Override
    public void onResult(ResponseEvent ev) {
        boolean used = false;
        // A failed response or another request type skips straight to closing the connection
        // below.
        if(!ev.isFailed()  && ev.getRequest() instanceof ClientInfoRequest) {
            ClientInfoRequest cl = (ClientInfoRequest)ev.getRequest();
            final String sender = cl.name;
            // A non-empty sender that differs from the stored gcmSenderId is saved, the old
            // registration id is cleared and push registration is redone.
            if (!TextUtils.isEmpty(sender) && !AppConfig.gcmSenderId.equals(sender)){

                AppConfig.setStringPref("gcmsid", sender);
                AppConfig.gcmSenderId = sender;
                ActionCommands.clearRegistrationId();
                ActionCommands.registerGcmIfNeeded(QuatschaApp.getAppContext());
                // keep the connection open until the follow-up event arrives in onEvent
                de.greenrobot.event.EventBus.getDefault().register(this);
                used = true;
            }
            // cl.id is added to currentTimeMillis, so it is a delay in milliseconds. For example,
            // cl.id 3,600,000 allows the next check one hour later.
            AppConfig.setLongPref("nchn", System.currentTimeMillis()+cl.id);


            String notificationMsg = null;
            int news = cl.type;
            int messages = cl.flags;


            // Both counts positive gives the combined text, either one alone gives its own text,
            // and zero or less for both shows nothing.
            if(news > 0 && messages > 0){
                notificationMsg = QuatschaApp.getAppContext().getString(R.string.pullnews_unreadnewsandpm);
            }else if(news > 0){
                notificationMsg = QuatschaApp.getAppContext().getString(R.string.pullnews_unreadnews);
            }else if(messages > 0){
                notificationMsg = QuatschaApp.getAppContext().getString(R.string.pullnews_unreadpm);
            }

            if(notificationMsg != null){
                GcmNotifier.showSimpleNews(QuatschaApp.getAppContext(), AppConfig.serverConfig.getUserId(), notificationMsg);
            }

        }
        // Unless the connection is waiting for onEvent, it is closed right after the result.
        if(!used){
            connection.resetNetIO();
            connection = null;
        }
    }

    /**
     * Sends one FileUploadRequest if the connection still exists, then unregisters in either case,
     * so later events are ignored.
     */
    public void onEvent(ReconnectEvent ev){
        if(connection != null) {
            connection.sendRequest(new FileUploadRequest(this, 1));
        }
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }
}
