/*
 * Lets the user create a new album or edit an existing one, and picks the mode from whether an
 * album was passed in the arguments. In create mode, the name comes from the text field and the
 * chosen privacy is sent once, in a CreateAlbumRequest, when the send button is pressed. In edit
 * mode, the send button is hidden and every change to the name or privacy is written into the
 * album object and sent at once through sendEditAlbum. selectPublic and selectPrivate keep the two
 * buttons and the privacy field in step. onResponse reports the result of either request.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.InputDialogFragment;
import app.base.BaseFragment;
import app.model.ResponseBody;
import app.request.IdNameRequest;
import app.request.CreateAlbumRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import network.ResponseEvent;

/**
 * Creates a new album or edits the name and privacy of an existing one.
 */
public class AlbumManageFragment extends BaseFragment {

    private EditText nameInput;
    /**
     * The album being edited, or null in create mode. Its message is used as the name, totalCount
     * as the privacy value and code as the id sent with edits.
     */
    private ResponseBody album;
    private TextView nameText;
    private View privateButton;
    private View privateChecked;
    private View publicButton;
    private View publicChecked;
    // 3 = public, 1 = private
    private int privacy = 3;
    /**
     * When true, switching to private first asks the user to confirm.
     */
    private boolean containsProfilePic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ugcalbummanage, container, false);
        if (getArguments() != null) {
            // Both keys are optional. Without an album the screen works in create mode, and
            // containsProfilePic defaults to false.
            album = (ResponseBody) getArguments().getSerializable("a.c.album");
            containsProfilePic = getArguments().getBoolean("a.c.containspp", false);
        }
        nameInput = (EditText) root.findViewById(R.id.albummanage_editname);
        // In edit mode the name is shown as text instead of an editable field. Tapping either the
        // name or its label opens the rename dialog.
        if (album != null) {
            nameInput.setVisibility(View.GONE);
            nameText = (TextView) root.findViewById(R.id.albummanage_name);
            nameText.setText(album.message);
            nameText.setOnClickListener(nameClickListener);
            root.findViewById(R.id.albummanage_labelname).setOnClickListener(nameClickListener);
        }
        publicButton = root.findViewById(R.id.albummanage_public);
        publicChecked = publicButton.findViewById(R.id.public_checked);
        publicButton.setOnClickListener(publicClickListener);
        privateButton = root.findViewById(R.id.albummanage_private);
        privateChecked = root.findViewById(R.id.private_checked);
        privateButton.setOnClickListener(privateClickListener);
        // Only a stored privacy of 1 starts on private. An album with 3, or any other value,
        // starts on public, as does a new album.
        if (album != null) {
            if (album.totalCount == 1) {
                selectPrivate();
            } else {
                selectPublic();
            }
        } else {
            selectPublic();
        }
        View sendButton = root.findViewById(R.id.albummanage_send);
        // Edits are sent as soon as they are made, so only create mode needs a send button.
        if (album != null) {
            sendButton.setVisibility(View.GONE);
        } else {
            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = nameInput.getText().toString();
                    // An empty name puts an error on the field and sends nothing.
                    if (TextUtils.isEmpty(name)) {
                        nameInput.setError(getResources().getString(R.string.createalbum_noname));
                        nameInput.requestFocus();
                        return;
                    } else {
                        // Sends the privacy currently selected, which is 3 unless the private
                        // button was chosen last.
                        CreateAlbumRequest request = new CreateAlbumRequest(name, privacy, connectionHelper,
                                connectionHelper.newTimedRequestId());
                        QuatschaApp.getConnectionManager().sendRequest(request);
                    }
                }
            });
        }
        return root;
    }

    /**
     * Field initializers run when the fragment is constructed, so this listener and the two below
     * already exist when onCreateView attaches them.
     */
    private View.OnClickListener publicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectPublic();
            if (album != null) {
                // sendEditAlbum reads the privacy from the album, so it must be copied there
                // first.
                album.totalCount = privacy;
                sendEditAlbum();
            }
        }

    };
    private View.OnClickListener privateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // When the album holds the profile picture, the switch to private happens only if the
            // user taps Yes. Tapping No or cancelling leaves the selection unchanged.
            if (containsProfilePic) {
                new ConfirmDialogFragment.ConfirmDialogBuilder().setCancelable(true).setMessageRes(
                        R.string.manageimage_setprivate_profilepic).setNegativeRes(R.string.No)
                        .setPositiveRes(R.string.Yes).setPositiveListener(
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectPrivate();
                                        if (album != null) {
                                            album.totalCount = privacy;
                                            sendEditAlbum();
                                        }
                                    }

                                }).show(getFragmentManager(), "");
            } else {
                selectPrivate();
                if (album != null) {
                    album.totalCount = privacy;
                    sendEditAlbum();
                }
            }
        }

    };

    private View.OnClickListener nameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // This listener is only attached in edit mode, so album is non-null here. The dialog
            // starts with the current name.
            new InputDialogFragment.InputDialogBuilder()
                    .setCancelable(true)
                    .setText(album.message)
                    .setPositiveRes(R.string.save)
                    .setTitleRes(R.string.album_edit_name_title)
                    .setHintRes(R.string.album_edit_name_hint)
                    .setListener(new InputDialogFragment.InputListener() {
                        @Override
                        public void onInput(String input) {
                            // Both the album and the shown text take the new name before it is
                            // sent.
                            album.message = input;
                            nameText.setText(input);
                            sendEditAlbum();
                        }
                    })
                    .show(getFragmentManager(), "albumname");
        };

    };

    /**
     * Sends the album's code, name and privacy as they stand in the album object, so callers must
     * update those fields first.
     */
    private void sendEditAlbum() {
        IdNameRequest request = new IdNameRequest(album.code, album.message, album.totalCount, connectionHelper,
                connectionHelper.newTimedRequestId());
        QuatschaApp.getConnectionManager().sendRequest(request);
    }

    /**
     * Sets the selected and check-mark states of both buttons and the privacy field together, as
     * selectPublic does for public.
     */
    private void selectPrivate() {
        publicChecked.setVisibility(View.GONE);
        publicButton.setSelected(false);
        privateButton.setSelected(true);
        privateChecked.setVisibility(View.VISIBLE);
        privacy = 1;
    }

    private void selectPublic() {
        publicButton.setSelected(true);
        publicChecked.setVisibility(View.VISIBLE);
        privateButton.setSelected(false);
        privateChecked.setVisibility(View.GONE);
        privacy = 3;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        if (event.isFailed()) {
            UiHelper.showResponseError(event);
        }
        if (event.getRequest() instanceof CreateAlbumRequest) {
            if (!event.isFailed()) {
                // A created album closes the whole activity and then shows a success notice, while
                // a successful edit keeps the screen open.
                getActivity().finish();
                InAppNotificationView.InAppNotification
                        .showSuccess(R.string.album_new_success);
            }
        } else if (event.getRequest() instanceof IdNameRequest) {
            if (!event.isFailed()) {
                InAppNotificationView.InAppNotification
                        .showSuccess(R.string.album_edit_success);
            }
        }
    }

}
