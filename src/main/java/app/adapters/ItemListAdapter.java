/*
 * Feeds MediaItem entries to an Android list view. setItems swaps the backing list and redraws,
 * and getCount treats a null list as empty. getView reuses a recycled ValidationRow when it gets
 * one; otherwise it builds a row that shares the adapter's single Handler, then fills it with the
 * item at that position.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.views.ValidationRow;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {

	private ArrayList<MediaItem> items;
	private Context context;
	private Handler handler = new Handler();

	public ItemListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<MediaItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike getItem, this has no null check on the list. The framework asks only for
		// positions below getCount, which is zero while items is null.
		MediaItem item = items.get(position);
		ValidationRow row;

		if (convertView != null && convertView instanceof ValidationRow) {
			row = (ValidationRow) convertView;
		} else {
			row = new ValidationRow(context, handler);
		}
		row.setData(item);
		return row;
	}

}
