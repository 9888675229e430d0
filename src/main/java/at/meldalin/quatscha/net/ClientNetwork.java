/*
 * Receives the shared connection's callbacks, turns its numeric status codes into a
 * ConnectionState and tells registered NetworkListener objects about each real change. After a
 * failed connect it either allows another attempt after a two-second pause or, when the network is
 * unreachable, expires pending requests and resets the connection. Once the app has been in the
 * background for more than 20 minutes, it resets the connection instead of going on. findRequest
 * supplies a fresh handler object for each incoming message type code it knows. The listener list
 * is guarded by its own lock, while state is a plain field read by getState and isConnected.
 */
package at.meldalin.quatscha.net;

import at.meldalin.quatscha.QuatschaApp;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.MessageSyncManager;
import app.billing.NewsManager;
import app.billing.SessionManager;
import app.net.session.Connection;
import app.net.session.ConnectionListener;
import app.net.session.TransferStep;
import app.net.session.UploadSession;
import app.request.ConnectRequest;
import app.request.LogoutRequest;
import app.request.NotificationRequest;
import app.request.NotifyRequest;
import app.request.SessionInitRequest;
import app.request.SimpleRequest;
import app.request.StatusRequest2;
import app.request.MessageSyncPush;
import app.request.UploadPushMessage;

import java.util.ArrayList;

public class ClientNetwork implements ConnectionListener{

    /**
     * Starts as NoConnection, so a first failed connect notifies nobody, because updateState only
     * fires on a change.
     */
    private NetworkListener.ConnectionState state = NetworkListener.ConnectionState.NoConnection;
    private final ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();

    /**
     * Volatile, so a value written on another thread is seen inside the notification loop and in
     * onStatus without taking the listener lock.
     */
    private volatile boolean shouldFinish;

    public ClientNetwork(){
        Logger.logInfo("Initiating new ClientNetwork instance");
    }

    /**
     * Compares and assigns state outside the lock, then notifies listeners in registration order
     * while holding it. A listener that throws is skipped, so the rest still hear the change.
     * Example: Connected followed by Connected notifies only once.
     */
    private void updateState(NetworkListener.ConnectionState newState){
        if(state != newState){
            state =  newState;
            if(!shouldFinish) {
                synchronized (listeners) {
                    for (NetworkListener listener : listeners) {
                        try {
                            listener.onStateChanged(newState);
                        } catch (Exception ex) {
                            // carry on for other listeners
                        }
                        // Re-checked after each listener, so a finish requested in the middle of
                        // the loop stops the remaining notifications.
                        if (shouldFinish) {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStatus(int status) {

        // Once shouldFinish is set, incoming status codes are only logged and otherwise ignored.
        if (shouldFinish) {
            Logger.logInfo("shouldFinish");
            return;
        }
        Logger.logInfo("ClientNetwork " + status + " " + QuatschaApp.getConnectionManager().isReachable(false));

        Connection netio = QuatschaApp.getConnectionManager().getNetIO();


        try {
            switch (status) {
                // Old pending requests expire before listeners see Connected, and the session is
                // rebuilt only after they have been told.
                case 103: // connected
                    if (netio != null) {
                        netio.expireRequests();
                    }
                    updateState(NetworkListener.ConnectionState.Connected);
                    SessionManager.getInstance().recreateSession();
                    break;
                case 102: // connect failed
                    updateState(NetworkListener.ConnectionState.NoConnection);

                    // Gives up and resets once the app has been in the background more than 20 minutes
                    // (1,200,000 ms). Zero means it is in the foreground.
                    if(AppConfig.pausedAtMillis != 0 && AppConfig.pausedAtMillis < System.currentTimeMillis()-(20*60*1000)){
                        Logger.logInfo("netio dont try again");
                        QuatschaApp.getConnectionManager().resetNetIO();
                        return;
                    }


                    // When the network is reachable, reconnecting is allowed and this callback
                    // thread sleeps two seconds, which spaces out the next attempt. When it is
                    // unreachable, pending requests expire and the connection is reset, both only
                    // if a connection object exists.
                    if (QuatschaApp.getConnectionManager().isReachable(false)) {
                        if(netio != null){
                            netio.allowConnect();
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        if(netio != null) {
                            netio.expireRequests();
                            QuatschaApp.getConnectionManager().resetNetIO();
                        }
                    }

                    return;

                case 101: // connection terminated
                    // This is the same background check as for 102, but here it runs before the
                    // state change, so a long-paused app resets without listeners ever seeing
                    // Terminated.
                    if(AppConfig.pausedAtMillis != 0 && AppConfig.pausedAtMillis < System.currentTimeMillis()-(20*60*1000)){
                        Logger.logInfo("netio dont try again");
                        QuatschaApp.getConnectionManager().resetNetIO();
                        return;
                    }
                    updateState(NetworkListener.ConnectionState.Terminated);
                    return;
            }
        } catch (Exception ex) {
            // Exceptions thrown inside the switch are logged here rather than passed back to the
            // caller of this callback.
            Logger.logError("statusChanged", ex);
        }
    }

    @Override
    public void onQueueSize(int size) {
    }

    @Override
    public void handleRequest(UploadSession session, int answer) {

    }

    @Override
    public void onSessionInfo(int code, int flags, String label, String message, boolean introShown) {
        // hasSeenTutorial is set to true on every call, whatever the arguments.
        AppConfig.hasSeenTutorial = true;
        AppConfig.hasShownIntro = introShown;
        AppConfig.pendingLabel = label;
        AppConfig.lastMessage = message;
    }

    // maps incoming message types to the handlers that parse them
    @Override
    public TransferStep findRequest(int type) {
        // Each call builds a new handler instance, and an unknown type code yields null.
        switch(type){
            case 15103: return new ConnectRequest(SessionManager.getInstance(), null);
            case 15107: return new MessageSyncPush(MessageSyncManager.getInstance(), null);
            case 15110: return new LogoutRequest(NewsManager.getInstance(), null);
            case 15127: return new UploadPushMessage();
            case 15134: return new SimpleRequest(SessionManager.getInstance(), null);
            case 15183: return new NotificationRequest(null, null);
            case 15193: return new SessionInitRequest(null, null);
            case 15195: return new StatusRequest2(SessionManager.getInstance(), null);
            case 15197: return new NotifyRequest(null, null);
            default: return null;
        }
    }

    /**
     * add and remove lock the same list that updateState iterates, so a registration waits until a
     * running notification loop ends. Duplicates are not rejected, so a listener added twice is
     * notified twice, and one remove call takes out only one copy.
     */
    public boolean addListener(NetworkListener networkListener){
        synchronized (listeners){
            return  listeners.add(networkListener);
        }
    }


    public NetworkListener.ConnectionState getState(){
        return state;
    }

    public boolean isConnected(){
        return  state == NetworkListener.ConnectionState.Connected;
    }


    public boolean removeListener(NetworkListener networkListener){
        synchronized (listeners){
            return  listeners.remove(networkListener);
        }

    }
}
