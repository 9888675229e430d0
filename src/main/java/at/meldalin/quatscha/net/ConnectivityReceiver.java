/*
 * Handles connectivity broadcasts by resuming the shared connection on a new thread. It does this
 * only when the client is in NoConnection state, the network is reachable and the session's init
 * has been sent. If the app has been in the background for more than 20 minutes, it resets the
 * connection instead.
 */
package at.meldalin.quatscha.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.meldalin.quatscha.QuatschaApp;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if(AppConfig.pausedAtMillis != 0 && AppConfig.pausedAtMillis < System.currentTimeMillis()-(20*60*1000)){
            Logger.logInfo("netio dont try again connchangerec");
            QuatschaApp.getConnectionManager().resetNetIO();
            return;
        }

        if(QuatschaApp.getNetworkApi().getState() != NetworkListener.ConnectionState.NoConnection
                || !QuatschaApp.getConnectionManager().isReachable(false) || !SessionManager.getInstance().isInitSent()) {
            return;

        }

        // resumeNetIO runs on its own thread so that onReceive returns at once.
        new Thread(){
            @Override
            public void run() {
                QuatschaApp.getConnectionManager().resumeNetIO();
            }
        }.start();
    }


}
