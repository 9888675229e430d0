/*
 * Shows the members of a group, or of the selected chat room, in a horizontal strip of large user
 * cards and opens a tapped profile together with the whole list. onCreate reads the group id from
 * the intent. With a positive id it uses the friends of the first pinned entry cached for that
 * group, or sends a user search when none are cached; otherwise it searches the selected chat
 * room. Search results come back through onResponse, and both paths end in showUsers, which fills
 * the adapter and scrolls to a requested user. The adapter is registered on the event bus only
 * between onStart and onStop.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.adapters.UserListLargeAdapter;
import app.base.BaseActivity;
import app.billing.ActionCommands;
import app.billing.ChatListManager;
import app.billing.FeedCache;
import app.request.UserSearchRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.HorizontalListView;
import network.ResponseEvent;

import java.util.ArrayList;

public class HorizontalUserListActivity extends BaseActivity {

    private HorizontalListView userList;
    private UserListLargeAdapter adapter;

    /**
     * Clears the adapter before adding, so each call replaces the shown users instead of
     * appending.
     */
    private void showUsers(ArrayList<Profile> users) {
        adapter.clearUsers();
        for (Profile user : users)
            adapter.addUser(user);

        adapter.notifyDataSetChanged();

        // scroll to the user given in the intent
        int userId = getIntent().getIntExtra("a.c.userlist_userid", -1);
        // Scrolls only for a positive id that is found in the loaded list; otherwise the strip
        // stays at its start.
        if(userId > 0) {
            Profile userProfile = adapter.findUserById(userId);
            if(userProfile != null) {
                int index = adapter.indexOfUser(userProfile);
                // The offset is the index times the item width including margin, and the side
                // padding is subtracted only for the first user; with a 120 px item, index 3 gives
                // 360, while index 0 gives minus the side padding.
                int scrollOffset = index * adapter.getItemSizeWithMargin() - (index == 0 ? adapter.getSidePadding(): 0);
                userList.setScrollOffset(scrollOffset);
            }
        }
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);

        if(response.isFailed())
            UiHelper.showResponseError(response);
        else if(response.getRequest() instanceof UserSearchRequest) {
            // The cast relies on UserSearchRequest responses carrying a list of profiles.
            ArrayList<Profile> users = (ArrayList<Profile>) response.getData();
            showUsers(users);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentLayoutId = R.layout.activity_horizontal_user_list;
        super.onCreate(savedInstanceState);

        userList = (HorizontalListView) findViewById(R.id.chatroom_horizontaluserlist_large);

        adapter = new UserListLargeAdapter(this, controller, true);
        userList.setAdapter(adapter);
        // The list view gets the same item size and side padding that showUsers uses for its
        // scroll arithmetic.
        userList.setItemLayout(adapter.getItemSizeWithMargin(), adapter.getSidePadding());
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id serves as the adapter index, and the full user list is passed along
                // with the tapped user's id.
                if(adapter != null)
                    UiHelper.openProfileWithList(HorizontalUserListActivity.this, adapter.getItem((int)id).getUserId(), adapter.getUsers());
            }
        });

        findViewById(R.id.chatroom_horizontaluserlist_large_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int groupId = getIntent().getIntExtra("a.c.group_id", -1);
        if(groupId > 0) {
            // Only the first pinned entry is consulted; a null friends list means nothing is
            // cached, so a search with the group id is sent and its result arrives through
            // onResponse.
            ArrayList<ChatUser> groups = FeedCache.getInstance().getPinnedFor(groupId);
            ArrayList<Profile> users = groups.get(0).getFriends();
            if(users == null)
                ActionCommands.sendUserSearchRequest(10,null,0,true,groupId,controller,controller.newTimedRequestId());
            else
                showUsers(users);

        } else {
            // Without a group id the selected chat room is searched; with no selection nothing is
            // requested and the strip stays empty.
            ChatRoom chatRoom = ChatListManager.getInstance().getSelected();
            if(chatRoom != null)
                ActionCommands.sendUserSearchRequest(9,null,0,true,chatRoom.id,controller,controller.newTimedRequestId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the adapter receiving bus events only
        // while the activity is visible.
        de.greenrobot.event.EventBus.getDefault().register(adapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(adapter);
    }
}
