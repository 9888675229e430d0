package app.billing;

import android.util.SparseArray;

import app.events.CounterChangedEvent;
import app.events.MessageListEvent;
import app.events.MessageReadEvent;
import app.events.MessageStatusEvent;
import app.request.BaseRequest;
import app.request.EntityPageRequest;
import app.request.IdPairRequest;
import app.request.MessageListRequest;
import app.request.MessageSyncPush;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ChatEntry;

import de.greenrobot.event.EventBus;

import network.ResponseEvent;
import network.ResultCallback;

import response.ItemResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the loaded messages of private threads, groups and chat rooms, loads newer and older pages
 * of them and tells the screens through a MessageListEvent. It also holds the unread counter and
 * handles the message push 15107.
 *
 * Pages: a thread is loaded with EntityPageRequest 15120 (partner id, number of entries already
 * held, page size, mark read); a group or a chat room with MessageListRequest 15154 (group or room
 * id, number of entries already held, page size, mark read); the server keeps group and room ids
 * apart. Entries come oldest first; an older page goes in front of the held entries, a refresh
 * replaces them. Read states go out with IdPairRequest 15121 (peer id, message ids).
 *
 * Push 15107 (MessageSyncPush), by type: 1 private message (count = sender id, index = unread
 * total), 2 group message (count = group id), 3 chat room lines (offset2 = room id), 4 the partner
 * offset2 has read the thread, 5 unread total (count), 6 the partner offset2 is writing (flag),
 * 7 to 9 the thread list changed; other types change nothing.
 */
public class MessageSyncManager implements ResultCallback {

    private static final int PAGE_SIZE = 20;

    private static MessageSyncManager instance;

    /** The unread messages of all threads and groups, as last reported by the server. */
    public final AtomicInteger pendingCount = new AtomicInteger(0);

    private final SparseArray<ArrayList<ChatEntry>> threads = new SparseArray<ArrayList<ChatEntry>>();
    private final SparseArray<ArrayList<ChatEntry>> groups = new SparseArray<ArrayList<ChatEntry>>();
    private final SparseArray<ArrayList<ChatEntry>> rooms = new SparseArray<ArrayList<ChatEntry>>();
    /** Requests that could not be sent yet; flushPendingRequests sends them. */
    private final ArrayList<BaseRequest<?>> pendingRequests = new ArrayList<BaseRequest<?>>();

    /** Tags of the page requests: which conversation kind, and whether an older page. */
    private static class PageTag {
        final int kind;
        final int id;
        final boolean older;

        PageTag(int kind, int id, boolean older) {
            this.kind = kind;
            this.id = id;
            this.older = older;
        }
    }

    private static final int KIND_THREAD = 0;
    private static final int KIND_GROUP = 1;
    private static final int KIND_ROOM = 2;

    private MessageSyncManager() {
    }

    public static synchronized MessageSyncManager getInstance() {
        if (instance == null) {
            instance = new MessageSyncManager();
        }
        return instance;
    }

    /**
     * Drops the instance with everything it holds; the next getInstance starts empty.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void clearCaches() {
        threads.clear();
        groups.clear();
        rooms.clear();
    }

    public void setPendingCount(int count) {
        pendingCount.set(count);
        EventBus.getDefault().post(new CounterChangedEvent());
    }

    public synchronized void removeThreadCache(int userId) {
        threads.remove(userId);
    }

    public synchronized void removeGroupCache(int groupId) {
        groups.remove(groupId);
    }

    public void refreshThread(int userId) {
        postHeld(KIND_THREAD, userId);
        send(new EntityPageRequest(userId, 0, PAGE_SIZE, true, this, new PageTag(KIND_THREAD, userId, false)));
    }

    public void loadThreadHistory(int userId) {
        send(new EntityPageRequest(userId, heldCount(KIND_THREAD, userId), PAGE_SIZE, true, this, new PageTag(KIND_THREAD, userId, true)));
    }

    public void refreshGroup(int groupId) {
        postHeld(KIND_GROUP, groupId);
        send(new MessageListRequest(groupId, 0, PAGE_SIZE, true, this, new PageTag(KIND_GROUP, groupId, false)));
    }

    public void loadGroupHistory(int groupId) {
        send(new MessageListRequest(groupId, heldCount(KIND_GROUP, groupId), PAGE_SIZE, true, this, new PageTag(KIND_GROUP, groupId, true)));
    }

    /**
     * markRead tells the server to count the loaded lines as read.
     */
    public void refreshContact(int roomId, boolean markRead) {
        postHeld(KIND_ROOM, roomId);
        send(new MessageListRequest(roomId, 0, PAGE_SIZE, markRead, this, new PageTag(KIND_ROOM, roomId, false)));
    }

    public void loadContactHistory(int roomId) {
        send(new MessageListRequest(roomId, heldCount(KIND_ROOM, roomId), PAGE_SIZE, false, this, new PageTag(KIND_ROOM, roomId, true)));
    }

