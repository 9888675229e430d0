/*
 * Renders chat entries in four styles chosen per entry: system, group-system, pinned private
 * messages and ordinary chat messages, each with its own recyclable view class. The block mode and
 * compact mode settings are read once in the constructor, so a changed setting takes effect only
 * in a new adapter. When a pinned non-group entry is the user's own hidden message, its id is
 * queued per peer, the entry is marked visible, and a delayed RefreshHandler message later sends
 * all queued ids through MessageSyncManager and clears the queue. The context must be a
 * FragmentActivity, because the message views need its fragment manager.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import app.billing.AppConfig;
import app.billing.MessageSyncManager;
import app.billing.SessionManager;
import app.billing.SettingsManager;
import app.chat.markup.MessageType;
import app.util.UiHelper;

import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.views.ChatMessageView;
import at.meldalin.quatscha.views.GroupSystemMessageView;
import at.meldalin.quatscha.views.PrivateMessageView;
import at.meldalin.quatscha.views.SystemChatMessageView;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter{
	/**
	 * Message code for the delayed flush of pendingPositions; it is removed and re-sent on each
	 * enqueue so at most one flush is pending.
	 */
	private final int MSG_REFRESH_BLINKING_PLS = 324;
	private ArrayList<ChatEntry> items;
	/**
	 * Keyed by peer id; each value lists message ids waiting to be reported through
	 * MessageSyncManager.
	 */
	private SparseArray<ArrayList<Integer>> pendingPositions;
	private Context context;
	private final RefreshHandler refreshHandler;
	private int displayMode;
	private boolean compactMode;
	
	public MessageListAdapter(Context context){
        refreshHandler = new RefreshHandler();
        pendingPositions = new SparseArray<ArrayList<Integer>>(10);
		this.context = context;
		this.displayMode = 0;
		
		try {
			// Any exception from the settings lookup leaves display mode at 0.
			displayMode = SettingsManager.getBlockUserMessagesMode(null);
		} 
		catch (Exception e) {}
		
		compactMode = AppConfig.getPrefs().getBoolean("pref_compactmode", false);
	}
	
	public ChatEntry getItem(int position) {
		if(items == null)
			return null;
		// Assumes a valid position whenever the list is set.
		return items.get(position);
	}

	public void setItems(ArrayList<ChatEntry> items) {
		if(items == null)
			this.items = null;
		else
			this.items = new ArrayList<ChatEntry>(items);
		notifyDataSetChanged();
	}

	public int getCount() {
		if(items == null)
			return 0;
		return items.size();
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	public View getView(final int pos, View v, ViewGroup vg) {
		// getView is only called for positions below getCount, so items is non-null at this point.
		final ChatEntry entry = items.get(pos);
		ArrayList<Integer> pendingList;
		
		if(entry.getType() == MessageType.SYSTEM){
			SystemChatMessageView p = (v == null || !(v instanceof SystemChatMessageView)) ? new SystemChatMessageView(context, refreshHandler) : (SystemChatMessageView)v;
			p.setContent(entry.getText(), entry.getEmoteSuffix());
			p.setTimeText(entry.nickname, entry.hidden);
			return p;
		}else if(entry.getType() == MessageType.GROUPSYSTEM){
			GroupSystemMessageView p = (v == null || !(v instanceof GroupSystemMessageView)) ? new GroupSystemMessageView(context) : (GroupSystemMessageView)v;
			p.setMessage(entry.getText());
			p.showTime(entry.nickname, entry.hidden);
			return p;
		}else if(entry.pinned){
			PrivateMessageView rlp = (v == null || !(v instanceof PrivateMessageView)) ? new PrivateMessageView(context, refreshHandler, ((FragmentActivity)context).getSupportFragmentManager()) : (PrivateMessageView)v;
			rlp.setTitle(entry.getUsername(), entry.getColor());
			rlp.setMessageIds(entry.getUserId(), entry.getTimestamp());
			rlp.setTime(entry.nickname, entry.hidden);
			rlp.setPicture(entry.getTargetId(), entry.read, entry.getUserId(), entry.getSender());
			if(entry.getType() == MessageType.GROUP)
				rlp.setMessageRead(false);
			else{
				// When the freemium check passes, messages addressed to the current user always
				// show as unread, while others show the entry's visible flag.
				if(UiHelper.checkFreemiumFeature(31, context, ((FragmentActivity)context).getSupportFragmentManager(), false)) {
					rlp.setMessageRead(entry.getReceiverId() == SessionManager.getInstance().getUserId() ? false : entry.isVisible());
				}else{
					rlp.setMessageRead(false);
				}
			}
			rlp.setContent(entry.getText(), entry.getEmoteSuffix());
			
			if(entry.getType() != MessageType.GROUP){//Set private messages to be read right away
				if(entry.isOwnHiddenMessage()){
					pendingList = pendingPositions.get(entry.getPeerId());
					if(pendingList == null)
						pendingList = new ArrayList<Integer>();
					pendingList.add(entry.messageId);
					pendingPositions.put(entry.getPeerId(), pendingList);
					entry.setVisible(true);
					
					// Cancelling a pending flush before scheduling debounces: rows bound at 0, 200
					// and 400 ms produce one flush at about 900 ms.
					refreshHandler.removeMessages(MSG_REFRESH_BLINKING_PLS);
					refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH_BLINKING_PLS, 500);
				}
			}
			
			return rlp;
		}else{
			ChatMessageView rlp = (v == null || !(v instanceof ChatMessageView)) ? new ChatMessageView(context, refreshHandler, ((FragmentActivity)context).getSupportFragmentManager()) : (ChatMessageView)v;
			
			// Compact mode puts the prefix inline and hides the title, but only for entries that
			// have a prefix.
			if(compactMode && !TextUtils.isEmpty(entry.getCompactPrefix())){
				rlp.hideTitle();
				rlp.setContent(entry.getCompactPrefix() + " " + entry.getText(), null);
			}else{
				rlp.setTitleWithColor(entry.getUsername(), entry.getColor());
				rlp.setContent(entry.getText(), entry.getEmoteSuffix());
			}
			rlp.setTime(entry.nickname, entry.hidden, compactMode);
			rlp.setReportInfo(entry.getUsername(), entry.getUserId(), entry.getTimestamp());
			rlp.applyState(displayMode, entry.isHighlighted());
			
			return rlp;
		}
	}
	
	private class RefreshHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int targetId;
			ArrayList<Integer> list;
			
			switch(msg.what){
				case MSG_REFRESH_BLINKING_PLS:
					// Each peer's id list is sent in one call, then the whole map is emptied so
					// the ids are not sent again.
					if(pendingPositions.size() > 0){
						for(int i=0; i< pendingPositions.size(); i++){
							targetId = pendingPositions.keyAt(i);
							list = pendingPositions.get(targetId);
							MessageSyncManager.getInstance().sendMessageStates(list, targetId);
						}
						pendingPositions.clear();
					}
	            break;
			}
		}
	}
}
