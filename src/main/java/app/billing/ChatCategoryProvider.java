/*
 * Serves the activity-event categories for the current server kind. It keeps a copy in memory,
 * backed by the categories stored in the chat connection. It sends a ListLoadRequest when no
 * categories are stored or the stored load time is more than 12 hours old, and sends at most one
 * such request every 2 minutes. Each reader calls refreshIfNeeded first. That method resets state
 * when there is no server or when the kind has changed. onResult stores each reply under its group
 * id, along with the load time under key 19, and updates memory only for the current kind.
 * getIconForCategory is a separate static mapping from server mode and category to a drawable.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.model.ActivityEventCategory;
import app.model.UserInfo;
import app.request.ListLoadRequest;
import network.ResponseEvent;
import network.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class ChatCategoryProvider implements ResultCallback {

    /**
     * Copy for categoryId held in memory. Null or empty makes getItems read the stored categories
     * again.
     */
    private ArrayList<ActivityEventCategory> cachedItems = null;

    /**
     * True when categories are stored for categoryId or a reply for it has arrived. While false, a
     * reload is due and findItem returns null.
     */
    private boolean hasData;
    /**
     * Milliseconds of the last successful load for categoryId, taken from stored key 19 or set by
     * onResult.
     */
    private long lastLoadTime;
    /**
     * Time the last request was sent, used to keep requests at least 2 minutes apart.
     */
    private long lastRequestTime;

    /**
     * -1 means no kind is selected yet. Requests are never sent while it holds.
     */
    private int categoryId = -1;


    /**
     * Returns 0 for server modes other than 1, 3 and 4, and for categories a mode does not list.
     * For example, mode 1 with category 6 matches no inner case, breaks, and returns 0. The same
     * category id can give a different icon per mode: category 2 is ic_freundschaften in modes 1
     * and 3 but ic_coffee in mode 4.
     */
    public static int getIconForCategory(int category) {
        switch (SessionManager.getInstance().getServerMode()) {
            case 1:
                switch (category) {
                    case 1:
                        return R.drawable.ic_private_chats;
                    case 2:
                        return R.drawable.ic_freundschaften;
                    case 3:
                        return R.drawable.ic_coffee;
                    case 4:
                        return R.drawable.ic_echte_dates;
                    case 5:
                        return R.drawable.ic_beziehung_und_partnerschaft;
                    case 7:
                        return R.drawable.ic_sport_aktivitaeten;
                    case 8:
                        return R.drawable.ic_freizeit_aktivitaeten;
                }
                break;
            case 3:
                switch (category) {
                    case 1:
                        return R.drawable.ic_private_chats;
                    case 2:
                        return R.drawable.ic_freundschaften;
                    case 3:
                        return R.drawable.ic_coffee;
                    case 4:
                        return R.drawable.ic_sex_dates;
                    case 5:
                        return R.drawable.ic_sex_beziehung;
                    case 6:
                        return R.drawable.ic_beziehung_und_partnerschaft;
                    case 7:
                        return R.drawable.ic_cybersex;
                    case 8:
                        return R.drawable.ic_erotikparties;
                    case 9:
                        return R.drawable.ic_swingerclubs;
                }
                break;
            case 4:
                switch (category) {
                    case 1:
                        return R.drawable.ic_private_chats;
                    case 2:
                        return R.drawable.ic_coffee;
                    case 3:
                        return R.drawable.ic_sex_dates;
                    case 4:
                        return R.drawable.ic_blowjob;
                    case 5:
                        return R.drawable.ic_gaysex;
                    case 6:
                        return R.drawable.ic_webcam;
                    case 7:
                        return R.drawable.ic_sex_beziehung;
                    case 8:
                        return R.drawable.ic_cybersex;
                    case 9:
                        return R.drawable.ic_beziehung_und_partnerschaft;
                }
                break;
        }
        return 0;
    }


    private static ChatCategoryProvider instance;

    public static ChatCategoryProvider getInstance() {
        if (instance == null)
            instance = new ChatCategoryProvider();
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    private ChatCategoryProvider() {
    }

    private void refreshIfNeeded() {

        UserInfo info = SessionManager.getInstance().getConnectedServer();
        // With no connected server, all tracking is reset so that the next connection counts as a
        // change of kind. cachedItems is left as it is.
        if (info == null) {
            categoryId = -1;
            hasData = false;
            lastLoadTime = 0;
            lastRequestTime = 0;
        } else if (SessionManager.getInstance().getServerKind() != categoryId) {
            categoryId = SessionManager.getInstance().getServerKind();
            cachedItems = null;
            List<ActivityEventCategory> cats = QuatschaApp.getChatConnection().getActivityEventCategories(categoryId);
            hasData = cats != null && cats.size() > 0;

            Long last = QuatschaApp.getChatConnection().getGlobalLongValue(categoryId,19,0);
            // A null from the store counts as never loaded, so the 12-hour check always passes.
            lastLoadTime = last != null ? last : 0;
            lastRequestTime = 0;
        }

        // 43200000 ms is 12 hours and 2*60*1000 is 120000 ms. For example, a list stored 13 hours
        // ago with the last request 5 minutes ago sends a request. The same list with the last
        // request 1 minute ago waits.
        if ((!hasData || System.currentTimeMillis() - lastLoadTime > 43200000L)
                && categoryId != -1
                && SessionManager.getInstance().getUser() != null
                && SessionManager.getInstance().isServerOnline()
                && (System.currentTimeMillis() - lastRequestTime) > 2 * 60 * 1000) {

            // re-request if more than 12 hours the stored list, or if none exists yet
            if (QuatschaApp.getConnectionManager().sendRequest(new ListLoadRequest(this, null))) {
                // The throttle starts only when sendRequest reports that the request was accepted.
                lastRequestTime = System.currentTimeMillis();
            }
            else {
                lastRequestTime = System.currentTimeMillis() - 3*60*60;
            }
        }
    }


    /**
     * Clears the same fields as the no-server case but keeps cachedItems. The next refreshIfNeeded
     * then reloads state unless the server kind is itself -1.
     */
    public void reset() {
        categoryId = -1;
        hasData = false;
        lastLoadTime = 0;
        lastRequestTime = 0;
    }

    @Override
    public void onResult(ResponseEvent response) {
        // Failed replies change nothing, and the 2-minute throttle spaces out the next attempt.
        if (!response.isFailed()) {
            // cachedItems, hasData and lastLoadTime below are only updated for the current
            // categoryId.
            int cat = ((ListLoadRequest) response.getRequest()).getGroupId();
            QuatschaApp.getChatConnection().replaceActivityEventCategories(cat,(List) response.getData());

            // Stores the load time under key 19, the key refreshIfNeeded reads when the kind
            // changes.
            QuatschaApp.getChatConnection().saveGlobalLongValue(cat, 19, 0, System.currentTimeMillis());

            if (cat == categoryId) {
                cachedItems = (ArrayList) response.getData();
                hasData = true;
                lastLoadTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Falls back to the stored categories when memory is empty, so the result can be null or empty
     * when nothing is stored.
     */
    public ArrayList<ActivityEventCategory> getItems() {
        refreshIfNeeded();
        if (cachedItems == null || cachedItems.size() == 0) {
            cachedItems = QuatschaApp.getChatConnection().getActivityEventCategories(categoryId);
        }
        return cachedItems;
    }

    /**
     * Returns null while hasData is false. Otherwise it searches the list for a matching id, one
     * entry at a time.
     */
    public ActivityEventCategory findItem(int id) {
        refreshIfNeeded();
        if (!hasData) { return null; }
        if (cachedItems == null || cachedItems.size() == 0) {
            cachedItems = getItems();
        }
        if (cachedItems != null) {
            for (ActivityEventCategory aec : cachedItems) {
                if (aec.id == id) {
                    return aec;
                }
            }
        }
        return null;
    }

    /**
     * Gives an empty string when no category has this id.
     */
    public String getItemName(int id) {
        ActivityEventCategory aec = findItem(id);
        return aec != null ? aec.name : "";
    }

    public void refresh() {
        refreshIfNeeded();
    }
}
