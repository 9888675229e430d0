/*
 * Shows a list of UserInfo entries as UgcCommentView rows, binding each with two optional click
 * listeners and a selection flag held by the adapter. setItems copies the list and refreshes the
 * view; the listener and selection setters do not refresh, so their values reach rows only when
 * those rows are next bound.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.entities.UserInfo;
import at.meldalin.quatscha.views.UgcCommentView;

import java.util.ArrayList;

public class PersonListAdapter extends BaseAdapter {

	private Context context;
    /**
     * Created along with the adapter, so it posts to the looper of the thread that constructs the
     * adapter, and it is shared by all rows.
     */
    private Handler handler = new Handler();
    private ArrayList<UserInfo> items;
    private View.OnClickListener clickListener;
    private View.OnClickListener secondClickListener;
    private boolean selectionEnabled;
	
	public PersonListAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setSecondClickListener(View.OnClickListener clickListener) {
		this.secondClickListener = clickListener;
	}
	
	public void setItems(ArrayList<UserInfo> items) {
	    if (items == null) {
	        this.items = null;
	    } else {
	        // Copying keeps later changes to the caller's list out of the adapter; null empties
	        // it.
	        this.items = new ArrayList<UserInfo>(items);
	    }
	    notifyDataSetChanged();
	}
	
	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		if (items == null) return 0;
		return items.size();
	}

	@Override
	public UserInfo getItem(int position) {
		if (items == null) return null;
		return items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UserInfo item = items.get(position);
		View result = convertView;
		// Any recycled view that is not a UgcCommentView is replaced with a new one.
		if (!(result instanceof UgcCommentView)) {
			result = new UgcCommentView(context, handler);
		}
		((UgcCommentView)result).bind(item, clickListener, secondClickListener, selectionEnabled);
		return result;
	}

}
