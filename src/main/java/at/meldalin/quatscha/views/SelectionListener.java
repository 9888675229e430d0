/*
 * Stores the tapped list item as the preference value, shows it as the summary and records its
 * index for the next dialog.
 */
package at.meldalin.quatscha.views;

import android.content.DialogInterface;

class SelectionListener implements DialogInterface.OnClickListener {
	final PickerClickListener	outer;

	SelectionListener(PickerClickListener pickerClickListener) {
		this.outer = pickerClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is an index into items.
		outer.outer.putStringPref(outer.items[which]);
		outer.summaryView.setText(outer.items[which]);
		outer.checkedIndex[0] = which;
	}
}
