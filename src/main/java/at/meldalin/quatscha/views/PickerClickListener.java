/*
 * Opens a cancellable list dialog for a ListPreferenceView. The dialog is titled with the view's
 * title and preselects the shared checked index. The choice is handled by SelectionListener, which
 * reads this object's fields.
 */
package at.meldalin.quatscha.views;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.ListDialog;

class PickerClickListener implements View.OnClickListener {
	final ListPreferenceView	outer;
	final String[]				items;
	final int[] checkedIndex;
	final TextView				summaryView;

	PickerClickListener(ListPreferenceView listPreferenceView, String[] items, int[] checkedIndex, TextView summaryView) {
		this.outer = listPreferenceView;
		this.items = items;
		this.checkedIndex = checkedIndex;
		this.summaryView = summaryView;
	}

	@Override
	public void onClick(View v) {
		// checkedIndex[0] is read at each click, so the dialog preselects the most recent choice.
		// The view's context must be an AppCompatActivity, or the cast fails.
		new ListDialog.ListDialogBuilder()
				.setItems(items).setTitleText(outer.title)
				.setCancelable(true)
				.setSelectedIndex(checkedIndex[0])
				.setItemListener(new SelectionListener(this))
				.show(((AppCompatActivity) outer.getContext()).getSupportFragmentManager(), "");
	}
}
