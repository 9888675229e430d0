/*
 * Hosts the own-profile edit screen: the profile picture picker, a mode switch chosen by server
 * mode, an optional fake-check area, a search-profile entry and one clickable area per profile
 * section. Each section area opens EditOwnProfileInfoFragment through an OpenFragmentEvent.
 * onCreateView builds these views and fills areaByField, which refreshFillStatus walks to show
 * each section's fill percentage. onResume sends and commits the overrides that sub pages
 * collected, refreshes texts, and on the first resume may open a sub page chosen by the
 * "a.c.opensubpage" argument. Event bus handlers refresh fill status, the picture and the
 * fake-check state, and camera and gallery results are handed to UploadService.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.SearchProfileActivity;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.EditProfileAreaView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.SwipeStatusView;
import at.meldalin.quatscha.views.Switch3SView;
import at.meldalin.quatscha.views.SwitchNDView;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;
import app.dialogs.ColorPickerDialog;
import app.dialogs.MessageDialog;
import app.model.Category;
import app.model.UserInfo;
import app.request.SparseArrayRequest;
import app.util.MediaCapture;
import app.util.UiHelper;

import app.events.OpenFragmentEvent;
import app.events.ProfileChangedEvent;
import app.events.ProfileRefreshEvent;
import app.events.UpdateEvent;

import app.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EditProfileFragment extends BaseFragment {

    /**
     * This is set only for server modes other than 4. Null means no switch is shown, and the click
     * and refresh code check for that.
     */
    private SwipeStatusView userModeView;
    private QuatschaImageView profilePicView;
    /**
     * The session user is captured in onCreate and replaced on ProfileRefreshEvent. onResume reads
     * and commits its overrides.
     */
    private Profile profile;
    private boolean firstResume = true;
    /**
     * This stays null unless the server is blocked, and updateFakeCheck returns early in that
     * case.
     */
    private EditProfileAreaView fakeCheckArea;
    private TextView fakeCheckDesc;
    private EditProfileAreaView searchProfileArea;
    /**
     * One area view per section, keyed by its Category. The map is recreated in each onCreateView,
     * so refreshFillStatus only touches views of the current layout.
     */
    private HashMap<Category, EditProfileAreaView> areaByField;

    /**
     * While building sections, each of these six fields takes the last category whose first
     * matching flag is isReadOnly, isFavorite, isHidden, isLocked, isShared or isPinned. onResume
     * uses them as targets for sub page values 2, 3, 6, 7, 8 and 4.
     */
    private Category focusField = null;
    private Category alternateField;
    private Category thirdField;
    private Category sixthField;
    private Category seventhField;
    private Category eighthField;

    /**
     * For each area, asks its category for a fill percent of the session user and picks a color.
     * For example, 0 gives red, 45 gives yellow, and 80 or 100 give green.
     */
    private void refreshFillStatus() {
        Iterator<Category> it = areaByField.keySet().iterator();

        // The two search flags are computed once per refresh and passed to every category's
        // percentForEntity call.
        boolean ownGenderMatches = SearchAttribute.isSearchingMen(profile, 0, null);
        boolean targetGenderMatches = SearchAttribute.isSearchingWomen(profile, 0, null);

        while (it.hasNext()) {
            Category c = it.next();
            EditProfileAreaView a = areaByField.get(c);
            int fillstatus = c.percentForEntity(SessionManager.getInstance().getUser(), 2, ownGenderMatches, targetGenderMatches);
            a.setTexts(c.name, String.format(getString(R.string.editprofile_info_fillstatus), fillstatus), (fillstatus == 0) ? R.color.red : (fillstatus > 0 && fillstatus < 80) ? R.color.yellow : R.color.green);
        }
    }

    /**
     * Ignores null. Otherwise it marks the object as a description of content type 2 with source
     * -2 and hands a one-element list to UploadService under "a.c.ucontent".
     */
    private void uploadContent(ContentObject o) {
        if (o != null) {
            o.description = true;
            o.contentType = 2;
            o.sourceId = -2;
            ArrayList<ContentObject> queue = new ArrayList<>(1);
            queue.add(o);
            Intent uploadIntent = new Intent(getActivity(), UploadService.class);
            uploadIntent.putExtra("a.c.ucontent", queue);
            getActivity().startService(uploadIntent);
        }
    }


    /**
     * AppConfig.pageCount picks one of four fake-check states. Values outside 0 to 3 leave the
     * texts unchanged. Only state 0 hides the description, and only state 3 adds a help listener
     * that shows AppConfig.appVersionLabel.
     */
    private void updateFakeCheck() {
        if (fakeCheckArea == null) {
            return;
        }
        switch (AppConfig.pageCount) {
            case 0:
                fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status3), R.color.text_blue);
                fakeCheckDesc.setVisibility(View.GONE);
                break;
            case 1:
                fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status1));
                break;
            case 2:
                fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status2));
                break;
            case 3:
                fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status4), R.color.text_red);
                fakeCheckArea.setHelpClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new MessageDialog.MessageDialogBuilder().setMessage(AppConfig.appVersionLabel)
                                .show(getFragmentManager(), "");
                    }
                });

                break;
        }

        // The tap listener reads pageCount again when tapped: at 2 it shows the "ongoing" dialog,
        // and any other value opens the home main tab. Each call replaces the previous listener.
        if (AppConfig.pageCount != 0) {
            fakeCheckArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppConfig.pageCount == 2) {
                        new MessageDialog.MessageDialogBuilder().setMessageRes(R.string.editprofile_fakecheck_ongoing3)
                                .show(getFragmentManager(), "");
                    } else {
                        UiHelper.openHomeMainTab(getContext());
                    }
                }
            });
        }
    }

    /**
     * Only RESULT_OK results are handled. Code 1231 builds content from MediaCapture, 1232 takes a
     * content object from the returned intent, and 1233 takes a MediaItem to set as the profile
     * picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1231:
                    // Any failure while creating the captured object is printed and swallowed, so
                    // nothing is uploaded.
                    try {
                        ContentObject o = MediaCapture.createContentObject(getActivity());
                        uploadContent(o);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1232:
                    // A missing result intent ends handling without an upload.
                    if (data == null) {
                        return;
                    }
                    Logger.logInfo("onActivityResult ACTIVITY_REQUESTCODE_CHOOSEGALLERY ");

                    ContentObject o = data.getParcelableExtra("a.c.content");
                    uploadContent(o);
                    break;
                case 1233:

                    MediaItem mi = (MediaItem) data.getSerializableExtra("a.c.content");
                    if (mi != null) {
                        // On a special server, an item whose total is not 1 is refused. The error
                        // shows after 1000 ms through the inherited handler, and no picture change
                        // is sent.
                        if (SessionManager.getInstance().isSpecialServer() && mi.total != 1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InAppNotificationView.InAppNotification.showError(R.string.manageimage_sexprofilepic_error);
                                }
                            }, 1000);
                        } else {
                            ActionCommands.setProfilePic(mi.getLevel());

                        }
                    }


                default:
                    break;
            }
        }
    }


    /**
     * Registration happens before any view exists, so events can arrive before onCreateView. The
     * profile is captured here because onCreateView's mode 4 branch reads it. setHasOptionsMenu
     * lets onCreateOptionsMenu add the edit menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        de.greenrobot.event.EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
        profile = SessionManager.getInstance().getUser();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editprofile, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_editprofile, container, false);
        // A fresh map per view creation drops the areas of any earlier, destroyed view.
        areaByField = new HashMap<>();
        dismissDialog("camdia");

        profilePicView = (QuatschaImageView) view.findViewById(R.id.edit_profilepic);
        // The picker is set up again on ProfileChangedEvent, so the shown picture follows profile
        // changes.
        UiHelper.setupProfilePicPicker(this, profilePicView);

        SwitchNDView switch1 = (SwitchNDView) view.findViewById(R.id.edit_switch);
        Switch3SView switch3 = (Switch3SView) view.findViewById(R.id.edit_switch3s);
        TextView what = (TextView) view.findViewById(R.id.home_what);

        // The default branch is written first, but Java still runs it only when neither case 1 nor
        // case 4 matches. In mode 4 neither switch is shown and userModeView stays null. If none
        // of the three gay-type flags is set, the label keeps its layout text.
        switch (SessionManager.getInstance().getServerMode()) {
            default:
                userModeView = switch1;
                switch1.setVisibility(View.VISIBLE);
                switch3.setVisibility(View.GONE);
                what.setText(R.string.home_status_erotik);
                TextView info = (TextView) view.findViewById(R.id.edit_info_extrainfo);
                info.setVisibility(View.GONE);
                break;
            case 1:
                userModeView = switch3;
                switch3.setVisibility(View.VISIBLE);
                switch1.setVisibility(View.GONE);
                what.setText(R.string.home_status_quatscha);
                break;
            case 4:
                switch1.setVisibility(View.GONE);
                switch3.setVisibility(View.GONE);
                if (profile.isGayActive()) {
                    what.setText(R.string.profile_gaytype1_me);
                } else if (profile.isGayBoth()) {
                    what.setText(R.string.profile_gaytype2_me);
                } else if (profile.isGayPassive()) {
                    what.setText(R.string.profile_gaytype3_me);
                }
                break;
        }

        if (userModeView != null) {
            // A tap applies the switch's mode as a flag mask on the session user, then sends a
            // SparseArrayRequest built without a changes array.
            userModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SessionManager.getInstance().getUser() != null && userModeView != null) {
                        SessionManager.getInstance().getUser().applyFlagMask(userModeView.getUserMode());
                        QuatschaApp.getConnectionManager().sendRequest(new SparseArrayRequest(connectionHelper, connectionHelper.newTimedRequestId()));
                    }
                }
            });
            userModeView.refreshStatus();
        }

        LinearLayout fcl = ((LinearLayout) view.findViewById(R.id.edit_fakecheck));
        fakeCheckDesc = ((TextView) view.findViewById(R.id.edit_fakecheck_desc));
        // The fake-check block appears only when isServerBlocked is true. Otherwise the whole
        // container is hidden and fakeCheckArea stays null.
        if (SessionManager.getInstance().isServerBlocked()) {
            fakeCheckArea = (EditProfileAreaView) view.findViewById(R.id.edit_fakecheck_area);
            updateFakeCheck();
        } else {
            fcl.setVisibility(View.GONE);
        }
        searchProfileArea = (EditProfileAreaView) view.findViewById(R.id.edit_search_profile);
        searchProfileArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchProfileActivity.class);
                getActivity().startActivity(intent);
            }
        });

        TextView usInfo = (TextView) view.findViewById(R.id.edit_search_infotext);
        // Modes 3 and 4 get the erotik info text, and every other mode gets the standard one.
        switch (SessionManager.getInstance().getServerMode()) {
            case 3:
            case 4:
                usInfo.setText(R.string.editprofile_search_infotext_erotik);
                break;
            default:
                usInfo.setText(R.string.editprofile_search_infotext_standard);

        }

        // The connected server info must be non-null, because ui.score is read below.
        UserInfo ui = SessionManager.getInstance().getConnectedServer();

        LinearLayout infoView = (LinearLayout) view.findViewById(R.id.edit_info);
        boolean first = true;
        // Areas and separators are inserted from index 1, so child 0 of infoView stays first. With
        // three categories A, B and C, indices 1 to 5 hold A, separator, B, separator, C.
        List<Category> categories = ProfileSectionViews.getSectionsFor(17);
        if (categories != null) {
            int i = 1;
            for (final Category category : categories) {

                // With else-if, a category that matches several flags fills only the first
                // matching field.
                if (category.isReadOnly()) {
                    focusField = category;
                } else if (category.isFavorite()) {
                    alternateField = category;
                } else if (category.isHidden()) {
                    sixthField = category;
                } else if (category.isLocked()) {
                    seventhField = category;
                } else if (category.isShared()) {
                    eighthField = category;
                } else if (category.isPinned()) {
                    thirdField = category;
                }


                // A separator goes before every area except the first, so there is none at either
                // end.
                if (!first) {
                    View separator = new View(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.separator_height));
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin), 0, getResources().getDimensionPixelSize(R.dimen.element_margin), 0);
                    separator.setBackgroundResource(R.color.background);
                    separator.setLayoutParams(params);

                    infoView.addView(separator, i);
                    i++;
                }

                first = false;
                EditProfileAreaView pav = new EditProfileAreaView(getActivity());

                // The category is declared final so this listener can capture it and open that
                // section's info page.
                pav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditOwnProfileInfoFragment.class, category));
                    }
                });
                areaByField.put(category, pav);
                infoView.addView(pav, i);
                i++;
            }
        }

        // The user-type row appears only for score 3 or 4. A null user, or a type label of 0,
        // leaves its value text empty.
        if (ui.score == 3 || ui.score == 4) {

            LinearLayout typeView = (LinearLayout) view.findViewById(R.id.edit_usertype);
            typeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditProfileUserTypeFragment.class));
                }
            });

            EditProfileAreaView pav = new EditProfileAreaView(getActivity());
            int typeLabel = (SessionManager.getInstance().getUser() == null) ? 0 : SessionManager.getInstance().getUser().getTypeShortLabel();
            pav.setTexts(getString(R.string.editprofile_erotiktype_title), (typeLabel == 0) ? "" : getString(typeLabel));
            typeView.addView(pav);
            typeView.setVisibility(View.VISIBLE);
        }
        // This must run after areaByField is filled; otherwise the section areas would have no
        // texts until a ProfileRefreshEvent arrived.
        refreshFillStatus();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }


    /**
     * Takes the new session user instance so the next onResume reads its overrides, then
     * recomputes percentages.
     */
    public void onEvent(ProfileRefreshEvent e) {
        profile = SessionManager.getInstance().getUser();
        refreshFillStatus();
    }

    /**
     * Delivered on the main thread because it rebinds the picture view.
     */
    public void onEventMainThread(ProfileChangedEvent e) {
        UiHelper.setupProfilePicPicker(this, profilePicView);
    }

    /**
     * Re-reads AppConfig.pageCount, so the fake-check area follows updates while the screen is
     * visible.
     */
    public void onEventMainThread(UpdateEvent e) {
        updateFakeCheck();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the color item is handled here. It opens ColorPickerDialog with tag "color", and
        // every other item goes to super.
        if (item.getItemId() == R.id.edit_changecolor) {
            ColorPickerDialog ind = new ColorPickerDialog();
            ind.show(getFragmentManager().beginTransaction(), "color");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Edits made on a sub page are sent when it closes, and become the user's own values.
        SparseArray<Object> changed = profile.getOverrides();
        if (changed != null && changed.size() > 0) {
            // The whole sparse array goes out in one request before the values are copied. For
            // example, overrides for keys 5 and 9 give one request and two putAttribute calls.
            // initOverrides then runs on every resume, even when nothing was sent.
            QuatschaApp.getConnectionManager().sendRequest(new SparseArrayRequest(changed, connectionHelper, connectionHelper.newTimedRequestId()));
            for (int i = 0; i < changed.size(); i++) {
                profile.putAttribute(changed.keyAt(i), changed.valueAt(i));
            }
        }
        profile.initOverrides();

        String bio = profile.getBio();
        // A null or empty bio shows the "not yet filled" text in red; otherwise the bio itself
        // shows in light grey.
        searchProfileArea.setTexts(getString(R.string.editprofile_search_title), (bio == null || bio.length() == 0) ? getString(R.string.editprofile_search_notyetfilled) : bio, (bio == null || bio.length() == 0) ? R.color.red : R.color.text_ligthgrey);

        if (userModeView != null) {
            userModeView.refreshStatus();
        }

        updateFakeCheck();
        // getArguments() must be non-null. A value of 0, the default, opens nothing and leaves
        // firstResume true.
        int ft = getArguments().getInt("a.c.opensubpage", 0);
        // open the requested sub page only on the first resume
        if (firstResume && ft > 0) {
            firstResume = false;
            // Value 1 opens the user type page. Values 2, 3, 4, 6, 7 and 8 open the info page for
            // the matching flagged category, so 4 opens thirdField. Value 5 starts the search
            // activity, and 9 performs a click on the picture. Any other positive value only
            // clears firstResume.
            if (ft == 1) {
                de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditProfileUserTypeFragment.class));

            } else if (ft == 2) {
                de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditOwnProfileInfoFragment.class, focusField));
            } else if (ft == 3) {
                de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditOwnProfileInfoFragment.class, alternateField));

            } else if (ft == 4) {
                de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditOwnProfileInfoFragment.class, thirdField));
            } else if (ft == 5) {
                Intent intent = new Intent(getActivity(), SearchProfileActivity.class);
                getActivity().startActivity(intent);

            } else if (ft == 6) {
                de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditOwnProfileInfoFragment.class, sixthField));
            } else if (ft == 7) {
                de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditOwnProfileInfoFragment.class, seventhField));
            } else if (ft == 8) {
                de.greenrobot.event.EventBus.getDefault().post(new OpenFragmentEvent(EditOwnProfileInfoFragment.class, eighthField));

            } else if (ft == 9) {
                profilePicView.performClick();
            }
        }


    }

}
