/*
 * Shows the editors for the user's own profile attributes. If the arguments name a known section,
 * only that section is shown; otherwise every section for match type 1 is shown. The arguments are
 * read in onCreateView, and the list is rebuilt on each onResume from the current session user.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.SessionManager;
import app.model.Category;
import app.base.BaseFragment;

import java.util.List;

public class EditProfileInfoFragment extends BaseFragment {

	Category profileGroup;
	UserSearch userSearch;
	private LinearLayout contentLayout;

	/**
	 * Clears the layout first so that repeated resumes replace the editors instead of stacking a
	 * second copy.
	 */
	private void loadInfoItems() {
		contentLayout.removeAllViews();

		int matchType = 1;
		// Match type 1 is used both to pick the sections and to build each section's views. This
		// keeps the two calls consistent.
		List<Category> sections = ProfileSectionViews.getSectionsFor(matchType);

		// The group from the arguments takes priority. The full section list is used only when no
		// group matched the id.
		if (profileGroup != null) {
			ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentLayout, profileGroup,
					SessionManager.getInstance().getUser(), 3, userSearch, matchType, false, false,
					false);
		} else {
			if (sections != null) {
				// A null section list leaves the layout empty.
				for (Category p : sections) {
					ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentLayout, p,
							SessionManager.getInstance().getUser(), 3, userSearch, matchType,
							false, false, false);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.fragment_editprofileinfo, container, false);

		contentLayout = (LinearLayout) rootview.findViewById(R.id.editinfo_contentlist);
		// getArguments() must be non-null here, because it is dereferenced without a check. An
		// unknown or missing id leaves profileGroup null, which selects the all-sections path.
		profileGroup = ProfileSectionViews.findSection(getArguments().getString("a.c.up_group_id"));
		userSearch = getArguments().getParcelable("a.c.usersearch");
		return rootview;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The editors are built here rather than in onCreateView, so they are rebuilt with fresh
		// user data every time the fragment returns to the foreground.
		loadInfoItems();
	}

}
