/*
 * Applies text saved in the description dialog to the selected item, or in all-items mode to every
 * selected item and the all-items object. It then shows the text in normal style, replacing the
 * italic placeholder.
 */
package app.ui;

import android.graphics.Typeface;

import at.meldalin.quatscha.entities.ContentObject;

import app.dialogs.InputDialogFragment;

class DescriptionSavedCallback implements InputDialogFragment.InputListener {
	final DescriptionClickListener clickListener;

	DescriptionSavedCallback(DescriptionClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onInput(String input) {
		if (clickListener.fragment.selectedObject != null) {
			clickListener.fragment.selectedObject.setDescription(input);
		}
		else {
			for (ContentObject object : clickListener.fragment.selectedContents) {
				object.setDescription(input);
			}

			clickListener.fragment.allObject.setDescription(input);
		}

		clickListener.fragment.descriptionView.setText(input);
		clickListener.fragment.descriptionView.setTypeface(null, Typeface.NORMAL);
	}
}
