/*
 * Backs an AsyncGridView of people where the list mixes Profile objects, drawn as PeopleListItem
 * cells, with ParsedResponse teasers, drawn as PeopleListTeaser cells; getItemViewType tells them
 * apart by instance type or the response's kind. When the list is null or empty, getCount reports
 * one position so getView can inflate a placeholder whose text depends on whether setItems has run
 * and on listType. onEventMainThread looks up a profile by user id, applies an avatar update and
 * redraws.
 */
package app.adapters;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.PeopleListTeaser;
import at.meldalin.quatscha.views.PeopleListItem;

import app.events.AvatarUpdateEvent;

import app.model.ParsedResponse;
import app.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.smoothie.AsyncGridView;

/**
 * 
 * Grid adapter for people lists with profiles and teaser items. Shows an
 * empty view while loading or when there is nothing to list.
 * 
 */
public class ProfileListAdapter extends BaseAdapter {

	private List<Object> items;
	private Activity activity;
	/**
	 * Set by the first setItems call, even one with null, and never reset; it separates the
	 * loading text from the empty-list text in getView.
	 */
	private boolean loaded = false;
	private Handler handler = new Handler();
	/**
	 * Column count for a non-empty grid; getView also uses it as the row width when checking
	 * whether two teasers share a row.
	 */
	private int columnCount;
	private int listType;
	private AsyncGridView gridView;
	private int cellSize;

	public ProfileListAdapter(Activity act, int columnCount, int listType,
			AsyncGridView gridView) {
		this.activity = act;
		this.columnCount = columnCount;
		this.listType = listType;
		this.gridView = gridView;
		// Computed once from the column count and handed to every cell view this adapter creates.
		cellSize = UiHelper.getPeopleListItemWidth(act, columnCount);
	}

	/**
	 * After this, getCount reports only the single placeholder position.
	 */
	public void clear() {
		items = null;
		activity = null;
	}