    /**
     * Reports the given messages of the peer as read.
     */
    public void sendMessageStates(ArrayList<Integer> messageIds, int peerId) {
        send(new IdPairRequest(new ArrayList<Integer>(messageIds), peerId, this, null));
    }

    /**
     * Sends the requests that could not be sent before; those that still can't stay queued.
     */
    public void flushPendingRequests() {
        ArrayList<BaseRequest<?>> requests;
        synchronized (pendingRequests) {
            requests = new ArrayList<BaseRequest<?>>(pendingRequests);
            pendingRequests.clear();
        }
        for (BaseRequest<?> request : requests) {
            send(request);
        }
    }

    private void send(BaseRequest<?> request) {
        if (QuatschaApp.getConnectionManager() == null || !QuatschaApp.getConnectionManager().sendRequest(request)) {
            synchronized (pendingRequests) {
                pendingRequests.add(request);
            }
        }
    }

    private synchronized SparseArray<ArrayList<ChatEntry>> cacheOf(int kind) {
        return kind == KIND_THREAD ? threads : kind == KIND_GROUP ? groups : rooms;
    }

    private synchronized boolean isHeld(int kind, int id) {
        return cacheOf(kind).get(id) != null;
    }

    private synchronized int heldCount(int kind, int id) {
        ArrayList<ChatEntry> held = cacheOf(kind).get(id);
        return held != null ? held.size() : 0;
    }

    /**
     * Shows what is held already while the newest page is loading.
     */
    private void postHeld(int kind, int id) {
        ArrayList<ChatEntry> held;
        synchronized (this) {
            held = cacheOf(kind).get(id);
            held = held != null ? new ArrayList<ChatEntry>(held) : null;
        }
        if (held != null) {
            post(kind, id, held, true);
        }
    }

    /**
     * loadingMore keeps the list from asking for older pages: while a page is loading, or when the
     * server has no older one.
     */
    private void post(int kind, int id, ArrayList<ChatEntry> messages, boolean loadingMore) {
        MessageListEvent event = new MessageListEvent();
        event.userId = kind == KIND_THREAD ? id : -1;
        event.groupId = kind == KIND_GROUP ? id : -1;
        event.roomId = kind == KIND_ROOM ? id : -2;
        event.messages = messages;
        event.loadingMore = loadingMore;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onResult(ResponseEvent response) {
        Object request = response.getRequest();
        if (request instanceof MessageSyncPush) {
            onPush((MessageSyncPush) request);
        } else if (request instanceof IdPairRequest) {
            if (!response.isFailed()) {
                setPendingCount(((IdPairRequest) request).total);
            }
        } else if (response.getState() instanceof PageTag) {
            PageTag tag = (PageTag) response.getState();
            ItemResult result = (ItemResult) response.getData();
            if (response.isFailed() || result == null || result.getItems() == null) {
                return;
            }
            ArrayList<ChatEntry> messages;
            if (tag.kind == KIND_ROOM) {
                // MessageListRequest marks its entries as group messages; room lines are shown as chat lines.
                for (ChatEntry e : result.getItems()) {
                    e.pinned = false;
                    e.setRoomId(tag.id);
                }
            }
            synchronized (this) {
                SparseArray<ArrayList<ChatEntry>> cache = cacheOf(tag.kind);
                ArrayList<ChatEntry> held = cache.get(tag.id);
                if (tag.older && held != null) {
                    messages = new ArrayList<ChatEntry>(result.getItems());
                    messages.addAll(held);
                } else {
                    messages = new ArrayList<ChatEntry>(result.getItems());
                }
                Collections.sort(messages, ChatEntry.ORDER_BY_ID_THEN_TIME);
                cache.put(tag.id, messages);
                messages = new ArrayList<ChatEntry>(messages);
            }
            post(tag.kind, tag.id, messages, !result.hasMore);
        }
    }

    private void onPush(MessageSyncPush push) {
        switch (push.type) {
            case 1:
                if (isHeld(KIND_THREAD, push.count)) {
                    refreshThread(push.count);
                }
                setPendingCount(push.index);
                FeedCache.getInstance().requestFetch(0);
                break;
            case 2:
                if (isHeld(KIND_GROUP, push.count)) {
                    refreshGroup(push.count);
                }
                FeedCache.getInstance().requestFetch(0);
                break;
            case 3:
                if (isHeld(KIND_ROOM, push.offset2)) {
                    refreshContact(push.offset2, false);
                }
                break;
            case 4: {
                MessageReadEvent event = new MessageReadEvent();
                event.userId = push.offset2;
                EventBus.getDefault().post(event);
                break;
            }
            case 5:
                setPendingCount(push.count);
                break;
            case 6: {
                MessageStatusEvent event = new MessageStatusEvent();
                event.userId = push.offset2;
                event.visible = push.flag;
                EventBus.getDefault().post(event);
                break;
            }
            case 7:
            case 8:
            case 9:
                FeedCache.getInstance().requestFetch(0);
                break;
            default:
                break;
        }
    }
}
