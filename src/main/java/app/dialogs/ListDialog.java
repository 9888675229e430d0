/*
 * Shows a list in one of three modes chosen by ListDialogBuilder: multiple choice with checkboxes,
 * single choice with a preselected row, or a plain list. show() places the builder in the fragment
 * arguments, and onCreateDialog copies it back with applyBuilder. Multiple choice hands the whole
 * checked array to a ListItemsCallback from the neutral button; the other modes report taps
 * through the item listener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.billing.Logger;

import at.meldalin.quatscha.erotiknd.R;

import java.io.Serializable;

public class ListDialog extends DialogFragment {

    public interface ListItemsCallback 	{
		void onResult(boolean[] checked);
	}

	public static class ListDialogBuilder implements Serializable {
		private transient ListItemsCallback callback;
		private transient DialogInterface.OnClickListener positiveListener;
		private transient DialogInterface.OnClickListener itemListener;
		private int titleRes;
		private int positiveRes;
		private String titleText;
		private String[] items;
		private String positiveText;
		private boolean cancelable;
		private boolean multiChoice;
		private boolean[] checkedItems;
		private int selectedIndex;

		/**
		 * selectedIndex -1 means no preselected row, which picks plain-list mode; cancelable stays
		 * false unless setCancelable is called.
		 */
		public ListDialogBuilder() {
			selectedIndex = -1;
		}

		public ListDialogBuilder setPositiveButton(int res) {
			this.positiveRes = res;
			return this;
		}

		public ListDialogBuilder setCancelable(boolean c) {
			this.cancelable = c;
			return this;
		}

		public ListDialogBuilder setItems(String[] i) {
			this.items = i;
			return this;
		}

		public ListDialogBuilder setItemListener(DialogInterface.OnClickListener o) {
			this.itemListener = o;
			return this;
		}

		/**
		 * Multiple choice takes precedence over the single-choice and plain modes; the flag array
		 * needs one entry per item, because the list reads and writes it by index.
		 */
		public ListDialogBuilder setMultiChoiceItems(boolean[] i, ListItemsCallback c) {
			this.multiChoice = true;
			this.checkedItems = i;
			this.callback = c;
			return this;
		}

		public ListDialogBuilder setSelectedIndex(int i) {
			this.selectedIndex = i;
			return this;
		}

		public ListDialogBuilder setTitle(int res) {
			this.titleRes = res;
			return this;
		}

		public ListDialogBuilder setTitleText(String s) {
			this.titleText = s;
			return this;
		}

		public void show(FragmentManager manager, String tag) {
			ListDialog dialog = new ListDialog();
			Bundle b = new Bundle();
			b.putSerializable("builder", this);
			dialog.setArguments(b);
			dialog.show(manager, tag);
		}
	}

	private int titleRes;
	private int positiveRes;
	private String titleText;
	private String[] items;
	private String positiveText;
	private boolean cancelable = true;
	private boolean multiChoice;
	private boolean[] checkedItems;
	private int selectedIndex = -1;
	private ListItemsCallback callback;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener itemListener;

	private void applyBuilder(ListDialogBuilder builder) {
		// A missing builder leaves the field defaults: cancelable, with no preselection.
		if (builder != null) {
			titleRes = builder.titleRes;
			positiveRes = builder.positiveRes;
			titleText = builder.titleText;
			items = builder.items;
			positiveText = builder.positiveText;
			cancelable = builder.cancelable;
			multiChoice = builder.multiChoice;
			checkedItems = builder.checkedItems;
			selectedIndex = builder.selectedIndex;

			positiveListener = builder.positiveListener;
			itemListener = builder.itemListener;
			callback = builder.callback;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListDialogBuilder builder = (ListDialogBuilder) getArguments().getSerializable("builder");
		applyBuilder(builder);
		Builder b = new Builder(getActivity());
		if (titleRes != 0) {
			b.setTitle(titleRes);
		} else if (!TextUtils.isEmpty(titleText)) {
			b.setTitle(titleText);
		}
		
		if (multiChoice) {
			b.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
					// Each toggle is written into checkedItems, so the callback gets the final
					// state: items {"a","b","c"} with {false,false,false} and a tap on "b" give
					// {false,true,false}.
					checkedItems[indexSelected] = isChecked;
				}
			});
			// In this mode it replaces any listener taken from the builder.
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onResult(checkedItems);
					}
				}
			};
		} else {
			if (selectedIndex >= 0) {
				b.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Single-choice rows do not close the dialog on their own, so dismiss()
						// follows the forwarded tap; this mode needs an item listener.
						itemListener.onClick(dialog, which);
						dismiss();
					}
				});
			} else {
				// Plain rows close the dialog after the listener runs.
				b.setItems(items, itemListener);
			}
		}

		// The only button is the neutral one; without a label it reads cancel.
		if (positiveRes != 0) {
			b.setNeutralButton(positiveRes, positiveListener);
		} else if (!TextUtils.isEmpty(positiveText)) {
			b.setNeutralButton(positiveText, positiveListener);
		} else {
			b.setNeutralButton(R.string.cancel, positiveListener);
		}
		b.setCancelable(cancelable);
		setCancelable(cancelable);
		return b.create();
	}

	@Override
	public void onDestroyView() {
		Logger.logInfo("destroyView");
		// With a retained instance, the dismiss message is cleared so that destroying the view
		// does not send a dismiss back to this fragment.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
