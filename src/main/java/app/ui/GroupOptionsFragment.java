/*
 * Shows the options of one group chat as a ListView: a header with name, picture, notification
 * toggle and leave control, then one row per member profile. The group comes from FeedCache by the
 * "a.c.group_id" argument and is read again on each FeedChangeEvent for that id, which redraws the
 * header. Only a group where isMaleGroup() is true gets name editing, picture choice, the delete
 * text and the member rows. While the group has a rating, editing and leaving only show the
 * connected-group dialog. Picture choices return through onActivityResult under request codes 1231
 * to 1233.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.SelectableListAdapter;
import app.base.BaseFragment;
import app.billing.ActionCommands;
import app.billing.FeedCache;
import app.billing.Logger;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.InputDialogFragment;
import app.dialogs.ListDialog;
import app.events.FeedChangeEvent;
import app.request.UserSearchRequest;
import app.util.MediaCapture;
import app.util.UiHelper;
import at.meldalin.quatscha.activities.ChooseUGCContentActivity;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.LeaveView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.SelectNotificationView;
import network.ResponseEvent;

import java.util.ArrayList;

/**
 * Fragment that shows the options of a group chat:
 * name, picture, notification setting and the members.
 * The group can be left or, if the user owns it, deleted.
 */
public class GroupOptionsFragment extends BaseFragment
{
	private QuatschaImageView picView;
	private TextView nameView;
	private SelectNotificationView notificationView;

	/**
	 * Replaced with the cached entry on each matching FeedChangeEvent, so click listeners that
	 * read this field see the newest group.
	 */
	private ChatUser group;
	/**
	 * Comes from the "a.c.group_id" argument, or -1 when it is missing.
	 */
	private int groupId;

	private SelectableListAdapter<Profile> adapter;

	/**
	 * Starts the upload service for the given content of this group.
	 * @param content
	 */
	private void uploadContent(ContentObject content)
	{
		if (content == null)
			return;

		// The content is tagged with the group id and content type 5, then passed to UploadService
		// as a one-element list under "a.c.ucontent".
		content.photoId = groupId;
		content.contentType = 5;

		ArrayList<ContentObject> selectedImages = new ArrayList<ContentObject>(1);
		selectedImages.add(content);

		Intent uploadIntent = new Intent(getActivity(), UploadService.class);
		uploadIntent.putExtra("a.c.ucontent", selectedImages);
		getActivity().startService(uploadIntent);
	}

	/**
	 * Load group profiles
	 */
	private void requestGroupContent()
	{
		// The member rows come back as a UserSearchRequest response in onResponse.
		ActionCommands.sendUserSearchRequest(10, null, 0, true, groupId, connectionHelper, connectionHelper.newTimedRequestId());
	}

