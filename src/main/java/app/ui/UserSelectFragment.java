/*
 * Lets the user pick people, either as chips typed in a recipient field or by tapping a candidate
 * list, and then either invites them or starts a conversation. The arguments choose the mode:
 * selectType 1 invites to an event, group or room, and any other value starts a private chat or
 * group. Chips and list stay in step: the chips listener pushes the chip ids into the list
 * selection, and tapping a list row adds or removes the matching chip. Requests go out through
 * connectionHelper, and their answers come back to onResponse, which fills the candidate list or
 * closes the activity.
 */
package app.ui;

import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.SelectableListAdapter;
import app.base.BaseActivity;
import app.billing.ActionCommands;
import app.billing.FeedCache;
import network.ResponseEvent;
import app.base.BaseFragment;
import app.request.EntityFetchRequest;
import app.request.IdArrayRequest;
import app.request.IntArrayRequest;
import app.request.RoomInviteRequest;
import app.request.UserSearchRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.chips.ChipsAdapter;
import at.meldalin.quatscha.views.chips.Recipient;
import at.meldalin.quatscha.views.chips.UserSelectEditTextView;
import at.meldalin.quatscha.erotiknd.R;

import java.util.ArrayList;

public class UserSelectFragment extends BaseFragment {

	private UserSelectEditTextView userSelectView;
	private TextView sendLabel;
	private ChipsAdapter chipAdapter;
	private SelectableListAdapter<Object> candidateAdapter;
	/**
	 * 1 means invite mode; other values, including the -1 default, mean new-message mode.
	 */
	private int selectType;
	private int groupId;
	private int roomId;
	/**
	 * groupId, roomId and eventId default to -1 when absent; a positive eventId takes precedence
	 * over groupId, and the room is the fallback.
	 */
	private int eventId;

