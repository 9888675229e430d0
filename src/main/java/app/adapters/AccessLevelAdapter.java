/*
 * Shows a list of ResponseBody items as UgcAlbumChooserView rows, putting each item's message in
 * the title and its totalCount in the access level; setItems swaps the list and refreshes the
 * view.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.views.UgcAlbumChooserView;

import app.model.ResponseBody;

import java.util.ArrayList;

public class AccessLevelAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ResponseBody> items;
	
	public AccessLevelAdapter(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		if (items == null) return 0;
		return items.size();
	}

	@Override
	public ResponseBody getItem(int position) {
		if (items == null) return null;
		return items.get(position);
	}

	/**
	 * Keeps the given list itself rather than a copy; passing null empties the adapter.
	 */
	public void setItems(ArrayList<ResponseBody> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		ResponseBody item = items.get(position);
		// A recycled view of any other class is dropped and a new row is built.
		if (!(result instanceof UgcAlbumChooserView)) {
			result = new UgcAlbumChooserView(context);
		}
		UgcAlbumChooserView check = (UgcAlbumChooserView) result;
		check.setTitle(item.message);
		check.setAccessLevel(item.totalCount);
		return result;
	}

}