	/**
	 * Show an alert that says that this group is connected to a date alert
	 * which has to be deleted first.
	 */
	private void showConnectedGroupDialog()
	{
		new ConfirmDialogFragment.ConfirmDialogBuilder()
				.setTitleRes(R.string.activityevent_connectedgroup_title)
				.setMessageRes(R.string.activityevent_connectedgroup_message)
				.setCancelable(true)
				.setPositiveRes(R.string.activityevent_connectedgroup_action)
				.setPositiveListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The positive button passes the group's rating to the home event screen.
						UiHelper.openHomeEvent( getContext(), 0, group.rating);
					}
				})
				.show(getFragmentManager(), "");
	}

	/**
	 * Shows the name, the picture and the notification setting of the group.
	 */
	private void updateGroupViews()
	{
		// name
		nameView.setText(group.name);

		// image
		if (group.id > 0)
		{
			// A group id above 0 loads the group image; otherwise a camera icon on the background
			// color is shown.
			picView.setImageFitType(4);
			picView.loadImage(group.id, MultimediaContentType.GroupImage, -1, true);
		}
		else
		{
			picView.setQuatschaImageResource(R.drawable.ic_action_camera);
			picView.setBackgroundColor(getResources().getColor(R.color.background));
		}

		// Toggle on/off for the notification
		notificationView.setNotificationChecked(group.isMaleOnline());
		// A new listener replaces the old one on each update; every toggle sends the setting at
		// once.
		notificationView.setNotificaitonToggleListener(new SelectNotificationView.NotificationToggleListener()
		{
			@Override
			public void onToggled(boolean isOn)
			{
				ActionCommands.setGroupNotification(groupId, isOn);
			}
		});
	}

	@Override
	public void onResponse(ResponseEvent e)
	{
		super.onResponse(e);

		// Any UserSearchRequest response replaces all member rows.
		if (e.getRequest() instanceof UserSearchRequest)
		{
			ArrayList<Profile> resultList = (ArrayList<Profile>) e.getData();
			adapter.setItems(resultList);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent)
	{
		// Cancelled or failed results are ignored for all three request codes.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode)
		{
			// camera
			case 1231:
				// When building the camera content throws, the exception is printed and nothing is
				// uploaded.
				try
				{
					uploadContent(MediaCapture.createContentObject(getActivity()));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			// gallery
			case 1232:
				if (intent == null)
					return;

				Logger.logInfo("onActivityResult ACTIVITY_REQUESTCODE_CHOOSEGALLERY ");
				// The gallery result is read as a Parcelable, while the album result below is read
				// as a Serializable under the same key.
				ContentObject content = intent.getParcelableExtra("a.c.content");
				uploadContent(content);
				break;
			// own album: the picture becomes the group's, the name stays
			case 1233:
				if (intent == null)
					return;

				MediaItem item = (MediaItem) intent.getSerializableExtra("a.c.content");
				// The name edit passes group.id as the second argument; here the chosen item's
				// level takes that place, with the current name kept.
				if (item != null)
					ActionCommands.changeGroupParameter(groupId, item.getLevel(), group.name);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Show the group information.
	 * Male options: delete group, upload group picture and change group name.
	 * Female options: simply leave the group.
	 * While the group has a rating, these actions only show the connected group dialog.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView view = (ListView) inflater.inflate(R.layout.fragment_groupoptions, container, false);

		// Inflated without a parent because it becomes a list header; it is added before
		// setAdapter.
		RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.view_groupoptions_header, null);
		view.addHeaderView(header);

		view.setDivider(getResources().getDrawable(R.drawable.options_divider));

		groupId = getArguments().getInt("a.c.group_id", -1);
		// The cache must hold at least one pinned entry for this id, because get(0) throws on an
		// empty list.
		group = FeedCache.getInstance().getPinnedFor(groupId).get(0);

		adapter = new SelectableListAdapter<>(getActivity());
		adapter.mode = 2;
		adapter.options = group;
		view.setAdapter(adapter);

		view.setHeaderDividersEnabled(false);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id)
			{
				Object o = adapter.getItem((int) id);
				if (o == null)
					return;

				// Each row is cast to Profile, and the whole member list goes to the profile
				// screen with the chosen user id.
				Profile profile = (Profile) o;
				int id2 = profile.getUserId();
				UiHelper.openProfileWithList(getActivity(), id2, adapter.getItems());
			}
		});

		// Name
		nameView = (TextView) header.findViewById(R.id.groupoption_name);

		// Only this kind of group gets the name container and edit icon as click targets.
		if (group.isMaleGroup())
		{
			// male group
			View nameContainer = header.findViewById(R.id.groupoption_namewrapper);
			View editName = header.findViewById(R.id.groupoption_nameedit);

			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The rating is checked on each click, so it follows the group reloaded by
					// FeedChangeEvent.
					if (group.hasRating())
					{
						showConnectedGroupDialog();
						return;
					}

					// The name may be at most 63 characters.
					new InputDialogFragment.InputDialogBuilder()
							.setCancelable(true)
							.setMaxLength(63)
							.setText(group.name)
							.setPositiveRes(R.string.save)
							.setTitleRes(R.string.groupoption_name_title)
							.setHintRes(R.string.groupoption_name_hint)
							.setListener(new InputDialogFragment.InputListener()
							{
								@Override
								public void onInput(String input)
								{
									// The name is shown at once, without waiting for a FeedChangeEvent.
									ActionCommands.changeGroupParameter(groupId, group.id, input);
									nameView.setText(input);
								}
							})
							.show(getFragmentManager(), "groupname");
				}
			};

			nameContainer.setOnClickListener(listener);
			editName.setVisibility(View.VISIBLE);
			editName.setOnClickListener(listener);
		}

		// Pic
		picView = (QuatschaImageView) header.findViewById(R.id.groupoption_pic);
		picView.setThreadHandler(threadHandler);
		// Closes a picture dialog that may still be shown under the same "camdiag" tag used below.
		dismissDialog("camdiag");

		if (group.isMaleGroup())
		{
			// male group
			picView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (group.hasRating())
					{
						showConnectedGroupDialog();
						return;
					}

					final String[] items = new String[] { getString(R.string.upload_popup_pic), getString(R.string.upload_buttonselect),
							getString(R.string.upload_buttonalbum) };

					new ListDialog.ListDialogBuilder()
							.setCancelable(true)
							.setItems(items)
							.setTitle(R.string.profile_changeprofilepic)
							.setItemListener(new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The index follows the items array: 0 is the camera (1231), 1
									// the gallery (1232), 2 the own album (1233). Each matches a
									// case in onActivityResult.
									switch (which)
									{
										case 0:
											try
											{
												// make shot
												MediaCapture.startImageCapture(GroupOptionsFragment.this,
														1231);
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
											break;
										case 1:
											// choose file from gallery
											UiHelper.openGalleryFromFragment(GroupOptionsFragment.this,
													1232,
													2, null);
											break;
										case 2:
											Intent intent = new Intent(getActivity(), ChooseUGCContentActivity.class);
											startActivityForResult(intent, 1233);
											break;
									}
								}
							})
							.show(getFragmentManager(), "camdiag");

				}
			});
		}

		// notifications
		notificationView = (SelectNotificationView) header.findViewById(R.id.groupoption_notification);

		// Leave
		LeaveView leaveView = (LeaveView) header.findViewById(R.id.groupoption_leave);
		leaveView.setLeaveClickedListener(new LeaveView.LeaveListener()
		{
			@Override
			public void onLeave()
			{
				// male and female the same
				if (group.hasRating())
				{
					showConnectedGroupDialog();
					return;
				}

				// The group is removed through its role, then the activity closes and the home
				// start page opens.
				ArrayList<Integer> roles = new ArrayList<Integer>();
				roles.add(group.getRole());
				FeedCache.getInstance().requestRemove(roles);

				getActivity().finish();

				UiHelper.openHomeStartPage(getActivity());
			}
		});

		// In both branches onLeave above does the leaving; only the title, the confirm text and
		// the rating click differ.
		if (group.isMaleGroup())
		{
			// male group
			leaveView.setText(R.string.groupoption_deletetitle);

			// This is decided once, when the view is created; a rating that changes later through
			// a FeedChangeEvent does not swap this listener.
			if (group.hasRating())
				leaveView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showConnectedGroupDialog();
					}
				});
			else
				leaveView.showConfirmDialog(R.string.groupoption_deletetitle, R.string.groupoption_deletemessage, getFragmentManager());

			// Members already in the cached group are shown at once; otherwise they are requested.
			ArrayList<Profile> friendlist = group.getFriends();
			if (friendlist == null)
				requestGroupContent();
			else
				adapter.setItems(friendlist);
		}
		else
		{
			// female group
			leaveView.setText(R.string.groupoption_leavetitle);

			if (group.hasRating())
				leaveView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showConnectedGroupDialog();

					}
				});
			else
				leaveView.showConfirmDialog(R.string.groupoption_leavetitle, R.string.groupoption_leavemessage, getFragmentManager());

			// view belongs only to male group
			header.findViewById(R.id.groupoption_persons).setVisibility(View.GONE);
			// The members section and its separator are hidden for this kind of group.
			header.findViewById(R.id.groupoption_sep6).setVisibility(View.GONE);
		}

		// This must run after notificationView is assigned above, since it sets the toggle.
		updateGroupViews();

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onEventMainThread(FeedChangeEvent e)
	{
		// Events for other groups are ignored.
		if (e.role == groupId)
		{
			group = FeedCache.getInstance().getPinnedFor(groupId).get(0);
			// Only a pinned change fetches the members again; every matching event redraws the
			// header.
			if (e.pinned)
			{
				requestGroupContent();
			}
			updateGroupViews();
		}
	}

	@Override
	public void onStart()
	{
		// Pairs with the unregister in onStop, so feed changes arrive only while started.
		super.onStart();

		// Register as event listener
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Unregister as event listener
		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}

}
