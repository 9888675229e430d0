/*
 * Shows one chat room as a name line above a member teaser strip, and opens ChatRoomActivity for
 * that room when tapped. bind fills both parts and stores the room id that the click listener
 * reads later.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.entities.MemberInfo;
import at.meldalin.quatscha.erotiknd.R;

import java.util.ArrayList;

public class ChatRoomTeaserWrappedView extends LinearLayout {
	private TextView nameView;
	private ChatMessageTeaserView teaserView;
	private int roomId;

	public ChatRoomTeaserWrappedView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Inflating with this as root returns this view itself, so the cast succeeds and the
		// orientation and background apply to the wrapper.
		LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_chatmsg_teaser_wrapped, this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.color.white);
		teaserView = findViewById(R.id.chatroomteaserwrapped_chatmsgteaser);
		nameView = findViewById(R.id.chatroomteaserwrapped_name);
	}

	public void setNameWithColor(String name, int color){
		nameView.setText(name);
		// The given color is offset by a fixed constant before it reaches the text, so the value
		// passed is not applied as is.
		nameView.setTextColor(color - 16777216);
	}

	public void bind(final Context context, ChatRoom room, int userColor) {
		setTeaserList(room.members);
		setNameWithColor(room.name, userColor);
		roomId = room.id;

		// The listener reads the roomId field at click time, so rebinding this view to another
		// room also retargets an earlier listener. The id travels under the extra key
		// "a.c.room_id".
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent i = new Intent(context, ChatRoomActivity.class);
				i.putExtra("a.c.room_id", roomId);
				context.startActivity(i);
			}
		});
	}

	public void setTeaserList(ArrayList<MemberInfo> teasers){
		teaserView.setTeasers(teasers);
	}

}
