/*
 * Offers upload sources for an album passed in the arguments: the camera, with photo or video
 * chosen in a list dialog, and the gallery, with a third button hidden. A camera pick starts a
 * capture with request code 1005 or 1006. onActivityResult turns a successful result into a
 * ContentObject through MediaCapture and hands it to uploadObject, which opens the upload detail
 * screen with the album. Errors along the capture path are logged or printed rather than shown to
 * the user.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.base.BaseFragment;
import app.dialogs.ListDialog;
import app.billing.Logger;
import app.model.ResponseBody;
import app.util.MediaCapture;
import app.util.UiHelper;

import java.util.ArrayList;

/**
 * Fragment to present the upload sources
 *
 */
public class UploadSelectFragment extends BaseFragment{

    /**
     * Read from "a.c.album" in onCreateView and passed to both the gallery and the upload detail
     * screen.
     */
    private ResponseBody album;

    /**
     * Skips objects without a uri. Otherwise it sets contentType to 2 and wraps the object in a
     * one-element list, which is what openUploadDetail takes. A null co throws on the uri check
     * and is logged like any other exception.
     */
    private void uploadObject(ContentObject co) {
        try {
            if (co.uri != null) {
                co.contentType = 2;
                ArrayList<ContentObject> content = new ArrayList<ContentObject>(1);
                content.add(co);
                UiHelper.openUploadDetail(getActivity(), content, album);
            }
        } catch (Exception e) {
            Logger.logError("uri", e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Both request codes take the same path, and the
        // photo code also logs the pending uri first.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case 1005:
                    try {
                        Logger.logInfo("photo uri " + MediaCapture.getPendingUri());
                        ContentObject co = MediaCapture.createContentObject(getActivity());
                        uploadObject(co);
                    } catch (Exception e) {
                        Logger.logError("activityRes", e);
                    }

                    break;
                case 1006:
                    try {
                        ContentObject co = MediaCapture.createContentObject(getActivity());
                        uploadObject(co);
                    } catch (Exception e) {
                        Logger.logError("activityRes", e);
                    }
                    break;
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uploadselect, container, false);
        // Arguments must be present, or this line throws.
        album = (ResponseBody) getArguments().getSerializable("a.c.album");

		// Dismisses any dialog under "cameradia", the same tag the source chooser is shown with
		// below.
		dismissDialog("cameradia");
        View cameraBtn = view.findViewById(R.id.uploadselect_camera);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] opts = {getString(R.string.upload_popup_pic), getString(R.string.upload_popup_video)};
                new ListDialog.ListDialogBuilder()
                        .setTitle(R.string.upload_popup_title)
                        .setItems(opts)
                        .setCancelable(true)
                        .setItemListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Entry 0 is the photo option and any other entry is video. The
                                // request codes match the cases in onActivityResult.
                                if (i == 0) {
                                    // Pic
                                    try {
                                        MediaCapture.startImageCapture(UploadSelectFragment.this, 1005);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // video
                                    try {
                                        MediaCapture.startVideoCapture(UploadSelectFragment.this, 1006);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        })
						.show(getFragmentManager(), "cameradia");
                    
            }
        });

        View galBtn = view.findViewById(R.id.uploadselect_gallery);
        galBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.openGalleryFromFragment(UploadSelectFragment.this, -1, 0, album);
            }
        });

        View fbBtn = view.findViewById(R.id.uploadselect_facebook);
        // This button is always hidden, so its listener below never receives taps.
        fbBtn.setVisibility(View.GONE);

        fbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InAppNotificationView.InAppNotification.showErrorText("Facebook TODO");
            }
        });
        return view;
    }

}
