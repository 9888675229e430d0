/*
 * Keeps a singleton cache of chat rooms that a Timer refreshes by sending a room list request
 * every four minutes; onResult replaces the cache and republishes it as a RoomListEvent. A
 * selected room id is kept apart from the list and re-bound to the matching fresh room after each
 * refresh. getInstance registers the singleton on the default EventBus, so ChatListEvent requests
 * are served from the cache on a background thread. reset clears entries, stops the timer and
 * unregisters, so the next getInstance builds a fresh instance. Looking up an id that is not
 * cached makes the timer poll at once.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ChatRoom;

import app.events.ChatListEvent;
import app.events.RoomListEvent;

import app.request.RoomListRequest;
import app.request.LeaveRoomRequest;

import network.ResponseEvent;
import network.ResultCallback;

import app.model.BillingHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ChatListManager implements ResultCallback {
    private static ChatListManager instance = null;
    private int selectedId = -1;
    public static long lastActivityMillis;
    private ArrayList<ChatRoom> entries = new ArrayList<ChatRoom>();

    /**
     * Relies on ChatRoom equality matching by id, since a fresh ChatRoom(id) probe is passed to
     * indexOf; returns null when no cached room matches.
     */
    private ChatRoom findById(int id) {
        ChatRoom newEntry = new ChatRoom(id);
        int pos = entries.indexOf(newEntry);
        if (pos != -1) {
            return entries.get(pos);
        } else {
            return null;
        }
    }

    /**
     * A null state is replaced by a new Object so the request always carries one. Returns false
     * without sending when there is no connection manager, otherwise whatever the connection
     * manager reports.
     */
    private boolean sendRequest(ResultCallback callback, Object state) {
        if (state == null) {
            state = new Object();
        }
        RoomListRequest request = new RoomListRequest(callback, state);
        if (QuatschaApp.getConnectionManager() != null) {
            return QuatschaApp.getConnectionManager().sendRequest(request);
        }
        return false;
    }

    /**
     * EventBus registration happens only when the instance is created, so the same object receives
     * ChatListEvent until reset.
     */
    public static ChatListManager getInstance() {
        if (instance == null) {
            instance = new ChatListManager();
            de.greenrobot.event.EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            instance.clearEntries();
            instance.stopTimer();
            de.greenrobot.event.EventBus.getDefault().unregister(instance);
        }
        instance = null;
    }

    private ChatListManager() {

    }

    @Override
    public void onResult(ResponseEvent response) {
        // Only code 100 is applied; a null or failed response leaves both the cache and the
        // selection unchanged.
        if (response == null || response.isFailed() || response.getResponseCode() != 100) {
            return;
        }
        ArrayList<ChatRoom> groupResponse = (ArrayList<ChatRoom>) response.getData();

        // set the moderated group again
        for (ChatRoom newGroup : groupResponse) {
            // Only the first moderated room is selected; setSelected also inserts it into the old
            // entries list, which is replaced below.
            if (newGroup.isModerated()) {
                setSelected(newGroup);
                break;
            }
        }

        // Re-points the selection at the new object with the same id, so getSelected returns fresh
        // data. If that id is absent from the new list, selectedId is kept and later getSelected
        // calls return null and trigger a poll.
        if (selectedId != -1) {
            int newPos = groupResponse.indexOf(new ChatRoom(selectedId));
            if (newPos != -1) {
                ChatRoom newRoom = groupResponse.get(newPos);
                setSelected(newRoom);
            }
        }

        // The response list itself becomes the cache; an empty list clears the cache but posts no
        // event, so listeners keep their last list.
        entries = groupResponse;
        if (entries.size() > 0) {
            de.greenrobot.event.EventBus.getDefault().post(new RoomListEvent(0, entries));
        }
    }

    /**
     * Replaces the room with an equal id in place, or appends it; returns true either way, since
     * ArrayList.add returns true.
     */
    public boolean upsertEntry(ChatRoom group) {
        int pos = entries.indexOf(group);
        if (pos != -1) {
            entries.set(pos, group);
            return true;
        } else {
            return entries.add(group);
        }
    }

    public void clearEntries() {
        entries.clear();
    }

    public ChatRoom getSelected() {
        return getById(selectedId);
    }

    public ChatRoom getById(int id) {
        ChatRoom curGroup = findById(id);
        // A miss for a real id restarts the timer with zero delay, cancelling any running timer
        // and polling immediately; -1 means no selection and never polls.
        if (curGroup == null && id != -1) {
            startTimer(0);
        }
        return curGroup;
    }

    public void setSelected(ChatRoom selected) {
        if (selected == null) {
            selectedId = -1;
        } else {
            // Storing the room in entries lets a later getById find it.
            upsertEntry(selected);
            selectedId = selected.id;
        }
    }

    private Timer timer;

    /**
     * Each call replaces the timer; the task first runs after time ms, then every 4 * 60 * 1000 =
     * 240000 ms.
     */
    public synchronized void startTimer(long time) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Per timer, the first run skips BillingHelper.refresh; later runs refresh before
            // polling.
            private boolean first = true;

            @Override
            public void run() {
                Logger.logInfo("run TIMERTASK");
                SessionManager session = SessionManager.getInstance();
                // Polling only happens when no session is active, a server is connected and a user
                // id is set.
                if (!session.isSessionActive() && session.getConnectedServer() != null && session.getUserId() != -1) {

                    // Without a connection manager the timer cancels itself, and the return skips
                    // the background-time check below.
                    if (QuatschaApp.getConnectionManager() == null) {
                        try {
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = null;
                        } catch (Exception e) {
                            Logger.logError("", e);

                        }
                        return;
                    }
                    try {
                        if (!first)
                            BillingHelper.refresh();
                        first = false;
                    } catch (Exception e) {
                    }
                    sendRequest(ChatListManager.this, null);
                    // 8 * 60 * 1000 = 480000 ms; while the last activity is more than eight
                    // minutes old, every run sends a LeaveRoomRequest. A zero lastActivityMillis
                    // disables this.
                    if (lastActivityMillis > 0 && lastActivityMillis + (8 * 60 * 1000) < System.currentTimeMillis()) {
                        try {
                            QuatschaApp.getConnectionManager().sendRequest(new LeaveRoomRequest());
                        } catch (Exception e) {
                        }
                    }
                }

                long resumeTime = AppConfig.pausedAtMillis;
                if (resumeTime != 0) {
                    // This check runs even when the poll above was skipped. 1000 * 60 * 20 =
                    // 1200000 ms in the background, it disconnects, clears the init flag and ends the
                    // timer.
                    if (resumeTime < (System.currentTimeMillis() - 1000 * 60 * 20)) {
                        Logger.logInfo("stop the timertask");
                        QuatschaApp.getConnectionManager().resetNetIO();
                        SessionManager.getInstance().setInitSent(false);
                        try {
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = null;
                        } catch (Exception e) {
                            Logger.logError("", e);
                        }
                    }
                }
            }
        }, time, 4 * 60 * 1000);
    }

    public synchronized void stopTimer() {
        Logger.logInfo("STOPBACKGROUNDLOADING");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void onEventBackgroundThread(ChatListEvent event) {

        // Nothing is posted while the cache is empty. Types 1, 2 and 3 keep rooms without media,
        // without smileys, or with a positive maxUsers; any other nonzero type posts an empty
        // list.
        if (event.type != 0) {
            if (entries != null && entries.size() > 0) {
                ArrayList<ChatRoom> newEntries = new ArrayList<ChatRoom>();
                Iterator<ChatRoom> iter = entries.iterator();
                while (iter.hasNext()) {
                    ChatRoom g = iter.next();
                    switch (event.type) {
                    case 1: {
                        if (g.isNoMedia()) {
                            newEntries.add(g);
                        }
                    }
                        break;
                    case 2: {
                        if (g.isNoSmileys()) {
                            newEntries.add(g);
                        }
                    }
                        break;
                    case 3: {
                        // For example, with maxUsers of 0 and 10, type 3 posts only the second
                        // room.
                        if (g.maxUsers > 0) {
                            newEntries.add(g);
                        }
                    }
                        break;
                    }
                }
                de.greenrobot.event.EventBus.getDefault().post(new RoomListEvent(event.type, newEntries));
            }

        } else {
            if (entries != null && entries.size() > 0) {
                de.greenrobot.event.EventBus.getDefault().post(new RoomListEvent(event.type, entries));
            }
            // The request goes out even when the cache is empty, so onResult can fill it.
            sendRequest(ChatListManager.this, null);
        }
    }
}
