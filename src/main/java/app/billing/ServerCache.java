/*
 * Caches the location list for the connected server kind, backed by the chat connection's local
 * store, and refreshes it from the network when it is missing or stale. Every getter calls refresh
 * first. refresh reloads from the store when the server kind changes and sends two list requests
 * when needed. onResult writes responses to the store, updates this cache when the slot matches
 * and posts ListChanged.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;

import app.events.ListChanged;

import app.model.Location;
import app.model.UserInfo;

import app.request.PhonebookGroupListRequest;
import app.request.PhonebookListRequest;

import network.ResponseEvent;
import network.ResultCallback;

import java.util.List;

import de.greenrobot.event.EventBus;

public class ServerCache implements ResultCallback {

    private static ServerCache instance;

    /**
     * -1 means no server kind is loaded, which also blocks network refreshes.
     */
    private int appId = -1;
    private List<Location> servers;
    private boolean hasServers;
    /**
     * Time of the last stored list update, persisted under global key (appId, 10, 0) so it
     * survives restarts. A value of 0 forces a refresh.
     */
    private long cacheTime;
    /**
     * Time the last request pair was sent; 0 allows an immediate request.
     */
    private long requestTime;

    private ServerCache() {
    }

    public static ServerCache getInstance() {
        if (instance == null) {
            instance = new ServerCache();
        }
        return instance;
    }

    /**
     * Drops the singleton. Requests already sent still report to the old instance, because it was
     * their callback.
     */
    public static void resetInstance() {
        instance = null;
    }

    private void refresh() {

        UserInfo info = SessionManager.getInstance().getConnectedServer();
        if (info == null) {
            appId = -1;
            hasServers = false;
            cacheTime = 0;
            requestTime = 0;
        } else if (SessionManager.getInstance().getServerKind() != appId) {

            appId = SessionManager.getInstance().getServerKind();

            List<Location> servers = QuatschaApp.getChatConnection().getLocations(appId);

            hasServers = servers != null && servers.size() > 0;

            if (hasServers) {
                this.servers = servers;
            }

            Long time = QuatschaApp.getChatConnection().getGlobalLongValue(appId, 10, 0);

            cacheTime = time != null ? time : 0;
            requestTime = 0;
        }

        // refresh after 48 hours, at most every 2 minutes
        if (!hasServers || (System.currentTimeMillis() - cacheTime) > (1000 * 60 * 60 * 48)) {
            if (appId != -1 && (System.currentTimeMillis() - requestTime) > (1000 * 60 * 2)) {

                QuatschaApp.getConnectionManager().sendRequest(new PhonebookListRequest(this, null));
                // Only this second send decides requestTime. If it fails, requestTime stays 0 and
                // the next getter call retries.
                boolean sent = QuatschaApp.getConnectionManager().sendRequest(new PhonebookGroupListRequest(this, null));
                if (sent) {
                    requestTime = System.currentTimeMillis();
                } else {
                    requestTime = 0;
                }
            }
        }
    }

    public void reset() {
        appId = -1;
        hasServers = false;
        servers = null;
        cacheTime = 0;
        requestTime = 0;
    }

    @Override
    public void onResult(ResponseEvent response) {
        // A failed response changes nothing, so a retry waits out the 2-minute window from the
        // last send.
        if (!response.isFailed()) {
            if (response.getRequest() instanceof PhonebookGroupListRequest) {
                int slot = ((PhonebookGroupListRequest) response.getRequest()).getSlot();

                QuatschaApp.getChatConnection().replaceLocations(slot, (List) response.getData());
                QuatschaApp.getChatConnection().saveGlobalLongValue(slot, 10, 0, System.currentTimeMillis());

                // The store is updated for any slot, but this cache only when the slot still
                // matches the current kind.
                if (slot == appId) {
                    servers = QuatschaApp.getChatConnection().getLocations(slot);
                    hasServers = true;
                    cacheTime = System.currentTimeMillis();
                }
                EventBus.getDefault().post(new ListChanged());
            }

            if (response.getRequest() instanceof PhonebookListRequest) {
                int slot = ((PhonebookListRequest) response.getRequest()).getSlot();

                QuatschaApp.getChatConnection().replaceLanguages(slot, (List) response.getData());
            }
        }
    }

    public List<Location> getServers() {

        refresh();

        if (servers == null || servers.size() == 0) {
            servers = QuatschaApp.getChatConnection().getLocations(appId);
        }

        // Returns null while hasServers is false, even if the store fallback above loaded entries.
        return hasServers ? servers : null;
    }

    public Location getServer(int id) {

        refresh();

        if (hasServers) {
            if (servers == null || servers.size() == 0) {
                servers = getServers();
            }

            if (servers != null) {
                for (Location location : servers) {
                    if (location.id == id) {
                        return location;
                    }
                }
            }
        }

        return null;
    }

    public String getServerName(int id) {
        Location server = getServer(id);
        // An unknown id gives an empty string rather than null.
        return server != null ? server.name : "";
    }
}
