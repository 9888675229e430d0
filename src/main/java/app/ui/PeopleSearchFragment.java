/*
 * Detailed people search screen that works in one of two modes. The mode is chosen by the boolean
 * argument "a.c.mysearch": the saved search profile when true, the normal search otherwise.
 * onCreateView copies the chosen stored search into the private userSearch working object. Every
 * editor and group screen changes that copy, and a search, "done" or "save" action copies it back
 * into the store. onResume rebuilds the attribute views from userSearch. A result from
 * SearchProfileGroupActivity can replace userSearch first, because onActivityResult runs before
 * onResume. In saved-profile mode the search buttons are hidden and replaced by a done/cancel
 * action bar, and three menu items are hidden.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.SearchProfileGroupActivity;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ProfileAttributeGroupHeaderView;

import app.billing.ActionCommands;
import app.billing.SessionManager;
import app.model.Category;
import app.request.UserSearchRequest;
import app.request.SaveSearchProfileRequest;
import app.util.UiHelper;
import app.billing.Logger;
import app.base.BaseFragment;
import network.ResponseEvent;

import java.util.List;

/**
 * Fragment for the detailed people search.
 */
public class PeopleSearchFragment extends BaseFragment {

	/**
	 * Working copy that the editors change; the stored search changes only when this copy is
	 * written back with UserSearch.copyInto.
	 */
	private UserSearch userSearch;
	/**
	 * True when this screen edits the saved search profile. Set once per view creation from the
	 * arguments and read by nearly every method.
	 */
	private boolean mySearch;

	private LinearLayout attributesLayout;
	private LinearLayout attributeGroupsLayout;
	private EditText nicknameField;

	@SuppressLint("InflateParams")
	private void setupActionBar() {
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_custom_view_done_cancel, null);