	/**
	 * Linear scan for the first Profile with a matching user id, skipping teasers. Any exception
	 * during the scan returns null, the same as a miss.
	 */
	public Profile findProfileById(int id) {
		try {
			for (int i = 0; i < getCount(); i++) {
				Object item = getItem(i);
				if (item instanceof Profile) {
					if (((Profile) item).getUserId() == id) {
						return (Profile) item;
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public List<Object> getItems() {
		return items;
	}

	/**
	 * Returns the distance from nr to the next item of view type 2 or 3, or 0 when none follows.
	 * Example: with kind-2 teasers at 0 and 4 and profiles between, span climbs past 1, 2 and 3,
	 * stops at 4, and 4 is returned.
	 */
	public int getRowSpan(int nr) {
		int span = 1;
		// Count up to the next teaser of kind 2 or 3
		while (nr + span < getCount()
				&& getItemViewType(nr + span) != 2
				&& getItemViewType(nr + span) != 3) {
			span++;
		}
		if (nr + span >= getCount()) {
			return 0;
		}
		return span;
	}

	public void setItems(List<Object> items) {
		loaded = true;

		if (items != null) {
			// Copies the caller's list, so later edits to it leave the grid unchanged until
			// setItems is called again.
			this.items = new ArrayList<Object>(items);
		} else {
			this.items = null;
		}
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		// Each call also sets the grid's column count as a side effect. An empty or null list
		// still counts as one position so the placeholder renders, and it is forced to a single
		// column so the placeholder spans the full width.
		int objectCount = 0;
		if (items != null) {
			objectCount = items.size();
		}
		if (objectCount == 0) {
			// Empty list still takes one item
			gridView.setNumColumns(1);
			return 1;
		}
		gridView.setNumColumns(columnCount);
		return objectCount;
	}

	@Override
	public Object getItem(int position) {
		if (items == null || items.size() == 0) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Profiles are type 0 and the placeholder's null item is -1. Anything else is cast to
		// ParsedResponse and typed by its kind field, and getViewTypeCount declares 13 types for
		// recycling.
		Object item = getItem(position);

		if (item instanceof Profile) {
			return 0;
		}
		if (item == null) {
			return -1;
		}

		return ((ParsedResponse) item).kind;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 13;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (items == null || items.size() == 0) {
			// The placeholder is inflated anew on every call; convertView is not reused here.
			View rootView = LayoutInflater.from(activity).inflate(R.layout.view_emptylist, parent, false);
			Button emptyListClick = (Button) rootView.findViewById(R.id.emptylist_click);
			TextView emptyListText = (TextView) rootView.findViewById(R.id.emptylist_text);
			ImageView emptyListImage = (ImageView) rootView.findViewById(R.id.emptylist_pic);
			emptyListImage.setImageResource(R.drawable.peoplelist_empty);
			// Before any setItems call a loading text shows. Afterwards the message is picked by
			// listType, and the action button can appear only for types 17 and 8.
			if (loaded) {
				// Empty list!
				emptyListClick.setVisibility(View.GONE);	
				switch (listType) {
				case 6:
					emptyListText.setText(R.string.peoplelist_nearby);
					break;
				case 4:
					emptyListText.setText(R.string.peoplelist_flirter);
					break;
				case 1:
					emptyListText.setText(R.string.peoplelist_friends);
					break;
				case 14:
					emptyListText.setText(R.string.peoplelist_newbies);
					break;
				case 12:
					emptyListText.setText(R.string.peoplelist_blocked);
					break;
				case 15:
					emptyListText.setText(R.string.peoplelist_pokedme);
					break;
				case 16:
					emptyListText.setText(R.string.peoplelist_pokematches);
					break;
				case 17:
					emptyListText.setText(R.string.peoplelist_inthemood_empty);
					emptyListClick.setText(R.string.peoplelist_setnow);
					emptyListClick.setVisibility(View.VISIBLE);
					emptyListClick.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							UiHelper.openEditProfileSubpage(activity, 2);
							QuatschaApp.trackEvent("people", "clickmoodfor", "", 0L);
						}
					});
					break;
				case 8:
					// If the visitor feature check passes, only plain text is shown. Otherwise the
					// text is HTML-formatted and the button tracks the click, then opens the
					// upgrade screen.
					if (UiHelper.checkFreemiumFeature(8, null, null, false)) {
						emptyListText.setText(R.string.peoplelist_visitor);
					} else {
						emptyListText.setText(Html.fromHtml(activity
								.getString(R.string.peoplelist_visitor_freemium_text)));
						emptyListClick
								.setText(R.string.peoplelist_visitor_freemium_action);
						emptyListClick.setVisibility(View.VISIBLE);
						emptyListClick.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								QuatschaApp.trackEvent("billing",
										"openBillingFeature_8", "",
										0L);
								UiHelper.openUpgrade(activity, true);
							}
						});
					}
					break;
				default:
					emptyListText.setText(R.string.peoplelist_default_empty);
				}
			} else {
				emptyListText.setText(R.string.peoplelist_loading);
				emptyListClick.setVisibility(View.GONE);	
			}
			
			return rootView;
		}

		if (getItemViewType(position) == 0) {
			// Is Profile

			PeopleListItem view;
			// A recycled view is cast without a type check. This relies on the framework returning
			// views of the same view type, so profile and teaser cells must keep distinct types.
			if (convertView == null) {
				view = new PeopleListItem(activity, handler, cellSize, listType);
			} else {
				view = (PeopleListItem) convertView;
			}

			view.bind((Profile) getItem(position), true);

			return view;
		} else {
			PeopleListTeaser view;
			if (convertView == null) {
				view = new PeopleListTeaser(activity, cellSize);
			} else {
				view = (PeopleListTeaser) convertView;
			}

			ParsedResponse content = (ParsedResponse) getItem(position);

			view.setContent(content);

			// A kind-2 teaser is rewritten to kind 3 when the next teaser falls in the same grid
			// row. Example with 3 columns: at position 3 with rowSpan 2, lastPos is 5, and 5/3
			// equals 3/3, so kind becomes 3. A rowSpan of 0 leaves lastPos equal to position and
			// skips the change. The change comes after setContent and alters the type this
			// position reports from then on.
			if (content.kind == 2) {
				// Distance to the next teaser
				int rowSpan = getRowSpan(position);
				int lastPos = position + rowSpan;
				if (lastPos != position
						&& lastPos / columnCount == position / columnCount) {
					// Next teaser lies in the same row
					content.kind = 3;
				}
			}

			return view;
		}

	}

	/**
	 * Runs for avatar update events on the main thread and redraws only when a profile with the
	 * event's user id is in the list.
	 */
	public void onEventMainThread(AvatarUpdateEvent evt) {
		Profile foundItem = findProfileById(evt.getUserId());
		if (foundItem != null) {
			evt.applyTo(foundItem);
			notifyDataSetChanged();
		}
	}

}
