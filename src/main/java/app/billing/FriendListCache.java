/*
 * Keeps the contact list for the connected server kind, reading it from the chat connection's
 * local store and reloading it from the server when it is missing or stale. refreshIfNeeded runs
 * before each read. It resets state when no server is connected, reloads local state when the
 * server kind changes, and may send a ContactListRequest whose reply arrives in onResult. onResult
 * writes the list and its load time to the store and, for the current kind, marks it loaded and
 * clears items so that getItems reads the new list.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;

import app.model.ContactEntry;
import app.model.UserInfo;
import app.request.ContactListRequest;
import network.ResponseEvent;
import network.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class FriendListCache implements ResultCallback {
    private static FriendListCache instance;
    private ArrayList<ContactEntry> items = null;
    private boolean loaded;
    private long lastLoadTime;
    private long lastRequestTime;
    /**
     * -1 means no server kind is selected, and while it holds, refreshIfNeeded sends no request.
     */
    private int currentId = -1;

    private FriendListCache() {
    }

    public static FriendListCache getInstance() {
        if (instance == null) {
            instance = new FriendListCache();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    private void refreshIfNeeded() {
        UserInfo sv = SessionManager.getInstance().getConnectedServer();
        if (sv == null) {
            this.currentId = -1;
            this.loaded = false;
            this.lastRequestTime = 0;
            this.lastLoadTime = 0;
        } else if (SessionManager.getInstance().getServerKind() != this.currentId) {
            this.currentId = SessionManager.getInstance().getServerKind();
            List<ContactEntry> l = QuatschaApp.getChatConnection().getQzCategories(this.currentId);
            this.loaded = l != null && l.size() > 0;
            // Reads the load time that onResult saves under the same keys, so a list loaded
            // earlier keeps its age after a switch.
            Long time = QuatschaApp.getChatConnection().getGlobalLongValue(this.currentId, 12, 0L);
            this.lastLoadTime = time != null ? time.longValue() : 0;
            this.lastRequestTime = 0;
            this.items = null;
        }
        // reload when nothing is stored or the stored list is older than 12 hours, at most every 2 minutes
        if ((!this.loaded || System.currentTimeMillis() - this.lastLoadTime > 43200000) && this.currentId != -1 && SessionManager.getInstance().getUser() != null && SessionManager.getInstance().isServerOnline() && System.currentTimeMillis() - this.lastRequestTime > 120000) {
            if (QuatschaApp.getConnectionManager().sendRequest(new ContactListRequest(this, null))) {
                this.lastRequestTime = System.currentTimeMillis();
            } else {
                // A failed send backdates the request time by 10800 ms, so the next try is allowed
                // after 109.2 s instead of 120 s.
                this.lastRequestTime = System.currentTimeMillis() - 10800;
            }
        }
    }

    /**
     * Leaves items in place; they are dropped at the next refreshIfNeeded that sees a server kind
     * other than -1.
     */
    public void resetState() {
        this.currentId = -1;
        this.loaded = false;
        this.lastLoadTime = 0;
        this.lastRequestTime = 0;
    }

    /**
     * The group id comes from the request, so a reply for a kind the user has since left is still
     * stored but does not change the in-memory state.
     */
    @Override
    public void onResult(ResponseEvent event) {
        if (!event.isFailed()) {
            int groupId = ((ContactListRequest) event.getRequest()).getGroupId();
            QuatschaApp.getChatConnection().replaceQzCategories(groupId, (List) event.getData());
            QuatschaApp.getChatConnection().saveGlobalLongValue(groupId, 12, 0L, System.currentTimeMillis());
            if (groupId == this.currentId) {
                this.loaded = true;
                this.lastLoadTime = System.currentTimeMillis();
                this.items = null;
            }
        }
    }

    /**
     * May return null or an empty list when the store has nothing for the current kind. A
     * non-empty list is kept until onResult or a server kind change clears it.
     */
    public ArrayList<ContactEntry> getItems() {
        refreshIfNeeded();
        if (this.items == null || this.items.size() == 0) {
            this.items = QuatschaApp.getChatConnection().getQzCategories(this.currentId);
        }
        return this.items;
    }

    public void refresh() {
        refreshIfNeeded();
    }
}
