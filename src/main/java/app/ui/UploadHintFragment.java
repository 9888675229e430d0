/*
 * Shows an upload hint for the album passed under "a.c.album", choosing the hint and add-button
 * texts by whether the album is unavailable, timed out or forbidden. For forbidden albums only,
 * each resume loads a page of the user's media, and the response fills the list with 2 as the
 * count argument. A one-time "more" click then refills it with 5, and the add button closes the
 * screen and opens upload selection for the album.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.SortFilter;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.UGCContentListView;

import app.billing.RequestSender;
import app.billing.SessionManager;
import app.base.BaseFragment;
import app.model.ItemList;
import app.model.ResponseBody;
import app.request.PlaceListRequest;
import app.util.UiHelper;
import network.ResponseEvent;

public class UploadHintFragment extends BaseFragment {


    private ResponseBody album;
    private UGCContentListView mediaList;
    /**
     * Last page from a PlaceListRequest response; while it is null, the more click does nothing.
     */
    private ItemList mediaPage;
    /**
     * Guards the more click so it repopulates the list only once.
     */
    private boolean uploadRequested;
    /**
     * Set only in the forbidden branch when a user is logged in, otherwise false; it picks the
     * offset in loadMedia.
     */
    private boolean isMaleUser;


    /**
     * Filters on the current user as owner, with offset -1010 for male users and -1011 otherwise,
     * and passes 100 to fetchPageOrCached.
     */
    private void loadMedia() {
        SortFilter filter = new SortFilter(1);
        filter.setOffset(isMaleUser ? -1010 : -1011);
        filter.setOwnerUserId(SessionManager.getInstance().getUserId());
        RequestSender.fetchPageOrCached(filter, 100, connectionHelper, connectionHelper.newTimedRequestId());
    }


    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Every failed response shows an error; the list is filled only on success and once
        // mediaList exists.
        if (event.isFailed()) {
            UiHelper.showResponseError(event);
        }
        if (event.getRequest() instanceof PlaceListRequest) {
            if (event.isFailed() || mediaList == null) {
                return;
            }
            mediaPage = (ItemList) event.getData();
            mediaList.populate(mediaPage.copyItems(), 2, true, true);
        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_uploadhint, container, false);

        album = (ResponseBody) getArguments().getSerializable("a.c.album");

        TextView hint = (TextView) view.findViewById(R.id.uploadhint_hint);
        if (album.isUnavailable()) {
            hint.setText(R.string.upload_hint_profilepics);
        } else if (album.isTimeout()) {
            hint.setText(R.string.upload_hint_hiddenpics);
        } else if (album.isForbidden()) {
            Profile me = SessionManager.getInstance().getUser();
            if (me != null) {
                isMaleUser = me.getGender() == Profile.Gender.Male;
            }
            // Server mode 4 inverts the test: there, a female user gets the men text and a male
            // user the women text; in other modes, a male user gets the men text.
            if (SessionManager.getInstance().getServerMode() == 4 ? !isMaleUser : isMaleUser) {
                hint.setText(R.string.upload_hint_mypics_men);
            } else {
                hint.setText(R.string.upload_hint_mypics_women);

            }


        }
        final View moreView = view.findViewById(R.id.uploadhint_more);
        moreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only once, and only after both the list and the media page exist, then
                // hides itself.
                if (!uploadRequested && mediaList != null && mediaPage != null) {
                    mediaList.populate(mediaPage.copyItems(), 5, true, true);
                    uploadRequested = true;
                    moreView.setVisibility(View.GONE);
                }
            }
        });
        // The more control stays visible for forbidden albums only.
        if (!album.isForbidden()) {
            moreView.setVisibility(View.GONE);
        }
        Button add = (Button) view.findViewById(R.id.uploadhint_add);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only schedules the close, so getActivity() still returns the activity
                // for the upload call that follows.
                getActivity().finish();
                UiHelper.openUploadSelect(getActivity(), album);
            }
        });
        if (album.isTimeout()) {
            add.setText(R.string.upload_hint_addhidden);
        }
        // Checked after the timeout case, so an album that is both unavailable and timed out shows
        // the profile-picture label.
        if (album.isUnavailable()) {
            add.setText(R.string.upload_hint_addprofilepic);
        }
        mediaList = (UGCContentListView) view.findViewById(R.id.uploadhint_medialist);
        mediaList.init(threadHandler, UiHelper.getDisplayWidth(getActivity()));
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, only for forbidden albums; the null check covers a resume
        // before the album was read.
        if (album != null && album.isForbidden()) {
            loadMedia();
        }
    }
}
