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

/*
 * Request codes chosen for the requests the app gives no code (RegistrationRequest keeps the
 * 15137 the code gives; the logout is EmptyRequest 15184). Free in 15175..15213:
 *   15175 StatsUploadRequest (move media)      15177 SingleIdRequest (profile picture)
 *   15182 RoomActionRequest (room action)     15185 ContactSaveRequest (create room)
 *   15204 SessionCheckRequest (cancel event)   15205 StatusUpdateRequest (delete event)
 *   15207 ProfileUpdateRequest (update event)  15213 PrivacySettingsRequest (consents)
 * That range has no more free codes; the rest follow the highest known code (15215):
 *   15216 ManageActivityEventRequest  15217 DeviceReportRequest  15218 EntityFetchRequest (group)
 *   15219 AccountInfoRequest (PM rights)  15220 DeviceInfoRequest (validation mail)
 *   15221 PhonebookListRequest (languages)  15222 PhonebookGroupListRequest (locations)
 *   15223 CallHistoryRequest (thread lists)  15224 IntegerListRequest  15225 NoopRequest (delete
 *   account)  15226 TokenRequest (choose billing)  15227 ProfileSaveRequest (store purchase)
 */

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
    // Set by some requests; the connection does not read them.
    protected boolean hasBody = true;
    protected int expectedStatus;
    protected boolean persistent;
    protected boolean useSession = true;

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
            receivedBytes = QuatschaApp.getConnectionManager().getNetIO().getReceivedBytes() - receivedBytes;
            Logger.logInfo("sendRequest " + state + " " + getClass().getSimpleName() + " sendData " + sentBytes + " receiveData " + receivedBytes);
        }
        
        // 111: not logged in
        if (errorCode == 111) {
            Logger.logDebug("RESP_NOT_LOGGED_IN [" + getClass().toString() + "]");
            // app in the background for more than 20 minutes
            if (AppConfig.pausedAtMillis != 0 && AppConfig.pausedAtMillis < System.currentTimeMillis() - 1200000L) {
                Logger.logDebug("no relogin needed, app sleeps");
                SessionManager.getInstance().setInitSent(false);
                QuatschaApp.getConnectionManager().resetNetIO();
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
            sentBytes = QuatschaApp.getConnectionManager().getNetIO().getSentBytes() - sentBytes;
            receivedBytes = QuatschaApp.getConnectionManager().getNetIO().getReceivedBytes();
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
            sentBytes = QuatschaApp.getConnectionManager().getNetIO().getSentBytes();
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
