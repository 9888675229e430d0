/*
 * Static cache of ActivityEvent lists keyed by type, subtype and option, holding up to four lists
 * in an LruCache. storeList keeps only four keys: (0,0,0), (1,1,0), (2,0,0) and (3,1,0). makeKey
 * turns a bare type 0 to 3 into the same keys, so lookups by type see exactly what storeList kept.
 * getOrRequestList returns a list that is less than 5 minutes old, or else sends a
 * MessageLoadRequest and returns null. requestChargeList loads all four lists in a chain through
 * chargeListener. currentCategory is a static value that callers read and set.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;

import androidx.collection.LruCache;

import app.model.ActivityEvent;
import app.request.MessageLoadRequest;
import network.ResponseEvent;
import network.ResultCallback;

import java.util.ArrayList;

public class ProfileListCache {

    /**
     * LruCache counts each entry as 1 by default, so all four storable keys fit and none of them
     * pushes another out.
     */
    private static LruCache<CacheKey, CachedList> listCache = new LruCache<CacheKey, CachedList>(4);
    private static int currentCategory;

    /**
     * A value key: equals and hashCode compare the three ints, so a new CacheKey built for a
     * lookup finds an entry stored under an equal key.
     */
    private static class CacheKey {
        public int type;
        public int subtype;
        public int option;

        public CacheKey(int type, int subtype, int option) {
            this.type = type;
            this.option = option;
            this.subtype = subtype;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (!(o instanceof CacheKey)) return false;
            CacheKey k = (CacheKey) o;
            if (type != k.type) return false;
            if (subtype != k.subtype) return false;
            if (option != k.option) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Example: (1,1,0) gives ((1*31+1)*31+1)*31+0 = 993*31 = 30783.
            int hash = 1;
            hash = hash * 31 + type;
            hash = hash * 31 + subtype;
            hash = hash * 31 + option;
            return hash;
        }
    }

    /**
     * timestamp is the store time in milliseconds, and getOrRequestList measures a list's age from
     * it.
     */
    private static class CachedList {
        public long timestamp;
        public ArrayList<ActivityEvent> items;

        public CachedList(long timestamp, ArrayList<ActivityEvent> items) {
            this.timestamp = timestamp;
            this.items = items;
        }
    }

    public static void storeList(ArrayList<ActivityEvent> items, int type, int subtype, int option) {
        // Any other combination is dropped without notice, so it never appears in the cache.
        if ((type == 0 && subtype == 0 && option == 0)
                || (type == 1 && subtype == 1 && option == 0)
                || (type == 2 && subtype == 0 && option == 0)
                || (type == 3 && subtype == 1 && option == 0)) {
            listCache.put(new CacheKey(type, subtype, option), new CachedList(System.currentTimeMillis(), items));

        }
    }

    public static void clearCache() {
        listCache = new LruCache<CacheKey, CachedList>(4);
    }

    public static ActivityEvent findItem(int id, int type) {
        // type must be 0 to 3. makeKey returns null for any other value.
        CachedList list = listCache.get(makeKey(type));
        if (list == null || list.items == null || list.items.isEmpty())
            return null;

        for (ActivityEvent itm : list.items) {
            if (itm.id == id)
                return itm;
        }
        return null;
    }

    /**
     * Counts the entries with status 0 in the type-3 list, and returns 0 when that list is not
     * cached.
     */
    public static int countEntries() {
        int count = 0;
        ArrayList<ActivityEvent> list = getList(3);
        if (list != null) {
            for (ActivityEvent e : list) {
                if (e.status == 0)
                    count++;
            }
        }
        return count;
    }

    private static CacheKey makeKey(int type) {
        switch (type) {
            case 0:
                return new CacheKey(type, 0, 0);
            case 1:
                return new CacheKey(type, 1, 0);
            case 2:
                return new CacheKey(type, 0, 0);
            case 3:
                return new CacheKey(type, 1, 0);
            default:
                return null;
        }
    }

    public static ArrayList<ActivityEvent> getList(int type) {
        CachedList list = listCache.get(makeKey(type));
        if (list != null) {
            return list.items;
        }
        return null;
    }

    /**
     * Returns type when the item is in that list. Otherwise it returns the first of 0, 1, 2, 3
     * whose list holds the item. For example, an id that is only in list 2, asked for with type 3,
     * misses 3, 0 and 1 and returns 2. It also returns 0 when no list holds the item.
     */
    public static int findAvailableOption(int id, int type) {
        if (findItem(id, type) != null) {
            return type;
        } else if (type != 0 && findItem(id, 0) != null) {
            return 0;
        } else if (type != 1 && findItem(id, 1) != null) {
            return 1;
        } else if (type != 2 && findItem(id, 2) != null) {
            return 2;
        } else if (type != 3 && findItem(id, 3) != null) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * The result comes either from the return value (a fresh list) or later through listener
     * (after a request). A stale list is not returned while it reloads.
     */
    public static ArrayList<ActivityEvent> getOrRequestList(int type, int subtype, int option, ResultCallback listener, Object tag) {
        CachedList clist = listCache.get(new CacheKey(type, subtype, option));

        if (clist != null) {
            long age = System.currentTimeMillis() - clist.timestamp;
            // 300000 ms is 5 minutes. A list stored 3 minutes ago is returned, while one stored 6
            // minutes ago causes a request and a null result.
            if (age > 5 * 60 * 1000) {
                QuatschaApp.getConnectionManager().sendRequest(new MessageLoadRequest(type, subtype, option, listener, tag));
            } else {
                return clist.items;
            }
        } else {
            QuatschaApp.getConnectionManager().sendRequest(new MessageLoadRequest(type, subtype, option, listener, tag));
        }
        return null;
    }

    public static int getCurrentCategory() {
        return currentCategory;
    }

    public static void setCurrentCategory(int category) {
        currentCategory = category;
    }

    // Loads the lists one after another: 0, then 2, then 1, then 3.
    static ResultCallback chargeListener = new ResultCallback() {
        @Override
        public void onResult(ResponseEvent response) {
            // The next load is sent whether or not the reply failed. A reply for kind 3 matches no
            // branch and ends the chain. The cast relies on this listener being passed only to
            // MessageLoadRequest.
            if (((MessageLoadRequest) response.getRequest()).kind == 0) {
                QuatschaApp.getConnectionManager().sendRequest(new MessageLoadRequest(2, 0, 0, chargeListener, null));
            } else if (((MessageLoadRequest) response.getRequest()).kind == 2) {
                QuatschaApp.getConnectionManager().sendRequest(new MessageLoadRequest(1, 1, 0, chargeListener, null));
            } else if (((MessageLoadRequest) response.getRequest()).kind == 1) {
                QuatschaApp.getConnectionManager().sendRequest(new MessageLoadRequest(3, 1, 0, chargeListener, null));
            }
        }
    };

    /**
     * Starts the chain with (0,0,0). Every step uses one of the four keys storeList accepts.
     */
    public static void requestChargeList() {
        QuatschaApp.getConnectionManager().sendRequest(new MessageLoadRequest(0, 0, 0, chargeListener, null));
    }
}
