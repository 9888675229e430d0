/*
 * Holds a user search as integer-keyed filter values plus a nickname. It keeps two lazily built
 * static instances, the normal search and the saved search profile, both loaded from preferences
 * under the current session id. saveSearchProfile and resetSearches first persist both instances,
 * then copy each search attribute's slot in one direction or the other, and finally rebuild the
 * affected instance from preferences. The static searchKey is shared state: every loadFromPrefs
 * call rewrites it, and the copy and clear steps read it.
 */
package at.meldalin.quatscha.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;

import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.List;

public class UserSearch implements Parcelable {

	public static final Parcelable.Creator<UserSearch> CREATOR = new Parcelable.Creator<UserSearch>() {
		@Override
		public UserSearch createFromParcel(Parcel source) {
			return new UserSearch(source);
		}

		@Override
		public UserSearch[] newArray(int size) {
			return new UserSearch[size];
		}
	};
	public String nickname = "";
	public SparseArray<Object> filters;
	private boolean saved;
	/**
	 * Holds the session id as text from the last loadFromPrefs, or "" when no server was connected
	 * at that time.
	 */
	private static String searchKey;
	private static UserSearch savedSearch;
	private static UserSearch normalSearch;

	public UserSearch() {
		filters = new SparseArray<>(SessionManager.getInstance().getPollInterval());
	}

	/**
	 * Merges rather than replaces: keys that exist only in dest are kept, and values are put by
	 * reference, not copied. Returns dest.
	 */
	public static UserSearch copyInto(UserSearch src, UserSearch dest) {
		for (int i = 0; i < src.filters.size(); i++) {
			int key = src.filters.keyAt(i);
			dest.filters.put(key, src.filters.valueAt(i));
		}
		dest.nickname = src.nickname;
		return dest;
	}

	public static UserSearch getSavedSearch() {
		if (savedSearch == null) {
			savedSearch = new UserSearch();
			savedSearch.loadFromPrefs(true);
		}
		return savedSearch;
	}

	public static UserSearch getNormalSearch() {
		if (normalSearch == null) {
			normalSearch = new UserSearch();
			normalSearch.loadFromPrefs(false);
		}
		return normalSearch;
	}

	/**
	 * Copies slots with flag false where saveSearchProfile uses true, then rebuilds only the
	 * normal search; the saved instance is kept as it was.
	 */
	public static void resetSearches() {

		getNormalSearch().persistNickname(false);
		getSavedSearch().persistNickname(true);

		List<SearchAttribute> attribs = ProfileSectionViews.getFieldsFor(4);
		if (attribs != null) {
			for (SearchAttribute attrib : attribs) {
				// Uses the static key from the last load, whereas persistNickname builds its own
				// key from the current session.
				attrib.copySavedSlot(searchKey, false);
			}
		}

		normalSearch = new UserSearch();
		normalSearch.loadFromPrefs(false);
	}

	/**
	 * The next getNormalSearch or getSavedSearch call rebuilds its instance from preferences.
	 */
	public static void clearInstances() {
		normalSearch = null;
		savedSearch = null;
	}

	/**
	 * After the slot copy, the saved search is rebuilt, a user search is run with it, and a
	 * success notice is shown.
	 */
	public static void saveSearchProfile() {

		getNormalSearch().persistNickname(false);
		getSavedSearch().persistNickname(true);

		List<SearchAttribute> attribs = ProfileSectionViews.getFieldsFor(4);
		if (attribs != null) {
			for (SearchAttribute attrib : attribs) {
				attrib.copySavedSlot(searchKey, true);
			}
		}

		savedSearch = new UserSearch();
		savedSearch.loadFromPrefs(true);
		ActionCommands.searchUsers(UserSearch.getSavedSearch(), null, null);
		InAppNotificationView.InAppNotification.showSuccess(R.string.saveassearchprofile_success);
	}

	/**
	 * The nickname key carries no saved or normal marker, so both searches read and write the same
	 * nickname preference.
	 */
	private void loadFromPrefs(boolean isSavedSearch) {

		this.saved = isSavedSearch;
		searchKey = "";
		if (SessionManager.getInstance().getConnectedServer() != null) {
			searchKey = "" + SessionManager.getInstance().getConnectedServer().getSessionId();
		}
		List<SearchAttribute> attribs = ProfileSectionViews.getFieldsFor(4);
		if (attribs != null) {
			for (SearchAttribute attrib : attribs) {
				attrib.loadSearch(this, searchKey, isSavedSearch);
			}
		}
		this.nickname = AppConfig.getPrefs().getString("search_nickname" + searchKey, "");
	}

	/**
	 * Clears each attribute's stored search, then starts again with an empty filter array and
	 * reloads with the same saved flag.
	 */
	public void reloadFilters() {

		List<SearchAttribute> attribs = ProfileSectionViews.getFieldsFor(4);
		if (attribs != null) {
			for (SearchAttribute attrib : attribs) {
				attrib.clearSearch(this, searchKey, this.saved);
			}
		}			

		this.filters = new SparseArray<>(SessionManager.getInstance().getPollInterval());
		loadFromPrefs(this.saved);
	}

	/**
	 * Does nothing without a connected server. A failure in one attribute is logged, so the
	 * remaining attributes and the nickname are still written.
	 */
	public void persistNickname(boolean isSavedSearch) {
		if (SessionManager.getInstance().getConnectedServer() == null) {
			return;
		}

		String searchKey = "" + SessionManager.getInstance().getConnectedServer().getSessionId();
		List<SearchAttribute> attribs = ProfileSectionViews.getFieldsFor(4);
		if (attribs != null) { 
			for (SearchAttribute attrib : attribs) {
				try {
					attrib.saveSearch(this, searchKey, isSavedSearch);
				}
				catch (Exception exception) {
					Logger.logError("", exception);
				}
			}
		}
		
		AppConfig.setStringPref("search_nickname" + searchKey, this.nickname);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.filters);
		dest.writeString(this.nickname);
		dest.writeByte((byte) (this.saved ? 1 : 0));
	}

	/**
	 * Reads in the order writeToParcel writes; the SelectValue class loader lets readValue
	 * unmarshal the filter values.
	 */
	protected UserSearch(Parcel in) {
		this.filters = (SparseArray) in.readValue(SelectValue.class.getClassLoader());
		this.nickname = in.readString();
		this.saved = in.readByte() != 0;
	}
}