		v.findViewById(R.id.actionbar_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// copyInto writes from the first argument into the second, so this commits the
				// working copy to the store. In this mode the store is the saved search, which is
				// then used for the search.
				UserSearch.copyInto(userSearch, mySearch ? UserSearch.getSavedSearch() : UserSearch.getNormalSearch());
				userSearch.persistNickname(mySearch);
				ActionCommands.searchUsers(UserSearch.getSavedSearch(), connectionHelper, connectionHelper.newTimedRequestId());
			}
		});

		v.findViewById(R.id.actionbar_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (ab != null) {
			// The second argument is the mask. SHOW_CUSTOM is turned on, while home, up and title,
			// all of which are inside the mask, are turned off.
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Rebuilds both view lists from userSearch. Sections that have search values become inline
	 * editors in attributesLayout. The remaining sections appear in attributeGroupsLayout in a
	 * form chosen by the server mode.
	 */
	private void loadAttributes() {
		nicknameField.setText(userSearch.nickname);

		// Match type 8 is used for the saved profile and 4 for the normal search, and the same
		// value is passed to every section view built below.
		int matchType = mySearch ? 8 : 4;
		List<Category> searchSections = ProfileSectionViews.getSectionsFor(matchType);

		attributesLayout.removeAllViews();
		// Any exception while building the editors logs the error, closes the activity and returns
		// before the group list is built.
		try {
			if (searchSections != null) {
				for (Category p : searchSections) {
					if (ProfileSectionViews.hasSearchValues(p)) {
						ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), attributesLayout, p,
								SessionManager.getInstance().getUser(), 3, userSearch, matchType,
								true, false, false);
					}
				}
			}
		} catch (Exception e) {
			Logger.logError("", e);
			getActivity().finish();
			return;
		}

		attributeGroupsLayout.removeAllViews();

		if (searchSections != null) {
			// Both flags are computed once before the loop and passed to every percentMatched
			// call, rather than being recomputed for each section.
			boolean matchesOwnGender = SearchAttribute.isSearchingMen(SessionManager.getInstance().getUser(),
					3, userSearch);
			boolean matchesTargetGender = SearchAttribute.isSearchingWomen(SessionManager.getInstance().getUser(),
					3, userSearch);

			for (final Category p : searchSections) {

				// The empty branch skips sections that already got inline editors above, so each
				// section appears in only one of the two layouts.
				if (ProfileSectionViews.hasSearchValues(p)) {
				} else { // show links to search groups and a match ratio header
					int percentMatch;

					// the way the groups are shown depends on the server mode
					switch (SessionManager.getInstance().getServerMode()) {
					// Mode 1 shows the whole group inline. It differs from the editor path only in
					// the second boolean flag.
					case 1:
						ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), attributeGroupsLayout, p,
								SessionManager.getInstance().getUser(), 3, userSearch, matchType,
								true, true, false);
						break;
					case 2:
						ProfileAttributeGroupHeaderView attributeGroupViews = new ProfileAttributeGroupHeaderView(
								getActivity(), "NOT YET IMPLEMENTED", "NOT YET IMPLEMENTED");
						attributeGroupsLayout.addView(attributeGroupViews);
						break;
					// Modes 3 and 4 share this path. For example, a percentMatched result of 40 is
					// formatted into the fill-status string as the header's subtitle.
					case 3:
					case 4:
						percentMatch = p.percentMatched(userSearch, 3, matchesOwnGender,
								matchesTargetGender);

						ProfileAttributeGroupHeaderView attributeGroupHeaderView = new ProfileAttributeGroupHeaderView(
								getActivity(), p.name, String.format(getString(R.string.editprofile_info_fillstatus),
										percentMatch));

						// p is final so the listener can capture the section key it opens.
						attributeGroupHeaderView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), SearchProfileGroupActivity.class);
								i.putExtra("a.c.up_group_id", p.getKey());
								i.putExtra("a.c.usersearch", userSearch);
								// The working copy goes to the group screen, and an edited copy
								// comes back through onActivityResult.
								startActivityForResult(i, 1234);
							}
						});
						attributeGroupsLayout.addView(attributeGroupHeaderView);

						break;
					}
				}
			}
		}
	}

	@Override
	public void onResponse(ResponseEvent event) {
		super.onResponse(event);
		if (event.getRequest() instanceof UserSearchRequest) {
			// A successful user search only logs here. No view is updated on this screen.
			if (event.isFailed()) {
				UiHelper.showResponseError(event, getString(R.string.peoplelist_errornotitle));
			} else {
				Logger.logInfo("GOT USERSERACH RESPONSE");
			}
		} else if (event.getRequest() instanceof SaveSearchProfileRequest) {
			// The activity closes on any save-profile response, whether or not it failed.
			Logger.logInfo("GOT SAVESEARCHPROFILE RESPONSE");
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode and resultCode are not checked, so any returned intent carrying a UserSearch
		// replaces the working copy. A null extra keeps the current one.
		if (data != null) {
			UserSearch usFromIntent = data.getParcelableExtra("a.c.usersearch");
			if (usFromIntent != null) {
				userSearch = usFromIntent;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configration) {
		super.onConfigurationChanged(configration);
		UiHelper.updateBannerVisibility(configration, getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call onCreateOptionsMenu would never be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search, menu);

		// Reset, save-as-profile and use-profile are hidden in saved-profile mode.
		// onOptionsItemSelected still handles them, but they cannot be reached from this menu.
		if (mySearch) {
			menu.findItem(R.id.menu_search_reset).setVisible(false);
			menu.findItem(R.id.menu_search_saveassearchprofile).setVisible(false);
			menu.findItem(R.id.menu_search_usesearchprofile).setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing arguments count as the normal search.
		mySearch = getArguments() != null && getArguments().getBoolean("a.c.mysearch", false);

		View rootView = inflater.inflate(R.layout.fragment_peoplesearch, container, false);
		// A new UserSearch is the copy target, so edits do not touch the stored search until it is
		// committed.
		userSearch = UserSearch.copyInto(mySearch ? UserSearch.getSavedSearch() : UserSearch.getNormalSearch(),
				new UserSearch());

		nicknameField = (EditText) rootView.findViewById(R.id.detailedsearch_et_nickname);
		LinearLayout ll_nick = (LinearLayout) rootView.findViewById(R.id.peoplesearch_ll_nick);
		LinearLayout ll_or = (LinearLayout) rootView.findViewById(R.id.peoplesearch_ll_or);
		// The nickname row and the "or" separator apply only to the normal search.
		ll_nick.setVisibility(mySearch ? View.GONE : View.VISIBLE);
		ll_or.setVisibility(mySearch ? View.GONE : View.VISIBLE);

		RelativeLayout ll_button3 = (RelativeLayout) rootView.findViewById(R.id.peoplesearch_ll_button3);
		ll_button3.setVisibility(mySearch ? View.GONE : View.VISIBLE);

		attributesLayout = (LinearLayout) rootView.findViewById(R.id.peoplesearch_attributes);
		attributeGroupsLayout = (LinearLayout) rootView.findViewById(R.id.peoplesearch_attributegroups);

		Button searchButtonTop = (Button) rootView.findViewById(R.id.detailedsearch_btn_search1);
		Button searchButtonNick = (Button) rootView.findViewById(R.id.detailedsearch_btn_search2);
		Button searchButtonBottom = (Button) rootView.findViewById(R.id.detailedsearch_btn_search3);

		searchButtonTop.setText(mySearch ? R.string.detailedsearch_btn_mysearch : R.string.detailedsearch_btn_search);
		searchButtonNick.setText(mySearch ? R.string.detailedsearch_btn_mysearch : R.string.detailedsearch_btn_search);
		searchButtonBottom.setText(mySearch ? R.string.detailedsearch_btn_mysearch
				: R.string.detailedsearch_btn_search);

		// Shared by all three buttons, which are wired only in normal mode. The nickname is read
		// from the field, trimmed and tracked when non-empty. Then the working copy is committed
		// and persisted, and the user search screen is opened.
		OnClickListener searchListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mySearch) {
					userSearch.nickname = nicknameField.getText().toString().trim();
					if (userSearch.nickname.length() > 0) {
						QuatschaApp.trackEvent("search", "nickname", "", 0L);
					}
				}
				UserSearch.copyInto(userSearch, mySearch ? UserSearch.getSavedSearch() : UserSearch.getNormalSearch());
				userSearch.persistNickname(mySearch);

				if (mySearch) {
					ActionCommands.searchUsers(UserSearch.getSavedSearch(), connectionHelper,
							connectionHelper.newTimedRequestId());
				} else {
					UiHelper.openUserSearch(getActivity(), 0, 0);
				}
			}
		};

		// In saved-profile mode searching goes through the action bar's done button instead of
		// these buttons.
		if (mySearch) {
			searchButtonTop.setVisibility(View.GONE);
			searchButtonNick.setVisibility(View.GONE);
			searchButtonBottom.setVisibility(View.GONE);

			setupActionBar();
		} else {
			searchButtonTop.setOnClickListener(searchListener);
			searchButtonNick.setOnClickListener(searchListener);
			searchButtonBottom.setOnClickListener(searchListener);
		}

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search_reset) {
			// The views are rebuilt right away because the filters changed outside the UI.
			userSearch.reloadFilters();
			loadAttributes();
			QuatschaApp.trackEvent("search", "reset", "", 0L);
			return true;
		} else if (item.getItemId() == R.id.menu_search_saveassearchprofile) {
			// The working copy is committed first so the saved profile includes unsaved edits.
			UserSearch.copyInto(userSearch, mySearch ? UserSearch.getSavedSearch() : UserSearch.getNormalSearch());
			UserSearch.saveSearchProfile();
			QuatschaApp.trackEvent("search", "saveassearchprofile", "", 0L);
			return true;
		} else if (item.getItemId() == R.id.menu_search_usesearchprofile) {
			// resetSearches runs before the copy, so userSearch is rebuilt from the reset store
			// and any uncommitted edits are discarded.
			UserSearch.resetSearches();
			userSearch = UserSearch
					.copyInto(mySearch ? UserSearch.getSavedSearch() : UserSearch.getNormalSearch(), new UserSearch());

			loadAttributes();
			QuatschaApp.trackEvent("search", "usesearchprofile", "", 0L);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The banner is removed before the superclass pause, while the activity is still fully
		// active.
		UiHelper.removeBanner(getActivity());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// loadAttributes runs on every resume, so views reflect a userSearch replaced in
		// onActivityResult or changed by the reset and profile menu actions.
		UiHelper.showBanner(getActivity(), "search");
		loadAttributes();
	}

}
