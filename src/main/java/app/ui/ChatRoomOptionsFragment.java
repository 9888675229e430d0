/*
 * Shows a chat room's name, topic and owner and, for some rooms or users, a leave control; the
 * room is looked up by the "a.c.room_id" argument through ChatListManager. When room.isNoMedia()
 * is true, the topic opens an input dialog whose saved text is sent with setRoomTopic and written
 * into the topic view. The owner block appears only for a positive ownerId and opens that profile
 * on tap. Confirming leave calls deleteRoom and finishes the hosting activity.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.billing.ActionCommands;
import app.billing.ChatListManager;
import app.billing.SessionManager;
import app.dialogs.InputDialogFragment;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.LeaveView;
import at.meldalin.quatscha.views.QuatschaImageView;

public class ChatRoomOptionsFragment extends BaseFragment {

	private ChatRoom room;
	private TextView descriptionView;
	
	/**
	 * One listener is shared by the topic text, its title and the edit icon; the dialog is
	 * prefilled from room.topic at the moment of the click.
	 */
	private View.OnClickListener editListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new InputDialogFragment.InputDialogBuilder()
			.setCancelable(true)
			.setText(room.topic)
			.setPositiveRes(R.string.save)
			.setTitleRes(R.string.roomoption_desc_title)
			.setHintRes(R.string.roomoption_desc_hint)
			.setListener(new InputDialogFragment.InputListener() {
				@Override
				public void onInput(String inputValue) {
					ActionCommands.setRoomTopic(room.id, inputValue);
					descriptionView.setText(inputValue);
				}
			})
			.show(getFragmentManager(), "roomdesc");
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chatroomoptions, container, false);

		// Needs arguments to be set; a missing id yields -1, which goes to getById unchanged.
		int roomId = getArguments().getInt("a.c.room_id", -1);

		room = ChatListManager.getInstance().getById(roomId);

		TextView name = (TextView)view.findViewById(R.id.chatroomoption_name);
		name.setText(room.name);

		descriptionView = (TextView)view.findViewById(R.id.chatroomoption_description);
		descriptionView.setText(room.topic);

		// Topic editing is wired up and the edit icon revealed only when isNoMedia() is true;
		// otherwise the topic is plain text.
		if(room.isNoMedia()) {
			descriptionView.setOnClickListener(editListener);
			view.findViewById(R.id.chatroomoption_desctitle).setOnClickListener(editListener);

			View editView = view.findViewById(R.id.chatroomoption_descedit);
			editView.setVisibility(View.VISIBLE);
			editView.setOnClickListener(editListener);
		}

		// The separator and owner block stay in their layout state unless ownerId is above zero.
		if(room.ownerId > 0) {
			view.findViewById(R.id.chatroomoption_sepOwn).setVisibility(View.VISIBLE);

			View ownerInfo = view.findViewById(R.id.chatroomoption_ownerinfo);
			ownerInfo.setVisibility(View.VISIBLE);

			ownerInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UiHelper.openProfile(getActivity(), room.ownerId);
				}
			});

			TextView ownerName = (TextView) view.findViewById(R.id.chatroomoption_ownername);
			ownerName.setText(room.ownerName);
			
			QuatschaImageView avatar = (QuatschaImageView)view.findViewById(R.id.chatroomoption_ownerprofilepic);
			// The avatar gets this fragment's handler before the image call loads into it.
			avatar.setThreadHandler(handler);
			UiHelper.setGenderProfileImage(room.limit, room.ownerId, room.owner, avatar, 1);
		}

		// The leave section appears for isNoMedia() rooms, or for any room when the signed-in user
		// is a moderator or admin; with no user only the room test counts.
		if(room.isNoMedia() ||
				(SessionManager.getInstance().getUser() != null &&
						(SessionManager.getInstance().getUser().isModerator() || SessionManager.getInstance().getUser().isAdmin()))) {
			view.findViewById(R.id.chatroomoption_options).setVisibility(View.VISIBLE);

			LeaveView leave = (LeaveView)view.findViewById(R.id.chatroomoption_leave);
			leave.setLeaveClickedListener(new LeaveView.LeaveListener() {
				
				@Override
				public void onLeave() {
					// Sends the delete for this room id, then closes the activity hosting this
					// fragment.
					ActionCommands.deleteRoom(room.id);
					getActivity().finish();
				}
			});
			leave.setText(R.string.roomoption_leavetitle);
			// Passes the title and message resources and the fragment manager to the leave view
			// for its confirmation dialog.
			leave.showConfirmDialog(R.string.roomoption_leavetitle, R.string.roomoption_leavemessage, getFragmentManager());
		}

		return view;
	}


}
