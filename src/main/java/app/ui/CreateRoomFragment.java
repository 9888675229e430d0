/*
 * Shows a form for a new chat room and sends its name and description to the server when the send
 * button is tapped, after a freemium check. requestPending blocks a second send while one is
 * outstanding: the click handler sets it, createRoom resets it on bad input or takes the result of
 * the send call, and onResponse clears it when a ContactSaveRequest answer arrives. On success the
 * returned ChatRoom is opened and the hosting activity finishes. The second button opens single
 * user selection instead.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import network.ResponseEvent;
import app.base.BaseFragment;
import app.request.ContactSaveRequest;
import app.util.UiHelper;
import app.billing.ServerActions;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.erotiknd.R;

import com.google.android.material.textfield.TextInputLayout;

public class CreateRoomFragment extends BaseFragment {

    private View rootView;
    /**
     * True from the send click until the send call returns false, the name check fails, or a
     * ContactSaveRequest response arrives; while it is true, further send clicks are ignored.
     */
    private boolean requestPending;

    private void createRoom() {
        // Check room name
        TextView nameText = (TextView)rootView.findViewById(R.id.createroom_name);
        TextInputLayout nameWrapper = (TextInputLayout)rootView.findViewById(R.id.createroom_namewrapper);
        String roomName = nameText.getText().toString();

        if(TextUtils.isEmpty(roomName) || roomName.length() == 0) {
            // The click handler has already set requestPending, so it must be reset here or the
            // form would stay locked after an empty name.
            requestPending = false;
            nameWrapper.setError(getResources().getString(R.string.createroom_noname));
            nameText.requestFocus();
            return;
        }

        TextView descText = (TextView)rootView.findViewById(R.id.createroom_description);
        String roomDescription = descText.getText().toString();

        // requestPending takes the send call's return value, so a false result lets the next click
        // try again; the description may be empty.
        requestPending = ServerActions.sendLogin(roomName, false, roomDescription, "", false, connectionHelper, connectionHelper.newTimedRequestId());
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);
        if(response.getRequest() instanceof ContactSaveRequest) {
            requestPending = false;
            if (response.isFailed()) {
                UiHelper.showResponseError(response);
            } else {
                ChatRoom room = (ChatRoom) response.getData();
                UiHelper.openChatRoom(getActivity(), room.id, false);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_createchatroom, container, false);

        rootView.findViewById(R.id.createroom_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the freemium check for feature 35 passes; only then is
                // the pending flag tested and set before createRoom runs.
                if(UiHelper.checkFreemiumFeature(35, getActivity(), getFragmentManager())) {
                    if(!requestPending) {
                        requestPending = true;
                        createRoom();
                        QuatschaApp.trackEvent("createroom", "createroomclick", "", 0);
                    }
                }
            }
        });

        rootView.findViewById(R.id.createroom_creategroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuatschaApp.trackEvent("createroom", "creategroupclick", "", 0);
                UiHelper.openUserSelectSingle(getActivity());
                getActivity().finish();
            }
        });

        return rootView;
    }
}
