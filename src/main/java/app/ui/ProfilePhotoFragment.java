/*
 * Lists a user's photo albums inside a profile tab. newInstance stores the user id, a minimum
 * height and the tab position as arguments, and onCreateView reads them. When the base class
 * delivers the profile, refreshContent decides whether it is the session user's own profile and
 * requests the album list once for each userId. onResponse rebuilds one UGCAlbumView per visible
 * album, switches the empty view and reports the new height. onStop unbinds the album views and
 * resets loadedUserId so the next refresh loads again.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.UGCAlbumView;

import app.model.ResponseBody;
import app.request.EntityListQueryRequest;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.util.UiHelper;
import network.ResponseEvent;

import java.util.ArrayList;

public class ProfilePhotoFragment extends BaseProfileFragment {

    private LinearLayout albumList;
    private boolean ownProfile;
    /**
     * The user id whose albums were last requested. 0 means nothing has been requested yet, so the
     * next refresh loads.
     */
    private int loadedUserId;
    private View emptyView;

    public static ProfilePhotoFragment newInstance(int userId, int minheight, int position) {
        ProfilePhotoFragment f = new ProfilePhotoFragment();
        Bundle b = new Bundle();
        b.putInt("a.c.user_id", userId);
        b.putInt("a.c.minheight", minheight);
        b.putInt("a.c.position", position);
        f.setArguments(b);
        return f;
    }

    public ProfilePhotoFragment() {
        // Required empty public constructor
    }

    @Override
    protected void refreshContent() {
        // The owner check compares the session user id with the shown profile's id.
        ownProfile = SessionManager.getInstance().getUserId() == user.getUserId();
        loadAlbumsIfChanged();
    }

    private void loadAlbumsIfChanged() {

        // Skips the request when the list for this userId was already requested.
        if (loadedUserId != userId) {
            RequestSender.fetchListOrCached(userId, ownProfile, connectionHelper, connectionHelper.newTimedRequestId());
            // Set when the request is sent, not when it answers, so a second refresh before the
            // response sends no second request.
            loadedUserId = userId;
        }
    }

    @Override
    public void onResponse(ResponseEvent responseEvent) {
        super.onResponse(responseEvent);
        // Only album-list responses are handled. A failed response leaves the current views and
        // empty state as they are.
        if (responseEvent.getRequest() instanceof EntityListQueryRequest) {
            if (!responseEvent.isFailed()) {

                ArrayList<ResponseBody> albums = (ArrayList<ResponseBody>) responseEvent.getData();
                albumList.removeAllViews();
                boolean hasContent = false;
                if (albums != null && albums.size() > 0) {

                    int width = UiHelper.getDisplayWidth(getActivity());
                    for (final ResponseBody album : albums) {
                        // The owner sees every album. Other users see one only when offset or
                        // limit is positive.
                        if (ownProfile || album.offset > 0 || album.limit > 0) {
                            UGCAlbumView albumView = new UGCAlbumView(getActivity(), threadHandler, width, false);
                            albumView.bind(album, threadHandler, ownProfile);
                            albumView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the album for the owner, for an album marked
                                    // unavailable, or when the freemium check passes. Otherwise
                                    // the check handles the refusal.
                                    if (ownProfile || album.isUnavailable() || UiHelper.checkFreemiumFeature(16, getActivity(), getFragmentManager())) {

                                        UiHelper.openUgcAlbum(getActivity(), album, user.getUserId());
                                    }

                                }
                            });
                            albumList.addView(albumView);
                            hasContent = true;
                        }
                    }
                    // The height is reported only for a non-empty list.
                    reportHeight();
                }

                // The empty view shows when no album passed the filter, including when the list is
                // null or empty.
                if (hasContent) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview = inflater.inflate(at.meldalin.quatscha.erotiknd.R.layout.fragment_profilephoto, container, false);
        // -1 marks a missing argument and leaves the layout's own minimum height.
        int minheight = getArguments().getInt("a.c.minheight", -1);
        if (minheight != -1) {
            rootview.setMinimumHeight(minheight);
        }
        // Starts from the argument, -1 when missing. A later ProfileLoadEvent may replace it.
        userId = getArguments().getInt("a.c.user_id", -1);

        albumList = (LinearLayout) rootview.findViewById(at.meldalin.quatscha.erotiknd.R.id.profilephoto_list);
        emptyView = rootview.findViewById(at.meldalin.quatscha.erotiknd.R.id.profilephoto_empty);

        return rootview;
    }

    /**
     * Binding null releases each album view's content. Resetting loadedUserId makes the next
     * refreshContent, from onResume or a profile update, fetch the list again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (albumList.getChildCount() > 0) {
            for (int i = 0; i < albumList.getChildCount(); i++) {
                View child = albumList.getChildAt(i);
                if (child instanceof UGCAlbumView) {
                    ((UGCAlbumView) child).bind(null,null,false);
                }
            }
        }
        loadedUserId = 0;
    }
}
