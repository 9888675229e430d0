/*
 * Builds the info page of a profile: the viewed user's activities, an invitation to one's own
 * activities, the search-profile text and the profile sections. newInstance packs user id, minimum
 * height and position into the arguments. onCreateView reads them and looks up the containers.
 * refreshContent relies on those views; it clears listLayout and rebuilds it from the user,
 * SessionManager and ProfileListCache. The spinner's positions line up with activityEvents, which
 * the invite button reads to invite the viewed user to the chosen activity.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.ProfileListCache;
import app.billing.SessionManager;
import app.model.ActivityEvent;
import app.model.Category;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.views.ActivityEventTeaserView;
import at.meldalin.quatscha.views.ProfileEmptyView;
import at.meldalin.quatscha.views.ProfileInfoTitleView;
import at.meldalin.quatscha.erotiknd.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoFragment extends BaseProfileFragment {
	private LinearLayout listLayout;
	private LinearLayout myActivitiesLayout;
	private LinearLayout activitiesListLayout;
	private Spinner activitySpinner;
	private LinearLayout activitiesLayout;
	/**
	 * Open activities (status 0) of ProfileListCache list 3, in spinner order, so a spinner
	 * position is an index into this list.
	 */
	private ArrayList<ActivityEvent> activityEvents;
	private TextView myActivitiesText;
	private Category category;
	
	/**
	 * A minheight of -1 leaves the view's minimum height unchanged; the keys are the ones
	 * onCreateView reads back.
	 */
	public static ProfileInfoFragment newInstance(int userId, int minheight, int position) {
		ProfileInfoFragment fragment = new ProfileInfoFragment();

		Bundle b = new Bundle();
		b.putInt("a.c.user_id", userId);
		b.putInt("a.c.minheight", minheight);
		b.putInt("a.c.position", position);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	protected void refreshContent() {
		// Does nothing until both the profile with its attributes and the session user are loaded;
		// after that, every call removes all views from listLayout and builds it anew.
		if(user != null && user.getAttributes() != null) {
			if(SessionManager.getInstance().getUser() == null) return;
			
			listLayout.removeAllViews();
			
			boolean isSelf = SessionManager.getInstance().getUser().getUserId() == user.getUserId();
			
			// On one's own profile neither activity block is shown.
			if(isSelf) {
				activitiesLayout.setVisibility(View.GONE);
				myActivitiesLayout.setVisibility(View.GONE);
			} else {
				if(user.choices != null && user.choices.length > 0) {
					activitiesListLayout.removeAllViews();
					for(int i=0;i<user.choices.length;i++) {
						// Ids not found in the cache are skipped, so the block stays visible only
						// if at least one teaser was added; for example, choices {4, 9} with only
						// 9 cached give one teaser.
						ActivityEvent e = ProfileListCache.findItem(user.choices[i], 0);
						if(e != null) {
							ActivityEventTeaserView item = new ActivityEventTeaserView(getContext());
							item.bindEvent(e, false);
							activitiesListLayout.addView(item);
						}
					}
					if(activitiesListLayout.getChildCount() == 0) {
						activitiesLayout.setVisibility(View.GONE);
					} else {
						activitiesLayout.setVisibility(View.VISIBLE);
					}
				} else {
					activitiesLayout.setVisibility(View.GONE);
				}
				
				ArrayList<ActivityEvent> events = ProfileListCache.getList(3);
				if(events == null || events.isEmpty()) {
					myActivitiesLayout.setVisibility(View.GONE);
				} else {
					ArrayList<CharSequence> eventTexts = new ArrayList<>();
					// Events with any status other than 0 are dropped; if none remain, the invite
					// block is hidden as if the list were empty.
					activityEvents = new ArrayList<>(events.size());
					for(ActivityEvent i : events) {
						if(i.status == 0)
							activityEvents.add(i);
					}
					if(!activityEvents.isEmpty()) {
						for(ActivityEvent i : activityEvents) {
							eventTexts.add(i.title);
						}
						
						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eventTexts.toArray(new CharSequence[eventTexts.size()]));
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						activitySpinner.setAdapter(adapter);
						
						myActivitiesLayout.setVisibility(View.VISIBLE);
						myActivitiesText.setText(getString(R.string.profileinfo_myactivities_text, user.getNickname()));
					} else {
						myActivitiesLayout.setVisibility(View.GONE);
					}
				}
			}
			
			/* SEARCH PROFILE */
			String searchText = SessionManager.getInstance().getUser().getBio();
			String userText = user.getStatusText();

			// With server mode 1 and status mask 131072 the whole search-profile block, title
			// included, is left out.
			if(SessionManager.getInstance().getServerMode() == 1 && user.getStatusMask() == 131072) {
				// skip
			} else {
				ProfileInfoTitleView searchView = new ProfileInfoTitleView(getActivity());
				searchView.setTitle(getString(R.string.profile_searchprofile));
				listLayout.addView(searchView);
				
				// searchText is the logged-in user's bio, so this branch tests one's own search
				// profile even on another user's page, where it also needs feature 1; its button
				// opens edit-profile subpage 5.
				if(TextUtils.isEmpty(searchText) && (AppConfig.isFeatureOn(1) || isSelf)) {
					String infoText;
					if(isSelf) {
						if(SessionManager.getInstance().getServerMode() == 3) {
							infoText = getString(R.string.editprofile_search_infotext_erotik);
						} else {
							infoText = getString(R.string.editprofile_search_infotext_standard);
						}
					 
					} else {
						infoText = getString(R.string.profileempty_searchprofile_me);
					}
					
					ProfileEmptyView view = new ProfileEmptyView(getActivity(), infoText, getString(R.string.commoninterests_zero_setnow),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UiHelper.openEditProfileSubpage(getActivity(), 5);
									QuatschaApp.trackEvent("profile", "setsearchprofile", "", 0);
								}
							}, R.drawable.content_edit);
					listLayout.addView(view);
				} else if(TextUtils.isEmpty(userText)) {
					String infoText = "";
					if(user.getGender() == Profile.Gender.Female) {
						infoText = getString(R.string.profileempty_searchprofile_ask_female);
					} else {
						infoText = getString(R.string.profileempty_searchprofile_ask_male);
					}
					
					ProfileEmptyView view = new ProfileEmptyView(getActivity(), getString(R.string.profileempty_searchprofile_other, user.getNickname()), infoText,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UiHelper.openPrivateMessage(getActivity(), user.getUserId(), false, true, getString(R.string.profileempty_searchprofile_message, user.getNickname()));
									QuatschaApp.trackEvent("profile", "asksearchprofile", "", 0);
								}
							}, R.drawable.nd_ic_menu_messages);
					listLayout.addView(view);
				} else {
					// When status text is present, it is shown with highlightMatches applied and
					// element_margin on both sides.
					TextView empty = new TextView(getActivity());
					empty.setText(ProfileSectionViews.highlightMatches(user.getStatusText()));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin), 0, getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin), 0);
					listLayout.addView(empty, params);
				}
			}
			
			List<Category> categories = ProfileSectionViews.getSectionsFor(33);
			// A category found from the a.c.up_group_id argument limits the page to that one
			// section; otherwise every section from getSectionsFor(33) is added, each with its own
			// pinned flag.
			if(category != null) {
				ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), listLayout, category, user, 1, null, 1, false, false, category.isPinned());
			} else if(categories != null){
				for(Category i : categories) {
					ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), listLayout, i, user, 1, null, 1, false, false, i.isPinned());
				}
			}
			
			// Runs last, once listLayout holds its new rows.
			reportHeight();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profileinfo, container, false);

		category = ProfileSectionViews.findSection(getArguments().getString("a.c.up_group_id"));

        int minheight = getArguments().getInt("a.c.minheight", -1);
        if(minheight != -1) {
            v.setMinimumHeight(minheight);
        }

		userId = getArguments().getInt("a.c.user_id", -1);

		listLayout = (LinearLayout)v.findViewById(R.id.profileinfo_list);
		
		activitiesLayout = (LinearLayout)v.findViewById(R.id.profileinfo_activities);
		myActivitiesLayout = (LinearLayout)v.findViewById(R.id.profileinfo_myactivities);
		activitiesListLayout = (LinearLayout)v.findViewById(R.id.profileinfo_activities_list);
		activitySpinner = (Spinner)myActivitiesLayout.findViewById(R.id.profileinfo_myactivities_spinner);
		myActivitiesText = (TextView)myActivitiesLayout.findViewById(R.id.profileinfo_myactivities_text);
		myActivitiesLayout.findViewById(R.id.profileinfo_myactivities_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any exception, such as activityEvents not yet being filled, is logged, and the
				// click does nothing more.
				try {
					ActionCommands.inviteUsers(activityEvents.get(activitySpinner.getSelectedItemPosition()).id, new int[]{user.getUserId()});
				} catch (Exception e) {
					Logger.logError("", e);
				}
			}
		});
		
		return v;
	}
	
}
