/*
 * Handles taps on the upload screen's description field by choosing the text to prefill in the
 * input dialog. It uses the selected item's description or, in all-items mode, the shared
 * description when every item agrees. Entered text goes to DescriptionSavedCallback.
 */
package app.ui;

import android.view.View;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.InputDialogFragment;

import at.meldalin.quatscha.erotiknd.R;

class DescriptionClickListener implements View.OnClickListener {
	final UploadDetailFragment fragment;

	DescriptionClickListener(UploadDetailFragment fragment) {
		this.fragment = fragment;
	}

	final void showDescriptionDialog(String text) {
		new InputDialogFragment.InputDialogBuilder().setTitleRes(R.string.album_multiselect_desc).setText(text)
				.setHintRes(R.string.album_multiselect_desc_hint).setListener(new DescriptionSavedCallback(this)).show(fragment.getFragmentManager(), "");
	}

	@Override
	public void onClick(View v) {
		String text = null;
		if (fragment.selectedObject != null) {
			text = fragment.selectedObject.getDescription();
		}
		else {
			if (fragment.allSameDescription()) {
				text = fragment.allObject.getDescription();
			}
			else {
				// When descriptions differ, the input opens only through
				// ChangeAllDescriptionListener, after the user confirms overwriting them all.
				new ConfirmDialogFragment.ConfirmDialogBuilder().setMessageRes(R.string.uploaddetail_changealldesc).setPositiveListener(new ChangeAllDescriptionListener(this))
				.show(fragment.getFragmentManager(), "");
				return;
			}
		}
		
		showDescriptionDialog(text);
	}
}
