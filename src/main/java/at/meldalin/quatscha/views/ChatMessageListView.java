/*
 * A ListView of chat entries that asks for older messages when its first item comes into view.
 * onScroll tracks whether the last item is visible. After the end has been reached once, reaching
 * the top adds the loading header and calls the listener. setMessages swaps in the new list,
 * removes the header and restores the scroll position: it follows the bottom when at the end,
 * jumps to the bottom on the first load, or keeps the previously oldest entry in place after older
 * ones were added above it. setAdapter must come before setMessages, and setChatMessageListener
 * before the top is reached.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import app.adapters.MessageListAdapter;

import at.meldalin.quatscha.entities.ChatEntry;

import java.util.ArrayList;

public class ChatMessageListView extends ListView implements AbsListView.OnScrollListener
{
    private MessageListAdapter adapter;
    private ChatMessageListener listener;
    private View loadingView;
    /**
     * Set to the visible item count whenever the end is reached while the list is longer than the
     * screen.
     */
    public int savedPosition = 0;
    private boolean loadingHeaderShown = false;
    /**
     * Starts true and becomes false the first time the end is visible. Nothing here sets it back,
     * so older messages are not requested before that happens.
     */
    private boolean autoScroll = true;
    private boolean atEnd = false;
    /**
     * Copied from setMessages; while it is true, reaching the top requests nothing.
     */
    private boolean loadingMore;
    /**
     * True until the first setMessages call made while not at the end; that call jumps straight to
     * the bottom.
     */
    private boolean pendingInitialScroll = true;

    public interface ChatMessageListener
    {
        void loadOlderMessages();
    }

    public ChatMessageListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        this.setOnScrollListener(this);
    }

    public void setMessages(ArrayList<ChatEntry> messages, boolean loadingMore)
    {
        // With the header removed, list positions equal adapter positions for the setSelection
        // calls below.
        this.removeHeaderView(loadingView);
        this.loadingMore = loadingMore;
        int oldAdapterCount = adapter.getCount();

        adapter.setItems(messages);

        int adapterCount = adapter.getCount();

        // This case wins over the first-load case, so when the end was visible the list animates
        // to the new last item.
        if (atEnd) {
            smoothScrollToPosition(adapter.getCount());
        }
        else if (pendingInitialScroll) {
            setSelection(adapter.getCount());
            pendingInitialScroll = false;
        }
        else if (oldAdapterCount < adapterCount && loadingHeaderShown) {

            //select the oldest item that had been displayed before
            int position = adapterCount - oldAdapterCount;
            // For example, 30 entries before and 50 after means 20 were added, so position 20 is
            // the entry that was oldest before, and it stays at the top.
            setSelection(position);
        }

        // Cleared even when no selection ran, so the next time the top is reached a new request
        // can be made.
        loadingHeaderShown = false;

    }

    public void scrollToBottom() {
        setSelection(adapter.getCount());
    }

    public void refreshAdapter()
    {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

        if (getAdapter() == null) {
            return;
        }

        if (getAdapter().getCount() == 0) {
            return;
        }

        // True when the last item is visible; for example, first 40, 10 visible and 50 total gives
        // 50 >= 50.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            autoScroll = false;
            atEnd = true;

            // The visible count is saved only when the list does not fit on screen.
            if (visibleItemCount < totalItemCount) {
                savedPosition = visibleItemCount;
            }

        }
        else {
            atEnd = false;
        }

        // Asks once per load: the header flag blocks repeats until setMessages clears it, and
        // loadingMore blocks requests while the caller is still loading.
        if (firstVisibleItem == 0 && !loadingHeaderShown && !autoScroll && !loadingMore) {

            this.addHeaderView(loadingView);
            loadingHeaderShown = true;

            //at top, request more data
            listener.loadOlderMessages();
        }

    }

    public void setAdapter(MessageListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        // Removes the header that setLoadingView added, so the header shows only while onScroll
        // waits for older messages.
        removeHeaderView(loadingView);
    }

    public void setChatMessageListener(ChatMessageListener listener) {
        this.listener = listener;
    }

    public void setLoadingView(int layoutId)
    {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its root layout params are not applied; the same view is
        // added and removed as the header again and again.
        loadingView = inflater.inflate(layoutId, null);
        addHeaderView(loadingView);
    }




}
