/*
 * Shows the chat rooms of one list, asking for them over the EventBus and filling the adapter from
 * the matching reply. The fragment is registered in onStart and posts its ChatListEvent in
 * onResume, which comes later, so a reply posted after the request can reach it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.adapters.ChatRoomListAdapter;
import app.events.RoomListEvent;
import app.events.ChatListEvent;
import app.base.BaseFragment;
import at.meldalin.quatscha.erotiknd.R;
import de.greenrobot.event.EventBus;

/**
 * Contains a list of chatrooms.
 */
public class RoomListFragment extends BaseFragment {

    private int listId = 0;
    private ListView roomList;
    private ChatRoomListAdapter adapter;

    private void requestRooms() {
        EventBus.getDefault().post(new ChatListEvent(listId));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the superclass's onCreate runs, so the field already holds true during that
        // call.
        configured = true;
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_roomlist, container, false);
        // The layout's root view is itself the ListView.
        roomList = (ListView) root;
        adapter = new ChatRoomListAdapter(getActivity());
        roomList.setAdapter(adapter);
        roomList.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.element_margin_quarter));
        // Set to -1 when the arguments give no list id. Only RoomListEvents carrying the same id
        // are applied.
        listId = getArguments().getInt("a.c.List", -1);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onEventMainThread(RoomListEvent event) {
        if (event.rooms != null && event.listId == listId) {
            adapter.setRooms(event.rooms, listId);
            // An empty list shows no gap between rows, and a non-empty one uses the quarter margin
            // again.
            if (event.rooms == null || event.rooms.isEmpty()) {
                roomList.setDividerHeight(0);
            } else {
                roomList.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.element_margin_quarter));
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        requestRooms();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void reset() {


    }
}
