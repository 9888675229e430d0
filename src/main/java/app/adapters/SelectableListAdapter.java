/*
 * Lists Profile rows and ParsedResponse title rows for choosing users, with selection kept as a
 * set of user ids apart from the items. select, deselect and setSelectedIds change that set and
 * redraw. getView reads the set, together with the public mode and options fields, when binding
 * each UserSelectRow; titles become UserSelectRowTitleView headers.
 */
package app.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.UserSelectRow;
import at.meldalin.quatscha.views.UserSelectRowTitleView;

import app.model.ParsedResponse;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectableListAdapter<T> extends BaseAdapter {

	private ArrayList<T> items;
	/**
	 * Ids of selected profiles. The set is kept across setItems, and it may hold ids that are not
	 * in the current list.
	 */
	private HashSet<Integer> selectedIds;
	private Activity activity;
	private Handler handler = new Handler();

	// MODES
	public int mode;
	public ChatUser options;

	public SelectableListAdapter(Activity act) {
		this.activity = act;
		this.selectedIds = new HashSet<Integer>();
	}

	public void select(int user_id) {
		// Redraws only when the set actually changes, so selecting an already selected id does
		// nothing.
		if (!selectedIds.contains(user_id)) {
			selectedIds.add(user_id);
			notifyDataSetChanged();
		}
	}

	public ArrayList<T> getItems() {
		return items;
	}
	
	public boolean isSelected(int user_id) {
		return selectedIds.contains(user_id);
	}

	public void deselect(int user_id) {
		if (selectedIds.contains(user_id)) {
			selectedIds.remove(user_id);
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the whole selection, so any id missing from the array becomes deselected; one
	 * redraw follows.
	 */
	public void setSelectedIds(int[] ids) {
		selectedIds.clear();
		for (int ele : ids) {
			selectedIds.add(ele);
		}
		notifyDataSetChanged();
	}

	public void setItems(ArrayList<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public T getItem(int position) {
		// Negative positions, positions past the end and a null list all give null instead of
		// throwing.
		if (items == null || position >= items.size()) {
			return null;
		}
		if (position < 0) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public boolean isEmpty() {
		return items == null || items.isEmpty();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Any item that is not a Profile is cast to ParsedResponse and typed by its kind.
		Object item = getItem(position);

		if (item instanceof Profile) {
			return 0;
		}

		return ((ParsedResponse) item).kind;
	}

	@Override
	public int getViewTypeCount() {
		return 13;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = items.get(position);
		if (getItemViewType(position) == 0) {
			// Is Profile
			Profile mp = (Profile) item;

			UserSelectRow view;
			if (convertView == null) {
				view = new UserSelectRow(activity, handler);
			} else {
				view = (UserSelectRow) convertView;
			}

			view.bind(mp, mode, options);
			// Selection colours and dividers apply only in mode 0. In any other mode the row is
			// bound with no divider.
			if (mode == 0) {
				if (selectedIds.contains(mp.getUserId())) {
					view.setBackgroundColor(activity.getResources().getColor(
							R.color.white));
					view.setIsSelected(true);
				} else {
					view.setBackgroundColor(activity.getResources().getColor(
							R.color.background));
					view.setIsSelected(false);
				}

				// A divider shows only when the next item is another profile, so the last row and
				// rows followed by a title get none. Example: for Profile, Profile, Title,
				// position 0 shows a divider and position 1 does not.
				if (position < items.size() - 1) {
					if (items.get(position + 1) instanceof ParsedResponse) {
						// No divider before a title row
						view.setDividerVisible(false);
					} else {
						view.setDividerVisible(true);
					}
				} else {
					view.setDividerVisible(false);
				}
			} else {
				view.setDividerVisible(false);
			}

			return view;
		} else {
			ParsedResponse response = (ParsedResponse)getItem(position);
			UserSelectRowTitleView titleView;
			if (convertView == null) {
				titleView = new UserSelectRowTitleView(activity);
			} else {
				titleView = (UserSelectRowTitleView) convertView;
			}
			
			titleView.setTitle(response.text);

			return titleView;
		}

	}

}
