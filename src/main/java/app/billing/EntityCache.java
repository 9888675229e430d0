/*
 * Keeps short-lived in-memory copies of server results in one shared instance: pages in two LRU
 * caches keyed by SortFilter, items in an LRU cache keyed by an int, and one list bound to the
 * session user. Page and item entries record when they were stored, and a read drops an entry
 * older than five minutes instead of returning it. Every get returns null on a miss, an expiry or
 * an unmatched key, and callers then ask the server instead. clear and resetInstance empty all
 * caches at once.
 */
package app.billing;

import androidx.collection.LruCache;
import app.model.ItemList;
import app.model.ResponseBody;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.SortFilter;

import java.util.ArrayList;

public class EntityCache {

    private static EntityCache instance;
    /**
     * The default LruCache entry size is one, so each cache holds at most 20 entries before
     * evicting the least recently used. Group-list filters go here and favorite-list filters go in
     * secondTypeCache.
     */
    private LruCache<SortFilter, PageEntry> firstTypeCache = new LruCache<>(20);
    private LruCache<SortFilter, PageEntry> secondTypeCache = new LruCache<>(20);
    private LruCache<Integer, ItemEntry> itemCache = new LruCache<>(20);
    /**
     * Has no timestamp, so it never expires; only putList, clearList and clear change it.
     */
    private ArrayList<ResponseBody> cachedList = null;

    private static class PageEntry {
        ItemList page;
        long timestamp;

        private PageEntry() {
        }
    }

    private static class ItemEntry {
        MediaItem item;
        long timestamp;

        private ItemEntry() {
        }
    }

    private EntityCache() {
    }

    public static EntityCache getInstance() {
        if (instance == null) {
            instance = new EntityCache();
        }
        return instance;
    }

    /**
     * 300000 ms is five minutes: an entry stored at t is served up to t + 300000 and is expired
     * one millisecond later.
     */
    private boolean isExpired(long timestamp) {
        return System.currentTimeMillis() - timestamp > 300000;
    }

    public static void resetInstance() {
        if (instance != null) {
            instance.clear();
        }
        instance = null;
    }

    public synchronized void clear() {
        this.firstTypeCache.trimToSize(0);
        this.itemCache.trimToSize(0);
        this.secondTypeCache.trimToSize(0);
        if (this.cachedList != null) {
            this.cachedList.clear();
            this.cachedList = null;
        }
    }

    public synchronized void clearList() {
        this.cachedList = null;
    }

    /**
     * Only the onlyAct list of the current session user is cached, so any other combination gives
     * null and sends the caller to the server.
     */
    public synchronized ArrayList<ResponseBody> getList(int serverId, boolean onlyAct) {
        if (onlyAct && serverId == SessionManager.getInstance().getUserId()) {
            return this.cachedList;
        }
        return null;
    }

    public synchronized MediaItem getItem(int id) {
        MediaItem mediaItem = null;
        synchronized (this) {
            ItemEntry entry = itemCache.get(id);
            if (!(entry == null || entry.item == null)) {
                if (isExpired(entry.timestamp)) {
                    itemCache.remove(id);
                } else {
                    mediaItem = entry.item;
                }
            }
        }
        return mediaItem;
    }

    /**
     * A filter that is neither a group nor a favorite list finds no cache and gets null. A fresh
     * page is served when its page size reaches pageCount or it already holds the whole total.
     * With page size 40 and total 35, a request for 60 is served because 35 <= 40; with total 100
     * it gets null.
     */
    public synchronized ItemList getPage(int pageCount, SortFilter filter) {
        PageEntry entry = null;
        synchronized (this) {
            if (filter.isGroupList()) {
                entry = this.firstTypeCache.get(filter);
            } else if (filter.isFavoriteList()) {
                entry = this.secondTypeCache.get(filter);
            }
            if (!(entry == null || entry.page == null)) {
                if (isExpired(entry.timestamp)) {
                    if (filter.isGroupList()) {
                        this.firstTypeCache.remove(filter);
                    } else if (filter.isFavoriteList()) {
                        this.secondTypeCache.remove(filter);
                    }
                } else if (entry.page.getPageSize() >= pageCount || entry.page.getTotal() <= entry.page.getPageSize()) {
                    return entry.page;
                }
            }
        }
        return null;
    }

    /**
     * Null arguments and filters of neither kind store nothing. Putting under an equal filter
     * replaces the entry and restarts its five-minute age.
     */
    public synchronized void putPage(SortFilter filter, ItemList page) {
        synchronized (this) {
            if (!(filter == null || page == null)) {
                PageEntry entry = new PageEntry();
                entry.timestamp = System.currentTimeMillis();
                entry.page = page;
                if (filter.isGroupList()) {
                    this.firstTypeCache.put(filter, entry);
                } else if (filter.isFavoriteList()) {
                    this.secondTypeCache.put(filter, entry);
                }
            }
        }
    }

    public synchronized void putList(int serverId, boolean onlyAct, ArrayList<ResponseBody> list) {
        if (onlyAct) {
            if (serverId == SessionManager.getInstance().getUserId()) {
                this.cachedList = list;
            }
        }
    }

    /**
     * Keyed by getLevel(), the same value fetchEntityOrCached passes to getItem.
     */
    public synchronized void putItem(MediaItem item) {
        if (item != null) {
            ItemEntry entry = new ItemEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.item = item;
            this.itemCache.put(item.getLevel(), entry);
        }
    }
}
