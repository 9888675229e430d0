package app.billing;

import at.meldalin.quatscha.QuatschaApp;

import app.request.CallHistoryRequest;
import app.request.EntityArrayRequest;
import app.request.EntityListRequest;
import app.request.IdListRequest;
import app.request.IntListRequest;
import app.request.IntegerListRequest;
import app.request.ItemIdsRequest;

import app.util.UiHelper;

import at.meldalin.quatscha.entities.ChatUser;

import app.events.FeedChangeEvent;
import app.events.FeedRefreshEvent;
import app.events.ThreadListEvent;
import app.events.PendingActionEvent;

import network.ResponseEvent;
import network.ResultCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class FeedCache implements ResultCallback {
    private ArrayList<ChatUser>[] lists = new ArrayList[4];
    private ArrayList<ChatUser>[] sortedLists = new ArrayList[4];
    private boolean[] loaded = new boolean[4];
    private int loadedCount = 0;
    private static FeedCache instance = null;

    void postAllChanged() {
        postChanged(0);
        postChanged(3);
        postChanged(1);
        postChanged(2);
    }

    private void postChanged(int i) {
        EventBus.getDefault().post(new ThreadListEvent(i, getSortedList(i)));
    }

    private void sortList(int whichList) {
        // items with a positive age first, each group newest first
        Comparator comparator = new Comparator<ChatUser>() {
            @Override
            public int compare(ChatUser lhs, ChatUser rhs) {
                if (rhs.age > 0 && lhs.age > 0) {
                    long b = rhs.lastSeen - lhs.lastSeen;

                    if (b == 0)
                        return 0;
                    return b > 0 ? 1 : -1;
                }
                if (rhs.age > 0 && lhs.age == 0) {
                    return 1;
                }
                if (rhs.age == 0 && lhs.age > 0) {
                    return -1;
                }
                long b = rhs.lastSeen - lhs.lastSeen;

                if (b == 0)
                    return 0;
                return b > 0 ? 1 : -1;
            }
        };
        ArrayList<ChatUser> src = getList(whichList);
        Collections.sort(src, comparator);
        sortedLists[whichList] = new ArrayList<>(src);
        insertHeaders(sortedLists[whichList], whichList);
        return;
    }

    private ArrayList<ChatUser> getSortedList(int i) {
        return sortedLists[i];
    }//getSortedList

    private ArrayList<ChatUser> getList(int i) {
        return lists[i];
    }//getList

    private void handleItemResult(ResponseEvent res) {
        if (!res.isFailed()) {
            boolean full = true;
            ChatUser[] items = (ChatUser[]) res.getData();
            if (items == null || items.length == 0) {
                return;
            }//if
            if (items[0].isMale()) {
                ArrayList<ChatUser> l = getPinnedFor(items[0].getRole());
                full = l.size() == 4;
                for (ChatUser item : l) {
                    item.resetFrom(items[0]);
                }//for
                if (l.size() > 0)
                    EventBus.getDefault().post(new FeedChangeEvent(true, items[0].getRole()));
            } else {
                ArrayList<ChatUser> l = getVisibleFor(items[0].getRole());
                for (ChatUser item : l) {

                    item.copyBasics(items[0]);
                }//for
                full = l.size() == 3;
            }//else
            if (!full) {
                requestFetch(0);
            }//if
            if (res.getRequest() instanceof EntityArrayRequest)
                MessageSyncManager.getInstance().setPendingCount(((EntityArrayRequest) res.getRequest()).count);
            else
                MessageSyncManager.getInstance().setPendingCount(((EntityListRequest) res.getRequest()).total);
        }//if
    }//handleItemResult

    private void handleListResult(ResponseEvent res) {
        if (!res.isFailed()) {
            int state = ((CallHistoryRequest) res.getRequest()).limit;
            int oldSize = getList(state).size();
            lists[state] = (ArrayList<ChatUser>) res.getData();
            int start = ((CallHistoryRequest) res.getRequest()).start;
            if (lists[state].size() < start) {
                loaded[state] = true;
            } else {
                loaded[state] = false;
                if (oldSize == lists[state].size()) {
                    loaded[state] = true;
                }
            }
            Calendar c = Calendar.getInstance();
            long today = (System.currentTimeMillis() + c.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000;
            for (ChatUser item : getList(state)) {
                item.avatar = UiHelper.formatShortDate(today, c, item.lastSeen, QuatschaApp.getAppContext());
            }//for
            sortList(state);
            postChanged(state);
            if (state == 0) {
                MessageSyncManager.getInstance().setPendingCount(((CallHistoryRequest) res.getRequest()).total);
                if (start == 20) {
                    requestFetch(2);
                    requestFetch(1);
                    requestFetch(3);
                }//if
            }//if
            loadedCount++;
            if (loadedCount == 4) {
                ProfileListCache.requestChargeList();
            }//if
        }//if
        EventBus.getDefault().post(new PendingActionEvent());
    }//handleListResult

    private void insertHeaders(ArrayList<ChatUser> list, int whichList) {
        ArrayList<ChatUser> toBeRemoved = new ArrayList<>(2);
        int subHeaderIdx = -1;
        int idx = 0;
        for (ChatUser item : list) {
            if (subHeaderIdx == -1 && (item.isMale() || item.isGuest()) && item.age == 0) {
                subHeaderIdx = idx;
            }//if
            if (item.isGuest() || item.isMale()) {
                idx++;
            } else {
                toBeRemoved.add(item);
            }//else
        }//for
        for (ChatUser item : toBeRemoved) {
            list.remove(item);
        }//for
        if (subHeaderIdx != -1) {
            list.add(subHeaderIdx, new ChatUser(2));
            if (AppConfig.showMainFeatureInfo) {
                if (subHeaderIdx > 4 && whichList == 0) {
                    list.add(subHeaderIdx - 1, new ChatUser(4));
                }//if
            }

        }//if
        if (subHeaderIdx == 0) {

            list.add(0, new ChatUser(3));
        }//if
    }

    public static synchronized FeedCache getInstance() {
        if (instance == null) {
            instance = new FeedCache();
            instance.init();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }//instance

    private void resetCounts(ArrayList<Integer> ids) {
        for (Integer id : ids) {
            for (ChatUser item : getPinnedFor(id)) {
                item.age = 0;
            }//for
        }//for
        sortAll();
        postAllChanged();
    }//resetCounts

    private void resetCountsSecondary(ArrayList<Integer> ids) {
        for (Integer id : ids) {
            for (ChatUser item : getVisibleFor(id)) {
                item.age = 0;
            }//for
        }//for
        sortSome();
        postSortedUpdate();
    }//resetCountsSecondary

    public static void release() {

        if (instance != null)
            instance.init();
        if (instance != null)
            EventBus.getDefault().unregister(instance);
        instance = null;
    }

    void sortSome() {
        sortList(0);
        sortList(3);
        sortList(1);
    }//sortSome

    void sortAll() {
        sortList(0);
        sortList(2);
        sortList(1);
        sortList(3);
    }//sortAll

    void postSortedUpdate() {
        postChanged(0);
        postChanged(3);
        postChanged(1);
    }//postSortedUpdate

    void releaseAll() {
        for (ChatUser item : getList(0)) {
            item.expireFriends();
        }//for

        for (ChatUser item : getList(1)) {
            item.expireFriends();
        }//for

        for (ChatUser item : getList(2)) {
            item.expireFriends();
        }//for

        for (ChatUser item : getList(3)) {
            item.expireFriends();
        }//for
    }//releaseAll

    public void init() {
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new ArrayList<>();
        }//for
        for (int i = 0; i < sortedLists.length; i++) {
            sortedLists[i] = new ArrayList<>();
        }//for
        loaded = new boolean[4];
        loadedCount = 0;
    }//init

    @Override
    public void onResult(ResponseEvent res) {
        synchronized (this) {
            Object req = res.getRequest();
            if (req instanceof CallHistoryRequest) {
                handleListResult(res);
            } else if (req instanceof EntityListRequest || req instanceof EntityArrayRequest) {
                handleItemResult(res);
            } else if (req instanceof ItemIdsRequest) {
                if (!res.isFailed()) {
                    try {
                        for (int id : ((ItemIdsRequest) req).ids) {
                            MessageSyncManager.getInstance().removeThreadCache(id);
                        }//for
                        MessageSyncManager.getInstance().setPendingCount(((ItemIdsRequest) req).result4);
                    } catch (Exception ex) {
                    }//catch
                    requestFetch(0);
                }//if
            } else if (req instanceof IntListRequest) {
                if (!res.isFailed()) {
                    try {
                        for (int id : ((IntListRequest) req).ids) {
                            MessageSyncManager.getInstance().removeGroupCache(id);
                        }//for
                        MessageSyncManager.getInstance().setPendingCount(((IntListRequest) req).result3);
                    } catch (Exception ex) {
                    }//catch
                    requestFetch(0);
                }//if
            } else if (req instanceof IntegerListRequest) {

                resetCountsSecondary(((IntegerListRequest) req).ids);
                MessageSyncManager.getInstance().setPendingCount(((IntegerListRequest) req).resultCount);
            } else if (req instanceof IdListRequest) {
                resetCounts(((IdListRequest) req).ids);
                MessageSyncManager.getInstance().setPendingCount(((IdListRequest) req).total);
            }
        }//sync
    }//onResult

    public void add2(ChatUser item) {
        Calendar c = Calendar.getInstance();
        item.avatar = UiHelper.formatShortDate((System.currentTimeMillis() + c.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000, c, item.lastSeen, QuatschaApp.getAppContext());
        lists[0].add(item);
        lists[2].add(item);
        sortAll();
        postAllChanged();
    }//add2

    public int sumUnread(int i) {
        int sum = 0;
        for (ChatUser item : getList(i)) {
            sum += item.age;
        }//for
        return sum;
    }//sumUnread

    public boolean isLoaded(int i) {
        return loaded[i];
    }//isLoaded


    public void requestSync(int total) {
        QuatschaApp.getConnectionManager().sendRequest(new EntityArrayRequest(total, this, null));
    }//requestSync

    public void requestFetch(int listType) {
        QuatschaApp.getConnectionManager().sendRequest(new CallHistoryRequest(20, listType, this, null));
    }//requestFetch

    public void requestMore(int listType) {
        QuatschaApp.getConnectionManager().sendRequest(new CallHistoryRequest(getList(listType).size() + 20, listType, this, null));
    }//requestMore

    public void requestBadge(int id) {
        QuatschaApp.getConnectionManager().sendRequest(new EntityListRequest(id, this, null));
    }//requestBadge

    public void markAllRead(int whichList) {
        ArrayList<ChatUser> list = getList(whichList);
        if (whichList != 2) {
            ArrayList<Integer> ids = new ArrayList<>();
            for (ChatUser item : list) {
                if (item.isGuest() && item.age > 0) {
                    ids.add(item.getRole());
                }//if
            }//for
            requestDelete(ids);
        }//if
        ArrayList<Integer> ids = new ArrayList<>();
        for (ChatUser item : list) {
            if (item.isMale() && item.age > 0) {
                ids.add(item.getRole());
            }//if
        }//for
        requestBulkRemove(ids);
    }//markAllRead

    public void requestUpdate(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0)
            QuatschaApp.getConnectionManager().sendRequest(new ItemIdsRequest(ids, this, null));
    }//requestUpdate

    public void requestRemove(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0)
            QuatschaApp.getConnectionManager().sendRequest(new IntListRequest(ids, this, null));
    }//requestRemove

    public void requestDelete(ArrayList<Integer> userIds) {
        if (userIds != null && userIds.size() > 0) {
            resetCountsSecondary(userIds);
            QuatschaApp.getConnectionManager().sendRequest(new IntegerListRequest(userIds, this, null));
        }//if
    }//requestDelete

    public void requestBulkRemove(ArrayList<Integer> userIds) {
        if (userIds != null && userIds.size() > 0) {
            resetCounts(userIds);
            QuatschaApp.getConnectionManager().sendRequest(new IdListRequest(userIds, this, null));
        }//if
    }//requestBulkRemove

    public void onEventBackgroundThread(FeedRefreshEvent e) {
        postChanged(e.listType);
    }//onEvent

    public ArrayList<ChatUser> getPinnedFor(int role) {
        ArrayList<ChatUser> result = new ArrayList<>(3);
        for (ChatUser item : getList(2)) {
            if (item.isMale() && item.getRole() == role) {
                result.add(item);
                break;
            }////if
        }//for
        for (ChatUser item : getList(0)) {
            if (item.isMale() && item.getRole() == role) {
                result.add(item);
                break;
            }////if
        }//for
        for (ChatUser item : getList(1)) {
            if (item.isMale() && item.getRole() == role) {
                result.add(item);
                break;
            }////if
        }//for
        for (ChatUser item : getList(3)) {
            if (item.isMale() && item.getRole() == role) {
                result.add(item);
                break;
            }////if
        }//for
        return result;
    }//getPinnedFor

    ArrayList<ChatUser> getVisibleFor(int role) {
        ArrayList<ChatUser> result = new ArrayList<>(3);
        for (ChatUser item : getList(0)) {
            if (item.isGuest() && item.getRole() == role) {
                result.add(item);
                break;
            }////if
        }//for
        for (ChatUser item : getList(1)) {
            if (item.isGuest() && item.getRole() == role) {
                result.add(item);
                break;
            }////if
        }//for
        for (ChatUser item : getList(3)) {
            if (item.isGuest() && item.getRole() == role) {
                result.add(item);
                break;
            }////if
        }//for
        return result;
    }//getVisibleFor
}//FeedCache