	// Life cycle

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_userselect, container, false);

		selectType = getArguments().getInt("a.c.userselecttype", -1);
		groupId = getArguments().getInt("a.c.group_id", -1);
		eventId = getArguments().getInt("a.c.event_id", -1);
		roomId = getArguments().getInt("a.c.room_id", -1);

		userSelectView = v.findViewById(R.id.userselect_users);
		chipAdapter = new ChipsAdapter(getActivity(), connectionHelper) {
		};
		userSelectView.setAdapter(chipAdapter);
		// Suggestions start after three typed characters; the RFC 822 tokenizer splits the text
		// into separate recipients.
		userSelectView.setThreshold(3);
		userSelectView.setTokenizer(new Rfc822Tokenizer());
		userSelectView.setChipsChangedListener(new UserSelectEditTextView.ChipsChangedListener() {
			@Override
			public void onChipsChanged() {
				int[] selectedIds = userSelectView.getUserIds();
				// In invite mode the title is fixed and, for an event, the send label switches to
				// the without-invite text when no one is selected. In message mode, more than one
				// recipient titles the screen as a new group.
				if(selectType == 1) {
					((BaseActivity)getActivity()).setActionBarTitleRes(R.string.chatroom_menu_invite);
					if(eventId>0) {
						if(selectedIds.length == 0) {
							sendLabel.setText(R.string.createactivityevent_withoutinvite);
						} else {
							sendLabel.setText(R.string.userselect_invite);
						}
					}
				} else {
					if(selectedIds.length > 1) {
						((BaseActivity)getActivity()).setActionBarTitleRes(R.string.messages_newgroup);
					} else {
						((BaseActivity)getActivity()).setActionBarTitleRes(R.string.messages_newmessage);
					}
				}

				// Keeps the candidate list's selection matching the chips after any chip change.
				candidateAdapter.setSelectedIds(selectedIds);
			}
		});

		ListView candidates = v.findViewById(R.id.userselect_candidates);
		candidates.setDividerHeight(0);
		candidates.setAdapter(candidateAdapter = new SelectableListAdapter<Object>(getActivity()));
		candidates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only Profile rows toggle; other item types in the list are ignored. Selecting
				// adds a chip built from the profile, and deselecting removes the chip with that
				// user id.
				Object item = candidateAdapter.getItem((int) id);
				if(item instanceof Profile) {
					Profile p = (Profile) item;
					if (candidateAdapter.isSelected(p.getUserId())) {
						candidateAdapter.deselect(p.getUserId());
						userSelectView.removeRecipient(p.getUserId());
					} else {
						candidateAdapter.select(p.getUserId());
						userSelectView.addRecipient(Recipient.create(p.getNickname(), p.getUserId(), p.getPhotoId(), p.getGender()));
					}
				}
			}
		});

		sendLabel = v.findViewById(R.id.userselect_send);
		sendLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectType == 1) {
					int[] members = userSelectView.getUserIds();
					// With members selected, the request type follows the target: IdArrayRequest
					// for an event, IntArrayRequest for a group, RoomInviteRequest otherwise;
					// onResponse handles the answer.
					if(members.length > 0) {
						if(eventId>0) {
							QuatschaApp.getConnectionManager().sendRequest(new IdArrayRequest(eventId, members, connectionHelper, connectionHelper.newTimedRequestId()));
							QuatschaApp.trackEvent("createactivityevent", "invitepeople", "", 0);
						} else if(groupId>0) {
							QuatschaApp.getConnectionManager().sendRequest(new IntArrayRequest(groupId, members, connectionHelper, connectionHelper.newTimedRequestId()));
							QuatschaApp.trackEvent("group", "invitepeople", "", 0);
						} else {
							QuatschaApp.getConnectionManager().sendRequest(new RoomInviteRequest(roomId, members, connectionHelper, connectionHelper.newTimedRequestId()));
							QuatschaApp.trackEvent("createroom", "invitepeople", "", 0);
						}
					} else {
						// Sending with nobody selected skips inviting; for an event it first opens
						// the event's home screen, then closes.
						if(eventId > 0) {
							UiHelper.openHomeEvent(getContext(), 3, eventId);
						}
						getActivity().finish();
					}
				} else {
					int[] receivers = userSelectView.getUserIds();
					if(receivers.length > 0)
					{
						// One receiver opens a private chat directly. Two or more need feature 32
						// and create a group through EntityFetchRequest, whose answer is handled
						// in onResponse. An empty selection does nothing.
						if(receivers.length == 1) {
							UiHelper.openPrivateMessage(getActivity(), receivers[0], false, false, null);
							getActivity().finish();
						} else {
							if(UiHelper.checkFreemiumFeature(32, getActivity(), getFragmentManager())) {
								QuatschaApp.getConnectionManager().sendRequest(new EntityFetchRequest(receivers, connectionHelper, connectionHelper.newTimedRequestId()));
							}
						}
					}
				}
			}
		});
		// The initial label matches what the chips listener would show for an empty selection.
		if(selectType == 1) {
			if(eventId>0) {
				sendLabel.setText(R.string.createactivityevent_withoutinvite);
			} else {
				sendLabel.setText(R.string.userselect_invite);
			}
		} else {
			sendLabel.setText(R.string.userselect_newmessage);

			View tip = v.findViewById(R.id.userselect_tip);
            if(tip != null) {
                tip.setVisibility(View.VISIBLE);
            }
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Candidates are reloaded on every resume: mode 19 for an event, mode 13 otherwise. The
		// answer arrives in onResponse.
		if(eventId>0) {
			ActionCommands.sendUserSearchRequest(19, null, 0, false, eventId, connectionHelper, connectionHelper.newTimedRequestId());
		} else {
			ActionCommands.sendUserSearchRequest(13, null, 0, false, 0, connectionHelper, connectionHelper.newTimedRequestId());
		}
	}

	// Request handling

	@Override
	public void onResponse(ResponseEvent response) {
		super.onResponse(response);

		if(response.getRequest() instanceof UserSearchRequest) {
			UserSearchRequest userSearchRequest = (UserSearchRequest)response.getRequest();
			if(!response.isFailed()) {
				// Mode 0 results feed the chip suggestions. Modes 13 and 19 replace the candidate
				// list, after which the current chip ids are applied again so earlier picks stay
				// selected. Failed searches change nothing.
				if(userSearchRequest.mode == 0) {
					chipAdapter.updateUsers((ArrayList<Profile>)response.getData());
				} else if(userSearchRequest.mode == 13 || userSearchRequest.mode == 19) {
					candidateAdapter.setItems((ArrayList<Object>) response.getData());
					int[] selectedIds = userSelectView.getUserIds();
					candidateAdapter.setSelectedIds(selectedIds);
				}
			}
		} else if(response.getRequest() instanceof EntityFetchRequest) {
			if(response.isFailed()) {
				UiHelper.showResponseError(response, getResources().getString(R.string.cmd_default_error));
			} else {
				ChatUser chat = (ChatUser)response.getData();
				// The new group chat is added to FeedCache before its screen opens.
				FeedCache.getInstance().add2(chat);
                UiHelper.openGroup(getActivity(), chat.getRole());
				getActivity().finish();
			}
		} else if(response.getRequest() instanceof IntArrayRequest) {
			// A failed group invite leaves the screen open with an error, so the selection can be
			// sent again; success just closes it.
			if(response.isFailed()) {
				UiHelper.showResponseError(response, getResources().getString(R.string.cmd_default_error));
			} else {
				getActivity().finish();
			}
		} else if(response.getRequest() instanceof RoomInviteRequest) {
			// Room invites close the screen whether or not they succeeded, then show an error or
			// success notice.
			getActivity().finish();
			if(response.isFailed()) {
				UiHelper.showResponseError(response, getResources().getString(R.string.cmd_default_error));
			} else {
				InAppNotificationView.InAppNotification.showSuccess(R.string.chatroom_invitationsend);
			}
		} else if(response.getRequest() instanceof IdArrayRequest) {
			// As with room invites, the event's home screen opens and the activity closes before
			// the result notice is shown, whatever the outcome.
			UiHelper.openHomeEvent(getContext(), 3, eventId);
			getActivity().finish();
			if(response.isFailed()) {
				UiHelper.showResponseError(response, getResources().getString(R.string.cmd_default_error));
			} else {
				InAppNotificationView.InAppNotification.showSuccess(R.string.chatroom_invitationsend);
			}
		}
	}

}
