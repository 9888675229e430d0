/*
 * Owns the client's single server connection and decides when each request is sent, held or
 * dropped. sendRequest starts a connection when none exists and defers requests while a session is
 * being restored, until a SessionEvent arrives through the EventBus. It caps MessageSendRequests
 * at five in flight and stacks the rest until onRequestDone frees a slot. The server comes from
 * the constructor or, when none was given, from SessionManager. startNetIO replaces any existing
 * connection and picks a key and certificate from AppConfig by the server's lastSeen index, and
 * verifyCertificate compares a peer chain's first certificate against bytes of that kind.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.model.UserInfo;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.net.ClientNetwork;
import at.meldalin.quatscha.net.NetworkListener;

import app.events.SessionEvent;

import app.request.BaseRequest;
import app.request.MessageSendRequest;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import app.net.session.ChunkReader;
import app.net.session.Connection;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;

public class NetIOManager {

    /**
     * Current server connection, which is null until startNetIO runs and null again after
     * stopNetIO.
     */
    private Connection netIO;
    /**
     * MessageSendRequests waiting for a free in-flight slot; because this is a Stack, the most
     * recently pushed one is sent first.
     */
    private Stack<MessageSendRequest> pendingQueue;
    /**
     * MessageSendRequests that have been sent and not yet finished, mapped to their send time in
     * milliseconds; its size is the limit that sendRequestInternal checks.
     */
    private ConcurrentHashMap<MessageSendRequest, Long> inFlight;
    /**
     * Requests held back until a successful SessionEvent resends them.
     */
    private ArrayList<BaseRequest<?>> deferred;
    private ClientNetwork netHandler;
    /**
     * Server given at construction; when it is null, getServer falls back to SessionManager's
     * connected server.
     */
    private UserInfo server;

    /**
     * The server is set before startNetIO runs, so startNetIO does not also record it in
     * SessionManager.
     */
    public NetIOManager(final UserInfo server) {
        Logger.logInfo("Initializing NetIO Management with server");

        pendingQueue = new Stack<MessageSendRequest>();
        inFlight = new ConcurrentHashMap<MessageSendRequest, Long>(5);
        deferred = new ArrayList<BaseRequest<?>>(5);
        netHandler = new ClientNetwork();
        setServer(server);
        Logger.logInfo("NetIO Management initialized with server: " + server.getAvatarUrl());
        startNetIO(server);
    }

    /**
     * Leaves netIO null; a connection starts on the first sendRequest or resumeNetIO once
     * SessionManager reports a connected server.
     */
    public NetIOManager() {
        Logger.logInfo("Initializing NetIO Management");
        pendingQueue = new Stack<MessageSendRequest>();
        inFlight = new ConcurrentHashMap<MessageSendRequest, Long>(5);
        deferred = new ArrayList<BaseRequest<?>>(5);
        netHandler = new ClientNetwork();
        Logger.logInfo("NetIO Management initialized");
        setServer(null);
    }

    /**
     * Defer a request. This is used whenever a request should be send later on,
     * usually when there is temporarily no connection
     */
    private void queueRequest(BaseRequest<?> request) {

        // Registers for SessionEvent only when the list goes from empty to non-empty, because
        // onEventMainThread unregisters after each event.
        if (deferred.size() == 0)
            try {
                if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
                    de.greenrobot.event.EventBus.getDefault().register(this);
                }
            } catch (Exception e) {
                Logger.logError("", e);
            }
        // Adds while the size is 0 to 5, so the list holds at most six requests; later ones are
        // dropped without notice.
        if (deferred.size() <= 5) {
            deferred.add(request);
        }
    }

    /**
     * Compares byte by byte; null on either side counts as unequal, so a missing key or
     * certificate never matches.
     */
    private static boolean bytesEqual(byte[] b1, byte[] b2) {
        if (b1 == null || b2 == null)
            return false;
        if (b1.length != b2.length) {
            return false;
        }

        for (int i = 0; i < b1.length; i++)
            if (b1[i] != b2[i])
                return false;

        return true;
    }

    /**
     * Accepts a chain only if its first certificate's encoded public key equals binKey and its
     * whole encoding equals binCert; any further certificates in the chain are not examined.
     */
    public static void verifyCertificate(X509Certificate[] certs, byte[] binKey, byte[] binCert)
            throws CertificateException {
        if (certs == null || certs.length <= 0)
            throw new CertificateException("Certificate not valid or trusted2.");

        X509Certificate untrusted_ca = certs[0];
        if (!bytesEqual(untrusted_ca.getPublicKey().getEncoded(), binKey))
            throw new CertificateException("Certificate not valid or trusted1.");

        byte[] plainUntrusted = untrusted_ca.getEncoded();
        if (!bytesEqual(plainUntrusted, binCert))
            throw new CertificateException("Certificate not valid or trusted2.");
    }

    /**
     * Checks if the network is available
     *
     * @return true if service is available.
     */
    private boolean isNetworkAvailable(Context context, boolean preventOnRoamAllowed) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // With no active network the result is false, whatever the roaming flag says.
            NetworkInfo aNINow = connMgr.getActiveNetworkInfo();

            if (aNINow == null) {
                Logger.logInfo("Network not reachable!");
                return false;
            }

            NetworkInfo[] nis = connMgr.getAllNetworkInfo();

            if (nis == null)
                return false;
            // The first network that is connected or connecting decides the answer, and later
            // entries are not looked at.
            for (NetworkInfo rs : nis) {
                if (rs != null) {
                    if (rs.isConnectedOrConnecting()) {
                        NetworkInfo.State connState = rs.getState();

                        // With the flag set, a roaming network makes the result false even if a
                        // non-roaming network that is up appears later in the list.
                        if (preventOnRoamAllowed && rs.isRoaming()) {
                            return false;
                        }

                        if (android.net.NetworkInfo.State.CONNECTED == connState
                                || android.net.NetworkInfo.State.CONNECTING == connState) {
                            return true;
                        }

                    }

                }
            }
        } catch (Exception ex) {
            Logger.logError("NetReach " + ex.toString(), ex);
            return false;
        }
        return false;
    }

    private boolean hasNoServer() {
        return (server == null);
    }

    private void setServer(UserInfo sc) {
        server = sc;
    }

    /**
     * Stops the network connection. One has to restart a stopped connection via
     * a call to {@link #startNetIO(UserInfo)}.
     */
    private void stopNetIO() {
        clearQueues();
        if (netIO != null) {
            Logger.logInfo("STOP NETIO " + netIO);
            // closed whether connected or still connecting
            netIO.close();
            Logger.logInfo("STOPPED NETIO " + netIO);
        }

        netIO = null;
    }

    /**
     * Registers the reader for responses of the given type on the current connection, or returns
     * false and registers nothing when there is no connection.
     */
    public boolean dispatch(ChunkReader rh, int responseType) {
        if (netIO != null) {
            netIO.addCallback(rh, responseType);
            return true;
        }
        return false;
    }


    public void clearQueues() {
        pendingQueue.clear();
        inFlight.clear();
    }

    /**
     * @return the netHandler
     */
    public ClientNetwork getNetHandler() {
        return netHandler;
    }

    public Connection getNetIO() {
        return netIO;
    }

    /**
     * @return the serverConfig
     */
    public UserInfo getServer() {
        return server == null ? SessionManager.getInstance().getConnectedServer() : server;
    }

    public boolean isRunning() {

        return netIO != null && netIO.isConnected();
    }

    /**
     * Returns {@code true} if the device is able to contact the remote peer. If
     * {@code preventOnRoamAllowed} is set to {@code true} the connection will
     * be handled like unreachable if the user uses a roaming network.
     *
     * @return {@code true} if remote is likely to be reachable.
     */
    public boolean isReachable(boolean preventOnRoamAllowed) {

        return isNetworkAvailable(QuatschaApp.getAppContext(), preventOnRoamAllowed);
    }

    /**
     * Frees one in-flight slot and sends the most recently stacked MessageSendRequest; sendRequest
     * may stack it again if the limit is still reached.
     */
    public void onRequestDone(MessageSendRequest rh) {
        inFlight.remove(rh);

        if (!pendingQueue.isEmpty()) {
            MessageSendRequest nextRequest = pendingQueue.pop();
            if (nextRequest != null)
                sendRequest(nextRequest);
        }
    }

    public <T> boolean sendRequest(BaseRequest<T> requestHandler) {

        return sendRequestInternal(requestHandler, false);
    }

    public <T> boolean sendRequestInternal(BaseRequest<T> requestHandler, boolean forceSend) {

        Logger.logInfo("SEND REQUEST " + requestHandler.getClass().getSimpleName());
        // With no connection but a known server, a connection is started and the request is
        // deferred; it is resent only after a successful SessionEvent, and false is returned.
        if (netIO == null && getServer() != null) {
            startNetIO(getServer());
            queueRequest(requestHandler);
            return false;
        }

        // While a session is active, requests wait in the deferred list unless forceSend is set,
        // and this path returns false.
        if (SessionManager.getInstance().isSessionActive() && !forceSend) {
            Logger.logInfo("RESTORING SESSION ? " + requestHandler);
            queueRequest(requestHandler);
        } else {
            if (netIO == null)
                return false;
            // If the connection exists but is not connected, the request is neither sent nor
            // queued, and false is returned.
            if (netIO.isConnected()) {
                if (requestHandler instanceof MessageSendRequest) {

                    // Stale entries are pruned only when the limit of five is reached, not on
                    // every send.
                    if (inFlight.size() >= 5) {
                        // Drop entries that have been in flight for more than two minutes
                        Iterator<Map.Entry<MessageSendRequest, Long>> it = inFlight.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<MessageSendRequest, Long> request = it.next();
                            long timestamp = request.getValue();
                            // Example: with five entries and one of them sent 150000 ms ago, that
                            // one is removed, four remain, and the new request is sent.
                            if ((timestamp + 120000) < System.currentTimeMillis())
                                it.remove();

                        }
                    }

                    // If five are still in flight after pruning, the request waits on the stack
                    // for onRequestDone, while other request types skip this limit and go straight
                    // to the connection.
                    if (inFlight.size() >= 5)
                        pendingQueue.push((MessageSendRequest) requestHandler);
                    else {
                        inFlight.put((MessageSendRequest) requestHandler, System.currentTimeMillis());
                        netIO.enqueue(requestHandler);
                    }
                } else
                    netIO.enqueue(requestHandler);
                return true;
            }

        }
        return false;
    }

    public void onEventMainThread(SessionEvent se) {
        try {
            // Unregistering first means the next deferred request registers again for the
            // following SessionEvent.
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Logger.logError("", e);
        }
        if (!se.failed) {
            // Sends from a copy because sendRequest can add to deferred while the loop runs; on a
            // failed event the deferred requests stay in the list.
            ArrayList<BaseRequest<?>> toSend = new ArrayList<BaseRequest<?>>(deferred);
            deferred.clear();
            Iterator<BaseRequest<?>> it = toSend.iterator();
            while (it.hasNext()) {
                BaseRequest<?> request = it.next();
                sendRequest(request);
            }
        }

    }

    public void forwardResponse(NetworkListener listener) {
        if (netHandler != null)
            netHandler.addListener(listener);
    }

    /**
     * Errors while stopping the connection are logged and not rethrown.
     */
    public void resetNetIO() {
        clearQueues();
        try {
            stopNetIO();
        } catch (Exception e) {
            Logger.logError("", e);
        }
    }

    /**
     * Does nothing for a null config; otherwise any existing connection is reset, which clears the
     * queues and closes it, before a new one is built.
     */
    public final void startNetIO(UserInfo config) {
        if (config == null)
            return;
        if (netIO != null)
            resetNetIO();
        // The config becomes SessionManager's connected server only when this manager has no
        // server of its own.
        if (hasNoServer())
            SessionManager.getInstance().setConnectedServer(config);
        Thread.dumpStack();
        Logger.logInfo("START NETIO " + config + " " + config.getNickname() + " " + config.getLevel());
        // lastSeen is used as an index into both the AppConfig key array and the certificate
        // array, so it must be in range for both.
        int lastLevel = config.lastSeen;
        netIO = new Connection(config.getNickname(), config.getLevel(), AppConfig.osInfo, AppConfig.versionMajor,
                AppConfig.versionMinor, AppConfig.clientType, AppConfig.getLanguage(), netHandler, null,
                AppConfig.publicKeyDer[lastLevel], AppConfig.caCertDer[lastLevel]);

    }

    /**
     * Starts a connection when none exists, or otherwise lets the existing one connect again; does
     * nothing without a server.
     */
    public void resumeNetIO() {

        if (getServer() != null) {
            if (netIO == null)
                startNetIO(getServer());
            else
                netIO.allowConnect();
        }

    }

}
