/*
 * Feeds a list of chat rooms to a list view, binding each room into a ChatRoomTeaserView that
 * shares this adapter's Handler. setRooms replaces the rooms and the empty mode together. When
 * there are no rooms the adapter reports a single row and inflates an empty-list layout whose text
 * depends on that mode. Only mode 1 offers a button, which opens the room-creation screen and
 * records a tracking event.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateChatRoomActivity;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ChatRoomTeaserView;

import java.util.ArrayList;

public class ChatRoomListAdapter extends BaseAdapter {
	private ArrayList<ChatRoom> items;
	private Context context;
	private int emptyMode;
	/**
	 * Created on the thread that constructs the adapter and handed to every teaser on bind.
	 */
	private Handler handler = new Handler();
	
	public ChatRoomListAdapter(Context context){
		this.context = context;
	}

	public void setRooms(ArrayList<ChatRoom> items, int emptyMode) {
		this.emptyMode = emptyMode;
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		// One placeholder row when there are no rooms, so the empty-list layout is always shown.
		return (items == null || items.size() == 0) ? 1 : items.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the room at that position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup vg) {
		
		if(items == null || items.size() == 0){
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.view_emptylist, vg, false);

			Button button = (Button)view.findViewById(R.id.emptylist_click);
			// Hidden by default; only mode 1 below makes it visible again.
			button.setVisibility(View.GONE);
			TextView text = (TextView)view.findViewById(R.id.emptylist_text);
			ImageView pic = (ImageView)view.findViewById(R.id.emptylist_pic);
		
			pic.setImageResource(R.drawable.chat_empty);
			
			// 1: own rooms, 2: invited rooms, 3: friends' rooms
			if(emptyMode == 1) {
				text.setText(R.string.chatroomlist_empty_mine);
				button.setText(R.string.selectchatroom_menu_addroom);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context, CreateChatRoomActivity.class));
						QuatschaApp.trackEvent("roomlist", "adapter_addRoom", "", 0L);
					}
				});
			}else if(emptyMode == 2){
				text.setText(R.string.chatroomlist_empty_invite);
				button.setVisibility(View.GONE);
			}else if(emptyMode == 3){
				text.setText(R.string.chatroomlist_empty_friends);
				button.setVisibility(View.GONE);
			}else{
				text.setText(R.string.chatroomlist_empty_all);
				button.setVisibility(View.GONE);
			}
			
			return view;
		}
		
		final ChatRoom room = items.get(position);
		ChatRoomTeaserView teaser;
		
		// The instanceof check also rejects a recycled empty-list view, so a fresh teaser is built
		// in its place.
		if(v == null || ! (v instanceof ChatRoomTeaserView))
			teaser = new ChatRoomTeaserView(context, R.color.blue);
		else
			teaser = (ChatRoomTeaserView)v;
		
		teaser.setRoom(room, handler);
		
		return teaser;
	}
}
