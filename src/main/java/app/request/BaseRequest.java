package app.request;

import at.meldalin.quatscha.QuatschaApp;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;
import app.net.session.TransferStep;
import network.ResponseEvent;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Base for all requests. The request writes its body in writeTo and parses the reply in
 * onComplete. onClose then hands the outcome to the callback once. Subclasses set state in their
 * constructor.
 */
public abstract class BaseRequest<T> extends TransferStep {

    public BaseRequest(ResultCallback callback, Object callbackTag) {
        this.callback = callback;
        this.callbackTag = callbackTag;
    }

    protected T result;
    protected String errorMessage;
    protected boolean deliverResult = true;

    private ResultCallback callback;
    private Object callbackTag;
    
    /**
     * In debug builds these first hold raw counter snapshots and later become deltas. This
     * requires writeTo, then onComplete, then onClose.
     */
    private int sentBytes;
    private int receivedBytes;
    

    @Override
    public void onClose() {
        super.onClose();
        
        if (AppConfig.isDebug) {
            // Turns the snapshot from onComplete into a delta. Example: counter 900 then, 1000 now
            // gives 100 received.
            receivedBytes = QuatschaApp.getConnectionManager().getChatConnection().getReceivedBytes() - receivedBytes;
            Logger.logInfo("sendRequest " + state + " " + getClass().getSimpleName() + " sendData " + sentBytes + " receiveData " + receivedBytes);
        }
        
        // 111: not logged in
        if (errorCode == 111) {
            Logger.logDebug("RESP_NOT_LOGGED_IN [" + getClass().toString() + "]");
            // last login more than 20 minutes ago
            if (AppConfig.lastLoginMillis != 0 && AppConfig.lastLoginMillis < System.currentTimeMillis() - 1200000L) {
                Logger.logDebug("no relogin needed, app sleeps");
                SessionManager.getInstance().setInitSent(false);
                QuatschaApp.getConnectionManager().disconnect();
                // The callback is dropped here, so this request's outcome is never delivered.
                callback = null;
                return;
            }
            // setInitSent(true) comes before recreateSession so a second 111 reply sees an active
            // restore and does not start another.
            if (!SessionManager.getInstance().isSessionActive()) {
                Logger.logDebug("Session will be forced to recreated");
                SessionManager.getInstance().setInitSent(true);
                SessionManager.getInstance().recreateSession();
            } else {
                Logger.logDebug("Session already restoring");
            }
        } else if (callback != null && deliverResult) {
            callback.onResult(new ResponseEvent(this, result, errorCode, callbackTag, state, errorMessage));
        }
        // Cleared on every path so a repeated onClose delivers nothing twice.
        callback = null;
    }
    
    @Override
    public void onComplete(DataStream dataStream) throws IOException {
        super.onComplete(dataStream);
        
        if (AppConfig.isDebug) {
            // Example: counter 500 at writeTo and 620 now gives 120 sent.
            sentBytes = QuatschaApp.getConnectionManager().getChatConnection().getSentBytes() - sentBytes;
            receivedBytes = QuatschaApp.getConnectionManager().getChatConnection().getReceivedBytes();
        }
        
        try {
            // these response codes carry no error message
            switch (errorCode) {
            case 100:
            case 15134:
            case 15103:
            case 15183:
            case 15195:
            case 15107:
            case 15127:
            case 15110:
            case 15197:
            case 15193:
                break;
            default:
                errorMessage = dataStream.readString();
                Logger.logWarning("[" + getClass().toString() + "] Error Message: " + errorMessage);
            }
        } catch (Exception e) {
            Logger.logWarning("error reading error message from server [" + getClass().toString() + "] respcode: " + errorCode);
        }
    }

    @Override
    public void writeTo(DataStream dataStream) throws IOException {
        // Base header first; subclasses append their fields after this call.
        super.writeTo(dataStream);

        if (AppConfig.isDebug) {
            sentBytes = QuatschaApp.getConnectionManager().getChatConnection().getSentBytes();
        }
    }
    
    /**
     * Replaces the target before onClose; after onClose the callback has already been cleared.
     */
    public void setCallback(ResultCallback callback, Object callbackTag) {
        this.callback = callback;
        this.callbackTag = callbackTag;
    }
}
