package app.events;

import java.util.ArrayList;

import at.meldalin.quatscha.entities.ChatUser;

/**
 * The sorted message threads of one list type (posted by FeedCache).
 */
public class ThreadListEvent {
    public final int filterMode;
    public final ArrayList<ChatUser> threads;

    public ThreadListEvent(int filterMode, ArrayList<ChatUser> threads) {
        this.filterMode = filterMode;
        this.threads = threads;
    }
}
