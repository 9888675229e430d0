/*
 * A preference row whose value is picked from a string array resource named in XML. It shows the
 * current value as a summary, and a tap opens a list dialog through PickerClickListener.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class ListPreferenceView extends PreferenceView {

	private int		itemsResId;

	public ListPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void applyAttributes(TypedArray a) {
		super.applyAttributes(a);

		// A missing items attribute is reported at construction; bindTitle depends on itemsResId
		// being set here.
		itemsResId = a.getResourceId(1, -1);
		if (itemsResId == -1) {
			throw new IllegalStateException("prefitems not set!");
		}
	}

	@Override
	protected void setupView(Context context) {
		LayoutInflater vi = LayoutInflater.from(context);
		bindTitle(vi.inflate(R.layout.view_preference, this));
	}

	@Override
	protected void bindTitle(View view) {
		super.bindTitle(view);

		// The array must have at least one item; the first one is passed to getStringPref.
		String[] items = getResources().getStringArray(itemsResId);
		String summary = getStringPref(items[0]);

		TextView summaryView = (TextView) view.findViewById(R.id.pref_summary);
		summaryView.setText(summary);
		// pos is the index of the first item that matches the summary, ignoring case. If none
		// matches, it ends at items.length: for items {"A","B"} and summary "c", pos is 2.
		int pos = 0;
		for(String s : items) {
			if(s.equalsIgnoreCase(summary)) {
				break;
			}
			pos++;
		}
		// A one-element array so that the click and selection listeners share the selected index
		// and can update it.
		int[] checkedIndex = {pos};
		setOnClickListener(new PickerClickListener(this, items, checkedIndex, summaryView));

	}

}
